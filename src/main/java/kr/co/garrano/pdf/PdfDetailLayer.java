/*
 * Draws sharper tiles over a zoomed page bitmap and renders them one at a time on a background
 * thread. Each frame is beginFrame, then drawPage for each visible page, then endFrame. drawPage
 * records the page's tiles in frame and draws any that are cached. endFrame ranks those tiles,
 * keeps the ones that fit the byte budget and schedules pump after an 85 ms settle delay. pump
 * sends one missing tile to the worker, whose bitmap returns to the UI thread through the
 * lock-guarded unpublished slot and then enters the cache. close stops scheduling and closes the
 * renderer on the worker.
 */
package kr.co.garrano.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// 확대 시 페이지 비트맵 위에 워커 스레드에서 렌더링한 고해상도 타일을 덧그린다.
final class PdfDetailLayer implements InkView.DetailLayer {
    /**
     * Core size 0, at most one thread and an unbounded queue, so tasks from every instance run one
     * after another on one thread. The thread ends after 15 idle seconds and is a daemon.
     */
    private static final ExecutorService worker = new ThreadPoolExecutor(
            0, 1, 15, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
            runnable -> {
                Thread thread = new Thread(runnable, "PDF detail");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Last geometry that drawPage saw for one page, with the tile list computed from it; the list
     * is reused while all eight values match.
     */
    private static final class Scene {
        List<DetailTiles.Tile> tiles;
        float x;
        float y;
        float w;
        float h;
        int pw;
        int ph;
        int vw;
        int vh;
    }

    private final File source;
    private final View target;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One seventh of the maximum heap, clamped to 5 to 32 MiB: a 256 MiB heap gives about 36.6
     * MiB, clamped to 32; a 28 MiB heap gives 4, raised to 5.
     */
    private final long budget = Math.max(5L << 20, Math.min(32L << 20, Runtime.getRuntime().maxMemory() / 7));
    /**
     * Access order makes iteration start at the least recently used tile, and the get in drawPage
     * refreshes a tile's position.
     */
    private final Map<DetailTiles.Tile, Bitmap> cache =
            new LinkedHashMap<DetailTiles.Tile, Bitmap>(32, 0.75f, true);
    /**
     * Tiles of the previous frame, so endFrame can skip a frame identical to it.
     */
    private final ArrayList<DetailTiles.Tile> last = new ArrayList<>();
    private final ArrayList<DetailTiles.Tile> frame = new ArrayList<>();
    /**
     * Tiles chosen by endFrame within the budget; order holds the same tiles by priority.
     */
    private final Set<DetailTiles.Tile> wanted = new HashSet<>();
    /**
     * Tiles whose render produced no bitmap; pump skips them while they stay wanted.
     */
    private final Set<DetailTiles.Tile> failed = new HashSet<>();
    private final ArrayList<DetailTiles.Tile> order = new ArrayList<>();
    private final RectF dest = new RectF();
    private final Paint filter = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Runnable pump = this::pump;
    /**
     * Access-ordered so drawPage can drop the least recently drawn page once eight scenes exist.
     */
    private final LinkedHashMap<Integer, Scene> scenes = new LinkedHashMap<>(8, 0.75f, true);
    private PdfRenderer renderer;
    /**
     * Hand-off slot from the worker to the UI thread, read and written only under this object's
     * lock.
     */
    private Bitmap unpublished;
    /**
     * UI-thread flag that keeps at most one render in flight.
     */
    private boolean busy;
    /**
     * Volatile because the worker thread reads it.
     */
    private volatile boolean closed;
    /**
     * Lets close skip queuing renderer shutdown if nothing was ever sent to the worker.
     */
    private boolean usedWorker;
    /**
     * Sum of bytes() over cached tiles, compared against budget.
     */
    private long bytes;
    /**
     * Uptime before which pump only reschedules itself.
     */
    private long settledAfter;

    PdfDetailLayer(File source, View target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public void beginFrame() {
        frame.clear();
    }

    @Override
    public void drawPage(Canvas canvas, int page, Bitmap pageBitmap,
                         float x, float y, float w, float h, int viewWidth, int viewHeight) {
        // Tiles are drawn only when the page is shown over 6% wider than its bitmap: a 1000 px
        // bitmap needs w above 1060.
        if (closed || w <= pageBitmap.getWidth() * 1.06f) {
            return;
        }
        Scene scene = scenes.get(page);
        if (scene == null) {
            if (scenes.size() >= 8) {
                scenes.remove(scenes.keySet().iterator().next());
            }
            scene = new Scene();
            scenes.put(page, scene);
        }
        // Tiles are recomputed only when position, size, bitmap size or view size changes.
        if (scene.tiles == null || scene.x != x || scene.y != y || scene.w != w
                || scene.h != h || scene.pw != pageBitmap.getWidth()
                || scene.ph != pageBitmap.getHeight() || scene.vw != viewWidth || scene.vh != viewHeight) {
            scene.tiles = DetailTiles.visible(page, pageBitmap.getWidth(), pageBitmap.getHeight(),
                    x, y, w, h, viewWidth, viewHeight, budget);
            scene.x = x;
            scene.y = y;
            scene.w = w;
            scene.h = h;
            scene.pw = pageBitmap.getWidth();
            scene.ph = pageBitmap.getHeight();
            scene.vw = viewWidth;
            scene.vh = viewHeight;
        }
        // Each tile is recorded, cached or not, so endFrame can request the missing ones.
        for (DetailTiles.Tile tile : scene.tiles) {
            frame.add(tile);
            Bitmap bitmap = cache.get(tile);
            if (bitmap == null) {
                continue;
            }
            // Tile coordinates live in a tile.width by tile.height space and are scaled to
            // page-bitmap pixels: left 2000 of width 4000 on a 1000 px bitmap maps to 500.
            dest.set(tile.left() * (float) pageBitmap.getWidth() / tile.width,
                    tile.top() * (float) pageBitmap.getHeight() / tile.height,
                    tile.right() * (float) pageBitmap.getWidth() / tile.width,
                    tile.bottom() * (float) pageBitmap.getHeight() / tile.height);
            canvas.drawBitmap(bitmap, null, dest, filter);
        }
    }

    // 화면 중심으로부터의 제곱 거리; 가까운 타일을 먼저 렌더링한다.
    private double screenDistance(DetailTiles.Tile tile) {
        Scene scene = scenes.get(tile.page);
        // A page without a scene sorts after every placed tile.
        if (scene == null) {
            return Double.POSITIVE_INFINITY;
        }
        double screenX = scene.x + (tile.left() + tile.right()) * 0.5
                * scene.w / tile.width;
        double screenY = scene.y + (tile.top() + tile.bottom()) * 0.5
                * scene.h / tile.height;
        double dx = screenX - scene.vw * 0.5;
        double dy = screenY - scene.vh * 0.5;
        return dx * dx + dy * dy;
    }

    @Override
    public void endFrame(int currentPage) {
        // An unchanged frame leaves any pending pump and its settle time as they are.
        if (closed || last.equals(frame)) {
            return;
        }
        last.clear();
        last.addAll(frame);
        order.clear();
        wanted.clear();
        ArrayList<DetailTiles.Tile> candidates = new ArrayList<>(frame);
        Collections.sort(candidates, (first, second) -> {
            boolean firstCurrent = first.page == currentPage;
            boolean secondCurrent = second.page == currentPage;
            if (firstCurrent != secondCurrent) {
                return first.page == currentPage ? -1 : 1;
            }
            return Double.compare(screenDistance(first), screenDistance(second));
        });
        long requested = 0;
        for (DetailTiles.Tile tile : candidates) {
            // A tile that would pass the budget is skipped but the loop goes on, so a smaller
            // later tile may still fit; wanted.add drops duplicates.
            if (requested + tile.bytes() <= budget && wanted.add(tile)) {
                requested += tile.bytes();
                order.add(tile);
            }
        }
        // Failures are forgotten for tiles no longer wanted, so a tile that leaves and comes back
        // is tried again.
        failed.retainAll(wanted);
        // Each changed frame pushes the next render back by 85 ms, so no render starts during
        // steady panning or zooming.
        settledAfter = SystemClock.uptimeMillis() + 85;
        ui.removeCallbacks(pump);
        if (!order.isEmpty()) {
            ui.postDelayed(pump, 85);
        }
    }

    private void pump() {
        if (closed || busy) {
            return;
        }
        long wait = settledAfter - SystemClock.uptimeMillis();
        if (wait > 0) {
            ui.removeCallbacks(pump);
            ui.postDelayed(pump, wait);
            return;
        }
        DetailTiles.Tile tile = null;
        for (DetailTiles.Tile candidate : order) {
            if (!cache.containsKey(candidate) && !failed.contains(candidate)) {
                tile = candidate;
                break;
            }
        }
        if (tile == null) {
            return;
        }
        busy = true;
        usedWorker = true;
        final DetailTiles.Tile request = tile;
        worker.execute(() -> {
            Bitmap result = null;
            try {
                if (!closed) {
                    result = render(request);
                }
            } catch (Exception ignored) {
                result = null;
            } catch (OutOfMemoryError oom) {
                result = null;
            }
            // Shares the lock with close: either close has run and this bitmap is recycled here,
            // or it is published before close can recycle it.
            synchronized (this) {
                if (closed) {
                    if (result != null) {
                        result.recycle();
                    }
                    return;
                }
                unpublished = result;
            }
            ui.post(() -> {
                Bitmap finished;
                synchronized (this) {
                    finished = unpublished;
                    unpublished = null;
                }
                busy = false;
                // A tile that stopped being wanted during its render is discarded.
                if (closed || !wanted.contains(request)) {
                    if (finished != null) {
                        finished.recycle();
                    }
                } else if (finished == null) {
                    failed.add(request);
                } else {
                    Iterator<Map.Entry<DetailTiles.Tile, Bitmap>> iterator =
                            cache.entrySet().iterator();
                    // Only tiles that are not wanted are evicted, oldest first. Wanted tiles total
                    // at most the budget, so this makes room.
                    while (bytes + request.bytes() > budget && iterator.hasNext()) {
                        Map.Entry<DetailTiles.Tile, Bitmap> old = iterator.next();
                        if (!wanted.contains(old.getKey())) {
                            bytes -= old.getKey().bytes();
                            iterator.remove();
                        }
                    }
                    cache.put(request, finished);
                    bytes += request.bytes();
                    target.postInvalidateOnAnimation();
                }
                // Chains to the next missing tile now that busy is cleared.
                pump();
            });
        });
    }

    private Bitmap render(DetailTiles.Tile tile) throws Exception {
        // The renderer opens lazily and is touched only on the worker thread, here and in close's
        // queued task.
        if (renderer == null) {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                    source, ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                renderer = new PdfRenderer(descriptor);
            } catch (Exception | Error t) {
                descriptor.close();
                throw t;
            }
        }
        try (PdfRenderer.Page page = renderer.openPage(tile.page)) {
            // The bitmap is tile-sized; the matrix scales the page to tile space and shifts it so
            // the tile's top-left lands at the origin.
            Bitmap bitmap = Bitmap.createBitmap(tile.right() - tile.left(), tile.bottom() - tile.top(),
                    Bitmap.Config.ARGB_8888);
            try {
                bitmap.eraseColor(Color.WHITE);
                Matrix matrix = new Matrix();
                matrix.setScale(tile.scaleX(page.getWidth()), tile.scaleY(page.getHeight()));
                matrix.postTranslate(-tile.left(), -tile.top());
                page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bitmap;
            } catch (Exception | Error t) {
                bitmap.recycle();
                throw t;
            }
        }
    }

    /**
     * Safe to call twice; later calls return at once.
     */
    void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            if (unpublished != null) {
                unpublished.recycle();
                unpublished = null;
            }
        }
        ui.removeCallbacks(pump);
        scenes.clear();
        cache.clear();
        order.clear();
        wanted.clear();
        failed.clear();
        last.clear();
        frame.clear();
        bytes = 0;
        if (usedWorker) {
            // 단일 워커에서 현재 작업이 끝난 뒤 렌더러를 닫는다.
            worker.execute(() -> {
                // The worker runs tasks in order, so this waits for any queued or running render
                // that could still use the renderer.
                if (renderer != null) {
                    renderer.close();
                    renderer = null;
                }
            });
        }
    }
}
