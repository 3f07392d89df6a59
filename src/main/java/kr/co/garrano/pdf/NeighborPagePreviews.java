/*
 * A synchronized cache of downscaled page previews with ink drawn on top, guarded by stamps so a
 * preview built from stale data is discarded. A caller takes a stamp before rendering, builds the
 * bitmap with render, then passes both to put. put accepts the bitmap only if neither clear nor a
 * page invalidate ran in between. Entries are kept in LRU order, capped at 128 bitmaps and 12 MiB,
 * and the bytes field tracks the total byte count of the held bitmaps.
 */
package kr.co.garrano.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

final class NeighborPagePreviews {

    /**
     * Records the cache generation and the page's revision at the moment a preview was requested.
     */
    static final class Stamp {
        final int page;
        private final long generation;
        private final long revision;

        private Stamp(int page, long generation, long revision) {
            this.page = page;
            this.generation = generation;
            this.revision = revision;
        }
    }

    private static final int COUNT = 128;
    private static final int EDGE = 512;
    private static final long BYTES = 12L * 1024 * 1024;

    private final LinkedHashMap<Integer, Bitmap> cache = new LinkedHashMap<>(16, 0.75f, true);
    private final HashMap<Integer, Long> revisions = new HashMap<>();
    private long bytes;
    private long generation;

    private long revision(int page) {
        Long value = revisions.get(page);
        return value == null ? 0 : value;
    }

    synchronized Stamp stamp(int page) {
        if (page < 0 || page >= SolutionPages.MAX_PAGES) throw new IllegalArgumentException("쪽 번호가 올바르지 않습니다.");
        return new Stamp(page, generation, revision(page));
    }

    static Bitmap render(Bitmap source, JSONArray strokes) {
        if (source == null || source.isRecycled() || strokes == null)
            throw new IllegalArgumentException("쪽 미리보기 원본이 없습니다.");
        // Sources are only scaled down, so the longest side is at most 512; for example 1024×768
        // becomes 512×384, while smaller sources keep their size.
        float scale = Math.min(1f, EDGE / (float) Math.max(source.getWidth(), source.getHeight()));
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        // RGB_565 has no alpha, so the canvas is filled white before the source is drawn.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(source, null, new Rect(0, 0, width, height),
                    new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            if (strokes.length() > 0) InkView.drawInk(canvas, width, height, strokes);
            return bitmap;
        } catch (RuntimeException | Error failure) {
            bitmap.recycle();
            throw failure;
        }
    }

    synchronized void put(Stamp stamp, Bitmap bitmap) {
        if (bitmap == null) return;
        if (bitmap.isRecycled()) return;
        // A stale stamp or a single bitmap over the whole budget gets recycled here. So a
        // non-null, unrecycled bitmap passed in is either cached or recycled.
        if (stamp == null || stamp.generation != generation || stamp.revision != revision(stamp.page) ||
                bitmap.getByteCount() > BYTES) {
            bitmap.recycle();
            return;
        }
        Bitmap previous = cache.put(stamp.page, bitmap);
        if (previous != null) bytes -= previous.getByteCount();
        bytes += bitmap.getByteCount();
        Iterator<Map.Entry<Integer, Bitmap>> iterator = cache.entrySet().iterator();
        // Removes the eldest entries until both limits hold. The new entry is the most recent, so
        // it goes last; with 3 MiB bitmaps, at most four stay.
        while ((cache.size() > COUNT || bytes > BYTES) && iterator.hasNext()) {
            Bitmap removed = iterator.next().getValue();
            bytes -= removed.getByteCount();
            iterator.remove();
        }
    }

    synchronized Bitmap get(int page) {
        Bitmap bitmap = cache.get(page);
        // A bitmap recycled elsewhere is reported as missing.
        return bitmap == null || bitmap.isRecycled() ? null : bitmap;
    }

    synchronized void invalidate(int page) {
        // Raising the revision makes every stamp taken earlier for this page fail in put.
        revisions.put(page, revision(page) + 1);
        Bitmap removed = cache.remove(page);
        if (removed != null) bytes -= removed.getByteCount();
    }

    synchronized void clear() {
        // The new generation alone rejects all older stamps, which is why the revisions can be
        // reset to zero.
        generation++;
        cache.clear();
        revisions.clear();
        bytes = 0;
    }
}
