/*
 * Moves documents between a live folder and a trash folder, and republishes snapshots under fresh
 * ids. A document's files are every entry in the folder whose name starts with its id and a dot.
 * Trashing copies those files into a pending folder with an entry.json, renames that folder to a
 * 32-hex token, writes a hidden marker holding the token, and then deletes only the live files
 * that match the copy. Restore, duplicate and import all go through publish, which stages copies
 * under a new id, saves preferences, and then moves the files into place. Purge renames a snapshot
 * to a .purging- folder before deleting it, and finishPurges completes any leftover deletions.
 */
package kr.co.garrano.pdf;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;

final class DocumentOperations {
    /**
     * Every non-private operation that touches markers, snapshots or staging folders takes this
     * lock, so two such operations in this process never interleave.
     */
    private static final Object LOCK = new Object();

    private DocumentOperations() { }

    static File trashRoot(File root) { return new File(root, ".trash"); }
    /**
     * Marker at .trash/hidden/<id>, whose JSON names the token of the snapshot taken for the live
     * files of id.
     */
    static File hidden(File root, String id) { return new File(new File(trashRoot(root), "hidden"), id); }

    private static void valid(String id) throws IOException {
        if (!DocumentLibrary.isDocumentId(id)) throw new IOException("자료 번호가 올바르지 않습니다.");
    }

    /**
     * The second isDirectory check lets a directory that was created by someone else between the
     * first check and mkdirs still count as success.
     */
    private static File directory(File file) throws IOException {
        if (!file.isDirectory() && !file.mkdirs() && !file.isDirectory())
            throw new IOException("자료를 보관할 공간을 만들지 못했습니다.");
        return file;
    }

    /**
     * Gives 32 lowercase hex characters, the form that snapshot and trashEntries accept as a trash
     * token.
     */
    private static String token() { return UUID.randomUUID().toString().replace("-", ""); }

    /**
     * Keeps only the first 64 characters, so restoring a restored copy does not lengthen the id: X
     * + "-restored-" + T becomes X + "-restored-" + T2 when X is 64 characters long. An id shorter
     * than 64 characters makes substring throw StringIndexOutOfBoundsException.
     */
    private static String newId(String oldId) { return oldId.substring(0, 64) + "-restored-" + token(); }

    /**
     * Only exactly 32 lowercase hex characters pass, so the token cannot hold separators or "..",
     * and the result always sits directly under .trash.
     */
    private static File snapshot(File root, String token) throws IOException {
        if (token == null || !token.matches("[0-9a-f]{32}"))
            throw new IOException("휴지통 자료 번호가 올바르지 않습니다.");
        return new File(trashRoot(root), token);
    }

    /**
     * Matches names such as "<id>.pdf" or "<id>.<anything>", whether they are files or folders; a
     * name equal to the bare id does not match.
     */
    private static ArrayList<File> owned(File local, String id) throws IOException {
        valid(id);
        File[] list = local.listFiles();
        if (list == null) throw new IOException("자료 파일을 읽지 못했습니다.");
        ArrayList<File> result = new ArrayList<>();
        for (File file : list) if (file.getName().startsWith(id + ".")) result.add(file);
        return result;
    }

    /**
     * Streams the whole file through SHA-256 in 64 KiB chunks, so large PDFs are never held in
     * memory.
     */
    private static byte[] digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        try (InputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return digest.digest();
    }

    // A file whose canonical path differs from its parent-resolved path is treated as a link.
    private static boolean isLink(File file) throws IOException {
        // getParentFile is dereferenced, so a File built from a bare name with no parent throws
        // NullPointerException here.
        return !file.getCanonicalFile().equals(
                new File(file.getParentFile().getCanonicalFile(), file.getName()));
    }

