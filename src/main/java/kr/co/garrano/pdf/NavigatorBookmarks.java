/*
 * Loads, checks, edits and saves per-document page bookmarks, kept as a JSON object that maps
 * canonical zero-based page numbers to a category key and a label. read and write resolve
 * bookmarks.json inside the document's ".pages" folder, and both pass through validate. changed
 * edits a copy, so callers build a new map and then hand it to write. KEYS and NAMES are parallel
 * arrays: index i of one matches index i of the other.
 */
package kr.co.garrano.pdf;

import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

final class NavigatorBookmarks {

    static final String[] KEYS = {"important", "question", "mistake"};
    static final String[] NAMES = {"중요", "질문", "오답"};

    private static File file(File root, String id) throws IOException {
        // The id must be 64 lowercase hex characters, optionally followed by "-restored-" and 32
        // more. This keeps separators and other path text out of the resolved file.
        if (root == null || id == null || !id.matches("[0-9a-f]{64}(?:-restored-[0-9a-f]{32})?"))
            throw new IOException("자료 번호가 올바르지 않습니다.");
        return new File(new File(root, id + ".pages"), "bookmarks.json");
    }

    static int category(String key) {
        // Returns the index into KEYS, or -1 for any unknown key, including null.
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return i;
        return -1;
    }

    static void validate(JSONObject bookmarks, int documentPageCount) throws Exception {
        // There is at most one bookmark per page, so a map with more entries than pages is
        // rejected before any key is parsed.
        if (bookmarks == null || bookmarks.length() > documentPageCount)
            throw new IOException("책갈피 목록이 올바르지 않습니다.");
        for (Iterator<String> iterator = bookmarks.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            // A non-numeric key makes parseInt throw. The round-trip check below rejects keys such
            // as "007" or "+3" that parse but aren't in canonical form.
            int page = Integer.parseInt(key);
            if (page < 0 || page >= documentPageCount || !String.valueOf(page).equals(key))
                throw new IOException("책갈피 쪽 번호가 올바르지 않습니다.");
            JSONObject bookmark = bookmarks.getJSONObject(key);
            // The instanceof checks stop numbers or other values from passing through getString's
            // coercion. Labels are capped at 80 characters.
            if (!(bookmark.get("category") instanceof String) ||
                    category(bookmark.getString("category")) < 0 ||
                    !(bookmark.get("label") instanceof String) || bookmark.getString("label").length() > 80)
                throw new IOException("책갈피 정보가 올바르지 않습니다.");
        }
    }

    static JSONObject read(File root, String id, JSONObject fallback, int documentPageCount) throws Exception {
        File target = file(root, id);
        JSONObject bookmarks;
        // The ".bak" check lets AtomicFile.openRead recover a file whose last write was
        // interrupted after the original was moved aside.
        if (target.exists() || new File(target.getPath() + ".bak").exists()) {
            try (FileInputStream input = new AtomicFile(target).openRead();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = input.read(buffer)) != -1) {
                    // Reading stops with an error as soon as the content would pass 8 MiB.
                    if (output.size() + length > 8 * 1024 * 1024)
                        throw new IOException("책갈피 파일이 너무 큽니다.");
                    output.write(buffer, 0, length);
                }
                bookmarks = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } else {
            // The fallback is copied through a string round trip, so the caller's object is never
            // returned or changed.
            bookmarks = fallback == null ? new JSONObject() : new JSONObject(fallback.toString());
        }
        validate(bookmarks, documentPageCount);
        return bookmarks;
    }

    /** @param category negative removes the bookmark. */
    static JSONObject changed(JSONObject current, int page, int category, String label) throws Exception {
        // Works on a copy; the current map stays unchanged.
        JSONObject bookmarks = new JSONObject(current.toString());
        if (category < 0) bookmarks.remove(String.valueOf(page));
        else {
            if (category >= KEYS.length) throw new IOException("알 수 없는 책갈피입니다.");
            bookmarks.put(String.valueOf(page), new JSONObject()
                    .put("category", KEYS[category]).put("label", label.trim()));
        }
        return bookmarks;
    }

    static void write(File root, String id, JSONObject bookmarks, int documentPageCount) throws Exception {
        validate(bookmarks, documentPageCount);
        File target = file(root, id);
        // If mkdirs fails because the folder appeared meanwhile, the second isDirectory check
        // still lets the write proceed.
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs() &&
                !target.getParentFile().isDirectory()) throw new IOException("책갈피 폴더를 만들지 못했습니다.");
        AtomicFile atomic = new AtomicFile(target);
        FileOutputStream output = atomic.startWrite();
        try {
            output.write(bookmarks.toString().getBytes(StandardCharsets.UTF_8));
            // Syncing before finishWrite puts the bytes on disk before the new file replaces the
            // old one.
            output.getFD().sync();
            atomic.finishWrite(output);
        } catch (Exception | Error error) {
            // failWrite discards the partial file and keeps the previous version, then the
            // original failure is rethrown.
            atomic.failWrite(output);
            throw error;
        }
    }
}
