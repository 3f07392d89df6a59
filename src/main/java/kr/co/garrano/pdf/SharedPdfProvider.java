/*
 * Serves read-only PDF files from the cache subdirectory given by directory(), addressed by
 * content URIs shaped as p/<id>/<name>.pdf under AUTHORITY. Each entry point passes the URI
 * through resolve(). resolve() builds the file name from the id segment alone, so the trailing
 * name only becomes the display name that query reports. prune() bounds the directory by file age
 * and total size, and it is static so it runs without a provider instance. Insert, update and
 * delete always throw.
 */
package kr.co.garrano.pdf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Shares cached PDFs from one dedicated directory, one opaque id at a time.
 * Selection and sort order are ignored.
 */
public final class SharedPdfProvider extends ContentProvider {

    /**
     * resolve() rejects any URI whose authority is not exactly this string.
     */
    static final String AUTHORITY = "kr.co.garrano.pdf.sharedpdf";

    /**
     * Lowercase hex in 8-4-4-4-12 groups, matched against the whole segment, so uppercase letters,
     * missing dashes or path characters never reach the file name built from it.
     */
    private static final Pattern ID = Pattern.compile(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    static File directory(Context context) {
        // Only builds the path and does not create the directory; when it is absent, listFiles()
        // in prune returns null and pruning does nothing.
        return new File(context.getCacheDir(), "shared-pdfs");
    }

    /**
     * Deletes files older than two days, then the oldest PDFs until the directory
     * fits the size limit, never touching {@code keep}.
     */
    static void prune(File directory) {
        prune(directory, null);
    }

    static void prune(File directory, File keep) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long total = 0;
        for (File file : files) {
            // A file stays in the running total if it is the protected one, is not a regular file,
            // was modified within 48 hours (172,800,000 ms), or could not be deleted.
            if (file.equals(keep) || !file.isFile()
                    || file.lastModified() >= now - 48L * 60L * 60L * 1000L
                    || !file.delete()) {
                total += file.length();
            }
        }
        // Oldest first. Files deleted in the first pass stay in the array but fail isFile() below,
        // so they are skipped.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File file : files) {
            // 384 × 1024 × 1024 = 402,653,184 bytes; the loop stops as soon as the remaining total
            // is at or below this.
            if (total <= 384L * 1024L * 1024L) {
                break;
            }
            // Only regular .pdf files are deleted for size, so other files still count toward the
            // total and can keep it above the limit.
            if (!file.equals(keep) && file.isFile() && file.getName().endsWith(".pdf")) {
                long length = file.length();
                if (file.delete()) {
                    total -= length;
                }
            }
        }
    }

    @Override
    public boolean onCreate() {
        // No setup is needed because the directory is computed from the context on each call.
        return true;
    }

    private File resolve(Uri uri) {
        List<String> path = uri.getPathSegments();
        // The third segment only has to end in .pdf and hold no slashes; p/<id>/Report.pdf still
        // opens <id>.pdf.
        if (!"content".equals(uri.getScheme()) || !AUTHORITY.equals(uri.getAuthority())
                || path.size() != 3 || !"p".equals(path.get(0))
                || !ID.matcher(path.get(1)).matches()
                || !path.get(2).endsWith(".pdf")
                || path.get(2).indexOf('/') >= 0 || path.get(2).indexOf('\\') >= 0) {
            throw new IllegalArgumentException("잘못된 공유 PDF 주소");
        }
        return new File(directory(getContext()), path.get(1) + ".pdf");
    }

    @Override
    public Cursor query(Uri uri, String[] requested, String selection, String[] args,
                        String sortOrder) {
        File file = resolve(uri);
        String[] columns = requested == null
                ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                : requested;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        // A missing file gives a cursor with the columns but no row, not an error.
        if (file.isFile()) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                    row.add(uri.getLastPathSegment());
                } else if (OpenableColumns.SIZE.equals(column)) {
                    row.add(file.length());
                } else {
                    // Unknown requested columns get null so the row width matches the column
                    // count.
                    row.add(null);
                }
            }
        }
        return cursor;
    }

    @Override public String getType(Uri uri) {
        // Called for validation only: a URI that resolve() rejects throws IllegalArgumentException
        // instead of returning a type.
        resolve(uri);
        return "application/pdf";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only the exact mode "r" passes; "rw" or "w" is refused.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("읽기만 허용된 PDF입니다.");
        }
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
