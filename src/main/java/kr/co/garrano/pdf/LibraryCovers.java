/*
 * Supplies cover thumbnails for library documents: a view is bound with bind, which queues load on
 * one background thread, and load reads a PNG from the disk cache or renders page one with any
 * notebook paper and ink, then posts the bitmap to the main thread. A key built from the
 * document's file sizes and times names both the memory cache and the PNG, so edited documents get
 * fresh covers. The pending, failed and cache maps are shared between threads under this object's
 * monitor. close clears them and stops the worker, and it runs on its own when the creating
 * activity is destroyed.
 */
package kr.co.garrano.pdf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AtomicFile;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bounded, lifecycle-bound, atomic library cover cache. */
final class LibraryCovers implements AutoCloseable {
    /**
     * Budget for the in-memory cache, counted as 4 bytes per pixel; a 260×336 cover costs 349,440
     * bytes, so about twelve such covers fit.
     */
    private static final long MEMORY = 4L * 1024 * 1024;
    /**
     * Budget for the PNG directory; prune deletes oldest files first while the total exceeds this.
     */
    private static final long DISK = 16L * 1024 * 1024;

    private final Context context;
    private final File documents;
    private final File directory;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread with a 16-slot queue; further submissions throw RejectedExecutionException, which
     * bind handles by dropping the pending entry so a later bind can retry.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(16), task -> {
                Thread thread = new Thread(task, "beom-library-cover");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Access-ordered, so iteration starts at the least recently used entry, which is what eviction
     * in load relies on.
     */
    private final LinkedHashMap<String, Bitmap> cache = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Views waiting on a key that is already queued; weak references let recycled or discarded
     * views be collected while a render runs.
     */
    private final HashMap<String, ArrayList<WeakReference<ImageView>>> pending = new HashMap<>();
    /**
     * Keys whose load failed; bind skips them until close clears the set, so a broken document is
     * not re-rendered on every scroll.
     */
    private final HashSet<String> failed = new HashSet<>();
    private long cacheBytes;
    private volatile boolean closed;
    private Application application;
    private Application.ActivityLifecycleCallbacks lifecycle;

    /**
     * Holds only the application context, and the activity only weakly, so the cache does not keep
     * a destroyed activity alive.
     */
    LibraryCovers(Context owner, File documentsDirectory) {
        context = owner.getApplicationContext();
        documents = documentsDirectory;
        directory = new File(context.getCacheDir(), "library-covers-v1");
        if (owner instanceof Activity && context instanceof Application) {
            final WeakReference<Activity> activity = new WeakReference<>((Activity) owner);
            application = (Application) context;
            lifecycle = new Adapter() {
                @Override public void onActivityDestroyed(Activity destroyed) {
                    if (activity.get() == destroyed) close();
                }
            };
            application.registerActivityLifecycleCallbacks(lifecycle);
        }
    }

    /**
     * A missing file reports length 0 and time 0, so adding a settings file or first ink later
     * still changes the signature. Each hash byte becomes two lowercase hex digits, e.g. -1 → 0xff
     * → "ff", giving the id, a dash and 64 hex characters.
     */
    static String key(File documents, String id) {
        if (!DocumentLibrary.isDocumentId(id)) throw new IllegalArgumentException("자료 번호가 올바르지 않습니다.");
        StringBuilder signature = new StringBuilder(id);
        for (File file : new File[] {new File(documents, id + ".pdf"), new File(documents, id + ".json"),
                new File(documents, id + ".json.bak"), new File(documents, id + ".pages/page-0.json"),
                new File(documents, id + ".pages/page-0.json.bak"),
                new File(documents, id + ".pages/settings.json")}) {
            signature.append(':').append(file.length()).append(':').append(file.lastModified());
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(signature.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder(id).append('-');
            final char[] hex = "0123456789abcdef".toCharArray();
            for (byte value : hash) {
                int unsigned = value & 0xff;
                key.append(hex[unsigned >>> 4]).append(hex[unsigned & 0x0f]);
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }

    /**
     * Must run on the main thread, since it touches the view directly.
     */
    void bind(ImageView view, String id) {
        if (closed) return;
        final String key = key(documents, id);
        // The tag records the latest key for this view; load delivers only when the tag still
        // matches, so a recycled row never shows another document's cover.
        view.setTag(key);
        view.setImageDrawable(null);
        synchronized (this) {
            Bitmap ready = cache.get(key);
            if (ready != null) { view.setImageBitmap(ready); return; }
            if (failed.contains(key)) return;
            ArrayList<WeakReference<ImageView>> waiting = pending.get(key);
            // A load for this key is already queued: just add the view (once) to its waiters
            // instead of queueing a second render.
            if (waiting != null) {
                for (WeakReference<ImageView> reference : waiting) {
                    if (reference.get() == view) return;
                }
                waiting.add(new WeakReference<>(view));
                return;
            }
            waiting = new ArrayList<>();
            waiting.add(new WeakReference<>(view));
            pending.put(key, waiting);
        }
        try { worker.execute(() -> load(id, key)); }
        catch (RejectedExecutionException ignored) { synchronized (this) { pending.remove(key); } }
    }

    /**
     * Runs on the worker. Every exit path removes the key from pending, either on success or in
     * the catch blocks, so bind can queue it again or report it as failed.
     */
    private void load(String id, String key) {
        Bitmap rendered = null;
        try {
            if (closed) return;
            File expected = new File(directory, key + ".png");
            // A PNG under the current key matches the document's current files, so it is used
            // without rendering.
            Bitmap image = expected.isFile()
                    ? BitmapFactory.decodeFile(expected.getAbsolutePath()) : null;
            if (image == null) {
                rendered = render(documents, id);
                image = rendered;
                if (!closed && (directory.isDirectory() || directory.mkdirs())) {
                    // Writes to a temporary file and renames it into place, so readers never see a
                    // half-written PNG; the finally block removes the temporary file if compress
                    // or rename failed.
                    File partial = File.createTempFile("cover-", ".part", directory);
                    try (FileOutputStream raw = new FileOutputStream(partial)) {
                        if (rendered.compress(Bitmap.CompressFormat.PNG, 100, raw)) {
                            raw.flush();
                            if (!partial.renameTo(expected)) partial.delete();
                        }
                    } finally {
                        if (partial.exists()) partial.delete();
                    }
                    prune(directory);
                }
            }
            ArrayList<WeakReference<ImageView>> targets;
            synchronized (this) {
                targets = pending.remove(key);
                // A close during the render leaves the cache empty rather than refilling it.
                if (!closed && image != null) {
                    cache.put(key, image);
                    cacheBytes += (long) image.getWidth() * image.getHeight() * 4L;
                    Iterator<Bitmap> oldest = cache.values().iterator();
                    // Evicts least recently used entries until under budget, but keeps at least
                    // the one just added even if it alone exceeds the budget.
                    while (cacheBytes > MEMORY && cache.size() > 1 && oldest.hasNext()) {
                        Bitmap dropped = oldest.next();
                        cacheBytes -= (long) dropped.getWidth() * dropped.getHeight() * 4L;
                        oldest.remove();
                    }
                } else if (!closed) {
                    failed.add(key);
                }
            }
            if (targets != null) {
                final Bitmap result = image;
                main.post(() -> {
                    if (closed) return;
                    for (WeakReference<ImageView> reference : targets) {
                        ImageView view = reference.get();
                        // A null result still removes the pending entry, and such views simply
                        // stay blank.
                        if (view != null && key.equals(view.getTag()) && result != null) view.setImageBitmap(result);
                    }
                });
            }
        } catch (Exception ignored) {
            synchronized (this) { pending.remove(key); if (!closed) failed.add(key); }
        } catch (OutOfMemoryError e) {
            synchronized (this) { pending.remove(key); if (!closed) failed.add(key); }
        }
    }

    /**
     * Also callable without an instance. The output fits inside 260×360; a 612×792 page gives
     * scale min(0.425, 0.455) = 0.425 and a 260×336 bitmap.
     */
    static Bitmap render(File documents, String id) throws Exception {
        if (!DocumentLibrary.isDocumentId(id)) throw new IOException("자료 번호가 올바르지 않습니다.");
        JSONObject settings = null;
        JSONArray ink = null;
        // Reads the JSON files under the NoteStore class monitor so they are not read while other
        // code holding the same monitor is writing them.
        synchronized (NoteStore.class) {
            JSONObject document = smallJson(new File(documents, id + ".json"));
            // Without a separate settings file the document itself holds the settings.
            settings = document;
            JSONObject page = smallJson(new File(documents, id + ".pages/page-0.json"));
            // Ink comes from the per-page file when present, otherwise from the document's "pages"
            // object under key "0".
            ink = page != null ? page.optJSONArray("ink")
                    : document != null && document.optJSONObject("pages") != null
                    ? document.optJSONObject("pages").optJSONArray("0") : null;
            JSONObject stored = smallJson(new File(documents, id + ".pages/settings.json"));
            if (stored != null) settings = stored.optJSONObject("settings");
        }
        File pdf = new File(documents, id + ".pdf");
        if (!pdf.isFile()) throw new IOException("미리 볼 PDF가 없습니다.");
        Bitmap bitmap = null;
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor);
             PdfRenderer.Page page = renderer.openPage(0)) {
            int width = page.getWidth();
            int height = page.getHeight();
            if (width < 1 || height < 1) throw new IOException("쪽 크기가 올바르지 않습니다.");
            float scale = Math.min(260f / width, 360f / height);
            int pixelWidth = Math.max(1, Math.round(width * scale));
            int pixelHeight = Math.max(1, Math.round(height * scale));
            bitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
            // PDF pages can be transparent; white keeps the cover from showing as black or
            // see-through.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            Canvas canvas = new Canvas(bitmap);
            if (settings != null && settings.optBoolean("notebook", false)) {
                NotePaper.draw(canvas, pixelWidth, pixelHeight, NotePaper.template(settings, 0));
            }
            if (ink != null) {
                // Ink is drawn in a larger reference space and scaled down to the thumbnail. For
                // 612×792 the scale is min(2, 2000/792 = 2.53, 1800/612 = 2.94) = 2, so ink is
                // laid out on 1224×1584 and scaled by about 0.21.
                float inkScale = Math.min(2f, Math.min(2000f / Math.max(width, height),
                        1800f / Math.min(width, height)));
                int inkWidth = Math.max(1, Math.round(width * inkScale));
                int inkHeight = Math.max(1, Math.round(height * inkScale));
                canvas.save();
                canvas.scale(pixelWidth / (float) inkWidth, pixelHeight / (float) inkHeight);
                InkView.drawInk(canvas, inkWidth, inkHeight, ink);
                canvas.restore();
            }
            return bitmap;
        } catch (Exception | Error e) {
            // The caller never receives a bitmap on failure, so it is freed here before
            // rethrowing.
            if (bitmap != null) bitmap.recycle();
            throw e;
        }
    }

    /**
     * Returns null when neither the file nor its .bak copy exists, or when the content exceeds 2
     * MiB. AtomicFile.openRead reads the backup in place of the primary when a backup exists.
     */
    private static JSONObject smallJson(File primary) throws Exception {
        if (!primary.exists() && !new File(primary.getPath() + ".bak").exists()) return null;
        try (FileInputStream input = new AtomicFile(primary).openRead();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (output.size() + read > 2 * 1024 * 1024) return null;
                output.write(buffer, 0, read);
            }
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    private static void prune(File directory) {
        // Only files named like cache keys are counted or deleted, so the temporary .part files of
        // a write in progress are left alone.
        File[] files = directory.listFiles((folder, name) -> name.matches(
                "[0-9a-f]{64}(?:-restored-[0-9a-f]{32})?-[0-9a-f]{64}\\.png"));
        if (files == null) return;
        Arrays.sort(files, (left, right) -> Long.compare(left.lastModified(), right.lastModified()));
        long bytes = 0;
        for (File file : files) bytes += file.length();
        long oldestAllowed = System.currentTimeMillis() - 14L * 24 * 60 * 60 * 1000;
        for (File file : files) {
            // Sorted oldest first, so the size limit removes the oldest files; anything older than
            // 14 days goes regardless of size, and a failed delete still counts toward the total.
            if (bytes > DISK || file.lastModified() < oldestAllowed) {
                long size = file.length();
                if (file.delete()) bytes -= size;
            }
        }
    }

    /**
     * Deletes every cached cover of one document, whatever its signature; the trailing dash stops
     * one id from matching another that extends it.
     */
    static void forget(Context context, String id) {
        if (!DocumentLibrary.isDocumentId(id)) return;
        File[] files = new File(context.getCacheDir(), "library-covers-v1")
                .listFiles((folder, name) -> name.startsWith(id + "-") && name.endsWith(".png"));
        if (files == null) return;
        for (File file : files) if (file.isFile()) file.delete();
    }

    /**
     * Sets closed first so a load already running skips caching and delivery; shutdownNow also
     * drops queued tasks.
     */
    @Override public void close() {
        closed = true;
        worker.shutdownNow();
        if (application != null && lifecycle != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycle);
            lifecycle = null;
        }
        synchronized (this) {
            pending.clear();
            failed.clear();
            cache.clear();
            cacheBytes = 0;
        }
    }

    /**
     * No-op implementation so the constructor only needs to override onActivityDestroyed.
     */
    private static class Adapter implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity activity, Bundle state) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }
}
