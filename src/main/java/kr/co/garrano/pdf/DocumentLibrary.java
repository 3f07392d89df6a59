/*
 * Keeps a per-document index in SharedPreferences and combines it with the PDF files found in a
 * storage directory. Each document is keyed by an id that must match the ID pattern. readMetadata
 * builds the working map from the stored index and the older recent list. Each mutator re-reads
 * that map, changes one entry and rewrites the whole index through commitMetadata, all under one
 * lock. list, the lookup methods and deleteManagedCopy also work on the directory. There, each
 * document has an <id>.pdf, optional <id>.json and <id>.json.bak note files, and an optional
 * <id>.pages folder.
 */
package kr.co.garrano.pdf;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DocumentLibrary {
    /**
     * Preference key for a JSON object that maps each document id to its name, original URIs,
     * alias, last-use time and resume position.
     */
    private static final String INDEX_KEY = "document_library_v1";
    /**
     * Preference key for a JSON array of objects with id, name and original fields; it is only
     * read here, never written.
     */
    private static final String RECENT_KEY = "recent";
    /**
     * 64 lowercase hex characters, optionally followed by "-restored-" and 32 more hex characters;
     * knownContentHashes relies on the first 64 characters being the shared prefix.
     */
    private static final Pattern ID = Pattern.compile("[0-9a-f]{64}(?:-restored-[0-9a-f]{32})?");
    /**
     * Serializes every read-modify-write of the index within this process so concurrent calls
     * cannot overwrite each other's commits.
     */
    private static final Object LOCK = new Object();

    private DocumentLibrary() {}

    public static boolean isDocumentId(String value) { return value != null && ID.matcher(value).matches(); }
    /**
     * Replaces control characters, slashes and backslashes with underscores, trims, then cuts to
     * 180 characters; for example " a/b\n" becomes "a_b_". Null yields the empty string, which
     * callers treat as "no name".
     */
    private static String normalizeName(String value) {
        if (value == null) return "";
        String name = value.replaceAll("[\\p{Cntrl}/\\\\]", "_").trim();
        return name.length() <= 180 ? name : name.substring(0, 180);
    }
    /**
     * Builds a display name from the id alone: the first 8 id characters, plus, for restored ids,
     * a dash and the 6 characters that start right after "-restored-" (offset 10 past its index),
     * then ".pdf".
     */
    private static String fallbackName(String id) {
        int restored = id.indexOf("-restored-");
        if (restored >= 0) {
            return "\uc774\ub984 \uc5c6\ub294 \ubcf5\uc6d0 \uc790\ub8cc \u00b7 " + id.substring(0, 8) + "-" + id.substring(restored + 10, restored + 16) + ".pdf";
        }
        return "\uc774\ub984 \uc5c6\ub294 \uc790\ub8cc \u00b7 " + id.substring(0, 8) + ".pdf";
    }

    /**
     * Builds the merged metadata map; malformed JSON or a value of the wrong type becomes an
     * IOException, so callers never see a half-read map.
     */
    private static Map<String, Metadata> readMetadata(SharedPreferences prefs) throws IOException {
        Map<String, Metadata> result = new HashMap<>();
        try {
            String indexJson = prefs.getString(INDEX_KEY, "{}");
            JSONObject index = new JSONObject(indexJson != null ? indexJson : "{}");
            Iterator<String> keys = index.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                // Keys that are not valid ids are dropped here, and the next commit therefore
                // removes them from the stored index.
                if (!isDocumentId(id)) continue;
                JSONObject value = index.getJSONObject(id);
                // lastUsed is clamped to zero or more; zero later makes list fall back to file
                // modification times.
                Metadata metadata = new Metadata(normalizeName(value.optString("name", "")), value.optString("original", ""), Math.max(0, value.optLong("lastUsed", 0L)));
                metadata.alias = normalizeName(value.optString("alias", ""));
                metadata.resumePage = value.optInt("resumePage", -1);
                metadata.resumeLabel = value.optString("resumeLabel", "");
                // A stored alias always overrides the stored name, so a user rename survives later
                // remember calls.
                if (!metadata.alias.isEmpty()) metadata.name = metadata.alias;
                if (value.has("originals")) {
                    JSONArray originals = value.getJSONArray("originals");
                    for (int i = 0; i < originals.length(); i++) {
                        String original = originals.getString(i);
                        if (!original.isEmpty()) metadata.originalUris.add(original);
                    }
                }
                result.put(id, metadata);
            }
            // Fill in documents and missing fields from the recent list.
            String recentJson = prefs.getString(RECENT_KEY, "[]");
            JSONArray recent = new JSONArray(recentJson != null ? recentJson : "[]");
            // Walks the recent list from its end, so for ids missing from the index the later
            // array elements fill the name and primary URI first; earlier elements only add extra
            // URIs to the set.
            for (int i = recent.length() - 1; i >= 0; i--) {
                JSONObject value = recent.optJSONObject(i);
                if (value == null) continue;
                String id = value.optString("id", "");
                if (!isDocumentId(id)) continue;
                String name = normalizeName(value.optString("name", ""));
                String original = value.optString("original", "");
                Metadata old = result.get(id);
                if (old == null) {
                    // Ids known only from the recent list get lastUsed 0 and are written into the
                    // index by the next commit of any method.
                    old = new Metadata(name, original, 0L);
                    result.put(id, old);
                } else {
                    if (old.name.isEmpty() && !name.isEmpty()) old.name = name;
                    if (old.originalUri.isEmpty() && !original.isEmpty()) old.originalUri = original;
                    if (!original.isEmpty()) old.originalUris.add(original);
                }
            }
        } catch (JSONException | ClassCastException e) {
            throw new IOException("\uc790\ub8cc \ubaa9\ub85d\uc744 \uc77d\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \uae30\uc874 \uc790\ub8cc\ub294 \ubcf4\uc874\ub429\ub2c8\ub2e4.", e);
        }
        return result;
    }
    /**
     * Records that a document was opened and stamps the current time. Name precedence is existing
     * alias, then the cleaned given name, then the old name. A null or empty original keeps the
     * old primary URI. The alias, resume position and every previously seen original URI are
     * carried over.
     */
    public static boolean remember(SharedPreferences prefs, String id, String name, String original) throws IOException {
        if (prefs == null || !isDocumentId(id)) throw new IOException("\uc790\ub8cc \ubc88\ud638\uac00 \uc62c\ubc14\ub974\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
        synchronized (LOCK) {
            Map<String, Metadata> map = readMetadata(prefs);
            Metadata old = map.get(id);
            String newName = normalizeName(name);
            if (old != null && !old.alias.isEmpty()) newName = old.alias;
            if (newName.isEmpty() && old != null) newName = old.name;
            String newOriginal = original == null ? "" : original;
            if (newOriginal.isEmpty() && old != null) newOriginal = old.originalUri;
            Metadata metadata = new Metadata(newName, newOriginal, System.currentTimeMillis());
            if (old != null) {
                metadata.originalUris.addAll(old.originalUris);
                metadata.alias = old.alias;
                metadata.resumePage = old.resumePage;
                metadata.resumeLabel = old.resumeLabel;
            }
            map.put(id, metadata);
            return commitMetadata(prefs, map);
        }
    }
    /**
     * Serializes the whole map and replaces the index string in one synchronous commit, returning
     * its success flag; callers must hold LOCK and pass a full map, since entries absent from it
     * are lost.
     */
    private static boolean commitMetadata(SharedPreferences prefs, Map<String, Metadata> map) throws IOException {
        JSONObject index = new JSONObject();
        try {
            for (Map.Entry<String, Metadata> item : map.entrySet()) {
                Metadata metadata = item.getValue();
                JSONObject value = new JSONObject();
                value.put("name", metadata.name);
                value.put("original", metadata.originalUri);
                value.put("lastUsed", metadata.lastUsedMillis);
                value.put("alias", metadata.alias);
                value.put("resumePage", metadata.resumePage);
                value.put("resumeLabel", metadata.resumeLabel);
                JSONArray originals = new JSONArray();
                for (String original : metadata.originalUris) originals.put(original);
                value.put("originals", originals);
                index.put(item.getKey(), value);
            }
        } catch (JSONException e) {
            throw new IOException("\uc790\ub8cc \ubaa9\ub85d\uc744 \uc800\uc7a5\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.", e);
        }
        return prefs.edit().putString(INDEX_KEY, index.toString()).commit();
    }
    /**
     * Removes only the index entry; the document's files on disk are untouched.
     */
    static boolean forget(SharedPreferences prefs, String id) throws IOException {
        if (prefs == null || !isDocumentId(id)) throw new IOException("\uc790\ub8cc \ubc88\ud638\uac00 \uc62c\ubc14\ub974\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
        synchronized (LOCK) {
            Map<String, Metadata> map = readMetadata(prefs);
            map.remove(id);
            return commitMetadata(prefs, map);
        }
    }
    /**
     * Sets both alias and name, so the new name wins over names passed later to remember; an
     * unknown id gets a new entry stamped with the current time and no original URI.
     */
    public static boolean rename(SharedPreferences prefs, String id, String newName) throws IOException {
        String clean = normalizeName(newName);
        if (prefs == null || !isDocumentId(id) || clean.isEmpty()) throw new IOException("\uc0c8 \uc774\ub984\uc744 \uc785\ub825\ud574 \uc8fc\uc138\uc694.");
        synchronized (LOCK) {
            Map<String, Metadata> map = readMetadata(prefs);
            Metadata metadata = map.get(id);
            if (metadata == null) metadata = new Metadata(clean, "", System.currentTimeMillis());
            metadata.alias = clean;
            metadata.name = clean;
            map.put(id, metadata);
            return commitMetadata(prefs, map);
        }
    }

    /**
     * Accepts pages from 0 up to, but not including, SolutionPages.MAX_PAGES, also refreshes
     * lastUsed, and stores at most the first 100 characters of the label (null becomes empty).
     */
    public static boolean updateResume(SharedPreferences prefs, String id, int page, String label) throws IOException {
        if (prefs == null || !isDocumentId(id) || page < 0 || page >= SolutionPages.MAX_PAGES) throw new IOException("\uc77d\ub358 \ucabd\uc744 \uae30\ub85d\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.");
        synchronized (LOCK) {
            Map<String, Metadata> map = readMetadata(prefs);
            Metadata metadata = map.get(id);
            if (metadata == null) metadata = new Metadata("", "", System.currentTimeMillis());
            metadata.lastUsedMillis = System.currentTimeMillis();
            metadata.resumePage = page;
            metadata.resumeLabel = label == null ? "" : label.substring(0, Math.min(100, label.length()));
            map.put(id, metadata);
            return commitMetadata(prefs, map);
        }
    }

    /**
     * Returns an empty object for unknown ids; otherwise page and label, where page -1 means no
     * position was ever saved.
     */
    static JSONObject resumeFor(SharedPreferences prefs, String id) throws IOException {
        synchronized (LOCK) {
            Metadata metadata = readMetadata(prefs).get(id);
            JSONObject result = new JSONObject();
            try {
                if (metadata != null) {
                    result.put("page", metadata.resumePage);
                    result.put("label", metadata.resumeLabel);
                }
            } catch (JSONException e) { throw new IOException(e); }
            return result;
        }
    }

    /**
     * A document is hidden when a regular file named by its id exists in the directory's
     * .trash/hidden folder.
     */
    static boolean hasTrashMarker(File directory, String id) {
        return new File(new File(new File(directory, ".trash"), "hidden"), id).isFile();
    }

    /**
     * Lists every <id>.pdf regular file in the directory whose name is a valid id and that has no
     * trash marker, joined with its metadata. A missing directory gives an empty list, and an
     * unreadable directory throws.
     */
    public static ArrayList<Entry> list(File directory, SharedPreferences prefs) throws IOException {
        if (directory == null || prefs == null) throw new IOException("\uc790\ub8cc \uc800\uc7a5 \uc704\uce58\ub97c \ud655\uc778\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
        synchronized (LOCK) {
            Map<String, Metadata> map = readMetadata(prefs);
            ArrayList<Entry> entries = new ArrayList<>();
            if (!directory.exists()) return entries;
            File[] files = directory.listFiles();
            if (files == null) throw new IOException("\uc790\ub8cc \ubaa9\ub85d\uc744 \uc77d\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.");
            Set<String> seenFileIds = new HashSet<>();
            for (File pdf : files) {
                String name = pdf.getName();
                if (!name.endsWith(".pdf") || !pdf.isFile()) continue;
                String id = name.substring(0, name.length() - 4);
                if (!isDocumentId(id) || !seenFileIds.add(id) || hasTrashMarker(directory, id)) continue;
                Metadata metadata = map.get(id);
                boolean known = metadata != null && !metadata.name.isEmpty();
                String displayName = known ? metadata.name : fallbackName(id);
                String original = metadata == null ? "" : metadata.originalUri;
                File notes = new File(directory, id + ".json");
                File backup = new File(directory, id + ".json.bak");
                // hasNotes is set by either note file or by a pages-folder file named page-* or
                // solutions.json*, but notesBytes counts every regular file in that folder.
                boolean hasNotes = notes.isFile() || backup.isFile();
                long notesBytes = (notes.isFile() ? notes.length() : 0) + (backup.isFile() ? backup.length() : 0);
                File pagesDirectory = new File(directory, id + ".pages");
                if (pagesDirectory.exists()) {
                    File[] pageFiles = pagesDirectory.listFiles();
                    if (pageFiles == null) throw new IOException("\ud398\uc774\uc9c0\ubcc4 \ud544\uae30 \uc6a9\ub7c9\uc744 \ud655\uc778\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.");
                    for (File pageFile : pageFiles) if (pageFile.isFile()) {
                        if (pageFile.getName().startsWith("page-") || pageFile.getName().startsWith("solutions.json")) hasNotes = true;
                        notesBytes += pageFile.length();
                    }
                }
                long last = metadata == null ? 0L : metadata.lastUsedMillis;
                // File.lastModified returns 0 for missing files, so this takes the newest time
                // among the PDF and whichever note files exist.
                if (last == 0L) last = Math.max(pdf.lastModified(), Math.max(notes.lastModified(), backup.lastModified()));
                entries.add(new Entry(id, displayName, original, known, hasNotes, pdf.length(), notesBytes, last, metadata == null ? -1 : metadata.resumePage, metadata == null ? "" : metadata.resumeLabel));
            }
            // Newest first; ties fall back to case-insensitive name and then id, so two entries
            // stamped 5000 named "b" and "A" come out "A", "b".
            Collections.sort(entries, new Comparator<Entry>() {
                @Override public int compare(Entry a, Entry b) {
                    int byTime = Long.compare(b.lastUsedMillis, a.lastUsedMillis);
                    if (byTime != 0) return byTime;
                    int byName = a.name.compareToIgnoreCase(b.name);
                    return byName == 0 ? a.id.compareTo(b.id) : byName;
                }
            });
            return entries;
        }
    }
    /**
     * Falls back to the generated name when the id has no entry or an empty name.
     */
    public static String nameFor(SharedPreferences prefs, String id) throws IOException {
        if (!isDocumentId(id)) throw new IOException("\uc790\ub8cc \ubc88\ud638\uac00 \uc62c\ubc14\ub974\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
        synchronized (LOCK) {
            Metadata metadata = readMetadata(prefs).get(id);
            return metadata == null || metadata.name.isEmpty() ? fallbackName(id) : metadata.name;
        }
    }


    public static String originalUriFor(SharedPreferences prefs, String id) throws IOException {
        if (prefs == null || !isDocumentId(id)) throw new IOException("\uc790\ub8cc \ubc88\ud638\uac00 \uc62c\ubc14\ub974\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
        synchronized (LOCK) {
            Metadata metadata = readMetadata(prefs).get(id);
            return metadata == null || metadata.originalUri == null ? "" : metadata.originalUri;
        }
    }

    /**
     * Checks the full set of recorded original URIs, not only the primary one; empty or null URIs
     * never match.
     */
    public static boolean isOriginalUri(SharedPreferences prefs, String id, String uri) throws IOException {
        if (!isDocumentId(id)) throw new IOException("\uc790\ub8cc \ubc88\ud638\uac00 \uc62c\ubc14\ub974\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
        if (uri == null || uri.isEmpty()) return false;
        synchronized (LOCK) {
            Metadata metadata = readMetadata(prefs).get(id);
            return metadata != null && metadata.originalUris.contains(uri);
        }
    }

    /**
     * Union of every original URI across all index and recent-list entries.
     */
    public static Set<String> allOriginalUris(SharedPreferences prefs) throws IOException {
        if (prefs == null) throw new IOException("\uc790\ub8cc \ubaa9\ub85d\uc744 \uc77d\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.");
        synchronized (LOCK) {
            Set<String> result = new HashSet<>();
            for (Metadata metadata : readMetadata(prefs).values()) result.addAll(metadata.originalUris);
            return result;
        }
    }

    /**
     * Collects the 64-character hash prefix of every id in the metadata and of every valid
     * <id>.pdf name. A plain id and its restored copies collapse to one hash. Trash markers are
     * not checked here, unlike list.
     */
    public static Set<String> knownContentHashes(SharedPreferences prefs, File directory) throws IOException {
        if (prefs == null || directory == null) throw new IOException("\uc790\ub8cc \ubaa9\ub85d\uc744 \uc77d\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.");
        synchronized (LOCK) {
            Set<String> result = new HashSet<>();
            for (String id : readMetadata(prefs).keySet()) result.add(id.substring(0, 64));
            File[] files = directory.listFiles();
            if (files == null) throw new IOException("\uc790\ub8cc \ubaa9\ub85d\uc744 \uc77d\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.");
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(".pdf")) {
                    String id = name.substring(0, name.length() - 4);
                    if (isDocumentId(id)) result.add(id.substring(0, 64));
                }
            }
            return result;
        }
    }

    /**
     * Deletes the PDF first and throws before touching notes if that fails. It then removes the
     * pages folder, then the note files. Index metadata is left for forget.
     */
    public static void deleteManagedCopy(File directory, String id) throws IOException {
        if (directory == null || !isDocumentId(id)) throw new IOException("\uc790\ub8cc \ubc88\ud638\uac00 \uc62c\ubc14\ub974\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
        synchronized (LOCK) {
            File pdf = new File(directory, id + ".pdf");
            if (!pdf.isFile() || !pdf.delete()) {
                throw new IOException("\uc571\uc5d0 \uc800\uc7a5\ub41c PDF\ub97c \uc0ad\uc81c\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \ud544\uae30\ub294 \uadf8\ub300\ub85c \ubcf4\uc874\ub429\ub2c8\ub2e4.");
            }
            File pageDirectory = new File(directory, id + ".pages");
            if (pageDirectory.exists()) {
                File[] pageFiles = pageDirectory.listFiles();
                if (pageFiles == null) {
                    throw new IOException("PDF\ub294 \uc0ad\uc81c\ud588\uc9c0\ub9cc \ud398\uc774\uc9c0\ubcc4 \ud544\uae30\ub97c \ud655\uc778\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \uc77c\ubd80 \ud544\uae30\uac00 \ub0a8\uc544 \uc788\uc744 \uc218 \uc788\uc2b5\ub2c8\ub2e4.");
                }
                // Any entry that is not a regular file named page-N, manifest, bookmarks or
                // solutions with .json and an optional .bak or .new suffix stops the deletion with
                // an exception. Files after it stay, and the folder is kept.
                for (File file : pageFiles) {
                    if (!file.isFile()
                            || !file.getName().matches("(?:page-[0-9]+|manifest|bookmarks|solutions)\\.json(?:\\.bak|\\.new)?")
                            || !file.delete()) {
                        throw new IOException("PDF\ub294 \uc0ad\uc81c\ud588\uc9c0\ub9cc \ud398\uc774\uc9c0\ubcc4 \ud544\uae30\ub97c \ubaa8\ub450 \uc9c0\uc6b0\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \uc77c\ubd80 \ud544\uae30\uac00 \ub0a8\uc544 \uc788\uc744 \uc218 \uc788\uc2b5\ub2c8\ub2e4.");
                    }
                }
                if (!pageDirectory.delete()) {
                    throw new IOException("PDF\ub294 \uc0ad\uc81c\ud588\uc9c0\ub9cc \ud544\uae30 \uc800\uc7a5 \ud3f4\ub354\ub97c \uc9c0\uc6b0\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.");
                }
            }
            File notes = new File(directory, id + ".json");
            File backup = new File(directory, id + ".json.bak");
            if (notes.exists() && !notes.delete()) {
                throw new IOException("\uc571\uc758 PDF\ub294 \uc0ad\uc81c\ud588\uc9c0\ub9cc \ud544\uae30 \ud30c\uc77c\uc744 \uc0ad\uc81c\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \uac19\uc740 PDF\ub97c \ub2e4\uc2dc \uc5f4\uba74 \ub0a8\uc740 \ud544\uae30\ub97c \ud655\uc778\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.");
            }
            if (backup.exists() && !backup.delete()) {
                throw new IOException("\uc571\uc758 PDF\ub294 \uc0ad\uc81c\ud588\uc9c0\ub9cc \ud544\uae30 \ubc31\uc5c5 \ud30c\uc77c\uc744 \uc0ad\uc81c\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \uac19\uc740 PDF\ub97c \ub2e4\uc2dc \uc5f4\uba74 \ub0a8\uc740 \ud544\uae30\ub97c \ud655\uc778\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.");
            }
        }
    }
    /**
     * Mutable working record for one id; resumePage -1 means unset. The constructor puts a
     * non-empty primary URI into the originalUris set, so the set always holds every primary URI
     * that was assigned through it.
     */
    private static final class Metadata { String name, originalUri, alias = "", resumeLabel = ""; int resumePage = -1; long lastUsedMillis; final Set<String> originalUris = new HashSet<>(); Metadata(String name, String originalUri, long lastUsedMillis) { this.name = name; this.originalUri = originalUri; this.lastUsedMillis = lastUsedMillis; if (originalUri != null && !originalUri.isEmpty()) originalUris.add(originalUri);} }
    /**
     * Immutable snapshot produced by list; nameKnown is false when the name came from the
     * fallback, and totalBytes adds the PDF size to all counted note bytes.
     */
    public static final class Entry { public final String id, name, originalUri; public final boolean nameKnown, hasNotes; public final long pdfBytes, notesBytes, lastUsedMillis; public final int resumePage; public final String resumeLabel; private Entry(String id, String name, String originalUri, boolean nameKnown, boolean hasNotes, long pdfBytes, long notesBytes, long lastUsedMillis, int resumePage, String resumeLabel) { this.id=id; this.name=name; this.originalUri=originalUri; this.nameKnown=nameKnown; this.hasNotes=hasNotes; this.pdfBytes=pdfBytes; this.notesBytes=notesBytes; this.lastUsedMillis=lastUsedMillis; this.resumePage=resumePage; this.resumeLabel=resumeLabel; } public long totalBytes() { return pdfBytes + notesBytes; } }
}
