/*
 * Measures the space a documents directory uses, sorting each top-level entry into PDF, ink, trash
 * or other bytes and counting live documents. measure lists the directory once and passes every
 * entry to the recursive size helper, which sums regular file lengths. The helper rejects any
 * entry whose canonical path differs from its parent's canonical path plus its name. An unreadable
 * directory or such a link aborts the whole measurement with an IOException, so no partial total
 * is returned.
 */
package kr.co.garrano.pdf;

import java.io.File;
import java.io.IOException;

final class LibraryStorage {

    static final class Snapshot {
        final long pdfBytes;
        final long inkBytes;
        final long trashBytes;
        final long otherBytes;
        final int documents;
        final long totalBytes;

        Snapshot(long pdfBytes, long inkBytes, long trashBytes, long otherBytes, int documents) {
            this.pdfBytes = pdfBytes;
            this.inkBytes = inkBytes;
            this.trashBytes = trashBytes;
            this.otherBytes = otherBytes;
            this.documents = documents;
            // The total is fixed at construction as the sum of the four byte categories; for
            // example 10 + 5 + 2 + 1 gives 18. The document count is not part of it.
            totalBytes = pdfBytes + inkBytes + trashBytes + otherBytes;
        }
    }

    private LibraryStorage() {
    }

    private static long size(File file) throws IOException {
        // An entry that vanished between listing and sizing counts as zero instead of failing the
        // measurement.
        if (!file.exists()) return 0;
        // Symbolic links are refused instead of followed; only normal contents are counted.
        if (!file.getCanonicalFile().equals(new File(file.getParentFile().getCanonicalFile(), file.getName())))
            throw new IOException("지원하지 않는 연결 파일은 용량에 포함하지 않았습니다.");
        if (file.isFile()) return file.length();
        File[] children = file.listFiles();
        // listFiles returns null for a directory that can't be read; that is treated as a failure
        // rather than as zero bytes.
        if (children == null) throw new IOException("저장 공간을 확인하지 못했습니다.");
        long total = 0;
        for (File child : children) total += size(child);
        return total;
    }

    static Snapshot measure(File documents) throws IOException {
        if (documents == null || !documents.isDirectory())
            throw new IOException("자료 저장 위치를 확인해 주세요.");
        File[] entries = documents.listFiles();
        if (entries == null) throw new IOException("자료 목록을 읽지 못했습니다.");
        long pdfBytes = 0, inkBytes = 0, trashBytes = 0, otherBytes = 0;
        int count = 0;
        for (File entry : entries) {
            String name = entry.getName();
            long bytes = size(entry);
            if (name.equals(".trash")) {
                trashBytes += bytes;
            } else {
                int dot = name.indexOf('.');
                // The id is the text before the first dot, so "x.pdf" and "x.pages" both give "x".
                // A name with no dot, or one starting with a dot, gets an empty id, which
                // isDocumentId then judges.
                String id = dot > 0 ? name.substring(0, dot) : "";
                if (!DocumentLibrary.isDocumentId(id) || DocumentLibrary.hasTrashMarker(documents, id)) {
                    // Files that don't belong to a live document are reported separately.
                    otherBytes += bytes;
                } else if (name.equals(id + ".pdf")) {
                    // Only the exact "<id>.pdf" entry counts as a document; every other entry
                    // sharing a live id is counted as ink.
                    pdfBytes += bytes;
                    count++;
                } else {
                    inkBytes += bytes;
                }
            }
        }
        return new Snapshot(pdfBytes, inkBytes, trashBytes, otherBytes, count);
    }
}
