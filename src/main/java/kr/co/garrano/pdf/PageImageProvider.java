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

/** Narrowly exposes only explicitly shared page-image cache files, briefly and under a size cap. */
public final class PageImageProvider extends ContentProvider {
  static final String AUTHORITY = "kr.co.garrano.pdf.pageimages";
  private static final long TTL = 48L * 60L * 60L * 1000L;
  private static final long BUDGET = 96L * 1024L * 1024L;
  /**
   * Lowercase hexadecimal in 8-4-4-4-12 groups; nothing else can select a file.
   */
  private static final Pattern ID =
      Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

  static File directory(Context context) {
    return new File(context.getCacheDir(), "shared-page-images");
  }

  static void prune(File directory) {
    File[] files = directory.listFiles();
    if (files == null) return;
    long now = System.currentTimeMillis();
    long total = 0;
    for (File file : files) {
      // Expired entries are deleted and skipped; one whose delete fails still counts toward the
      // total.
      if (file.lastModified() < now - TTL && file.delete()) continue;
      total += file.length();
    }
    // Sorting and eviction run only when the surviving files exceed the budget.
    if (total <= BUDGET) return;
    // Oldest-first order makes the second pass evict the least recently modified files first.
    Arrays.sort(files, (first, second) -> Long.compare(first.lastModified(), second.lastModified()));
    for (File file : files) {
      if (total <= BUDGET) break;
      String name = file.getName();
      // isFile also skips entries already deleted as expired, since the array still holds them;
      // non-PNG entries count toward the total but are kept.
      if (name.endsWith(".png") && file.isFile()) {
        long size = file.length();
        if (file.delete()) total -= size;
      }
    }
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  private File resolve(Uri uri) {
    List<String> segments = uri.getPathSegments();
    // Scheme, authority, segment count and the id pattern are all checked before any file path is
    // built, so a segment such as .. is rejected.
    if (!"content".equals(uri.getScheme())
        || !AUTHORITY.equals(uri.getAuthority())
        || segments.size() != 3
        || !"p".equals(segments.get(0))
        || !ID.matcher(segments.get(1)).matches()
        || !segments.get(2).endsWith(".png")
        || segments.get(2).indexOf('/') >= 0
        || segments.get(2).indexOf('\\') >= 0) {
      throw new IllegalArgumentException("잘못된 이미지 주소");
    }
    // The last segment plays no part in the lookup: p/id/anything.png opens id.png.
    return new File(directory(getContext()), segments.get(1) + ".png");
  }

  @Override
  public Cursor query(
      Uri uri,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sortOrder) {
    File file = resolve(uri);
    // A null projection defaults to the display name and size columns.
    if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    MatrixCursor cursor = new MatrixCursor(projection, 1);
    // A missing file gives an empty cursor rather than an error; unrecognised columns get null.
    if (file.isFile()) {
      MatrixCursor.RowBuilder row = cursor.newRow();
      for (String column : projection) {
        if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(uri.getLastPathSegment());
        else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
        else row.add(null);
      }
    }
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    // resolve is called only for its check, which throws on a malformed URI.
    resolve(uri);
    return "image/png";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only the exact mode "r" is accepted; "w" and "rw" are refused.
    if (!"r".equals(mode)) throw new FileNotFoundException("읽기만 허용된 이미지입니다.");
    return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