    /**
     * Copies recursively, refusing links at every level; each copied file is flushed to disk and
     * then checked against its source.
     */
    private static void copy(File source, File target) throws Exception {
        if (isLink(source)) throw new IOException("자료 안에 지원하지 않는 연결 파일이 있습니다.");
        if (source.isDirectory()) {
            directory(target);
            File[] children = source.listFiles();
            if (children == null) throw new IOException("자료 폴더를 읽지 못했습니다.");
            for (File child : children) copy(child, new File(target, child.getName()));
            return;
        }
        directory(target.getParentFile());
        // The length is taken before copying, so a source that grows or shrinks during the copy
        // fails the check below even if the hashes were never reached.
        long length = source.length();
        byte[] buffer = new byte[64 * 1024];
        try (InputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(target)) {
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            // Syncing before verification means the later hash reads bytes that are on storage
            // before any caller deletes the source.
            output.getFD().sync();
        }
        // A failed check leaves the partial target in place; callers copy into staging folders
        // that their finally blocks remove.
        if (source.length() != length || target.length() != length
                || !Arrays.equals(digest(source), digest(target)))
            throw new IOException("자료 사본을 확인하지 못했습니다. 원래 자료는 그대로입니다.");
    }

    /**
     * Deletes children before their parent, because File.delete fails on a non-empty directory; a
     * path that no longer exists returns quietly, so repeated cleanup is harmless.
     */
    private static void remove(File file) throws IOException {
        if (!file.exists()) return;
        if (isLink(file)) throw new IOException("지원하지 않는 연결 파일은 지우지 않았습니다.");
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) throw new IOException("자료 폴더를 확인하지 못했습니다.");
            for (File child : children) remove(child);
        }
        if (!file.delete()) throw new IOException("보관된 사본은 안전하지만 원래 저장 공간을 정리하지 못했습니다.");
    }

    /**
     * Used in finally and catch paths, where a failure to tidy up must not replace the result or
     * exception already in flight.
     */
    private static void cleanup(File file) {
        try { remove(file); } catch (Exception ignored) { }
    }

    /**
     * Writes a hidden sibling with a random suffix, syncs it, then renames it over the target, so
     * readers see either the old file or the complete new one.
     */
    private static void write(File file, String text) throws Exception {
        directory(file.getParentFile());
        File temporary = new File(file.getParentFile(), "." + file.getName() + "-" + token());
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(text.getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            if (!temporary.renameTo(file)) throw new IOException("자료 정보를 저장하지 못했습니다.");
        } finally {
            // After a successful rename the temporary path no longer exists and this delete does
            // nothing; after a failure it removes the leftover.
            temporary.delete();
        }
    }

    /**
     * Fails as soon as more than 131072 bytes have been read, so an oversized entry.json or marker
     * cannot fill memory; the bytes are parsed as UTF-8 JSON.
     */
    private static JSONObject read(File file) throws Exception {
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] data = new byte[4096];
            int read;
            while ((read = input.read(data)) != -1) {
                buffer.write(data, 0, read);
                if (buffer.size() > 128 * 1024) throw new IOException("자료 정보를 읽지 못했습니다.");
            }
            return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Builds the entry.json record; subject and pin fall back to empty strings when meta has no
     * key, and deletedAt is the current time in milliseconds, which trashEntries sorts by.
     */
    private static JSONObject metadata(SharedPreferences library, SharedPreferences meta, String id)
            throws Exception {
        JSONObject entry = new JSONObject().put("version", 1).put("id", id)
                .put("name", DocumentLibrary.nameFor(library, id))
                .put("original", DocumentLibrary.originalUriFor(library, id))
                .put("deletedAt", System.currentTimeMillis());
        entry.put("subject", meta.getString("subject:" + id, ""))
                .put("pin", meta.getString("pin:" + id, ""));
        entry.put("resume", DocumentLibrary.resumeFor(library, id));
        return entry;
    }

    /**
     * Refuses trashed documents and documents without a PDF, then publishes from the live folder
     * into itself under a new id with the cleaned title; publish never reads deletedAt.
     */
    static String duplicate(File local, SharedPreferences library, SharedPreferences meta,
                            String id, String title) throws Exception {
        synchronized (LOCK) {
            valid(id);
            if (DocumentLibrary.hasTrashMarker(local, id))
                throw new IOException("휴지통에 있는 자료는 먼저 복원해 주세요.");
            if (!new File(local, id + ".pdf").isFile()) throw new IOException("복사할 PDF가 없습니다.");
            JSONObject entry = metadata(library, meta, id);
            entry.put("name", cleanName(title));
            return publish(local, library, meta, local, id, entry);
        }
    }

    static String trash(File local, SharedPreferences library, SharedPreferences meta, String id)
            throws Exception {
        synchronized (LOCK) {
            valid(id);
            if (DocumentLibrary.hasTrashMarker(local, id))
                throw new IOException("이미 휴지통에 있는 자료입니다.");
            if (!new File(local, id + ".pdf").isFile()) throw new IOException("보관할 PDF가 없습니다.");
            File bin = directory(trashRoot(local));
            String trashToken = token();
            // The ".pending-" name is not 32 hex characters, so trashEntries never lists a
            // snapshot while it is still being written.
            File staged = directory(new File(bin, ".pending-" + trashToken));
            File moved = new File(bin, trashToken);
            try {
                JSONObject entry = metadata(library, meta, id);
                for (File file : owned(local, id)) copy(file, new File(staged, file.getName()));
                write(new File(staged, "entry.json"), entry.toString());
                // The rename makes the complete snapshot visible in one step.
                if (!staged.renameTo(moved)) throw new IOException("휴지통에 자료를 보관하지 못했습니다.");
                // The marker is written only once the snapshot is in place, so if deleting the
                // live files fails next, restore, purge or prepareImport can finish that deletion
                // later.
                write(hidden(local, id), new JSONObject().put("token", trashToken).toString());
                cleanupLive(local, id, moved);
            } finally {
                // After a successful rename the staged path is gone and this does nothing; on
                // failure it removes the partial snapshot.
                cleanup(staged);
            }
            return trashToken;
        }
    }

    /**
     * Without a marker there is nothing to do; otherwise it checks that the snapshot belongs to
     * this id and holds its PDF, deletes the live files that match it, and drops the marker so the
     * id can receive new files.
     */
    static void prepareImport(File local, String id) throws Exception {
        synchronized (LOCK) {
            valid(id);
            File marker = hidden(local, id);
            if (!marker.exists()) return;
            File source = snapshot(local, read(marker).getString("token"));
            if (!id.equals(read(new File(source, "entry.json")).getString("id"))
                    || !new File(source, id + ".pdf").isFile())
                throw new IOException("휴지통의 원본을 확인하지 못했습니다. 자료를 복원한 뒤 다시 시도해 주세요.");
            cleanupLive(local, id, source);
            if (!marker.delete()) throw new IOException("휴지통 상태를 갱신하지 못했습니다.");
        }
    }

    /**
     * Deletes live files only when they are byte-identical to the snapshot copy, and stops at the
     * first one that differs; files already deleted stay deleted.
     */
    private static void cleanupLive(File local, String id, File source) throws Exception {
        for (File child : owned(local, id)) {
            if (!sameTree(child, new File(source, child.getName())))
                throw new IOException("휴지통 사본과 다른 파일은 정리하지 않았습니다.");
            remove(child);
        }
    }

    /**
     * Files are equal when their lengths and SHA-256 digests match, and directories when they have
     * the same child count and every child matches by name. For example, a folder holding a and b
     * against one holding a and c has 2 children on both sides, but b has no partner, so the
     * result is false.
     */
    private static boolean sameTree(File left, File right) throws Exception {
        if (!right.exists() || left.isDirectory() != right.isDirectory()) return false;
        if (left.isFile()) return left.length() == right.length()
                && Arrays.equals(digest(left), digest(right));
        File[] first = left.listFiles(), second = right.listFiles();
        if (first == null || second == null || first.length != second.length) return false;
        for (File child : first) if (!sameTree(child, new File(right, child.getName()))) return false;
        return true;
    }

    /**
     * Lists only folders named by a 32-hex token, which skips the hidden, .pending- and .purging-
     * folders. One unreadable entry.json or missing PDF makes the whole listing throw.
     */
    static ArrayList<TrashEntry> trashEntries(File local) throws Exception {
        synchronized (LOCK) {
            ArrayList<TrashEntry> entries = new ArrayList<>();
            File bin = trashRoot(local);
            if (!bin.exists()) return entries;
            File[] list = bin.listFiles();
            if (list == null) throw new IOException("휴지통을 읽지 못했습니다.");
            for (File folder : list) {
                if (!folder.isDirectory() || !folder.getName().matches("[0-9a-f]{32}")) continue;
                JSONObject entry = read(new File(folder, "entry.json"));
                String id = entry.getString("id");
                valid(id);
                if (!new File(folder, id + ".pdf").isFile())
                    throw new IOException("휴지통 자료가 완전하지 않습니다.");
                entries.add(new TrashEntry(folder.getName(), entry, size(folder)));
            }
            // Newest deletion comes first; an entry without deletedAt reads as 0 and sorts last.
            Collections.sort(entries, (left, right) -> Long.compare(right.deletedAt, left.deletedAt));
            return entries;
        }
    }

    static String restore(File local, SharedPreferences library, SharedPreferences meta, String token)
            throws Exception {
        synchronized (LOCK) {
            File source = snapshot(local, token);
            JSONObject entry = read(new File(source, "entry.json"));
            String id = entry.getString("id");
            valid(id);
            // The copy is published under a new id before anything is removed, so a failure here
            // leaves both the snapshot and the marker untouched.
            String newId = publish(local, library, meta, source, id, entry);
            File marker = hidden(local, id);
            // The live files are cleared only when the marker still points at this token; a newer
            // trash of the same id keeps its own marker.
            if (marker.isFile() && token.equals(read(marker).optString("token"))) {
                cleanupLive(local, id, source);
                if (!marker.delete()) throw new IOException("복원본은 저장했지만 휴지통 상태를 갱신하지 못했습니다.");
            }
            // Deleting the snapshot is best-effort, so a folder that cannot be fully removed stays
            // in the trash listing.
            cleanup(source);
            return newId;
        }
    }

    static void purge(File local, String token) throws Exception {
        synchronized (LOCK) {
            File source = snapshot(local, token);
            File pending = new File(trashRoot(local), ".purging-" + token);
            // With no snapshot, an existing .purging- folder means an earlier purge was
            // interrupted, and its deletion is resumed here.
            if (!source.exists()) {
                if (pending.exists()) remove(pending);
                else throw new IOException("이미 비우거나 복원한 휴지통 자료입니다.");
                return;
            }
            String id = read(new File(source, "entry.json")).getString("id");
            valid(id);
            File marker = hidden(local, id);
            if (marker.isFile() && token.equals(read(marker).optString("token"))) {
                cleanupLive(local, id, source);
                if (!marker.delete())
                    throw new IOException("휴지통 상태를 정리하지 못했습니다. 자료는 아직 보관돼 있습니다.");
            }
            // Renaming first means a deletion interrupted part way never leaves a half-emptied
            // token folder that trashEntries would reject for a missing PDF. An existing .purging-
            // folder is refused rather than merged.
            if (pending.exists() || !source.renameTo(pending))
                throw new IOException("휴지통을 비울 준비를 하지 못했습니다.");
            remove(pending);
        }
    }

    /**
     * Completes interrupted purges; when the trash folder does not exist, listFiles returns null
     * and nothing happens.
     */
    static void finishPurges(File local) throws Exception {
        synchronized (LOCK) {
            File[] list = trashRoot(local).listFiles();
            if (list == null) return;
            for (File file : list) if (file.isDirectory() && file.getName().matches("\\.purging-[0-9a-f]{32}"))
                remove(file);
        }
    }

    /**
     * Publishes files from an outside source folder under a new id derived from oldId, using the
     * given entry for name, resume and classification.
     */
    static String importSnapshot(File local, SharedPreferences library, SharedPreferences meta,
                                 File source, String oldId, JSONObject entry) throws Exception {
        synchronized (LOCK) {
            valid(oldId);
            return publish(local, library, meta, source, oldId, entry);
        }
    }

    static void rollbackNew(File local, SharedPreferences library, SharedPreferences meta, String id)
            throws Exception {
        synchronized (LOCK) {
            valid(id);
            for (File child : owned(local, id)) remove(child);
            // apply writes these preference removals asynchronously, unlike the commit used in
            // publish.
            meta.edit().remove("pin:" + id).remove("subject:" + id).apply();
            DocumentLibrary.forget(library, id);
        }
    }

    /**
     * Stages copies, records the library entry, resume and classification, and then moves the
     * notes into the live folder, with the PDF last. On any Exception or Error it removes what was
     * moved, forgets the new id, and rethrows.
     */
    private static String publish(File local, SharedPreferences library, SharedPreferences meta,
                                  File source, String oldId, JSONObject entry) throws Exception {
        String id = newId(oldId);
        File staged = directory(new File(local, ".copy-" + token()));
        ArrayList<File> published = new ArrayList<>();
        try {
            for (File child : owned(source, oldId))
                copy(child, new File(staged, id + child.getName().substring(oldId.length())));
            File pdf = new File(staged, id + ".pdf");
            if (!pdf.isFile()) throw new IOException("복사할 교재를 찾지 못했습니다.");
            if (!DocumentLibrary.remember(library, id, entry.getString("name"),
                    entry.optString("original", ""))) throw new IOException("자료 이름을 저장하지 못했습니다.");
            JSONObject resume = entry.optJSONObject("resume");
            // A missing resume or a missing page (read as -1) skips this step, and a negative page
            // is never stored.
            if (resume != null && resume.optInt("page", -1) >= 0 && !DocumentLibrary.updateResume(
                    library, id, resume.getInt("page"), resume.optString("label", "")))
                throw new IOException("읽던 쪽 표시를 저장하지 못했습니다.");
            // commit is synchronous and returns whether the write succeeded, so a failed save
            // stops publishing before any file is moved.
            if (!meta.edit().putString("subject:" + id, entry.optString("subject", ""))
                    .putString("pin:" + id, entry.optString("pin", "")).commit())
                throw new IOException("자료 분류를 저장하지 못했습니다.");
            File[] children = staged.listFiles();
            if (children == null) throw new IOException("복사한 자료를 읽지 못했습니다.");
            // The PDF is moved last so a document only appears once its notes are in place.
            for (File child : children) {
                if (child.equals(pdf)) continue;
                File target = new File(local, child.getName());
                // An existing target is never overwritten, so a collision fails and triggers the
                // rollback below.
                if (target.exists() || !child.renameTo(target))
                    throw new IOException("복사한 필기를 저장하지 못했습니다.");
                published.add(target);
            }
            File target = new File(local, pdf.getName());
            if (target.exists() || !pdf.renameTo(target))
                throw new IOException("복사한 PDF를 저장하지 못했습니다.");
            published.add(target);
            return id;
        } catch (Exception | Error e) {
            for (File file : published) cleanup(file);
            // The new id's library entry and classification go with its files.
            meta.edit().remove("pin:" + id).remove("subject:" + id).apply();
            DocumentLibrary.forget(library, id);
            throw e;
        } finally {
            // After success the staging folder is empty; after failure it still holds the unmoved
            // copies.
            cleanup(staged);
        }
    }

    /**
     * Replaces control characters, slashes and backslashes with underscores before trimming, so "
     * a/b\n " becomes "a_b_"; an empty result throws, and anything longer is cut to 180 UTF-16
     * characters.
     */
    static String cleanName(String value) throws IOException {
        String clean = value == null ? "" : value.replaceAll("[\\p{Cntrl}/\\\\]", "_").trim();
        if (clean.isEmpty()) throw new IOException("새 자료 이름을 입력해 주세요.");
        return clean.length() > 180 ? clean.substring(0, 180) : clean;
    }

    /**
     * Sums the lengths of files recursively, and a directory adds only what it contains.
     */
    private static long size(File file) throws IOException {
        if (file.isFile()) return file.length();
        File[] children = file.listFiles();
        if (children == null) throw new IOException("자료 용량을 확인하지 못했습니다.");
        long total = 0;
        for (File child : children) total += size(child);
        return total;
    }

    /**
     * One listed snapshot: token is the folder name, id and name come from entry.json and throw if
     * missing, deletedAt is 0 when absent, and bytes is the folder's total size.
     */
    static final class TrashEntry {
        final String token, id, name;
        final long deletedAt, bytes;

        TrashEntry(String token, JSONObject entry, long bytes) throws Exception {
            this.token = token;
            this.id = entry.getString("id");
            this.name = entry.getString("name");
            this.deletedAt = entry.optLong("deletedAt");
            this.bytes = bytes;
        }
    }
}
