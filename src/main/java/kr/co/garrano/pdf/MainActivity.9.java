package kr.co.garrano.pdf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Holds everything a background open produced until the UI thread takes ownership. If the open
     * fails or is superseded, close() releases it all.
     */
    private static final class OpenDocument {
        ParcelFileDescriptor fd;
        PdfRenderer pdf;
        NoteStore.Session notes;
        JSONObject metadata;
        SolutionPages layout;
        String name;
        int page;
        Bitmap bitmap;

        /**
         * The renderer is closed before the descriptor it reads from. Failures closing either are
         * swallowed so the remaining resources are still released.
         */
        void close() {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            if (notes != null) notes.close();
            if (pdf != null) try { pdf.close(); } catch (Exception ignored) {}
            if (fd != null) try { fd.close(); } catch (Exception ignored) {}
        }
    }

    private InkView inkView;
    private TextView title, saveLabel;
    private String docId, docName;
    private int pageIndex;
    private JSONObject pages = new JSONObject();
    private SolutionPages solutionPages;
    private boolean restoringReader = true, notebook;
    private int restoringPage = -1;
    private int pendingJump = -1;

    private boolean busy;
    private boolean configurationDetached;
    private String openingDocument;
    private File sourceFile;
    private ParcelFileDescriptor sourceFd;
    private PdfRenderer renderer;
    private JSONObject legacyBookmarks;
    private boolean restoringViewport;
    private long viewportRestoreToken;

    private int documentGeneration;
    private int preparedInkPage = -1;
    private JSONArray preparedJumpInk;
    private final NeighborPagePreviews neighborPreviews = new NeighborPagePreviews();

    private long operationOwner, editRevision, queuedRevision = -1;
    private int queuedPage = -1;
    private JSONObject pageTemplates = new JSONObject();
    private int lastResumePage = -1;

    private PdfDetailLayer detailLayer;

    private boolean readOnlyMode, pendingContinuous, pendingReload;
    private NoteStore.Session noteSession;
    private SaveCoordinator.Ticket pendingSave;
    private SaveCoordinator saveCoordinator;
    private NoteBudget noteBudget;
    private long noteSequence;
    private NavigatorDialog pageNavigator;
    private DocumentTextSearch documentText;
    private TextSearchDialog currentSearch;

    /**
     * Access order is on, so get and put move an entry to the end and the first entry is always
     * the least recently used.
     */
    private final LinkedHashMap<Integer, Bitmap> pageCache = new LinkedHashMap<>(8, 0.75f, true);
    private final HashSet<Integer> failedRenderPages = new HashSet<>();
    private final HashSet<Integer> pendingPageRenders = new HashSet<>();
    /**
     * One worker with an unbounded queue runs page renders one at a time, in submission order.
     * closeDocument drops queued renders but not the one already running.
     */
    private final ThreadPoolExecutor pageRenderWorker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>());

    private final SaveState saveState = new SaveState();
    private boolean saveFailed;
    private String saveFailureDetail = "";
    private final Set<Thread> documentTasks = Collections.synchronizedSet(new HashSet<>());

    private void manageSolutionPage(int oldPage, String opText) {
        Bundle op = command("manage_solution");
        op.putInt("page", oldPage); op.putString("manage", opText);
        if (deferUntilSaved(op)) return;
        // Layout changes need the current page's ink saved first. A failed save cancels the
        // change.
        if (busy || readOnlyMode || renderer == null || solutionPages == null || !saveCurrent()) return;
        try {
            SolutionPages next = "delete".equals(opText) ? solutionPages.remove(oldPage)
                : "restore".equals(opText) ? solutionPages.restore(oldPage)
                : solutionPages.move(oldPage, "up".equals(opText) ? -1 : 1);
            // The new layout is written before solutionPages is replaced. If the write throws, the
            // in-memory layout stays as it was.
            NoteStore.saveSolutionLayout(docsDir(), docId,
                    next.sourceCount(), next.json(), next.orderJson());
            // A page removed from the order sends the reader to its anchor page.
            int keep = next.contains(pageIndex) ? pageIndex : next.anchor(pageIndex);
            solutionPages = next; lastResumePage = -1;
            if (keep != pageIndex) goToPage(keep);
            else {
                Bitmap current = pageCache.get(pageIndex);
                if (current != null) pageCache.put(pageIndex, current); // keep the current page most recently used
                // Marks this page's ink as already available, the same condition goToPage accepts
                // in place of a stored page.
                preparedInkPage = pageIndex; preparedJumpInk = inkView.getInk();
                if (!showPage()) requestSelectedPage(pageIndex, false, 0, true);
                else prepareCurrentSave();
            }
            toast("delete".equals(opText) ? "풀이 쪽을 휴지통으로 옮겼어요"
                : "restore".equals(opText) ? "풀이 쪽을 복원했어요" : "풀이 쪽 순서를 바꿨어요");
        } catch (Exception | OutOfMemoryError e) {
            toast("풀이 쪽을 바꾸지 못했습니다: " + e.getMessage());
        }
    }

    /**
     * Order matters here. The old note session is closed on a background task only after joining
     * every document task that was running at this point. The snapshot is taken before that task
     * starts, so it never waits on itself.
     */
    private void closeDocument() {
        retireWriter(); pendingSave = null;
        NoteStore.Session oldSession = noteSession; noteSession = null;
        if (oldSession != null) {
            final ArrayList<Thread> waitFor;
            synchronized (documentTasks) { waitFor = new ArrayList<>(documentTasks); }
            // Close the old session only after every running document task has finished.
            startDocumentTask(() -> {
                for (Thread task : waitFor) {
                    try { task.join(); }
                    catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                oldSession.close();
            }, "beomnote-close-notes");
        }
        pendingJump = -1; preparedInkPage = -1; preparedJumpInk = null;
        pendingContinuous = false; pendingReload = false;
        // Neighbor previews belong to the document being closed.
        neighborPreviews.clear();
        queuedRevision = -1; queuedPage = -1; editRevision = 0;
        lastResumePage = -1; restoringViewport = false;
        // Invalidates viewport restores scheduled for the closed document.
        viewportRestoreToken++;
        noteBudget = null;
        if (pageNavigator != null) pageNavigator.dismiss();
        legacyBookmarks = null;
        if (currentSearch != null) { currentSearch.close(); currentSearch = null; }
        documentText = null;
        if (detailLayer != null) {
            inkView.setDetailLayer(null); detailLayer.close(); detailLayer = null;
        }
        saveState.reset();
        if (inkView != null) inkView.setContinuousProvider(null, 0, 0);
        // Bumping the generation makes open tasks still in flight for the old document drop their
        // results instead of installing them.
        ++documentGeneration;
        pageRenderWorker.getQueue().clear();
        pageCache.clear();
        failedRenderPages.clear();
        pendingPageRenders.clear();
        // The renderer is closed before its file descriptor.
        if (renderer != null) { try { renderer.close(); } catch (Exception ignored) {}
            renderer = null; }
        if (sourceFd != null) { try { sourceFd.close(); } catch (Exception ignored) {}
            sourceFd = null; }
    }

    private void openStored(String id) { openStored(id, null); }

    private void openStored(final String id, final Runnable afterSuccess) {
        if (busy) return;
        Bundle op = command("open"); op.putString("id", id);
        if (deferUntilSaved(op)) return;
        if (!saveCurrent()) return;
        closeDocument(); docId = null;
        sourceFile = docFile(id); docName = nameFor(id); pages = new JSONObject(); pageIndex = 0;
        openingDocument = id; setBusy(true);
        title.setText("자료와 필기를 불러오는 중…");
        final File file = sourceFile;
        // Captured so the callbacks can tell whether a newer open or close has happened since this
        // task started.
        final int documentGeneration = this.documentGeneration;
        // A saved reader page is honoured only while the reader is being restored.
        final int requestedPage = restoringReader ? restoringPage : -1;
        startDocumentTask(() -> {
            final OpenDocument document = new OpenDocument();
            try {
                document.fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                document.pdf = new PdfRenderer(document.fd);
                // A PDF with no pages is rejected before any note session is opened for it.
                if (document.pdf.getPageCount() == 0) throw new IOException("페이지가 없는 PDF입니다");
                document.notes = NoteStore.openSession(docsDir(), id, document.pdf.getPageCount());
                document.metadata = document.notes.metadata();
                document.name = nameFor(id);
                boolean marksNotebook = document.metadata.optBoolean("notebook", false);
                document.layout = new SolutionPages(document.pdf.getPageCount(),
                    document.metadata.optJSONArray("solutionAnchors"),
                    document.metadata.optJSONArray("solutionOrder"), marksNotebook);
                int requested = requestedPage;
                // Use the requested page only if the layout still shows it, otherwise the stored
                // page. A page that exists but is no longer in the order falls back to its anchor,
                // and anything else falls back to page 0.
                int stored = requested >= 0 && document.layout.contains(requested) ? requested
                        : document.metadata.optInt("page", 0);
                if (!document.layout.contains(stored))
                    stored = document.layout.exists(stored) ? document.layout.anchor(stored) : 0;
                document.page = stored;
                document.notes.page(stored);
                // Only notebook documents and solution pages get a paper template. Source PDF
                // pages use "blank".
                String tpl = marksNotebook || document.layout.isSolution(stored)
                        ? NotePaper.template(document.metadata, stored) : "blank";
                document.bitmap = renderBitmap(document.pdf,
                        document.layout.anchor(stored), document.layout.isSolution(stored), tpl);
            } catch (Exception | OutOfMemoryError e) {
                document.close();
                final Throwable failure = e;
                // The UI is touched only if the activity is still live and no newer document
                // request has taken over.
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || configurationDetached
                            || documentGeneration != this.documentGeneration) return;
                    openingDocument = null; setBusy(false);
                    docId = null; sourceFile = null; inkView.clearHistoryContext();
                    inkView.setPage(null, new JSONArray()); updateHeader();
                    toast("PDF 열기 실패: " + errorText(failure));
                    if (afterSuccess != null) afterSuccess.run();
                });
                return;
            }
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed() || configurationDetached
                        || documentGeneration != this.documentGeneration) {
                    // A newer document request took over; release what this task opened.
                    document.close();
                    return;
                }
                try {
                    // Ownership moves to the activity fields here, so from now on closeDocument,
                    // not document.close(), releases these resources.
                    sourceFd = document.fd; renderer = document.pdf; noteSession = document.notes;
                    sourceFile = file; docName = document.name; docId = id;
                    JSONObject metadata = document.metadata;
                    noteSequence = metadata.optLong("_pageStoreSequence", 0);
                    noteBudget = noteSession.budget();
                    pageTemplates = metadata.optJSONObject("pageTemplates");
                    if (pageTemplates == null) pageTemplates = new JSONObject();
                    notebook = metadata.optBoolean("notebook", false);
                    legacyBookmarks = metadata.optJSONObject("bookmarks");
                    solutionPages = document.layout; pageIndex = document.page;
                    pageCache.put(pageIndex, document.bitmap); trimPageCache();
                    editRevision = 0; queuedRevision = -1; queuedPage = -1; pendingSave = null;
                    saveCoordinator = new SaveCoordinator(
                            docsDir(), id, noteBudget, noteSequence,
                            task -> runOnUiThread(task),
                            this::onSaveResult);
                    installDetailLayer();
                    openingDocument = null; setBusy(false); if (!showPage()) throw new IOException("페이지를 표시할 수 없습니다");
                    saveFailed = false; saveFailureDetail = ""; setSaveStatus("자동 저장", 0xFF147D75);
                    // The last-opened document is remembered only after its first page has been
                    // shown.
                    getPreferences(MODE_PRIVATE).edit().putString("last", id).apply();
                    // A caller-supplied continuation runs instead of draining queued operations,
                    // and restoringReader stays set.
                    if (afterSuccess != null) afterSuccess.run();
                    else { restoringReader = false; drainOperations(operationOwner); }
                } catch (Exception | OutOfMemoryError e) {
                    // Resources were already handed to the fields, so closeDocument releases them.
                    openingDocument = null; setBusy(false); closeDocument();
                    docId = null; inkView.clearHistoryContext();
                    inkView.setPage(null, new JSONArray()); updateHeader();
                    toast("PDF 열기 실패: " + errorText(e));
                    if (afterSuccess != null) afterSuccess.run();
                }
            });
        }, "beomnote-open");
    }

    private void installDetailLayer() {
        final PdfDetailLayer detail = detailLayer = new PdfDetailLayer(sourceFile, inkView);
        // Reads solutionPages on every frame, so it follows layout changes. Detail is drawn only
        // for source pages of non-notebook documents.
        inkView.setDetailLayer(new InkView.DetailLayer() {
            @Override public void beginFrame() { detail.beginFrame(); }
            @Override public void drawPage(Canvas canvas, int stackPosition, Bitmap base,
                    float left, float top, float cssWidth, float cssHeight,
                    int canvasWidth, int canvasHeight) {
                int pageIndex = solutionPages.at(stackPosition);
                if (pageIndex >= 0 && !notebook && !solutionPages.isSolution(pageIndex))
                    detail.drawPage(canvas, pageIndex, base, left, top,
                            cssWidth, cssHeight, canvasWidth, canvasHeight);
            }
            @Override public void endFrame(int stackPosition) {
                int pageIndex = solutionPages.at(stackPosition);
                // Solution pages end the frame with -1 instead of a page index.
                detail.endFrame(solutionPages.isSolution(pageIndex) ? -1 : pageIndex);
            }
        });
    }

    private boolean enqueueCurrentSave() {
        // No open document means nothing to save, which counts as success.
        if (docId == null || renderer == null) return true;
        try {
            if (saveCoordinator == null) throw new IOException(
                    "필기 저장 작업을 시작할 수 없습니다.");
            JSONArray ink = inkView.getInk();
            // Submit comes first, so if it throws, the local note copy is not changed.
            SaveCoordinator.Ticket ticket = saveCoordinator.submit(pageIndex, ink);
            if (noteSession != null) noteSession.replace(pageIndex, ink);
            else pages.put(String.valueOf(pageIndex), ink);
            neighborPreviews.invalidate(pageIndex); pendingSave = ticket;
            queuedRevision = editRevision; queuedPage = pageIndex;
            noteSequence = ticket.sequence; saveFailed = false; saveFailureDetail = "";
            setSaveStatus("저장 중…", 0xFF66757D);
            return true;
        } catch (Exception | OutOfMemoryError e) {
            recordSaveFailure(e); return false;
        }
    }

    private void onSaveResult(SaveCoordinator.Ticket ticket, Throwable error) {
        SaveCoordinator coordinator = saveCoordinator;
        // Ignore stale results: a ticket that is no longer pending, one for a page the reader has
        // left, or one a newer submission has replaced.
        if (coordinator == null || pendingSave != ticket || ticket.page != pageIndex
                || !coordinator.isLatest(ticket)) return;
        if (error != null) { recordSaveFailure(error); return; }
        // Show "saved" only if nothing was edited after this ticket was queued.
        if (queuedRevision == editRevision && !inkView.hasUncommittedInk()
                && coordinator.isSaved(ticket)) {
            saveState.saved(docId, pageIndex); saveFailed = false; saveFailureDetail = "";
            setSaveStatus("✓ 저장됨", 0xFF147D75);
        }
    }

    private boolean prepareCurrentSave() {
        if (docId == null || renderer == null) return true;
        captureReaderView();
        boolean alreadyQueued = pendingSave != null && queuedPage == pageIndex
                && queuedRevision == editRevision;
        // Skip a new save only when there is no uncommitted ink, no earlier failure, and either
        // this revision is already queued or the page has nothing to save. After a failure, every
        // call enqueues again.
        if (!inkView.hasUncommittedInk() && (alreadyQueued
                || (!saveFailed && !saveState.needsSave(docId, pageIndex)))
                && !saveFailed) return true;
        return enqueueCurrentSave();
    }

    private void acknowledgeSave() throws Exception {
        if (noteSession != null) noteSession.committed();
        // Status changes only when the pending ticket is for the current page and has been
        // written.
        if (saveCoordinator == null || pendingSave == null
                || pendingSave.page != pageIndex || !saveCoordinator.isSaved(pendingSave)) return;
        saveState.saved(docId, pageIndex); saveFailed = false; saveFailureDetail = "";
        setSaveStatus("✓ 저장됨", 0xFF147D75); rememberReadingPosition();
    }

    private boolean saveCurrent() {
        if (docId == null || renderer == null) return true;
        if (!prepareCurrentSave()) return false;
        try {
            // Waits until the queued save has been written.
            if (saveCoordinator == null) throw new IOException("필기 저장 작업을 확인할 수 없습니다.");
            // Blocks until the queued save is written. A false result makes callers abort
            // navigation or opening.
            saveCoordinator.flush(); acknowledgeSave(); return !saveFailed;
        } catch (Exception | OutOfMemoryError e) {
            recordSaveFailure(e); return false;
        }
    }

    private void retrySave() {
        Bundle op = command("retry");
        if (deferUntilSaved(op)) return;
        if (saveCurrent()) toast("필기를 저장했습니다");
    }

    private void recordSaveFailure(Throwable e) {
        saveFailed = true;
        // Out-of-memory gets a fixed message, and an exception with no message gets a generic one.
        saveFailureDetail = e instanceof OutOfMemoryError
                ? "필기를 저장할 메모리가 부족합니다. 다른 앱을 닫은 뒤 다시 저장해 주세요."
                : e.getMessage() == null ? "저장하지 못했습니다." : e.getMessage();
        setSaveStatus("저장 실패 · 다시 저장", 0xFFB42318);
        toast("필기 저장 실패: 상단을 눌러 다시 저장하세요");
    }

    private void setSaveStatus(String text, int color) {
        if (saveLabel == null) return;
        saveLabel.setText(text);
        saveLabel.setTextColor(color);
        // Only the failure color gets the red-tinted background.
        saveLabel.setBackground(shape(color == 0xFFB42318 ? 0xFFFFEFED : 0xFFEDF6F1, 14));
        saveLabel.setContentDescription(text);
    }

    private void changePage(int delta) {
        if (renderer == null || solutionPages == null) return; // ignore mid-load
        // goToPage drops any target the layout does not contain.
        goToPage(solutionPages.at(solutionPages.position(pageIndex) + delta));
    }
    private void goToPage(int target) {
        Bundle op = command("page");
        op.putInt("page", target);
        if (deferUntilSaved(op)) return;
        if (busy || renderer == null || solutionPages == null
                || !solutionPages.contains(target) || target == pageIndex || !saveCurrent())
            return;
        // Fast path: the bitmap is cached and the page's ink is in the session or already
        // prepared. Otherwise the page is loaded asynchronously.
        if (pageCache.containsKey(target) && (noteSession == null || noteSession.peekPage(target) != null
                || preparedInkPage == target)) {
            int previous = pageIndex;
            pageIndex = target;
            if (showPage()) prepareCurrentSave();
            else restoreAfterFailedSwitch(previous);
            return;
        }
        requestSelectedPage(target, false, 0f, false);
    }

    /**
     * Returns to the previous page. If that page cannot be shown either, the whole document is
     * closed.
     */
    private void restoreAfterFailedSwitch(int previous) {
        pageIndex = previous;
        if (showPage()) return;
        closeDocument(); docId = null; sourceFile = null; solutionPages = null;
        pages = new JSONObject(); pageIndex = 0; inkView.clearHistoryContext();
        inkView.setPage(null, new JSONArray()); updateHeader();
        toast("페이지를 표시할 메모리가 부족하거나 자료를 읽을 수 없어요. 최근 자료에서 다시 열어 주세요.");
    }

}
