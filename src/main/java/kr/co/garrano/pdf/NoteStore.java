/*
 * Persists handwritten notes for one item id under a root directory, combining an older
 * single-file record (id.json) with a per-item directory (id.pages) that holds per-page ink files,
 * a manifest, a solution-page layout and notebook settings. Every file goes through AtomicFile,
 * and the static entry points lock the class, so saves, loads and session disk reads do not
 * interleave. load builds a complete note object in one pass. Session checks the same files up
 * front but keeps only metadata in memory, fetches ink on demand through a small cache, and holds
 * edits as pending until committed() is called. Per-page files override the older record, and the
 * page with the highest save sequence becomes the active page.
 */
package kr.co.garrano.pdf;

import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class NoteStore {
    /**
     * Accepts only 64 lowercase hex digits, optionally followed by "-restored-" and 32 more hex
     * digits. Null and every other shape are rejected before the id is joined into a file name, so
     * no path separator can reach the File constructors.
     */
    private static void validateId(String id) throws IOException { if (id == null || !id.matches("[0-9a-f]{64}(?:-restored-[0-9a-f]{32})?")) throw new IOException("자료 번호가 올바르지 않습니다."); }
    private static File pagesDir(File root, String id) { return new File(root, id + ".pages"); }
    private static File pageFile(File root, String id, int page) { return new File(pagesDir(root, id), "page-" + page + ".json"); }
    /**
     * Reads the whole file into memory in 8 KiB chunks and parses it as UTF-8 JSON. Malformed
     * content fails in the JSONObject constructor.
     */
    private static JSONObject readAtomic(File file) throws Exception {
        AtomicFile atomic = new AtomicFile(file);
        try (FileInputStream input = atomic.openRead(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; )
                bytes.write(buffer, 0, count);
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
    }
    /**
     * A ".bak" sibling counts as present because AtomicFile's read recovers from that backup name.
     * Callers treat a file as existing even if only its backup survived.
     */
    private static boolean exists(File file) { return file.exists() || new File(file.getPath() + ".bak").exists(); }
    /**
     * A missing manifest yields an empty set. Otherwise version must be 1, and each listed page
     * must be within [0, MAX_PAGES), unique, and backed by a page file or its backup.
     */
    private static Set<Integer> manifestPages(File directory) throws Exception {
        Set<Integer> result = new HashSet<>(); File file = new File(directory, "manifest.json"); if (!exists(file)) return result;
        JSONObject json = readAtomic(file); if (json.getInt("version") != 1) throw new IOException("필기 목록 버전을 확인할 수 없습니다.");
        JSONArray pages = json.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) { int page = pages.getInt(i); if (page < 0 || page >= SolutionPages.MAX_PAGES || !result.add(page)) throw new IOException("필기 목록이 올바르지 않습니다."); if (!exists(new File(directory, "page-" + page + ".json"))) throw new IOException("저장된 페이지 필기 파일이 빠져 있습니다. 백업을 확인해 주세요."); }
        return result;
    }
    /**
     * The file descriptor is synced before finishWrite, so the data reaches disk before it
     * replaces the old file. On any Exception or Error, failWrite discards the partial write and
     * the previous contents stay in place.
     */
    private static void writeAtomic(File file, JSONObject json) throws Exception {
        AtomicFile atomic = new AtomicFile(file); FileOutputStream output = atomic.startWrite();
        try { output.write(json.toString().getBytes(StandardCharsets.UTF_8)); output.getFD().sync(); atomic.finishWrite(output); }
        catch (Exception | Error e) { atomic.failWrite(output); throw e; }
    }
    /**
     * Accepts layout versions 1 and 2 only, and only if sourceCount matches the caller's. Version
     * 2 must also carry a solutionOrder that passes the order check against the same anchors.
     */
    private static JSONObject readLayout(File file, int sourceCount) throws Exception { JSONObject json = readAtomic(file); int version = json.getInt("version"); if ((version != 1 && version != 2) || json.getInt("sourceCount") != sourceCount) throw new IOException("풀이 쪽 목록과 원래 교재가 일치하지 않습니다."); JSONArray anchors = json.getJSONArray("solutionAnchors"); BackupEngine.validateAnchors(sourceCount, anchors); if (version == 2) { if (!json.has("solutionOrder")) throw new IOException("풀이 쪽 순서가 없습니다."); validateOrder(sourceCount, anchors, json.getJSONArray("solutionOrder")); } return json; }
    /**
     * A null order is accepted without any check. That is how callers mean "no custom order".
     */
    private static void validateOrder(int sourceCount, JSONArray anchors, JSONArray order) throws Exception { if (order != null) BackupEngine.validateSolutionOrder(new JSONObject().put("solutionAnchors", anchors).put("solutionOrder", order), sourceCount); }
    /**
     * Anchors may only grow by appending. For example, previous [3,7] allows next [3,7,9], but
     * rejects [3,9] (changed position) and [3] (page dropped). With no previous list, anything
     * passes.
     */
    private static void checkAppend(JSONArray previous, JSONArray next) throws Exception { if (previous == null) return; if (next.length() < previous.length()) throw new IOException("저장된 풀이 쪽이 목록에서 빠졌습니다."); for (int i = 0; i < previous.length(); i++) if (previous.getInt(i) != next.getInt(i)) throw new IOException("저장된 풀이 쪽의 교재 위치가 변경되었습니다."); }
    // Newly appended solution pages are inserted into the saved order before the first page anchored further along.
    static synchronized void saveSolutionAnchors(File root, String id, int sourceCount, JSONArray anchors) throws Exception { validateId(id); if (root == null || anchors == null) throw new IOException("풀이 쪽 목록이 없습니다."); JSONArray order = null; File file = new File(pagesDir(root, id), "solutions.json"); if (exists(file)) { JSONObject existing = readLayout(file, sourceCount); if (existing.has("solutionOrder")) { order = new JSONArray(existing.getJSONArray("solutionOrder").toString()); int old = existing.getJSONArray("solutionAnchors").length(); while (old < anchors.length()) { JSONArray next = new JSONArray(); int anchor = anchors.getInt(old); boolean placed = false; for (int i = 0; i < order.length(); i++) { int current = order.getInt(i); if (!placed && anchors.getInt(current - sourceCount) > anchor) { next.put(sourceCount + old); placed = true; } next.put(current); } if (!placed) next.put(sourceCount + old); order = next; old++; } } } saveSolutionLayout(root, id, sourceCount, anchors, order); }
    /**
     * Checks against any stored layout before writing, so an earlier anchor can never be removed
     * or moved. When no order is passed, the stored order is kept. The file is written as version
     * 1 only when there is no order at all, and as version 2 otherwise.
     */
    static synchronized void saveSolutionLayout(File root, String id, int sourceCount, JSONArray anchors, JSONArray order) throws Exception { validateId(id); if (root == null || anchors == null) throw new IOException("풀이 쪽 목록이 없습니다."); BackupEngine.validateAnchors(sourceCount, anchors); validateOrder(sourceCount, anchors, order); File directory = pagesDir(root, id); if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) throw new IOException("풀이 쪽 저장 공간을 만들지 못했습니다."); File file = new File(directory, "solutions.json"); if (exists(file)) { JSONObject existing = readLayout(file, sourceCount); checkAppend(existing.getJSONArray("solutionAnchors"), anchors); if (order == null && existing.has("solutionOrder")) order = existing.getJSONArray("solutionOrder"); } JSONObject json = new JSONObject().put("version", order == null ? 1 : 2).put("sourceCount", sourceCount).put("solutionAnchors", anchors); if (order != null) json.put("solutionOrder", order); writeAtomic(file, json); }
    /**
     * Merges into what a fresh session reports: stored settings plus older-record metadata. Keys
     * left out of next therefore keep their stored values.
     */
    static synchronized void saveSettings(File root, String id, int sourceCount, JSONObject next) throws Exception {
        // The session is closed as soon as the metadata copy is taken, so the settings write
        // happens without it.
        validateId(id); if (root == null || next == null) throw new IOException("노트 설정이 없습니다."); JSONObject notes; try (Session session = openSession(root, id, sourceCount)) { notes = session.metadata(); }
        // Session metadata has its pages removed, so an empty pages object is restored for the
        // validation below.
        notes.put("pages", new JSONObject());
        // Only notebook and pageTemplates may be changed. Any other key aborts the save before
        // anything is written.
        for (Iterator<String> keys = next.keys(); keys.hasNext(); ) { String key = keys.next(); if (!"notebook".equals(key) && !"pageTemplates".equals(key)) throw new IOException("알 수 없는 노트 설정입니다."); notes.put(key, next.get(key)); }
        // Only the two setting keys from the merged, validated notes are saved; page ink and
        // layout stay in their own files.
        BackupEngine.validateNotes(notes, sourceCount); JSONObject settings = new JSONObject(); if (notes.has("notebook")) settings.put("notebook", notes.get("notebook")); if (notes.has("pageTemplates")) settings.put("pageTemplates", notes.get("pageTemplates"));
        // The second isDirectory check tolerates another process creating the directory between
        // the first check and mkdirs.
        File directory = pagesDir(root, id); if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) throw new IOException("노트 설정을 저장할 공간이 없습니다.");
        writeAtomic(new File(directory, "settings.json"), new JSONObject().put("version", 1).put("sourceCount", sourceCount).put("settings", settings));
    }
    static synchronized Session openSession(File root, String id, int sourceCount) throws Exception { return new Session(root, id, sourceCount); }
    /**
     * Builds a complete note object in one call. It starts from the older record (or a blank one),
     * overlays the solution layout, every per-page ink file and the saved settings, and validates
     * the result before and after.
     */
    static synchronized JSONObject load(File root, String id, int sourceCount) throws Exception {
        validateId(id); if (root == null || sourceCount <= 0 || sourceCount > SolutionPages.MAX_PAGES) throw new IOException("필기 저장 위치나 페이지 수가 올바르지 않습니다.");
        // Without an older record, the base is page 0 with no ink, so a new item loads as empty.
        JSONObject json; File legacy = new File(root, id + ".json"); if (exists(legacy)) { json = readAtomic(legacy); } else json = new JSONObject().put("page", 0).put("pages", new JSONObject());
        BackupEngine.validateNotes(json, sourceCount); JSONObject pages = json.getJSONObject("pages");
        File directory = pagesDir(root, id);
        if (directory.exists()) {
            if (!directory.isDirectory()) throw new IOException("필기 저장 위치가 올바르지 않습니다.");
            File layoutFile = new File(directory, "solutions.json");
            // The stored layout replaces the older record's anchors, but only after checking that
            // those anchors are a prefix of it.
            if (exists(layoutFile)) { JSONObject pageLayout = readLayout(layoutFile, sourceCount); JSONArray anchors = pageLayout.getJSONArray("solutionAnchors"); JSONArray legacyAnchors = json.optJSONArray("solutionAnchors"); checkAppend(legacyAnchors, anchors); json.put("solutionAnchors", anchors); if (pageLayout.has("solutionOrder")) json.put("solutionOrder", pageLayout.getJSONArray("solutionOrder")); }
            // Counted after the layout is applied, because solution pages extend the number of
            // logical pages that page files may use.
            int logicalCount = BackupEngine.logicalPageCount(json, sourceCount);
            File[] files = directory.listFiles(); if (files == null) throw new IOException("페이지별 필기를 읽지 못했습니다.");
            // ".bak" is stripped, so a page whose only copy is the AtomicFile backup still counts.
            // Digits must round-trip exactly: "07" parses to 7 but is rejected because "7"
            // differs. Every manifest entry must appear among the files found.
            Set<Integer> manifest = manifestPages(directory), found = new HashSet<>(); for (File file : files) { String name = file.getName(); if (name.endsWith(".bak")) name = name.substring(0, name.length() - 4); if (!name.startsWith("page-") || !name.endsWith(".json")) continue; String digits = name.substring(5, name.length() - 5); int page; try { page = Integer.parseInt(digits); } catch (NumberFormatException error) { throw new IOException("필기 페이지 이름이 올바르지 않습니다.", error); } if (page < 0 || page >= logicalCount || !String.valueOf(page).equals(digits)) throw new IOException("필기 페이지 번호가 올바르지 않습니다."); found.add(page); } if (!found.containsAll(manifest)) throw new IOException("저장된 페이지 필기가 빠져 있습니다.");
            // Sequences must be positive and unique. Each file's ink replaces the older record's
            // ink for that page. The highest sequence picks the active page: page 3 at sequence 5
            // and page 8 at sequence 9 give page 8, with _pageStoreSequence 9.
            int activePage = json.optInt("page", 0); Set<Long> sequences = new HashSet<>(); long latest = 0; for (int page : found) { JSONObject stored = readAtomic(pageFile(root, id, page)); if (stored.getInt("page") != page) throw new IOException("필기 페이지가 일치하지 않습니다."); long sequence = stored.getLong("sequence"); if (sequence <= 0 || !sequences.add(sequence)) throw new IOException("필기 저장 순서가 올바르지 않습니다."); pages.put(String.valueOf(page), stored.getJSONArray("ink")); if (sequence > latest) { latest = sequence; activePage = page; } }
            // With no page files, latest stays 0 and the active page stays the older record's
            // page.
            json.put("page", activePage); json.put("_pageStoreSequence", latest);
        }
        // Saved settings must match this sourceCount and may only hold notebook or pageTemplates.
        // They overwrite the same keys from the older record.
        File settings = new File(directory, "settings.json"); if (exists(settings)) { JSONObject saved = readAtomic(settings); if (saved.getInt("version") != 1 || saved.getInt("sourceCount") != sourceCount) throw new IOException("노트 설정과 교재가 일치하지 않습니다."); JSONObject values = saved.getJSONObject("settings"); for (Iterator<String> keys = values.keys(); keys.hasNext(); ) { String key = keys.next(); if (!"notebook".equals(key) && !"pageTemplates".equals(key)) throw new IOException("알 수 없는 노트 설정입니다."); json.put(key, values.get(key)); } }
        BackupEngine.validateNotes(json, sourceCount); return json;
    }
    /**
     * Locks the class first and then the budget, the same order for every caller. If check throws,
     * nothing is written. saved runs only after the write succeeds, using the reservation returned
     * by check.
     */
    static synchronized void savePage(File root, String id, int page, JSONArray ink, long sequence, NoteBudget budget) throws Exception {
        if (budget == null) throw new IOException("필기 저장 한도를 확인할 수 없습니다. 자료를 다시 열어 주세요.");
        synchronized (budget) { long[] reservation = budget.check(page, ink); savePage(root, id, page, ink, sequence); budget.saved(page, reservation); }
    }
    /**
     * The page is range-checked only against MAX_PAGES, because no sourceCount is available here.
     */
    static synchronized void savePage(File root, String id, int page, JSONArray ink, long sequence) throws Exception {
        validateId(id); if (root == null || page < 0 || page >= SolutionPages.MAX_PAGES || ink == null || sequence <= 0) throw new IOException("필기 페이지가 올바르지 않습니다.");
        File directory = pagesDir(root, id); if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) throw new IOException("필기 저장 공간을 만들지 못했습니다.");
        // Reading the manifest first also confirms that every listed page still has its file. The
        // page file is written before the manifest, so the manifest never names an unwritten page.
        // If the process stops after the page write, the file is simply unlisted, and load picks
        // it up from the directory scan.
        Set<Integer> manifest = manifestPages(directory); JSONObject json = new JSONObject(); json.put("page", page); json.put("ink", ink); json.put("sequence", sequence); writeAtomic(pageFile(root, id, page), json);
        // A page not yet listed triggers a rebuild of the manifest from every page-file name on
        // disk, with or without ".bak". This also picks up pages left unlisted by an earlier
        // interrupted save. Malformed names abort before the manifest is rewritten.
        if (!manifest.contains(page)) { File[] files = directory.listFiles(); if (files == null) throw new IOException("필기 목록을 확인할 수 없습니다."); for (File file : files) { String name = file.getName(); if (name.endsWith(".bak")) name = name.substring(0, name.length() - 4); if (!name.startsWith("page-") || !name.endsWith(".json")) continue; String digits = name.substring(5, name.length() - 5); int number; try { number = Integer.parseInt(digits); } catch (NumberFormatException error) { throw new IOException("필기 페이지 이름이 올바르지 않습니다.", error); } if (number < 0 || number >= SolutionPages.MAX_PAGES || !String.valueOf(number).equals(digits)) throw new IOException("필기 페이지 번호가 올바르지 않습니다."); manifest.add(number); } JSONArray pages = new JSONArray(); for (int number : manifest) pages.put(number); writeAtomic(new File(directory, "manifest.json"), new JSONObject().put("version", 1).put("pages", pages)); }
    }

    /**
     * Holds one item's validated metadata and serves page ink lazily. A page is looked up first in
     * pending edits, then in the small cache, then in its per-page file, and finally in the older
     * record. After close, reads return null or throw.
     */
    static final class Session implements NotePageSource, AutoCloseable {
        /**
         * Soft limit on the estimated size of cached ink, measured with weight(), not real memory
         * use.
         */
        private static final long CACHE_BYTES = 12L * 1024 * 1024;
        /**
         * Holds the root directory, not the item's pages directory; pageFile derives the path from
         * it.
         */
        private final File dir;
        private final String id;
        private final JSONObject metadata;
        /**
         * ids lists pages with any stored or edited ink, annotated those with at least one item,
         * and paged those known to have a per-page file.
         */
        private final Set<Integer> ids = new HashSet<>(), annotated = new HashSet<>(), paged = new HashSet<>();
        private final LegacyNoteIndex legacy;
        private final NoteBudget budget = NoteBudget.empty();
        /**
         * Access order (third argument true) means iteration starts at the least recently used
         * page, and every get counts as a use.
         */
        private final LinkedHashMap<Integer, JSONArray> cache = new LinkedHashMap<>(4, 0.75f, true);
        /**
         * Unsaved replacements, in insertion order; replace caps them at two distinct pages.
         */
        private final LinkedHashMap<Integer, JSONArray> pending = new LinkedHashMap<>();
        private final Map<Integer, Long> cacheWeights = new HashMap<>();
        private long cacheBytes;
        private boolean closed;

        /**
         * Runs the same checks as load on the older record, layout, manifest, page names and
         * settings. It reads each page file once for validation and bookkeeping but keeps none of
         * the ink.
         */
        private Session(File root, String itemId, int sourceCount) throws Exception {
            validateId(itemId);
            if (root == null || sourceCount <= 0 || sourceCount > SolutionPages.MAX_PAGES) throw new IOException("필기 저장 위치나 페이지 수가 올바르지 않습니다.");
            this.dir = root; this.id = itemId; File legacyFile = new File(root, id + ".json");
            legacy = exists(legacyFile) ? new LegacyNoteIndex(legacyFile, budget) : null;
            // The older record's metadata object is used and modified directly. The empty pages
            // object is only there for validation.
            metadata = legacy == null ? new JSONObject().put("page", 0) : legacy.metadata; metadata.put("pages", new JSONObject());
            BackupEngine.validateNotes(metadata, sourceCount); int logicalCount = BackupEngine.logicalPageCount(metadata, sourceCount);
            // Older-record pages are bounded by the count before the layout is applied.
            if (legacy != null) { ids.addAll(legacy.pages()); annotated.addAll(legacy.annotated); for (Integer page : ids) if (page >= logicalCount) throw new IOException("필기 페이지 번호가 올바르지 않습니다."); }
            File directory = pagesDir(root, itemId); int activePage = metadata.optInt("page", 0); long sequence = 0;
            if (directory.exists()) {
                if (!directory.isDirectory()) throw new IOException("필기 저장 위치가 올바르지 않습니다.");
                File layoutFile = new File(directory, "solutions.json");
                if (exists(layoutFile)) { JSONObject layout = readLayout(layoutFile, sourceCount); JSONArray anchors = layout.getJSONArray("solutionAnchors"); checkAppend(metadata.optJSONArray("solutionAnchors"), anchors); metadata.put("solutionAnchors", anchors); if (layout.has("solutionOrder")) metadata.put("solutionOrder", layout.getJSONArray("solutionOrder")); }
                logicalCount = BackupEngine.logicalPageCount(metadata, sourceCount);
                Set<Integer> manifest = manifestPages(directory), found = new HashSet<>(); File[] files = directory.listFiles(); if (files == null) throw new IOException("페이지별 필기를 읽지 못했습니다.");
                // The file scan ignores the older record's page list, but the manifest check below
                // still requires every listed page to be present.
                for (File file : files) { String name = file.getName(); if (name.endsWith(".bak")) name = name.substring(0, name.length() - 4); if (!name.startsWith("page-") || !name.endsWith(".json")) continue; int page = LegacyNoteIndex.number(name.substring(5, name.length() - 5)); if (page >= logicalCount) throw new IOException("필기 페이지 번호가 올바르지 않습니다."); found.add(page); }
                if (!found.containsAll(manifest)) throw new IOException("저장된 페이지 필기가 빠져 있습니다.");
                // Forgetting happens for every found page before any per-page ink is included in
                // the budget.
                paged.addAll(found); for (int pageNumber : found) budget.forget(pageNumber); Set<Long> used = new HashSet<>();
                // A per-page file overrides the older record for that page, so an empty file
                // removes the page from annotated even if the older record had ink there.
                for (int pageNumber : found) { JSONObject stored = readPage(pageNumber); long currentSequence = stored.getLong("sequence"); if (!used.add(currentSequence)) throw new IOException("필기 저장 순서가 올바르지 않습니다."); JSONArray strokes = stored.getJSONArray("ink"); budget.include(pageNumber, strokes); ids.add(pageNumber); if (strokes.length() > 0) annotated.add(pageNumber); else annotated.remove(pageNumber); if (currentSequence > sequence) { sequence = currentSequence; activePage = pageNumber; } }
            }
            metadata.put("page", activePage); metadata.put("_pageStoreSequence", sequence);
            File settings = new File(directory, "settings.json");
            if (exists(settings)) {
                JSONObject saved = readAtomic(settings); if (saved.getInt("version") != 1 || saved.getInt("sourceCount") != sourceCount) throw new IOException("노트 설정과 교재가 일치하지 않습니다.");
                JSONObject values = saved.getJSONObject("settings");
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) { String key = keys.next(); if (!"notebook".equals(key) && !"pageTemplates".equals(key)) throw new IOException("알 수 없는 노트 설정입니다."); metadata.put(key, values.get(key)); }
            }
            // Pages are dropped after the final validation, so metadata() never carries ink.
            BackupEngine.validateNotes(metadata, sourceCount); metadata.remove("pages");
        }
        private void active() throws IOException { if (closed) throw new IOException("닫힌 자료입니다. 다시 열어 주세요."); }
        /**
         * The trailing getJSONArray only checks that ink exists and is an array, and fails
         * otherwise.
         */
        private JSONObject readPage(int page) throws Exception { JSONObject json = readAtomic(pageFile(dir, id, page)); if (json.getInt("page") != page || json.getLong("sequence") <= 0) throw new IOException("필기 페이지나 저장 순서가 올바르지 않습니다."); json.getJSONArray("ink"); return json; }
        /**
         * Returns a copy made through the JSON text, so callers cannot change the session's
         * metadata.
         */
        synchronized JSONObject metadata() throws Exception { active(); return new JSONObject(metadata.toString()); }
        NoteBudget budget() { return budget; }
        /**
         * Never touches disk. A pending edit takes priority over the cached copy, and a cache hit
         * refreshes that page's recency.
         */
        synchronized JSONArray peekPage(int page) { if (closed) return null; JSONArray current = pending.get(page); return current == null ? cache.get(page) : current; }
        /**
         * Locks the class before the session, so disk reads cannot overlap a static save. The
         * session lock is released during the read, so edits can still be queued meanwhile.
         */
        @Override public JSONArray page(int page) throws Exception {
            synchronized (NoteStore.class) {
                if (page < 0 || page >= SolutionPages.MAX_PAGES) throw new IOException("필기 쪽 번호가 올바르지 않습니다.");
                boolean contains;
                // Records whether a per-page file should exist, so a vanished file is reported
                // rather than silently replaced by older data.
                synchronized (this) { active(); JSONArray cached = peekPage(page); if (cached != null) return cached; contains = paged.contains(page); }
                // After the read, a pending edit that arrived in the meantime wins over the disk
                // copy. The page just inserted is the most recent, so trim never evicts it.
                JSONArray loaded; if (exists(pageFile(dir, id, page))) { loaded = readPage(page).getJSONArray("ink"); BackupEngine.validateItems(loaded, new long[]{0, 0}); } else { if (contains) throw new IOException("저장된 페이지 필기 파일이 빠져 있습니다. 백업을 확인해 주세요."); loaded = legacy == null ? new JSONArray() : legacy.page(page); } long weight = weight(loaded); synchronized (this) { active(); JSONArray current = pending.get(page); if (current != null) return current; cachePut(page, loaded, weight); trim(); return loaded; }
            }
        }
        /**
         * Up to two distinct pages may be pending; re-editing one of them replaces its value. The
         * cached copy and its weight are dropped so a later read cannot return stale ink. paged is
         * left unchanged until commit.
         */
        synchronized void replace(int page, JSONArray value) throws Exception { active(); if (page < 0 || page >= SolutionPages.MAX_PAGES || value == null) throw new IOException("필기 쪽 번호가 올바르지 않습니다."); if (!pending.containsKey(page) && pending.size() >= 2) throw new IOException("이전 쪽의 필기를 저장한 뒤 이동해 주세요."); pending.put(page, value); cache.remove(page); Long oldWeight = cacheWeights.remove(page); if (oldWeight != null) cacheBytes -= oldWeight; ids.add(page); if (value.length() > 0) annotated.add(page); else annotated.remove(page); }
        /**
         * Moves each snapshotted pending edit into the cache and marks it paged. Since page()
         * requires a file for paged pages, this should follow the disk write. An entry is kept
         * pending if replace swapped in a different array during the weight computation (checked
         * by identity).
         */
        void committed() throws Exception {
            Map<Integer, JSONArray> committing; synchronized (this) { active(); committing = new LinkedHashMap<>(pending); }
            Map<Integer, Long> weights = new HashMap<>(); for (Map.Entry<Integer, JSONArray> entry : committing.entrySet()) weights.put(entry.getKey(), weight(entry.getValue()));
            synchronized (this) { active(); for (Map.Entry<Integer, JSONArray> entry : committing.entrySet()) if (pending.get(entry.getKey()) == entry.getValue()) { cachePut(entry.getKey(), entry.getValue(), weights.get(entry.getKey())); paged.add(entry.getKey()); pending.remove(entry.getKey()); } trim(); }
        }
        @Override public synchronized Set<Integer> annotatedPages() { return new HashSet<>(annotated); }

        /**
         * Uses a sorted snapshot of ids. Null targets mean every page. Requested pages without ink
         * are omitted, and each page() call may load and evict cache entries.
         */
        JSONObject materializePages(int[] targetPages) throws Exception {
            Set<Integer> targets;
            synchronized (this) { active(); targets = new TreeSet<>(ids); } JSONObject pages = new JSONObject();
            if (targetPages == null) { for (int page : targets) pages.put(String.valueOf(page), page(page)); }
            else { for (int page : targetPages) { if (page < 0 || page >= SolutionPages.MAX_PAGES) throw new IOException("필기 쪽 번호가 올바르지 않습니다."); if (targets.contains(page)) pages.put(String.valueOf(page), page(page)); } }
            return pages;
        }
        JSONObject materialize() throws Exception { JSONObject notes = metadata(); notes.put("pages", materializePages(null)); return notes; }
        /**
         * Estimates memory per page: 32, plus 256 per object item, 64 per point and 2 per
         * character of text or image. For example, one stroke with 10 points and text "abc" gives
         * 32+256+640+6 = 934. Entries that are not objects are skipped.
         */
        private static long weight(JSONArray strokes) { long total = 32; for (int i = 0; i < strokes.length(); i++) { JSONObject stroke = strokes.optJSONObject(i); if (stroke == null) continue; JSONArray points = stroke.optJSONArray("points"); total += 256L + (points == null ? 0L : points.length() * 64L); String text = stroke.optString("text", null), image = stroke.optString("image", null); if (text != null) total += text.length() * 2L; if (image != null) total += image.length() * 2L; } return total; }
        /**
         * cacheBytes is adjusted by the change in weight, so re-inserting a page is not counted
         * twice.
         */
        private void cachePut(int page, JSONArray strokes, long weight) { cache.put(page, strokes); Long old = cacheWeights.put(page, weight); cacheBytes += weight - (old == null ? 0 : old); }
        // Evicts least recently used pages while more than three are cached or the byte budget is exceeded, always keeping one.
        private void trim() { Iterator<Integer> oldest = cache.keySet().iterator(); while (cache.size() > 1 && (cache.size() > 3 || cacheBytes > CACHE_BYTES) && oldest.hasNext()) { int page = oldest.next(); cacheBytes -= cacheWeights.remove(page); oldest.remove(); } }
        /**
         * Discards pending edits that have not been committed, along with the cache.
         */
        @Override public synchronized void close() { closed = true; pending.clear(); cache.clear(); cacheWeights.clear(); cacheBytes = 0; }
    }
}
