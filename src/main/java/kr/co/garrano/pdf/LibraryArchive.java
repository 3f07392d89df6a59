/*
 * Bundles a chosen set of library documents into one zip that holds a per-document backup zip for
 * each and a JSON manifest, and restores such a bundle back into the library. Export checks the
 * requested ids, builds each document's zip through BackupEngine in a private cache directory,
 * appends it as documents/NNN.zip with its size, SHA-256 and labels noted in the manifest, then
 * streams the finished file to the target Uri and stamps backup times under STORE. Restore
 * extracts the entries, checks them against the manifest, restores every part into a staging
 * folder, and only then imports the snapshots, rolling back imports if anything fails. Count, size
 * and free-space limits are checked along both paths, and the temporary directory is deleted
 * whether the call succeeds or throws.
 */
package kr.co.garrano.pdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryArchive {
    /**
     * Preferences file for backup times: key "last" holds the latest full export and
     * "document:<id>" each document's time.
     */
    static final String STORE = "beomnote-library-backup-v1";
    /**
     * Caps ids per export and document entries per restore; restore allows one more zip entry for
     * the manifest.
     */
    static final int MAX_DOCUMENTS = 100;
    private static final String TYPE = "beomnote-library-backup";
    private static final long MIB = 1024L * 1024L;
    /**
     * Manifest cap of 256 KiB, checked both when writing and when reading back.
     */
    private static final long MAX_MANIFEST = 256L * 1024L;
    /**
     * Largest allowed single document zip, 640 MiB.
     */
    private static final long MAX_ONE = 640L * MIB;
    /**
     * 2048 MiB: default expanded-size budget and the cap on the summed size of all parts.
     */
    private static final long MAX_TOTAL = 2048L * MIB;

    /**
     * Called after each document with done running from 1 to total.
     */
    interface Progress { void update(int done, int total); }

    private LibraryArchive() {}

    /**
     * Returns 0 when nothing was recorded; a null id reads the global "last" key instead of a
     * document key.
     */
    static long lastBackup(Context context, String id) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .getLong(id == null ? "last" : "document:" + id, 0L);
    }

    /**
     * Stamps only the document's own key, leaving "last" untouched.
     */
    static boolean markDocumentBackup(Context context, String id) {
        if (!DocumentLibrary.isDocumentId(id)) return false;
        return recordBackup(context, new String[]{id}, System.currentTimeMillis(),
                false);
    }

    /**
     * Every id is checked before any edit, so one bad id writes nothing; commit is synchronous and
     * a RuntimeException from preferences yields false.
     */
    private static boolean recordBackup(Context context, String[] ids, long time,
            boolean global) {
        if (context == null || ids == null || ids.length == 0) return false;
        for (String id : ids) if (!DocumentLibrary.isDocumentId(id)) return false;
        try {
            SharedPreferences.Editor edit = context
                    .getSharedPreferences(STORE, Context.MODE_PRIVATE).edit();
            if (global) edit.putLong("last", time);
            for (String id : ids) edit.putLong("document:" + id, time);
            return edit.commit();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static File work(Context context) throws IOException {
        // The random UUID gives each call its own directory; mkdir fails if the name already
        // exists, which throws.
        File dir = new File(context.getCacheDir(), "library-archive-" + UUID.randomUUID());
        if (!dir.mkdir()) throw new IOException("백업 임시 공간을 만들지 못했습니다.");
        return dir;
    }

    /**
     * Depth-first: children are deleted before their directory, and failed deletes are ignored.
     */
    private static void clean(File dir) {
        if (dir == null) return;
        File[] children = dir.listFiles();
        if (children != null) for (File child : children) clean(child);
        dir.delete();
    }

    /**
     * Opening the file with PdfRenderer confirms it parses as a PDF; the count must lie in
     * 1..SolutionPages.MAX_PAGES.
     */
    private static int pages(File pdf) throws Exception {
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdf,
                ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            int pageCount = renderer.getPageCount();
            if (pageCount < 1 || pageCount > SolutionPages.MAX_PAGES) {
                throw new IOException("교재 쪽수를 확인할 수 없습니다.");
            }
            return pageCount;
        }
    }

    /**
     * Hashes in 64 KiB chunks and returns 64 lowercase hex characters; b & 0xff stops negative
     * bytes sign-extending, so byte -1 prints as "ff".
     */
    private static String sha(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder out = new StringBuilder();
        for (byte b : digest.digest())
            out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }

    private static void space(File workDir, long need) throws IOException {
        // Keeps 16 MiB of headroom: a need of 10 MiB requires at least 26 MiB usable.
        if (workDir.getUsableSpace() < need + 16L * MIB) {
            throw new IOException("일괄 백업·복원에 필요한 여유 공간이 부족합니다. " +
                    "자료를 나누어 선택해 주세요.");
        }
    }

    /**
     * Throws once the running total passes limit, so exactly limit bytes may pass; bytes already
     * written stay in output and the caller closes both streams.
     */
    private static void copy(InputStream input, OutputStream output, long limit)
            throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0L;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > limit) throw new IOException("일괄 백업 크기 제한을 넘었습니다.");
            output.write(buffer, 0, read);
        }
    }

    // Rejects oversized manifests and JSON nested deeper than 12 levels before parsing.
    private static String boundedManifest(byte[] bytes) throws IOException {
        if (bytes.length > MAX_MANIFEST) {
            throw new IOException("백업 자료 목록이 너무 큽니다.");
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        int depth = 0;
        boolean string = false;
        boolean escaped = false;
        // Brackets inside quoted strings are ignored, and an escaped quote does not end a string:
        // for {"a":"]"} depth goes to 1 and back to 0 only at the final brace.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (string) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    string = false;
                }
                continue;
            }
            if (c == '"') {
                string = true;
            } else if (c == '{' || c == '[') {
                // A 13th nested opening bracket throws before the parser ever sees the text.
                if (++depth > 12) throw new IOException("자료 목록 구조가 올바르지 않습니다.");
            } else if (c == '}' || c == ']') {
                if (--depth < 0) throw new IOException("자료 목록 구조가 올바르지 않습니다.");
            }
        }
        // Unbalanced brackets or an unterminated string mean a truncated or malformed manifest.
        if (depth != 0 || string) {
            throw new IOException("자료 목록이 완전하지 않습니다.");
        }
        return text;
    }

    private static long expandedLimit(long limit) throws IOException {
        // Only range-checks the caller's budget; a valid value is returned unchanged.
        if (limit < 1L || limit > MAX_TOTAL) {
            throw new IOException("일괄 백업 크기 제한이 올바르지 않습니다.");
        }
        return limit;
    }

    /**
     * Inflates every entry into a scratch buffer to count decompressed bytes without writing them;
     * budget is the remaining allowance, so the callers' running sums across parts stay within
     * their limit.
     */
    private static long expandedSize(File zip, long budget) throws IOException {
        long total = 0L;
        int entries = 0;
        byte[] buffer = new byte[64 * 1024];
        try (ZipInputStream input = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                // More than 10005 entries or any directory entry rejects the part outright.
                if (++entries > 10005 || entry.isDirectory()) {
                    throw new IOException("문서 백업 항목이 올바르지 않습니다.");
                }
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    if (total > budget) {
                        throw new IOException("압축을 푼 전체 자료가 2 GiB를 " +
                                "넘습니다. 자료를 나누어 백업·복원해 주세요.");
                    }
                }
                input.closeEntry();
            }
        }
        return total;
    }

    /**
     * A null request means every listed document; each id must be valid, present and unique, and
     * the count must be 1..MAX_DOCUMENTS.
     */
    private static String[] selected(File dir, SharedPreferences settings,
            String[] requested) throws Exception {
        List<DocumentLibrary.Entry> entries = DocumentLibrary.list(dir, settings);
        Set<String> available = new LinkedHashSet<>();
        for (DocumentLibrary.Entry entry : entries) available.add(entry.id);
        String[] ids = requested == null
                ? available.toArray(new String[0]) : requested;
        if (ids.length < 1 || ids.length > MAX_DOCUMENTS) {
            throw new IOException("한 번에 1~" + MAX_DOCUMENTS + "개 자료를 선택해 주세요.");
        }
        Set<String> seen = new HashSet<>();
        for (String id : ids) {
            if (!DocumentLibrary.isDocumentId(id) || !available.contains(id) ||
                    !seen.add(id)) {
                throw new IOException("백업할 자료 목록이 바뀌었습니다. 다시 선택해 주세요.");
            }
        }
        // Returns a copy so later changes to the caller's array do not affect the export.
        return ids.clone();
    }

    static void export(Context context, Uri target, File dir,
            SharedPreferences settings, SharedPreferences labels,
            String[] requested, Progress progress) throws Exception {
        export(context, target, dir, settings, labels, requested,
                progress, MAX_TOTAL);
    }

    static void export(Context context, Uri target, File dir,
            SharedPreferences settings, SharedPreferences labels,
            String[] requested, Progress progress, long limit) throws Exception {
        // total is the expanded-size budget shared by all parts of this export.
        long total = expandedLimit(limit);
        String[] ids = selected(dir, settings, requested);
        File work = work(context);
        File combined = new File(work, "library.zip");
        long exportedAt = System.currentTimeMillis();
        JSONArray documents = new JSONArray();
        try {
            try (FileOutputStream rawOutput = new FileOutputStream(combined);
                 ZipOutputStream output =
                         new ZipOutputStream(new BufferedOutputStream(rawOutput))) {
                // Level 0 stores part bytes in the outer zip without compression work.
                output.setLevel(Deflater.NO_COMPRESSION);
                long written = 0L;
                long expandedTotal = 0L;
                for (int i = 0; i < ids.length; i++) {
                    String id = ids[i];
                    File source = new File(dir, id + ".pdf");
                    int pages = pages(source);
                    // Notes are loaded first, then their bookmarks are replaced by
                    // NavigatorBookmarks' result, which receives the existing bookmarks and the
                    // logical page count.
                    JSONObject notes = NoteStore.load(dir, id, pages);
                    notes.put("bookmarks", NavigatorBookmarks.read(dir, id,
                            notes.optJSONObject("bookmarks"),
                            BackupEngine.logicalPageCount(notes, pages)));
                    File part = new File(work, "document-" + i + ".zip");
                    // Room for the part before BackupEngine writes it: source size plus 1 MiB.
                    space(work, source.length() + MIB);
                    BackupEngine.exportDocument(context, Uri.fromFile(part), source,
                            DocumentLibrary.nameFor(settings, id), notes);
                    long partLength = part.length();
                    // The assignment inside the condition keeps a running sum of part sizes: three
                    // 600 MiB parts reach 1800 MiB, and a fourth brings 2400 MiB, over MAX_TOTAL.
                    // Empty parts and parts above MAX_ONE are refused as well.
                    if (partLength < 1L || partLength > MAX_ONE ||
                            (written += partLength) > MAX_TOTAL) {
                        throw new IOException("한 번의 일괄 백업은 전체 2 GiB까지 " +
                                "지원합니다. 자료를 나누어 선택해 주세요.");
                    }
                    // Passing the remaining budget makes the expanded sizes of all parts together
                    // stay within total.
                    expandedTotal += expandedSize(part, total - expandedTotal);
                    // Room to copy the part into the combined file.
                    space(work, partLength);
                    // Zero-padded index, so i = 7 gives documents/007.zip, the three-digit form
                    // restore accepts.
                    String entryName = String.format(Locale.US, "documents/%03d.zip", i);
                    output.putNextEntry(new ZipEntry(entryName));
                    try (InputStream input = new FileInputStream(part)) {
                        // Limiting the copy to the measured length makes a part that grew since
                        // measuring fail.
                        copy(input, output, partLength);
                    }
                    output.closeEntry();
                    // The hash and byte count here are what restore compares each extracted part
                    // against; sha must run before the part is deleted.
                    documents.put(new JSONObject()
                            .put("entry", entryName).put("sha256", sha(part))
                            .put("bytes", partLength).put("sourceId", id)
                            .put("name", DocumentLibrary.nameFor(settings, id))
                            .put("subject", labels.getString("subject:" + id, ""))
                            .put("pinned", "1".equals(labels.getString("pin:" + id, "")))
                            .put("resume", DocumentLibrary.resumeFor(settings, id)));
                    // Deleting each part at once keeps only one part beside the combined file on
                    // disk.
                    part.delete();
                    if (progress != null) progress.update(i + 1, ids.length);
                }
                byte[] contents = new JSONObject().put("type", TYPE).put("version", 1)
                        .put("exportedAt", exportedAt)
                        .put("documents", documents).toString()
                        .getBytes(StandardCharsets.UTF_8);
                // Same cap restore enforces, so an archive that would be refused is never written.
                if (contents.length > MAX_MANIFEST) throw new IOException("자료 목록이 너무 큽니다.");
                output.putNextEntry(new ZipEntry("manifest.json"));
                output.write(contents);
                output.closeEntry();
                // finish writes the zip directory; flush and fsync push the bytes to disk before
                // the file is read back.
                output.finish();
                output.flush();
                rawOutput.getFD().sync();
            }
            try (InputStream input = new FileInputStream(combined);
                 OutputStream output = context.getContentResolver().openOutputStream(target, "wt")) {
                if (output == null) throw new IOException("백업 파일을 저장할 수 없습니다.");
                copy(input, output, 2148794368L);
                output.flush();
            }
            // Times are stamped only after the copy succeeded, using the manifest's exportedAt;
            // the boolean result is ignored.
            recordBackup(context, ids, exportedAt, true);
        } finally {
            clean(work);
        }
    }

    /**
     * getString and getJSONObject throw on missing fields. Name must be 1..180 chars and already
     * equal its cleaned form; subject is capped at 128 UTF-16 units and 32 code points; a missing
     * resume page defaults to -1 and the page must be below SolutionPages.MAX_PAGES.
     */
    private static JSONObject metadata(JSONObject entry) throws Exception {
        String id = entry.getString("sourceId");
        String name = entry.getString("name");
        String subject = entry.getString("subject");
        Object pinned = entry.get("pinned");
        JSONObject resume = entry.getJSONObject("resume");
        int page = resume.optInt("page", -1);
        String label = resume.optString("label", "");
        if (!DocumentLibrary.isDocumentId(id) || name.length() < 1 ||
                name.length() > 180 ||
                !DocumentOperations.cleanName(name).equals(name) ||
                subject.length() > 128 ||
                subject.codePointCount(0, subject.length()) > 32 ||
                !(pinned instanceof Boolean) || page < -1 || page >= SolutionPages.MAX_PAGES ||
                label.length() > 100) {
            throw new IOException("자료 이름이나 분류 정보가 올바르지 않습니다.");
        }
        // (?s) lets .* cross line breaks, so a control character anywhere in the subject is
        // caught.
        if (subject.matches("(?s).*[\\p{Cntrl}].*")) {
            throw new IOException("과목 정보가 올바르지 않습니다.");
        }
        // Output is the import form: pinned true becomes "1", false becomes "", and original is
        // empty.
        return new JSONObject().put("name", name).put("original", "")
                .put("subject", subject)
                .put("pin", ((Boolean) pinned).booleanValue() ? "1" : "")
                .put("resume", resume);
    }

    static final class RestoreSummary {
        /**
         * Results in manifest order, each carrying the newly imported id.
         */
        final ArrayList<BackupEngine.RestoreResult> documents;

        RestoreSummary(ArrayList<BackupEngine.RestoreResult> documents) {
            this.documents = documents;
        }
    }

    static RestoreSummary restore(Context context, Uri source, File dir,
            SharedPreferences settings, SharedPreferences labels,
            Progress progress) throws Exception {
        return restore(context, source, dir, settings, labels, progress,
                MAX_TOTAL);
    }

    static RestoreSummary restore(Context context, Uri source, File dir,
            SharedPreferences settings, SharedPreferences labels,
            Progress progress, long limit) throws Exception {
        long total = expandedLimit(limit);
        File work = work(context);
        // Validated documents are restored here before any touch the library; if mkdir fails, work
        // is cleaned here because the later finally is not yet in effect.
        File staging = new File(work, "validated");
        if (!staging.mkdir()) {
            clean(work);
            throw new IOException("복원 임시 공간을 만들지 못했습니다.");
        }
        // Declared before the try so the catch can roll back whatever was imported.
        ArrayList<String> importedIds = new ArrayList<>();
        try {
            Map<String, File> zipEntries = new HashMap<>();
            File manifest = null;
            int entries = 0;
            long zipTotal = 0L;
            try (InputStream rawInput = context.getContentResolver()
                    .openInputStream(source)) {
                if (rawInput != null) {
                    try (ZipInputStream input =
                            new ZipInputStream(new BufferedInputStream(rawInput))) {
                        ZipEntry entry;
                        while ((entry = input.getNextEntry()) != null) {
                            // MAX_DOCUMENTS + 1 allows 100 document zips plus the manifest.
                            if (++entries > MAX_DOCUMENTS + 1 || entry.isDirectory()) {
                                throw new IOException("일괄 백업 항목이 올바르지 않습니다.");
                            }
                            String name = entry.getName();
                            if (name.equals("manifest.json")) {
                                if (manifest != null) throw new IOException("중복된 자료 목록입니다.");
                                manifest = new File(work, "manifest.json");
                                try (OutputStream output =
                                        new FileOutputStream(manifest)) {
                                    copy(input, output, MAX_MANIFEST);
                                }
                            } else if (name.matches("documents/[0-9]{3}\\.zip") &&
                                    !zipEntries.containsKey(name)) {
                                // Local files are numbered by arrival order; the map keeps the
                                // archive name for lookup.
                                File part = new File(work, "part-" + zipEntries.size() + ".zip");
                                // getSize can be -1 when the size is unknown, so at least 1 MiB is
                                // always checked.
                                space(work, Math.max(MIB, entry.getSize()));
                                try (OutputStream output =
                                        new FileOutputStream(part)) {
                                    // The cap shrinks as parts accumulate, keeping their sum
                                    // within MAX_TOTAL.
                                    copy(input, output, Math.min(MAX_ONE,
                                            MAX_TOTAL - zipTotal));
                                }
                                zipTotal += part.length();
                                zipEntries.put(name, part);
                            } else {
                                throw new IOException("알 수 없거나 중복된 백업 항목입니다.");
                            }
                            input.closeEntry();
                        }
                    }
                } else throw new IOException("백업 파일을 열 수 없습니다.");
            }
            if (manifest == null) throw new IOException("일괄 백업 자료 목록이 없습니다.");
            // The manifest copy was capped at MAX_MANIFEST, so its length fits the int cast.
            byte[] contents = new byte[(int) manifest.length()];
            try (DataInputStream input =
                    new DataInputStream(new FileInputStream(manifest))) {
                input.readFully(contents);
            }
            // Depth and size are checked before org.json parses the text.
            JSONObject root = new JSONObject(boundedManifest(contents));
            if (!TYPE.equals(root.optString("type")) || root.optInt("version") != 1) {
                throw new IOException("범노트의 일괄 백업 파일이 아닙니다.");
            }
            JSONArray documents = root.getJSONArray("documents");
            // Every extracted part must have exactly one manifest row.
            if (documents.length() < 1 || documents.length() > MAX_DOCUMENTS ||
                    documents.length() != zipEntries.size()) {
                throw new IOException("백업 자료 개수가 맞지 않습니다.");
            }
            ArrayList<JSONObject> metadata = new ArrayList<>();
            Set<String> entryNames = new HashSet<>();
            Set<String> sourceIds = new HashSet<>();
            for (int i = 0; i < documents.length(); i++) {
                JSONObject item = documents.getJSONObject(i);
                String entry = item.getString("entry");
                File part = zipEntries.get(entry);
                // Metadata is validated before the integrity check, and the list stays
                // index-aligned with documents.
                JSONObject entryMetadata = metadata(item);
                // The part must exist, its entry name and sourceId must not repeat, and its length
                // and SHA-256 must match the manifest.
                if (part == null || !entryNames.add(entry) ||
                        !sourceIds.add(item.getString("sourceId")) ||
                        part.length() != item.getLong("bytes") ||
                        !sha(part).equals(item.getString("sha256"))) {
                    throw new IOException("백업 자료가 손상되었거나 중복되었습니다.");
                }
                metadata.add(entryMetadata);
            }
            long expandedTotal = 0L;
            // The shrinking budget keeps the combined expanded size within total.
            for (File part : zipEntries.values()) {
                expandedTotal += expandedSize(part, total - expandedTotal);
            }
            // Room in the temp area for staging every restored document.
            space(work, expandedTotal + MIB);
            ArrayList<BackupEngine.RestoreResult> validated = new ArrayList<>();
            // Every part is restored into staging before any import, so a bad part fails while the
            // library is still untouched.
            for (int i = 0; i < documents.length(); i++) {
                validated.add(BackupEngine.restoreDocument(context,
                        Uri.fromFile(zipEntries.get(
                                documents.getJSONObject(i).getString("entry"))), staging));
                if (progress != null) progress.update(i + 1, documents.length());
            }
            // Checked on the library directory itself before importing.
            space(dir, expandedTotal + MIB);
            ArrayList<BackupEngine.RestoreResult> results = new ArrayList<>();
            for (int i = 0; i < validated.size(); i++) {
                // The returned id is recorded at once so rollback covers this import if a later
                // one fails.
                String id = DocumentOperations.importSnapshot(dir, settings,
                        labels, staging, validated.get(i).id, metadata.get(i));
                importedIds.add(id);
                results.add(new BackupEngine.RestoreResult(id,
                        metadata.get(i).getString("name"), true));
            }
            // Clamped to [0, now]: a future exportedAt becomes the current time and a missing one
            // becomes 0.
            long restored = Math.max(0L, Math.min(System.currentTimeMillis(),
                    root.optLong("exportedAt", 0L)));
            SharedPreferences.Editor edit = context
                    .getSharedPreferences(STORE, Context.MODE_PRIVATE).edit();
            for (String id : importedIds) edit.putLong("document:" + id, restored);
            // The commit result is ignored; imports are already done.
            edit.commit();
            return new RestoreSummary(results);
        } catch (Throwable e) {
            // Undo documents already imported so a failed restore leaves the library unchanged.
            for (String id : importedIds) {
                // A rollback failure is attached as suppressed so the original error is still the
                // one thrown.
                try {
                    DocumentOperations.rollbackNew(dir, settings, labels, id);
                } catch (Exception rollback) {
                    e.addSuppressed(rollback);
                }
            }
            throw e;
        } finally {
            // Runs after success, failure and rollback alike, removing extracted parts, staging
            // and manifest.
            clean(work);
        }
    }
}
