/*
 * Packs a PDF and its note JSON into a ZIP backup, and unpacks such a backup into the app's files
 * directory under a new id. Export checks size and free space and validates the notes against the
 * PDF's page count. It then builds the ZIP in a cache temp file: the PDF, either one
 * annotations.json or a header plus one pages/N.json per page, and a manifest of SHA-256 hashes.
 * Finally it copies the temp file to the target Uri. Restore streams each entry into a work folder
 * under size caps and space checks, verifies the manifest, hashes, page counts and note structure,
 * rewrites per-page ink as page files, then hard-links the results into place. The note validators
 * are shared by both directions and are package-visible for other callers.
 */
package kr.co.garrano.pdf;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackupEngine {
    /**
     * Size caps shared by export and restore: the whole PDF, the manifest, a single
     * annotations.json (also the point past which export splits notes by page), one page's ink,
     * and all ink together.
     */
    private static final long MIB = 1048576L;
    private static final long MAX_PDF = 512L * MIB;
    private static final long MAX_META = 32768L;
    private static final long LEGACY_INK = 24L * MIB;
    private static final long MAX_PAGE_INK = 24L * MIB;
    private static final long MAX_INK = 96L * MIB;
    /**
     * Headroom added to every free-space request, so even a request for 0 bytes needs 16 MiB free.
     */
    private static final long RESERVE = 16L * MIB;
    /**
     * Caps the PDF page count and source plus solution pages; restore also allows at most this
     * many ZIP entries plus three.
     */
    private static final int MAX_PAGES = 10_000;

    /**
     * Uses Locale.US so the decimal separator is a dot; for example 17825792 bytes gives "17.0
     * MiB".
     */
    private static String mib(long bytes) {
        return String.format(Locale.US, "%.1f MiB", bytes / 1048576.0);
    }

    /**
     * Throws unless the directory exists and its usable space covers needed plus RESERVE; a 5 MiB
     * request needs at least 21 MiB available.
     */
    private static void freeSpace(File directory, long needed) throws IOException {
        if (directory == null || !directory.isDirectory())
            throw new IOException("임시 저장 공간을 열지 못했습니다.");
        long available = directory.getUsableSpace();
        long required = needed + RESERVE;
        if (available < required)
            throw new IOException("기기의 여유 공간이 부족합니다. 최소 "
                    + mib(required) + "가 필요하고 현재 " + mib(available)
                    + " 남아 있습니다. 공간을 확보한 뒤 다시 시도하세요.");
    }

    /**
     * Rejects a missing, empty or over-512 MiB PDF, then needs room for the PDF size plus 1 MiB
     * (plus the reserve) in the target directory.
     */
    static void preflight(File pdf, File targetDirectory) throws IOException {
        if (pdf == null || !pdf.isFile() || pdf.length() == 0)
            throw new IOException("백업할 PDF를 확인할 수 없습니다.");
        if (pdf.length() > MAX_PDF)
            throw new IOException("원본 PDF가 " + mib(pdf.length()) + "입니다. 편집용 ZIP은 PDF 512 MiB까지 지원합니다. 필기가 보이는 PDF로 내보내거나 교재를 분할하세요.");
        freeSpace(targetDirectory, pdf.length() + MIB);
    }

    private BackupEngine() {}

    /**
     * Returns a fresh instance on each call because a MessageDigest keeps state between updates.
     */
    private static MessageDigest digest() throws Exception {
        return MessageDigest.getInstance("SHA-256");
    }

    /**
     * Masks each byte with 0xff so negative bytes print as two lowercase digits (-1 gives "ff")
     * instead of sign-extended text; a 32-byte digest becomes 64 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte next : bytes)
            value.append(String.format(Locale.US, "%02x", next & 0xff));
        return value.toString();
    }

    /**
     * Streams in 64 KiB chunks so a PDF of hundreds of MiB is hashed without loading it into
     * memory.
     */
    private static String shaFile(File file) throws Exception {
        MessageDigest digest = digest();
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; )
                digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    private static String shaBytes(byte[] bytes) throws Exception {
        return hex(digest().digest(bytes));
    }

    /**
     * Replaces control characters, slashes and backslashes with underscores, trims, and falls back
     * to the default name when null or blank. It then cuts to 180 UTF-16 units; "a/b.pdf" becomes
     * "a_b.pdf".
     */
    private static String cleanName(String value) {
        String clean = value == null ? "자료.pdf" : value.replaceAll("[\\p{Cntrl}/\\\\]", "_").trim();
        return clean.isEmpty() ? "자료.pdf" : clean.substring(0, Math.min(180, clean.length()));
    }

    /**
     * Writes one entry from memory in a single call; only the small manifest goes through here.
     */
    private static void putBytes(ZipOutputStream output, String name, byte[] value) throws IOException {
        output.putNextEntry(new ZipEntry(name));
        output.write(value);
        output.closeEntry();
    }

    /**
     * Serializes org.json values straight to the writer, so large notes are never built as one
     * String. Nesting deeper than 32 throws, matching the depth limit boundedJson applies on
     * restore. Key order follows the object's own iterator, and any value type outside the JSON
     * set throws rather than being written.
     */
    private static void json(Writer output, Object value, int depth) throws Exception {
        if (depth > 32) throw new IOException("필기 데이터 구조가 올바르지 않습니다.");
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            output.write('{');
            boolean first = true;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!first) output.write(',');
                first = false;
                output.write(JSONObject.quote(key));
                output.write(':');
                json(output, object.get(key), depth + 1);
            }
            output.write('}');
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            output.write('[');
            for (int index = 0; index < array.length(); index++) {
                if (index != 0) output.write(',');
                json(output, array.get(index), depth + 1);
            }
            output.write(']');
        } else if (value == null || value == JSONObject.NULL) {
            output.write("null");
        } else if (value instanceof String) {
            output.write(JSONObject.quote((String) value));
        } else if (value instanceof Number) {
            output.write(JSONObject.numberToString((Number) value));
        } else if (value instanceof Boolean) {
            output.write(value.toString());
        } else {
            throw new IOException("알 수 없는 필기 데이터 형식입니다.");
        }
    }

    /**
     * Returns the UTF-8 byte length of the serialized value and aborts as soon as it passes
     * maxBytes. With a null target it only measures, which export uses to size the notes before
     * writing anything.
     */
    private static long streamJson(Object value, OutputStream target, long maxBytes)
            throws Exception {
        // Counts written bytes and enforces the limit; a null target only measures.
        class Meter extends OutputStream {
            long count;
            @Override public void write(int value) throws IOException { add(1); if (target != null) target.write(value); }
            @Override public void write(byte[] buffer, int offset, int length) throws IOException { add(length); if (target != null) target.write(buffer, offset, length); }
            private void add(int length) throws IOException {
                // The count is raised before the bytes are forwarded, so the chunk that crosses
                // the limit never reaches the target.
                count += length;
                if (count > maxBytes)
                    throw new IOException("필기 크기 제한을 넘었습니다 (페이지당 24 MiB, 전체 96 MiB). 필기를 보관할 수 있도록 PDF로 내보내 주세요.");
            }
        }
        Meter meter = new Meter();
        // The BufferedWriter hands Meter whole chunks; the flush below is required, or the last
        // buffered chunk would be neither written nor counted.
        Writer output = new BufferedWriter(new OutputStreamWriter(meter, StandardCharsets.UTF_8));
        json(output, value, 0);
        output.flush();
        return meter.count;
    }

    /**
     * Streams the JSON through a DigestOutputStream so the returned hash covers exactly the stored
     * bytes. The digest stream is left unclosed, since closing it would also close the ZIP stream
     * underneath.
     */
    private static String putJson(ZipOutputStream output, String name, Object value, long maxBytes)
            throws Exception {
        output.putNextEntry(new ZipEntry(name));
        MessageDigest digest = digest();
        streamJson(value, new DigestOutputStream(output, digest), maxBytes);
        output.closeEntry();
        return hex(digest.digest());
    }

    /**
     * Folds the sorted map into one SHA-256 over lines "page:hash\n". The TreeMap's ascending
     * numeric order makes export and restore agree whatever the ZIP entry order was; {2:"ab",
     * 10:"cd"} hashes "2:ab\n10:cd\n".
     */
    private static String pageHashes(TreeMap<Integer, String> pages) throws Exception {
        MessageDigest digest = digest();
        for (Map.Entry<Integer, String> entry : pages.entrySet())
            digest.update((entry.getKey() + ":" + entry.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
        return hex(digest.digest());
    }

    /**
     * Copies and hashes in one pass. It throws if more bytes arrive than expectedBytes or the
     * total differs at the end, which catches a file that changed size after length() was read.
     */
    private static String putPdf(ZipOutputStream output, File source, long expectedBytes) throws Exception {
        MessageDigest digest = digest();
        output.putNextEntry(new ZipEntry("document.pdf"));
        long total = 0;
        byte[] buffer = new byte[65536];
        try (InputStream input = new FileInputStream(source)) {
            for (int read; (read = input.read(buffer)) != -1; ) {
                total += read;
                if (total > expectedBytes)
                    throw new IOException("백업 중 PDF가 변경되었습니다.");
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
            }
        }
        if (total != expectedBytes)
            throw new IOException("백업 중 PDF가 변경되었습니다.");
        output.closeEntry();
        return hex(digest.digest());
    }

    /**
     * Order matters: validation and size estimates come first, so a bad or oversized input fails
     * before any temp file exists, and the destination Uri is opened only after the ZIP is
     * complete.
     */
    public static void exportDocument(Context context, Uri target, File pdf,
                                      String displayName, JSONObject notes) throws Exception {
        File cacheDirectory = context.getCacheDir();
        preflight(pdf, cacheDirectory);
        if (notes == null)
            throw new IOException("저장된 필기를 확인할 수 없습니다.");
        // The page count bounds every page key in the notes, so it must be read before validation.
        int oldPageCount = pageCount(pdf);
        validateNotes(notes, oldPageCount);
        long pdfBytes = pdf.length();
        // Measuring also enforces the 96 MiB total, so oversized notes fail here without writing.
        long notesEstimate = streamJson(notes, null, MAX_INK);
        boolean hasSolutions = logicalPageCount(notes, oldPageCount) > oldPageCount;
        boolean hasNewFeatures = hasNewFeatures(notes);
        // A split layout is chosen for newer features, for solution pages beyond the source pages,
        // or for notes over 24 MiB. For example, 30 MiB of plain notes is split, giving version 2.
        boolean structured = hasNewFeatures || hasSolutions || notesEstimate > LEGACY_INK;
        // Room for the notes, the PDF, 2 MiB of slack and 256 bytes per page. A 100-page 10 MiB
        // PDF with 1 MiB of notes needs 13 MiB plus 25600 bytes, then the reserve on top.
        long temporaryNeeded = notesEstimate + pdfBytes + 2 * MIB + oldPageCount * 256L;
        freeSpace(cacheDirectory, temporaryNeeded);

        JSONObject manifest = new JSONObject();
        manifest.put("type", "beomgongpdf-document-backup");
        // Takes the highest format that applies: 5 if any item has textBoxWidth, 4 for other newer
        // features, 3 for solution pages, 2 for a plain split, and 1 for a single
        // annotations.json.
        int version = hasTextBoxWidths(notes) ? 5
                : hasNewFeatures ? 4 : hasSolutions ? 3 : structured ? 2 : 1;
        manifest.put("version", version);
        manifest.put("name", cleanName(displayName));
        manifest.put("pageCount", oldPageCount);
        // The ZIP is first built in the cache so a half-written backup never reaches the Uri; the
        // file is deleted on failure here and after the copy below.
        File temporary = File.createTempFile("backup-export-", ".tmp", cacheDirectory);
        try (FileOutputStream fileTarget = new FileOutputStream(temporary);
             ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(fileTarget))) {
            zip.setLevel(Deflater.BEST_SPEED);
            // The PDF goes first, and the manifest is written last because it needs every hash
            // computed along the way.
            manifest.put("pdfSha256", putPdf(zip, pdf, pdfBytes));
            if (!structured) {
                manifest.put("notesSha256",
                        putJson(zip, "annotations.json", notes, LEGACY_INK));
            } else {
                // The header keeps every top-level key but swaps pages for an empty object.
                // Restore requires that empty object for version 2 and up.
                JSONObject header = new JSONObject();
                for (Iterator<String> it = notes.keys(); it.hasNext();) {
                    String key = it.next();
                    header.put(key, "pages".equals(key) ? new JSONObject() : notes.get(key));
                }
                manifest.put("notesSha256",
                        putJson(zip, "annotations.json", header, LEGACY_INK));
                JSONObject pages = notes.getJSONObject("pages");
                TreeMap<Integer, String> hashes = new TreeMap<>();
                for (Iterator<String> it = pages.keys(); it.hasNext();) {
                    // Page keys were already checked by validateNotes as canonical integers below
                    // the logical page count, so parsing cannot fail. Each name stays within the
                    // pattern restore accepts.
                    int page = Integer.parseInt(it.next());
                    hashes.put(page, putJson(zip, "pages/" + page + ".json",
                            pages.getJSONArray(String.valueOf(page)), MAX_PAGE_INK));
                }
                // Together, the combined hash and count let restore detect page entries that are
                // missing, extra or altered.
                manifest.put("overlaySha256", pageHashes(hashes));
                manifest.put("overlayCount", hashes.size());
            }
            putBytes(zip, "manifest.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
            // finish writes the ZIP central directory; flush pushes the buffered bytes to the
            // file, and sync asks the OS to persist them.
            zip.finish();
            zip.flush();
            fileTarget.getFD().sync();
        } catch (Throwable failure) {
            temporary.delete();
            throw failure;
        }
        try (InputStream input = new FileInputStream(temporary);
             OutputStream output = context.getContentResolver().openOutputStream(target, "wt")) {
            if (output == null)
                throw new IOException("백업 파일을 만들 수 없습니다.");
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; )
                output.write(buffer, 0, read);
            output.flush();
        } finally {
            temporary.delete();
        }
    }

    /**
     * Scans and copies every ZIP entry, verifies the manifest and content, builds the per-page
     * folder, then claims a fresh id with hard links.
     */
    public static RestoreResult restoreDocument(Context context, Uri source,
                                                File filesDir) throws Exception {
        if (filesDir == null || (!filesDir.isDirectory() && !filesDir.mkdirs()))
            throw new IOException("자료 저장 공간을 만들 수 없습니다.");
        // Asking for 0 bytes still requires the 16 MiB reserve before anything is unpacked.
        freeSpace(filesDir, 0);
        // The work folder lives inside filesDir so the later Os.link and renameTo calls stay on
        // one filesystem, where hard links and renames work.
        File workDirectory = new File(filesDir, "restore-" + UUID.randomUUID() + ".tmp");
        if (!workDirectory.mkdir()) throw new IOException("복원 임시 폴더를 만들지 못했습니다.");
        File pdfTemporary = new File(workDirectory, "source");
        File headerTemporary = new File(workDirectory, "header");
        File pagedTemporary = new File(workDirectory, "paged");
        try {
            byte[] manifestBytes = null;
            boolean copiedPdf = false;
            boolean copiedNotes = false;
            long ink = 0;
            // Holds each page's chunk hash, keyed and sorted by page number, for comparison with
            // the manifest.
            TreeMap<Integer, String> overlayHashes = new TreeMap<>();
            try (InputStream raw = context.getContentResolver().openInputStream(source)) {
                if (raw == null)
                    throw new IOException("백업 파일을 열 수 없습니다.");
                BufferedInputStream buffered = new BufferedInputStream(raw);
                // Reject plain PDFs picked by mistake before reading them as ZIP.
                buffered.mark(8);
                if (buffered.read() == '%' && buffered.read() == 'P' && buffered.read() == 'D'
                        && buffered.read() == 'F' && buffered.read() == '-')
                    throw new IOException("선택한 파일은 PDF입니다. ‘기기에서 PDF 열기’로 열어 주세요. 필기를 다시 편집하려면 이 앱에서 만든 필기 백업 ZIP을 선택해 주세요.");
                buffered.reset();
                try (ZipInputStream input = new ZipInputStream(buffered)) {
                    ZipEntry entry;
                    int entries = 0;
                    while ((entry = input.getNextEntry()) != null) {
                        // Allows at most one entry per page plus manifest, PDF and header, and
                        // rejects any directory entry.
                        if (++entries > MAX_PAGES + 3 || entry.isDirectory())
                            throw new IOException("알 수 없는 백업 파일 형식입니다.");
                        String name = entry.getName();
                        // Only the first of each required entry is accepted; a duplicate manifest,
                        // PDF or header falls through to the final branch and throws.
                        if ("manifest.json".equals(name) && manifestBytes == null)
                            manifestBytes = readLimited(input, MAX_META);
                        else if ("document.pdf".equals(name) && !copiedPdf) {
                            // The declared size, which may be -1 when the ZIP does not record it,
                            // is checked up front; the real byte count is enforced while copying.
                            copyLimited(input, pdfTemporary, MAX_PDF, entry.getSize(), filesDir);
                            copiedPdf = true;
                        } else if ("annotations.json".equals(name) && !copiedNotes) {
                            // The header and every page share one 96 MiB ink budget, and each
                            // entry is capped at its own limit or what remains. After 90 MiB of
                            // pages, the header may hold only 6 MiB.
                            long remaining = MAX_INK - ink;
                            ink += copyLimited(input, headerTemporary,
                                    Math.min(LEGACY_INK, remaining), entry.getSize(), filesDir);
                            copiedNotes = true;
                        } else if (name.matches("pages/(0|[1-9][0-9]{0,3})\\.json")) {
                            int page = Integer.parseInt(name.substring(6, name.length() - 5));
                            if (overlayHashes.containsKey(page))
                                throw new IOException("중복된 필기 페이지입니다.");
                            File target = new File(workDirectory, "chunk-" + page);
                            long remaining = MAX_INK - ink;
                            ink += copyLimited(input, target,
                                    Math.min(MAX_PAGE_INK, remaining), entry.getSize(), filesDir);
                            // Each chunk is hashed right after copying, for the combined check
                            // against the manifest.
                            overlayHashes.put(page, shaFile(target));
                        } else {
                            throw new IOException("알 수 없는 항목이나 중복 항목이 있습니다.");
                        }
                        input.closeEntry();
                    }
                }
            }
            if (manifestBytes == null || !copiedPdf || !copiedNotes)
                throw new IOException("백업 파일의 내용이 빠져 있습니다.");
            // boundedJson rejects unbalanced or deep nesting before the parser sees the text.
            JSONObject manifest = new JSONObject(boundedJson(manifestBytes));
            int version = manifest.optInt("version", -1);
            if (!"beomgongpdf-document-backup".equals(manifest.optString("type"))
                    || (version != 1 && version != 2 && version != 3 && version != 4 && version != 5))
                throw new IOException("지원하지 않는 백업 파일입니다.");
            // A version 1 backup must carry no page entries; from version 2 the count and combined
            // hash must match what was unpacked.
            if (version == 1 && !overlayHashes.isEmpty())
                throw new IOException("백업 형식과 필기 목록이 일치하지 않습니다.");
            if (version >= 2) {
                if (manifest.getInt("overlayCount") != overlayHashes.size()
                        || !pageHashes(overlayHashes).equals(manifest.getString("overlaySha256")))
                    throw new IOException("페이지별 필기 목록이 손상되었습니다.");
            }

            // optString yields an empty string when a hash field is absent, which never equals a
            // real hash, so missing fields fail here.
            String pdfSha = shaFile(pdfTemporary);
            String headerSha = shaFile(headerTemporary);
            if (!pdfSha.equals(manifest.optString("pdfSha256")) || !headerSha.equals(manifest.optString("notesSha256")))
                throw new IOException("백업 파일이 손상되었습니다.");
            int pages = pageCount(pdfTemporary);
            if (pages != manifest.optInt("pageCount", -1))
                throw new IOException("백업 자료의 페이지가 일치하지 않습니다.");
            // The header is revalidated against the page count of the PDF actually restored, not
            // just the manifest's claim.
            JSONObject header = new JSONObject(readJson(headerTemporary, LEGACY_INK));
            validateNotes(header, pages);
            int logicalPages = logicalPageCount(header, pages);
            // Up to version 3 the format number must agree with the data: version 3 exactly when
            // solution pages exist. A version 2 backup carrying solution anchors throws here, and
            // 4 and 5 accept either.
            if (version <= 3 && (version == 3) != (logicalPages > pages))
                throw new IOException("백업 형식과 풀이 쪽 목록이 일치하지 않습니다.");
            if (version >= 2) {
                if (header.getJSONObject("pages").length() != 0 || !pagedTemporary.mkdir())
                    throw new IOException("페이지별 필기 저장 위치를 만들 수 없습니다.");
                // The totals are shared by all pages, so the 500,000-item and 3,000,000-point caps
                // apply to the whole document.
                long[] totals = {0, 0};
                int activePage = header.optInt("page", 0);
                JSONArray expectedPages = new JSONArray();
                // Pages are taken in ascending order, and each must fall within source plus
                // solution pages.
                for (int page : overlayHashes.keySet()) {
                    if (page < 0 || page >= logicalPages)
                        throw new IOException("필기 페이지 번호가 올바르지 않습니다.");
                    File chunk = new File(workDirectory, "chunk-" + page);
                    JSONArray items = new JSONArray(readJson(chunk, LEGACY_INK));
                    validateItems(items, totals);
                    // Space is checked per page, for the chunk size plus 1 KiB for the wrapper
                    // that writePageCopy adds.
                    freeSpace(filesDir, chunk.length() + 1024);
                    // Non-active pages get page plus one, at most 10000, so the active page's
                    // 10_001 is always the largest sequence.
                    writePageCopy(pagedTemporary, page, page == activePage ? 10_001 : page + 1, items);
                    // Each chunk is deleted once rewritten, keeping peak disk use near one copy of
                    // the ink.
                    chunk.delete();
                    expectedPages.put(page);
                }
                // The active page gets an empty page file and an index entry even when it has no
                // ink.
                if (!overlayHashes.containsKey(activePage)) {
                    writePageCopy(pagedTemporary, activePage, 10_001, new JSONArray());
                    expectedPages.put(activePage);
                }
                // Writes the index of every page file written, capped at 1 MiB.
                try (FileOutputStream index = new FileOutputStream(
                        new File(pagedTemporary, "manifest.json"))) {
                    streamJson(new JSONObject().put("version", 1).put("pages", expectedPages), index, MIB);
                    index.getFD().sync();
                }
                // Solution anchors must exist here, because logical pages exceed source pages only
                // when anchors are present.
                if (logicalPages > pages)
                    try (FileOutputStream solutions = new FileOutputStream(
                            new File(pagedTemporary, "solutions.json"))) {
                        JSONObject sidecar = new JSONObject()
                                .put("version", header.has("solutionOrder") ? 2 : 1)
                                .put("sourceCount", pages)
                                .put("solutionAnchors", header.getJSONArray("solutionAnchors"));
                        if (header.has("solutionOrder"))
                            sidecar.put("solutionOrder", header.getJSONArray("solutionOrder"));
                        streamJson(sidecar, solutions, MIB);
                        solutions.getFD().sync();
                    }
            }
            // Flags when this PDF's hash is already in use, either as an original id or by an
            // earlier restore; the restored name then gets a suffix.
            boolean collision = new File(filesDir, pdfSha + ".pdf").exists()
                    || new File(filesDir, pdfSha + ".json").exists()
                    || new File(filesDir, pdfSha + ".json.bak").exists();
            File[] existing = filesDir.listFiles();
            if (existing == null)
                throw new IOException("보관된 자료를 확인할 수 없습니다.");
            for (File candidate : existing) {
                String candidateName = candidate.getName();
                if (candidateName.startsWith(pdfSha + "-restored-") && candidateName.endsWith(".pdf")) {
                    collision = true;
                    break;
                }
            }
            // Tries up to 100 random ids, skipping any whose files already exist.
            for (int attempt = 0; attempt < 100; attempt++) {
                String restoredId = pdfSha + "-restored-"
                        + UUID.randomUUID().toString().replace("-", "");
                File pdfTarget = new File(filesDir, restoredId + ".pdf");
                File headerTarget = new File(filesDir, restoredId + ".json");
                File pagesTarget = new File(filesDir, restoredId + ".pages");
                if (new File(filesDir, restoredId + ".json.bak").exists()
                        || pdfTarget.exists() || pagesTarget.exists()) continue;
                try {
                    // The header hard link claims the id atomically: EEXIST means another file
                    // took the name after the checks above, so a new id is tried.
                    Os.link(headerTemporary.getAbsolutePath(), headerTarget.getAbsolutePath());
                } catch (ErrnoException failure) {
                    if (failure.errno == OsConstants.EEXIST) continue;
                    throw new IOException("복원 필기를 저장하지 못했습니다.", failure);
                }
                boolean ownsPages = false;
                if (version >= 2) {
                    // Moves the page folder into place; on failure the claimed header link is
                    // removed first.
                    if (!pagedTemporary.renameTo(pagesTarget)) {
                        headerTarget.delete();
                        throw new IOException("페이지별 복원 필기를 저장하지 못했습니다.");
                    }
                    ownsPages = true;
                }
                try {
                    // Once the PDF link succeeds, the work folder's copies can go, since the
                    // linked names keep the data.
                    Os.link(pdfTemporary.getAbsolutePath(), pdfTarget.getAbsolutePath());
                    String name = cleanName(manifest.optString("name", "자료.pdf"));
                    // The trailing ".pdf" is removed case-insensitively before the suffix is
                    // added, so "Math.PDF" becomes "Math" plus the suffix and ".pdf".
                    if (collision)
                        name = name.replaceFirst("(?i)\\.pdf$", "") + " (복원본).pdf";
                    return new RestoreResult(restoredId, name, collision);
                } catch (ErrnoException pdfFailure) {
                    headerTarget.delete();
                    // The page folder was moved away, so another attempt is impossible.
                    if (ownsPages) {
                        deleteTree(pagesTarget);
                        throw new IOException("복원 PDF를 저장하지 못했습니다.", pdfFailure);
                    }
                    // Without a moved page folder, a taken PDF name only means retrying with
                    // another id.
                    if (pdfFailure.errno == OsConstants.EEXIST) continue;
                    throw new IOException("복원 PDF를 저장하지 못했습니다.", pdfFailure);
                }
            }
            throw new IOException("복원할 별도 자료를 만들 수 없습니다.");
        } finally {
            // Runs on success and failure alike, removing the temp names; hard-linked targets
            // survive.
            deleteTree(workDirectory);
        }
    }

    /**
     * Deletes depth-first so directories are empty before their own delete; delete failures are
     * ignored.
     */
    private static void deleteTree(File target) {
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null)
                for (File child : children) deleteTree(child);
        }
        target.delete();
    }

    /**
     * Wraps the items with their page and sequence; the extra 1024 bytes over the page cap leave
     * room for the wrapper.
     */
    private static void writePageCopy(File directory, int page, long sequence, JSONArray items)
            throws Exception {
        try (FileOutputStream output = new FileOutputStream(new File(
                directory, "page-" + page + ".json"))) {
            streamJson(new JSONObject().put("page", page).put("sequence", sequence)
                    .put("ink", items), output, MAX_PAGE_INK + 1024L);
            output.getFD().sync();
        }
    }

    private static String readJson(File file, long maximum) throws IOException {
        long length = file.length();
        // The second bound keeps the length within what a Java array can hold.
        if (length > maximum || length > Integer.MAX_VALUE - 8L)
            throw new IOException("필기 파일 크기를 확인해 주세요.");
        byte[] buffer = new byte[(int) length];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            // readFully throws if the file is shorter than its length said.
            input.readFully(buffer);
        }
        return boundedJson(buffer);
    }

    // Rejects unbalanced or too deeply nested JSON before it is parsed.
    private static String boundedJson(byte[] bytes) throws IOException {
        int depth = 0;
        boolean quoted = false;
        boolean escaped = false;
        // Braces inside strings do not count, and the character after a backslash is skipped;
        // `{"a":"}"}` ends at depth 0. Scanning raw UTF-8 works because multi-byte sequences
        // contain no ASCII bytes.
        for (byte next : bytes) {
            if (quoted) {
                if (escaped) escaped = false;
                else if (next == '\\') escaped = true;
                else if (next == '"') quoted = false;
                continue;
            }
            if (next == '"') quoted = true;
            else if (next == '{' || next == '[') {
                if (++depth > 32) throw new IOException("필기 구조가 너무 깊습니다.");
            } else if ((next == '}' || next == ']') && --depth < 0) {
                throw new IOException("필기 구조가 올바르지 않습니다.");
            }
        }
        // Only balance, depth and quoting are checked here; the JSON parser checks the rest of the
        // syntax.
        if (quoted || depth != 0) throw new IOException("필기 구조가 올바르지 않습니다.");
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Reads to the end of the current entry into memory and throws as soon as the total passes
     * maximum.
     */
    private static byte[] readLimited(InputStream input, long maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            total += read;
            if (total > maximum)
                throw new IOException("백업 파일이 허용 크기를 초과합니다.");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Returns the number of bytes written. Free space is checked for the declared size first, then
     * again whenever another 4 MiB has arrived. Each later check asks for the next step, or only
     * what is left under the cap. With a 24 MiB cap, the first 64 KiB read triggers a 4 MiB check
     * and sets the next one at 64 KiB past 4 MiB.
     */
    private static long copyLimited(InputStream input, File target, long maximum,
                                    long declaredSize, File reserveDirectory)
            throws IOException {
        if (declaredSize > maximum || maximum < 0)
            throw new IOException("백업 크기 제한(PDF 512 MiB, 필기 총 96 MiB, 쪽당 24 MiB)을 초과합니다.");
        long total = 0;
        long checkedTo = 0;
        final long checkStep = 4 * MIB;
        freeSpace(reserveDirectory, Math.max(0, declaredSize));
        try (FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) {
                total += read;
                if (total > maximum)
                    throw new IOException("압축 해제 크기 제한(PDF 512 MiB, 필기 총 96 MiB, 쪽당 24 MiB)을 초과합니다.");
                if (total >= checkedTo) {
                    freeSpace(reserveDirectory, Math.min(checkStep, maximum - total));
                    checkedTo = total + checkStep;
                }
                output.write(buffer, 0, read);
            }
            output.getFD().sync();
        }
        return total;
    }

    /**
     * Opens the PDF read-only and accepts only 1 to 10,000 pages.
     */
    private static int pageCount(File file) throws Exception {
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // The renderer closes the descriptor; close it here only on failure.
        try (PdfRenderer renderer = new PdfRenderer(descriptor)) {
            int count = renderer.getPageCount();
            if (count <= 0 || count > MAX_PAGES)
                throw new IOException("PDF 페이지 수가 올바르지 않습니다.");
            return count;
        } catch (Exception failure) {
            try {
                descriptor.close();
            } catch (Exception ignored) {
            }
            throw failure;
        }
    }

    /**
     * Counts source pages plus one solution page per anchor.
     */
    static int logicalPageCount(JSONObject settings, int pageCount) throws Exception {
        return validateAnchors(pageCount, settings.has("solutionAnchors")
                ? settings.getJSONArray("solutionAnchors") : null);
    }

    /**
     * Each anchor must be an integer source page in [0, pageCount). With 10 pages and anchors [3,
     * 3, 9] the result is 13 logical pages.
     */
    static int validateAnchors(int pageCount, JSONArray anchors) throws Exception {
        if (pageCount <= 0 || pageCount > MAX_PAGES
                || (anchors != null && anchors.length() > MAX_PAGES - pageCount))
            throw new IOException("원본과 풀이 쪽을 합쳐 최대 10,000쪽까지 지원합니다.");
        if (anchors == null) return pageCount;
        for (int index = 0; index < anchors.length(); index++) {
            Object value = anchors.get(index);
            if (!(value instanceof Integer) && !(value instanceof Long)
                    || ((Number) value).longValue() < 0
                    || ((Number) value).longValue() >= pageCount)
                throw new IOException("풀이 쪽에 연결된 교재 쪽 번호가 올바르지 않습니다.");
        }
        return pageCount + anchors.length();
    }

    /**
     * Settings and solution order are checked before the page data, which is bounded by the
     * logical page count.
     */
    public static void validateNotes(JSONObject root, int pageCount) throws Exception {
        validateSettings(root, pageCount);
        validateSolutionOrder(root, pageCount);
        int pages = logicalPageCount(root, pageCount);
        if (!root.has("pages")) throw new IOException("필기 데이터가 없습니다.");
        JSONObject overlays = root.getJSONObject("pages");
        int active = root.optInt("page", 0);
        if (active < 0 || active >= pages || overlays.length() > pages)
            throw new IOException("필기 페이지 정보가 올바르지 않습니다.");
        if (root.has("bookmarks"))
            validateBookmarks(root.getJSONObject("bookmarks"), pages);
        long[] totals = {0, 0};
        for (Iterator<String> keys = overlays.keys(); keys.hasNext(); ) {
            String key = keys.next();
            int page;
            try { page = Integer.parseInt(key); }
            catch (NumberFormatException failure) { throw new IOException("필기 페이지 번호가 올바르지 않습니다."); }
            // The round-trip check rejects spellings like "01" or "+1" that parseInt accepts, so
            // each page has one key.
            if (page < 0 || page >= pages || !String.valueOf(page).equals(key))
                throw new IOException("필기 페이지 번호가 올바르지 않습니다.");
            validateItems(overlays.getJSONArray(key), totals);
        }
    }

    /**
     * Notebook must be a Boolean if present. Template keys must be canonical pages with blank,
     * ruled or grid values, and source pages may carry templates only in a notebook.
     */
    static void validateSettings(JSONObject root, int pageCount) throws Exception {
        int pages = logicalPageCount(root, pageCount);
        if (root.has("notebook") && !(root.get("notebook") instanceof Boolean))
            throw new IOException("노트 종류가 올바르지 않습니다.");
        JSONObject templates = root.optJSONObject("pageTemplates");
        if (root.has("pageTemplates") && templates == null)
            throw new IOException("종이 양식 정보가 올바르지 않습니다.");
        if (templates == null) return;
        for (Iterator<String> keys = templates.keys(); keys.hasNext(); ) {
            String key = keys.next();
            int page;
            try { page = Integer.parseInt(key); }
            catch (NumberFormatException failure) {
                throw new IOException("종이 양식 쪽 번호가 올바르지 않습니다.");
            }
            Object value = templates.get(key);
            if (page < 0 || page >= pages || !String.valueOf(page).equals(key)
                    || !(value instanceof String) || !("blank".equals(value)
                    || "ruled".equals(value) || "grid".equals(value))
                    || (page < pageCount && !root.optBoolean("notebook", false)))
                throw new IOException("종이 양식 쪽이나 종류가 올바르지 않습니다.");
        }
    }

    /**
     * Each entry must be a distinct solution page, and anchors must never decrease along the
     * order, so solution pages only swap among those sharing an anchor. With 5 source pages and
     * anchors [1, 1, 3], order [6, 5, 7] passes and [7, 5] throws.
     */
    static void validateSolutionOrder(JSONObject root, int pageCount) throws Exception {
        int pages = logicalPageCount(root, pageCount);
        if (!root.has("solutionOrder")) return;
        JSONArray order = root.getJSONArray("solutionOrder");
        JSONArray anchors = root.optJSONArray("solutionAnchors");
        boolean[] seen = new boolean[pages];
        int previousAnchor = -1;
        for (int index = 0; index < order.length(); index++) {
            Object value = order.get(index);
            if (!(value instanceof Integer) && !(value instanceof Long))
                throw new IOException("풀이 쪽 순서가 올바르지 않습니다.");
            long logical = ((Number) value).longValue();
            if (logical < pageCount || logical >= pages || seen[(int) logical])
                throw new IOException("풀이 쪽 순서가 중복되거나 빠졌습니다.");
            int anchor = anchors.getInt((int) logical - pageCount);
            if (anchor < previousAnchor)
                throw new IOException("풀이 쪽을 다른 교재 쪽으로 옮길 수 없습니다.");
            seen[(int) logical] = true;
            previousAnchor = anchor;
        }
    }

    /**
     * True when any item on any page carries a textBoxWidth.
     */
    private static boolean hasTextBoxWidths(JSONObject root) throws Exception {
        JSONObject overlays = root.getJSONObject("pages");
        for (Iterator<String> pages = overlays.keys(); pages.hasNext(); ) {
            JSONArray items = overlays.getJSONArray(pages.next());
            for (int index = 0; index < items.length(); index++)
                if (items.getJSONObject(index).has("textBoxWidth")) return true;
        }
        return false;
    }

    /**
     * True for a solutionOrder key, a true notebook flag, non-empty page templates, or any item
     * with an image or textBoxWidth.
     */
    private static boolean hasNewFeatures(JSONObject root) throws Exception {
        if (root.has("solutionOrder") || root.optBoolean("notebook", false)
                || (root.optJSONObject("pageTemplates") != null
                && root.getJSONObject("pageTemplates").length() > 0)) return true;
        JSONObject overlays = root.getJSONObject("pages");
        for (Iterator<String> pages = overlays.keys(); pages.hasNext(); ) {
            JSONArray items = overlays.getJSONArray(pages.next());
            for (int index = 0; index < items.length(); index++)
                if (items.getJSONObject(index).has("image")
                        || items.getJSONObject(index).has("textBoxWidth")) return true;
        }
        return false;
    }

    /**
     * Allows at most one bookmark per page, with a canonical page key, one of three categories and
     * a label of at most 80 characters.
     */
    private static void validateBookmarks(JSONObject marks, int pages) throws Exception {
        if (marks.length() > pages) throw new IOException("책갈피 개수가 올바르지 않습니다.");
        for (Iterator<String> keys = marks.keys(); keys.hasNext(); ) {
            String key = keys.next();
            int page;
            try { page = Integer.parseInt(key); }
            catch (NumberFormatException failure) { throw new IOException("책갈피 페이지 번호가 올바르지 않습니다."); }
            if (page < 0 || page >= pages || !String.valueOf(page).equals(key))
                throw new IOException("책갈피 페이지 번호가 올바르지 않습니다.");
            JSONObject mark = marks.getJSONObject(key);
            String category = mark.getString("category");
            if (!"important".equals(category) && !"question".equals(category)
                    && !"mistake".equals(category) || !(mark.get("label") instanceof String)
                    || mark.getString("label").length() > 80)
                throw new IOException("책갈피 분류나 이름이 올바르지 않습니다.");
        }
    }

    /**
     * totals[0] counts items and totals[1] counts points across calls, while the image character
     * budget is reset on each call, so it limits one page.
     */
    static void validateItems(JSONArray items, long[] totals) throws Exception {
        long totalImageChars = 0;
        final long maxTotalImageChars = 8L * MIB;
        for (int index = 0; index < items.length(); index++) {
            if (++totals[0] > 500_000L) throw new IOException("필기 항목이 너무 많습니다.");
            JSONObject item = items.getJSONObject(index);
            // Throws unless the color is present and numeric.
            item.getInt("color");
            if (item.has("opacity")) {
                Object opacity = item.get("opacity");
                // Opacity must be a whole number from 1 to 255; 128.0 passes and 128.5 fails.
                if (!(opacity instanceof Number) || ((Number) opacity).doubleValue()
                        != ((Number) opacity).intValue() || ((Number) opacity).intValue() < 1
                        || ((Number) opacity).intValue() > 255)
                    throw new IOException("형광펜 농도가 올바르지 않습니다.");
            }
            double width = item.getDouble("width");
            if (Double.isNaN(width) || Double.isInfinite(width)
                    || width <= 0 || width > 1) throw new IOException("필기 굵기가 올바르지 않습니다.");
            if (item.has("text")) {
                String text = item.getString("text");
                // Text size defaults to 0.035 when absent and, like width, must lie in (0, 1].
                double size = item.optDouble("textSize", 0.035);
                if (text.length() > 100_000 || Double.isNaN(size)
                        || Double.isInfinite(size) || size <= 0 || size > 1)
                    throw new IOException("글자 데이터가 올바르지 않습니다.");
                if (item.has("textBoxWidth")) {
                    Object value = item.get("textBoxWidth");
                    double boxWidth = value instanceof Number
                            ? ((Number) value).doubleValue() : Double.NaN;
                    // The box is measured from the x of the item's first point, and origin plus
                    // width may exceed 1 only by a tiny tolerance.
                    double originX = item.getJSONArray("points").getJSONArray(0).getDouble(0);
                    if (Double.isNaN(boxWidth) || Double.isInfinite(boxWidth)
                            || boxWidth < 0.029998999999999998 || boxWidth > 1
                            || originX + boxWidth > 1.000001)
                        throw new IOException("글 상자 너비가 올바르지 않습니다.");
                }
            }
            if (item.has("image")) {
                // EmbeddedImage.validateItem runs first, then the image string length counts
                // toward this page's 8 MiB character budget.
                EmbeddedImage.validateItem(item);
                totalImageChars += item.getString("image").length();
                if (totalImageChars > maxTotalImageChars)
                    throw new IOException("이 쪽에 그림이 너무 많습니다. 새 쪽에 나누어 넣어 주세요.");
            }
            // Every item needs at least one point, and each x and y must be a finite value in [0,
            // 1].
            JSONArray points = item.getJSONArray("points");
            if (points.length() == 0) throw new IOException("필기 좌표가 없습니다.");
            totals[1] += points.length();
            if (totals[1] > 3_000_000L) throw new IOException("필기 좌표가 너무 많습니다.");
            for (int pointIndex = 0; pointIndex < points.length(); pointIndex++) {
                JSONArray point = points.getJSONArray(pointIndex);
                double x = point.getDouble(0);
                double y = point.getDouble(1);
                if (Double.isNaN(x) || Double.isInfinite(x) || Double.isNaN(y)
                        || Double.isInfinite(y) || x < 0 || x > 1 || y < 0 || y > 1)
                    throw new IOException("필기 좌표가 올바르지 않습니다.");
            }
        }
    }

    /**
     * Holds the new id (the PDF hash, "-restored-" and a random hex), the display name, and
     * whether the same PDF already existed.
     */
    public static final class RestoreResult {
        public final String id;
        public final String name;
        public final boolean collision;

        RestoreResult(String id, String name, boolean collision) {
            this.id = id; this.name = name; this.collision = collision;
        }
    }
}
