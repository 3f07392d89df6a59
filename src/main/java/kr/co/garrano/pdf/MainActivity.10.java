package kr.co.garrano.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final int MAX_PAGE_CACHE_ITEMS = 128;
    private static final long MAX_PAGE_CACHE_BYTES = 64L * 1024L * 1024L;

    private File sourceFile;
    private TextView title;
    private TextView status;
    private PdfRenderer renderer;
    private InkView inkView;
    private boolean busy;
    private boolean configurationDetached;
    private boolean readOnlyMode;
    private boolean notebook;
    private int pageIndex;
    private String docId;
    private JSONObject pages = new JSONObject();
    /**
     * -1 means no jump is waiting on a render.
     */
    private int pendingJump = -1;
    private boolean pendingContinuous;
    private boolean restoringViewport;
    private float pendingTop;
    /**
     * -1 means no ink is prepared.
     */
    private int preparedInkPage = -1;
    private final NeighborPagePreviews neighborPreviews = new NeighborPagePreviews();
    private JSONObject pageTemplates = new JSONObject();
    private int lastResumePage = -1;
    // Access-ordered LRU of full page bitmaps, bounded by count and bytes.
    // Only the UI thread inserts or removes entries.
    private final LinkedHashMap<Integer, Bitmap> pageCache = new LinkedHashMap<Integer, Bitmap>(8, 0.75f, true);
    private long viewportRestoreToken;
    /**
     * Pages in this set are never rendered again by requestPageRender.
     */
    private final HashSet<Integer> failedRenderPages = new HashSet<>();
    /**
     * Holds at most one queued render per page.
     */
    private final HashSet<Integer> pendingPageRenders = new HashSet<>();
    /**
     * One worker thread with an unbounded queue, so renders run one at a time in the order they
     * were submitted.
     */
    private final ThreadPoolExecutor pageRenderWorker = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    private NoteStore.Session noteSession;
    private JSONArray preparedJumpInk;
    /**
     * Background results captured under an older value are discarded.
     */
    private int documentGeneration;
    private TextDraft textDraft;
    private ReaderPreferences readerPreferences;
    private boolean pendingReload;
    private SolutionPages solutionPages;

    private void confirmAddSolution() {
        if (busy || readOnlyMode || textDraft != null || docId == null || renderer == null) return;
        String targetDocument = docId;
        // The title shows this anchor one-based, so anchor 2 reads as page 3.
        int anchor = solutionPages.anchor(pageIndex);
        new AlertDialog.Builder(this)
                .setTitle(notebook ? "노트 쪽을 추가할까요?" : (anchor + 1) + "쪽 뒤에 풀이 쪽을 추가할까요?")
                .setMessage(notebook
                        ? "필기할 빈 종이가 생깁니다. 쪽 탐색에서 순서를 바꾸거나 휴지통으로 옮길 수 있어요."
                        : "필기할 빈 종이가 생깁니다. 교재 쪽수는 바뀌지 않아요.")
                .setNegativeButton("취소", null)
                .setPositiveButton(notebook ? "노트 쪽 추가" : "풀이 쪽 추가", (dialog, which) -> {
                    // The visible document or page may have changed while the
                    // dialog was open. Re-check the exact anchor before appending.
                    if (!targetDocument.equals(docId) || anchor != solutionPages.anchor(pageIndex)) return;
                    addSolution();
                }).show();
    }

    private void addSolution() {
        if (deferUntilSaved(command("add_solution"))) return;
        if (busy || readOnlyMode || textDraft != null || docId == null || renderer == null || !saveCurrent()) return;
        int anchor = solutionPages.anchor(pageIndex);
        int previousPage = pageIndex;
        // Outside notebooks, added pages are always blank, and the settings step below is skipped.
        String template = notebook ? paperTemplate(pageIndex) : "blank";
        try {
            SolutionPages updated = solutionPages.append(anchor);
            // The new page is stored last, so if there are 12 stored pages after the append, it
            // gets index 11.
            int inserted = updated.storageCount() - 1;
            // Persist the new page layout first; the paper style is recorded
            // separately and its failure does not undo the page.
            Bitmap rendered = renderBitmap(renderer, anchor, true, template);
            try {
                NoteStore.saveSolutionLayout(docsDir(), docId, updated.sourceCount(),
                        updated.json(), updated.orderJson());
            } catch (Exception layoutError) {
                rendered.recycle();
                throw layoutError;
            }
            // Only after the save succeeds does the in-memory layout switch to the new one.
            solutionPages = updated;
            lastResumePage = -1;
            if (notebook && !"blank".equals(template)) {
                try {
                    JSONObject settings = paperSettings();
                    settings.getJSONObject("pageTemplates").put(String.valueOf(inserted), template);
                    NoteStore.saveSettings(docsDir(), docId, updated.sourceCount(), settings);
                    pageTemplates = settings.getJSONObject("pageTemplates");
                } catch (Exception | OutOfMemoryError settingsError) {
                    // The page exists and remains usable. Only its selected
                    // style could not be recorded, so show it blank.
                    rendered.eraseColor(Color.WHITE);
                    toast("쪽은 추가됐지만 종이 양식은 적용하지 못했습니다.");
                }
            }
            pageCache.put(inserted, rendered);
            trimPageCache();
            pageIndex = inserted;
            preparedInkPage = inserted;
            // An empty ink array marks the new page as ready, so loadSelectedPage does not wait on
            // the session for it.
            preparedJumpInk = new JSONArray();
            if (showPage()) {
                if (prepareCurrentSave()) toast(updated.label(inserted) + "을 추가했어요");
            } else {
                // The layout is already saved at this point, so the page is kept and only the view
                // goes back.
                restoreAfterFailedSwitch(previousPage);
                if (docId != null) toast("풀이 쪽이 저장됐습니다. 쪽 탐색에서 다시 열어 주세요.");
            }
        } catch (Exception | OutOfMemoryError e) {
            new AlertDialog.Builder(this)
                    .setTitle("풀이 쪽 추가 실패")
                    .setMessage(e instanceof OutOfMemoryError
                            ? "메모리가 부족합니다. 다른 앱을 닫고 다시 시도해 주세요."
                            : e.getMessage())
                    .setPositiveButton("확인", null).show();
        }
    }

    private Bitmap renderBitmap(PdfRenderer target, int sourceIndex, boolean solution)
            throws Exception {
        return renderBitmap(target, sourceIndex, solution, "blank");
    }

    private Bitmap renderBitmap(PdfRenderer target, int sourceIndex, boolean solution,
                                String template) throws Exception {
        try (PdfRenderer.Page page = target.openPage(sourceIndex)) {
            int sourceLong = Math.max(page.getWidth(), page.getHeight());
            int sourceShort = Math.min(page.getWidth(), page.getHeight());
            // At most twice the page size, 2000px on the long side and 1800px
            // on the short side.
            float scale = Math.min(2f, Math.min(2000f / sourceLong, 1800f / sourceShort));
            int width = Math.max(1, Math.round(page.getWidth() * scale));
            int height = Math.max(1, Math.round(page.getHeight() * scale));
            // Solution pages carry no PDF content, so they use RGB_565 at half the memory of
            // ARGB_8888. The source page is still opened, but only to take its size.
            Bitmap rendered = Bitmap.createBitmap(width, height,
                    solution ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
            rendered.eraseColor(Color.WHITE);
            if (solution) {
                NotePaper.draw(new Canvas(rendered), width, height, template);
                return rendered;
            }
            try {
                page.render(rendered, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                NotePaper.draw(new Canvas(rendered), width, height, template);
                return rendered;
            } catch (Exception | Error failure) {
                // The bitmap is recycled before rethrowing, so a failed render does not keep its
                // pixel memory.
                rendered.recycle();
                throw failure;
            }
        }
    }

    private InkView.ContinuousPage readContinuousPage(int targetIndex) {
        if (renderer == null || docId == null || !solutionPages.contains(targetIndex)) return null;
        Bitmap cached = neighborPreviews.get(targetIndex);
        if (cached != null && !cached.isRecycled()) {
            return new InkView.ContinuousPage(cached, new JSONArray(), true);
        }
        // Never decode a PDF page synchronously here; request a background
        // render and return nothing for now.
        requestPageRender(targetIndex);
        return null;
    }

    private InkView.ContinuousPage loadSelectedPage(int targetIndex) {
        if (renderer == null || docId == null || !solutionPages.contains(targetIndex)) return null;
        Bitmap bitmap = pageCache.get(targetIndex);
        if (bitmap == null || bitmap.isRecycled()) return null;
        JSONArray ink;
        // Ink handed over by a finished background render, or the empty array of a just-added
        // page, is used once and then cleared.
        if (preparedInkPage == targetIndex) {
            ink = preparedJumpInk;
        } else if (noteSession == null) {
            ink = pages.optJSONArray(String.valueOf(targetIndex));
        } else {
            ink = noteSession.peekPage(targetIndex);
        }
        // With a session, a page whose ink is not loaded yet counts as not ready. The caller then
        // renders it in the background, where session.page supplies the ink.
        if (ink == null && noteSession != null) return null;
        preparedInkPage = -1;
        preparedJumpInk = null;
        return new InkView.ContinuousPage(
                bitmap, ink == null ? new JSONArray() : ink);
    }

    private void requestSelectedPage(int targetIndex, boolean continuous, float top,
                                     boolean reload) {
        pendingJump = targetIndex;
        pendingContinuous = continuous;
        pendingTop = top;
        pendingReload = reload;
        setBusy(true);
        title.setText("쪽을 불러오는 중…");
        // Direct picks bypass readContinuousPage(), so request explicitly.
        requestPageRender(targetIndex);
        // For a page that has already failed, requestPageRender returns without queuing anything,
        // so nothing else would clear the busy state. Undo it here.
        if (failedRenderPages.contains(targetIndex)) {
            pendingJump = -1;
            setBusy(false);
            updateHeader();
            toast("쪽을 읽지 못했습니다. 자료를 다시 열어 주세요.");
        }
    }

    private void requestPageRender(int targetIndex) {
        // The preview check is skipped for the page a jump is waiting on, because a jump needs the
        // full bitmap and its ink, not just the preview. A page that failed is not tried again,
        // and a page that is already queued is not queued twice.
        if (renderer == null || docId == null || sourceFile == null
                || !solutionPages.contains(targetIndex)
                || ((pendingJump != targetIndex)
                && neighborPreviews.get(targetIndex) != null)
                || failedRenderPages.contains(targetIndex)
                || pendingPageRenders.contains(targetIndex)) return;
        // Everything the worker needs is read here on the UI thread, and the task itself touches
        // no activity fields.
        File target = sourceFile;
        int generation = documentGeneration;
        NoteStore.Session session = noteSession;
        Bitmap existing = pageCache.get(targetIndex);
        int sourceIndex = solutionPages.anchor(targetIndex);
        boolean solution = solutionPages.isSolution(targetIndex);
        String template = paperTemplate(targetIndex);
        NeighborPagePreviews.Stamp stamp = neighborPreviews.stamp(targetIndex);
        pendingPageRenders.add(targetIndex);
        try {
            pageRenderWorker.execute(() -> {
                Bitmap rendered = null;
                Bitmap preview = null;
                JSONArray ink = null;
                String error = null;
                try {
                    if (session != null) ink = session.page(targetIndex);
                    // A live cached bitmap is reused, and only the ink and the preview are built
                    // for it.
                    if (existing != null && !existing.isRecycled()) {
                        rendered = existing;
                    } else {
                        // Each task opens its own descriptor and renderer, so the renderer used on
                        // the UI thread is never used from the worker thread.
                        ParcelFileDescriptor fd = ParcelFileDescriptor.open(target,
                                ParcelFileDescriptor.MODE_READ_ONLY);
                        PdfRenderer localRenderer;
                        try {
                            localRenderer = new PdfRenderer(fd);
                        } catch (Throwable failure) {
                            try { fd.close(); } catch (Exception ignored) { }
                            throw failure;
                        }
                        // The renderer owns the descriptor from here on and closes it.
                        try (PdfRenderer opened = localRenderer) {
                            rendered = renderBitmap(opened, sourceIndex, solution, template);
                        }
                    }
                    preview = NeighborPagePreviews.render(rendered,
                            ink == null ? new JSONArray() : ink);
                } catch (Exception | OutOfMemoryError failure) {
                    error = failure.getMessage() == null
                            ? "페이지를 불러오지 못했습니다" : failure.getMessage();
                }
                final Bitmap finished = rendered;
                final Bitmap finishedPreview = preview;
                final String finishedError = error;
                final JSONArray readyInk = ink;
                runOnUiThread(() -> {
                    // Results are dropped if the document has been replaced or the activity is
                    // going away. The cached bitmap passed in as existing is never recycled.
                    if (isFinishing() || isDestroyed() || configurationDetached
                            || generation != documentGeneration) {
                        if (finished != null && finished != existing && !finished.isRecycled()) {
                            finished.recycle();
                        }
                        if (finishedPreview != null && !finishedPreview.isRecycled()) {
                            finishedPreview.recycle();
                        }
                        return;
                    }
                    pendingPageRenders.remove(targetIndex);
                    if (finished != null && finishedError == null) {
                        neighborPreviews.put(stamp, finishedPreview);
                        Bitmap latest = pageCache.get(targetIndex);
                        if (latest == null || latest.isRecycled()) {
                            pageCache.put(targetIndex, finished);
                            trimPageCache();
                        } else if (latest != finished && !finished.isRecycled()) {
                            finished.recycle();
                        }
                        if (inkView != null) inkView.onNeighborReady();
                        if (pendingJump == targetIndex) {
                            boolean continuous = pendingContinuous;
                            boolean reload = pendingReload;
                            float top = pendingTop;
                            pendingJump = -1;
                            pendingContinuous = false;
                            pendingReload = false;
                            preparedInkPage = targetIndex;
                            preparedJumpInk = readyInk;
                            setBusy(false);
                            if (reload) {
                                if (!showPage()) restoreAfterFailedSwitch(pageIndex);
                            } else if (continuous) {
                                activateContinuousPage(targetIndex, top);
                            } else {
                                goToPage(targetIndex);
                            }
                        }
                    } else if (finishedError != null) {
                        if (finished != null && finished != existing && !finished.isRecycled()) {
                            finished.recycle();
                        }
                        if (finishedPreview != null && !finishedPreview.isRecycled()) {
                            finishedPreview.recycle();
                        }
                        // The page stays marked as failed, so later requests for it return at once
                        // without rendering.
                        failedRenderPages.add(targetIndex);
                        if (pendingJump == targetIndex) {
                            pendingJump = -1;
                            setBusy(false);
                            updateHeader();
                        }
                        if (inkView != null) inkView.onNeighborFailed();
                        toast(solutionPages.label(targetIndex)
                                + "을 표시하지 못했습니다. 자료를 다시 열어 주세요.");
                    }
                });
            });
        } catch (RejectedExecutionException ignored) {
            // The executor refused the task. Clear the marker so a later request can queue it
            // again, and release any jump that was waiting on it.
            pendingPageRenders.remove(targetIndex);
            if (pendingJump == targetIndex) {
                pendingJump = -1;
                setBusy(false);
                updateHeader();
            }
        }
    }

    private void prefetchAdjacent() {
        if (renderer == null || solutionPages == null) return;
        int position = solutionPages.position(pageIndex);
        // requestPageRender ignores indices that solutionPages does not contain, so the first and
        // last positions need no bounds check here.
        requestPageRender(solutionPages.at(position - 1));
        requestPageRender(solutionPages.at(position + 1));
    }

    private void trimPageCache() {
        long bytes = 0L;
        for (Bitmap value : pageCache.values()) {
            if (!value.isRecycled()) bytes += value.getByteCount();
        }
        Iterator<Map.Entry<Integer, Bitmap>> iterator = pageCache.entrySet().iterator();
        // Evicts from the least recently accessed end until both limits hold, but always keeps one
        // entry, even if that entry alone exceeds the byte limit. An A4 page at 1190x1684 in
        // ARGB_8888 takes 8,015,840 bytes, so eight such pages fit within 64 MiB and a ninth
        // starts eviction.
        while (iterator.hasNext()
                && pageCache.size() > 1
                && (pageCache.size() > MAX_PAGE_CACHE_ITEMS
                || bytes > MAX_PAGE_CACHE_BYTES)) {
            Bitmap evicted = iterator.next().getValue();
            iterator.remove();
            if (!evicted.isRecycled()) bytes -= evicted.getByteCount();
        }
    }

    private boolean activateContinuousPage(int targetIndex, float top) {
        if (busy || renderer == null || docId == null
                || !solutionPages.contains(targetIndex)) return false;
        // The current page needs neither a save nor a reload.
        if (targetIndex == pageIndex) return true;
        Bundle request = command("continuous");
        request.putInt("page", targetIndex);
        request.putFloat("top", top);
        if (deferUntilSaved(request)) return false;
        // The current page is saved before pageIndex moves, so its ink is recorded against the old
        // index.
        if (!saveCurrent()) return false;

        InkView.ContinuousPage loaded = loadSelectedPage(targetIndex);
        if (loaded == null) {
            // Not loaded yet: render it in the background and switch once it
            // is ready.
            requestSelectedPage(targetIndex, true, top, false);
            return false;
        }

        // Cancel any pending viewport restore before switching pages.
        viewportRestoreToken++;
        restoringViewport = false;
        int previousPage = pageIndex;
        // pageIndex moves before the view is updated, and any failure below puts the previous page
        // back.
        pageIndex = targetIndex;
        try {
            inkView.setHistoryContext(docId, pageIndex);
            inkView.setContinuousPage(loaded.bitmap, loaded.ink,
                    solutionPages.position(pageIndex), top);
            status.setText(pageCaption());
            updateHeader();
            prefetchAdjacent();
            return true;
        } catch (Exception | OutOfMemoryError failure) {
            restoreAfterFailedSwitch(previousPage);
            return false;
        }
    }

    private String pageCaption() {
        if (notebook) {
            return "노트 " + (solutionPages.position(pageIndex) + 1)
                    + " / " + solutionPages.count() + " ▾";
        }
        // Source pages are shown one-based by their own index against the source page count. For
        // example, pageIndex 4 reads "5 / sourceCount".
        return (solutionPages.isSolution(pageIndex)
                ? solutionPages.label(pageIndex)
                : "쪽 탐색  " + (pageIndex + 1) + " / " + solutionPages.sourceCount()) + " ▾";
    }

    private boolean showPage() {
        if (renderer == null) return false;
        InkView.ContinuousPage selected = loadSelectedPage(pageIndex);
        if (selected == null) return false;
        float[] viewport = readerPreferences.viewport(docId, pageIndex);
        // Bumping the token makes any older viewport restore stale before a new one is scheduled.
        viewportRestoreToken++;
        try {
            // This flag is raised only while the view is being reloaded, and it is cleared on both
            // the success path and the failure path.
            restoringViewport = true;
            inkView.setContinuousProvider(continuousProvider,
                    solutionPages.position(pageIndex), solutionPages.count());
            inkView.setHistoryContext(docId, pageIndex);
            inkView.setPage(selected.bitmap, selected.ink);
            restoringViewport = false;
            status.setText(pageCaption());
            updateHeader();
            prefetchAdjacent();
            restoreViewportAfterLayout(docId, pageIndex, viewport);
            return true;
        } catch (Exception | OutOfMemoryError failure) {
            restoringViewport = false;
            toast("페이지를 표시하지 못했습니다");
            return false;
        }
    }

}
