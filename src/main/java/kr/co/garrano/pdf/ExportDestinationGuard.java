/*
 * Rejects an export target Uri that is an imported original or whose content matches a protected
 * hash, by throwing an IOException with a message for the user; otherwise it returns normally.
 * Identity is checked first against every stored original Uri: plain equality, then matching
 * document ids under the same authority, then canonical form. Content is checked second, by
 * streaming the target through SHA-256.
 */
package kr.co.garrano.pdf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Set;

/** Refuses export destinations that are an imported original or hold the same content. */
final class ExportDestinationGuard {
    private ExportDestinationGuard() {}

    static void check(Context context, SharedPreferences prefs, File source, Uri candidate)
            throws Exception {
        // A null target is rejected before any lookup.
        if (candidate == null) throw new IOException("저장할 파일을 확인할 수 없습니다.");
        for (String serialized : DocumentLibrary.allOriginalUris(prefs)) {
            if (sameDocument(context, Uri.parse(serialized), candidate)) {
                throw protectedFile();
            }
        }
        Set<String> protectedHashes =
                DocumentLibrary.knownContentHashes(prefs, source);
        String hash;
        long size;
        // Any read or permission failure becomes one IOException asking for another location, so
        // an unreadable target is refused rather than allowed.
        try (InputStream in = context.getContentResolver().openInputStream(candidate)) {
            if (in == null) throw new IOException("저장할 파일을 열 수 없습니다.");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            long total = 0L;
            for (int read; (read = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, read);
                total += read;
            }
            StringBuilder out = new StringBuilder();
            for (byte value : digest.digest()) {
                // Lowercase two-digit hex per byte, giving a 64-character SHA-256 string for
                // comparison with the stored hashes.
                out.append(String.format(Locale.US, "%02x", value & 0xff));
            }
            hash = out.toString();
            size = total;
        } catch (SecurityException | IOException e) {
            throw new IOException("저장할 파일을 읽어 확인할 수 없습니다. 다른 저장 위치를 선택해 주세요.", e);
        }
        // An empty target is never refused by content, since a zero-byte file holds nothing that
        // could match an original.
        if (size > 0L && protectedHashes.contains(hash)) throw protectedFile();
    }

    private static IOException protectedFile() {
        return new IOException("가져온 PDF의 원본이거나 내용이 같은 파일입니다. "
                + "원본을 보호하기 위해 새 이름이나 위치에 저장해 주세요.");
    }

    private static boolean sameDocument(Context context, Uri first, Uri second) {
        if (first.equals(second)) return true;
        // Different or missing authorities mean different providers, so the id and canonical
        // comparisons are skipped.
        if (first.getAuthority() == null || !first.getAuthority().equals(second.getAuthority())) {
            return false;
        }
        try {
            // Two document Uris under one authority with the same document id name the same file
            // even when their Uri strings differ.
            if (DocumentsContract.isDocumentUri(context, first)
                    && DocumentsContract.isDocumentUri(context, second)
                    && DocumentsContract.getDocumentId(first)
                            .equals(DocumentsContract.getDocumentId(second))) {
                return true;
            }
        } catch (RuntimeException ignored) {
            // Fall back to comparing canonical URIs.
        }
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri canonicalFirst = resolver.canonicalize(first);
            Uri canonicalSecond = resolver.canonicalize(second);
            // canonicalize may return null, for example when a provider does not support it; a
            // null on either side counts as not the same.
            return canonicalFirst != null && canonicalSecond != null
                    && canonicalFirst.equals(canonicalSecond);
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
