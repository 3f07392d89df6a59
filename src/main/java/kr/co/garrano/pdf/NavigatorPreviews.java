/*
 * Renders small page thumbnails on one shared background thread and delivers them to bound
 * ImageViews on the main looper. bind records which page each view shows and schedules next after
 * 30 ms, so bursts of binds are merged into one pass. next picks the first visible view with no
 * drawable and no earlier failure, and keeps at most one request in flight per instance. The
 * worker opens a PdfRenderer lazily, draws the thumbnail and posts it back, where it is cached and
 * next runs again. The worker never touches visible, cache or failed directly; it reaches them
 * only through those posts.
 */
package kr.co.garrano.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import java.io.File;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class NavigatorPreviews {

    /**
     * With core size 0, a maximum of 1 and an unbounded queue, tasks from every instance run one
     * at a time on a single daemon thread. That thread ends after 15 idle seconds.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(
            0, 1, 15, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "PDF page previews");
        thread.setDaemon(true);
        return thread;
    });

    private final Handler main = new Handler(Looper.getMainLooper());
    private final LinkedHashMap<ImageView, Integer> visible = new LinkedHashMap<>();
    /**
     * Access order makes the first key the least recently used, which is what gets evicted past 24
     * entries.
     */
    private final LinkedHashMap<Integer, Bitmap> cache = new LinkedHashMap<>(24, 0.75f, true);
    /**
     * A page that failed once is not retried for the life of this instance.
     */
    private final BitSet failed = new BitSet();
    private final Runnable start = this::next;
    private final File file;
    private final SolutionPages book;
    private final NotePageSource ink;
    private final String[] templates;
    private boolean inFlight;
    private volatile boolean closed;
    private PdfRenderer renderer;

    NavigatorPreviews(File file, JSONObject pages, SolutionPages book) {
        this(file, pages, book, new JSONObject());
    }

    NavigatorPreviews(File file, JSONObject pages, SolutionPages book, JSONObject notes) {
        this(file, NotePageSource.fixed(pages), book, notes);
    }

    NavigatorPreviews(File file, NotePageSource ink, SolutionPages book, JSONObject notes) {
        this.file = file;
        this.book = book;
        this.ink = ink;
        templates = new String[book.storageCount()];
        // Templates are resolved once, per page: notebook and solution pages get their note paper
        // template, and all others get "blank".
        for (int page = 0; page < templates.length; page++)
            templates[page] = book.isNotebook() || book.isSolution(page) ?
                    NotePaper.template(notes, page) : "blank";
    }

    void bind(ImageView view, int page) {
        if (closed) return;
        Integer previous = visible.put(view, page);
        Bitmap cached = cache.get(page);
        if (cached != null) view.setImageBitmap(cached);
        else if (previous == null || previous != page) view.setImageDrawable(null);
        // Removing the callback before posting it restarts the 30 ms delay on every bind.
        main.removeCallbacks(start);
        main.postDelayed(start, 30);
    }

    void unbind(ImageView view) {
        visible.remove(view);
        view.setImageDrawable(null);
    }

    private void next() {
        if (inFlight || closed) return;
        int request = -1;
        for (Map.Entry<ImageView, Integer> entry : visible.entrySet()) {
            // Views that already have a drawable are served. Failed pages are skipped so a broken
            // page can't be requested over and over.
            if (entry.getKey().getDrawable() == null && !failed.get(entry.getValue())) {
                request = entry.getValue();
                break;
            }
        }
        if (request < 0) return;
        inFlight = true;
        int page = request;
        WORKER.execute(() -> {
            Bitmap bitmap = null;
            if (!closed) {
                try {
                    if (renderer == null) {
                        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file,
                                ParcelFileDescriptor.MODE_READ_ONLY);
                        try {
                            renderer = new PdfRenderer(descriptor);
                        } catch (Exception | Error failure) {
                            // PdfRenderer takes ownership of the descriptor only once constructed.
                            descriptor.close();
                            throw failure;
                        }
                    }
                    try (PdfRenderer.Page source = renderer.openPage(book.anchor(page))) {
                        // The longer side is scaled to 160 px; for example a 600×800 page gives a
                        // scale of 0.2 and a 120×160 bitmap.
                        float scale = 160f / Math.max(1, Math.max(source.getWidth(), source.getHeight()));
                        bitmap = Bitmap.createBitmap(Math.max(1, Math.round(source.getWidth() * scale)),
                                Math.max(1, Math.round(source.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        // Notebook and solution pages show only their paper and ink; the PDF page
                        // is opened just for its size.
                        if (!book.isNotebook() && !book.isSolution(page))
                            source.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        Canvas canvas = new Canvas(bitmap);
                        NotePaper.draw(canvas, bitmap.getWidth(), bitmap.getHeight(), templates[page]);
                        JSONArray strokes = ink.page(page);
                        if (strokes != null && strokes.length() > 0) InkView.drawInk(canvas, bitmap.getWidth(), bitmap.getHeight(), strokes);
                    }
                } catch (Exception | OutOfMemoryError failure) {
                    // Any failure, including running out of memory, leaves the bitmap null, so the
                    // page is marked failed below.
                    if (bitmap != null) bitmap.recycle();
                    bitmap = null;
                }
            }
            Bitmap result = bitmap;
            main.post(() -> {
                inFlight = false;
                // If close ran during rendering, nobody will show the result, so it is recycled
                // here.
                if (closed) {
                    if (result != null) result.recycle();
                    return;
                }
                if (result != null) {
                    cache.put(page, result);
                    // Evicts the least recently used entry once the cache passes 24.
                    if (cache.size() > 24) {
                        Iterator<Integer> iterator = cache.keySet().iterator();
                        iterator.next();
                        iterator.remove();
                    }
                    for (Map.Entry<ImageView, Integer> entry : visible.entrySet())
                        if (entry.getValue() == page) entry.getKey().setImageBitmap(result);
                } else failed.set(page);
                next();
            });
        });
    }

    void close() {
        if (closed) return;
        closed = true;
        main.removeCallbacks(start);
        visible.clear();
        cache.clear();
        // The renderer is closed on the worker thread, behind any render already queued, so it is
        // never closed mid-render.
        WORKER.execute(() -> {
            if (renderer != null) {
                renderer.close();
                renderer = null;
            }
        });
    }
}
