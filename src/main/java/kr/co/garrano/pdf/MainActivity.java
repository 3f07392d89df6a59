/*
 * Runs the PDF reading and handwriting screen. It builds its whole view tree in code, opens a
 * stored copy of a PDF with PdfRenderer and a note session on a worker thread, and shows one page
 * at a time in InkView, while neighbouring pages are rendered on a single-thread pool. Every ink
 * change raises editRevision and queues a save through SaveCoordinator. Any action that leaves the
 * page or the document first goes through deferUntilSaved and saveCurrent; when the save must
 * finish in the background, a Bundle command replays the action afterwards. Long jobs such as
 * import, export, backup, restore and library changes run on tracked threads and report back
 * through OperationRelay, and their results are shown only when no document is opening or
 * restoring. State that must outlive a configuration change travels in ReaderRetained and the
 * saved Bundle, and documentGeneration makes render and open results for a closed document be
 * thrown away.
 */
package kr.co.garrano.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PDF를 열고 필기하는 리더 화면이다. 넓은 화면에서는 왼쪽 세로 레일에, 좁은 화면에서는
 * 헤더 아래 도구 줄에 필기 도구를 둔다.
 */
public class MainActivity extends Activity {
    /**
     * Request codes for startActivityForResult. onActivityResult routes each picker result by
     * these values alone, so every code must stay distinct. The four export codes also pass
     * through startExportPicker, which stores the code so that a result can be matched to the
     * document that asked for it.
     */
    private static final int PICK_PDF = 101;
    private static final int EXPORT_PDF = 102;
    private static final int PICK_BACKUP = 103;
    private static final int EXPORT_BACKUP = 104;
    private static final int EXPORT_FLATTENED_PDF = 105;
    private static final int EXPORT_SELECTED_PDF = 106;
    private static final int PICK_IMAGE = 107;
    private static final int EXPORT_LIBRARY = 108;
    private static final int PICK_LIBRARY = 109;
    private static final long MAX_RENDER_CACHE_BYTES = 67108864L;
    private static final String PREF = "reader";
    /**
     * Bundle key under which onSaveInstanceState stores an unconfirmed text draft. onCreate reads
     * it back before the reader restores, because the draft's document takes priority when
     * choosing what to reopen.
     */
    private static final String TEXT_DRAFT_STATE = "unconfirmed_text_draft_v1";
    /**
     * Parallel to SHAPE_NAMES: picking item i in the shape dialog selects SHAPE_TOOLS[i], and
     * lastShape stores that index. onCreate resets any stored index outside 0..2 to -1, which
     * means no shape has been chosen yet.
     */
    private static final String[] SHAPE_TOOLS = {"shape-line", "shape-arrow", "shape-rect"};
    private static final String[] SHAPE_NAMES = {"직선", "화살표", "사각형"};
    /**
     * WIDTH_NAMES and WIDTH_VALUES are parallel, and widthChoice indexes both. onCreate clamps the
     * stored choice to 0..2, so WIDTH_VALUES[widthChoice] is always in range when InkView receives
     * it.
     */
    private static final String[] WIDTH_NAMES = {"가늘게", "보통", "굵게"};
    private static final float[] WIDTH_VALUES = {0.002f, 0.004f, 0.008f};
    /**
     * Relative text sizes for typed text. New text uses index 1. When existing text is edited,
     * showTextEntry snaps its size to the nearest entry here, so the size picker can show a
     * matching choice.
     */
    private static final float[] TEXT_SIZES = {0.025f, 0.035f, 0.045f};
    /**
     * Shared ARGB colours, used as the root background, the rail and status bar, the main text,
     * command buttons and muted hint text.
     */
    private static final int BG = 0xfff2f6f4, RAIL = 0xfffafcfb, INK = 0xff203337, ACCENT = 0xff167b70, MUTED = 0xff566d70;

    /**
     * Renderer for the open document and the descriptor it reads. Both are set only after
     * openStored adopts a document and cleared in closeDocument. Many guards treat renderer !=
     * null as "a document is ready", so a null renderer silently disables most actions.
     */
    private PdfRenderer renderer;
    private ParcelFileDescriptor sourceFd;
    private InkView inkView;
    private FrameLayout pageArea;
    private LinearLayout toolbar;
    /**
     * The three quick-colour slots. Slot i and chip i belong together. updatePalette writes each
     * slot's colour into its tag, and the slot's click listener reads that tag.
     */
    private final FrameLayout[] colorHits = new FrameLayout[3];
    private final TextView[] colorChips = new TextView[3];
    private TextView status, bottomHint, title, saveLabel, previousButton, nextButton, addSheetButton, fitButton;
    private TextView focusRestore, collapseToolsButton, moreToolsButton, modeStateButton, zoomOutButton, zoomInButton;
    private TextView focusPenButton, focusEraserButton;
    private TextView focusUndoButton, selectionCopy, selectionDelete, selectionMore;
    private LinearLayout footer, focusTools, quickPalette, floatingSelectionBar;
    private View leftChrome;
    private PenFavoriteBar favorites;
    private View emptyState, busyOverlay;
    private View railDivider;
    /**
     * Only one inline editor exists at a time: showTextEntry returns early while this is set, and
     * the editor's dismissed callback clears it.
     */
    private InlineTextEditor inlineTextEditor;
    /**
     * The EditText that holds the draft's live text. onSaveInstanceState copies its text and
     * selection back into textDraft, because the editor holds newer content than the draft object.
     */
    private EditText draftInput;
    /**
     * Non-null while text is being typed or while a recovered draft is waiting. Many actions
     * (reading mode, new notebook, paper, image, navigator, incoming PDF) refuse to run while it
     * is set.
     */
    private TextDraft textDraft;
    private PdfDetailLayer detailLayer;
    private RailButton widthButton;
    private RailButton penButton, highlighterButton, eraserButton, textButton, shapeButton, lassoButton, lassoEditButton, fingerButton, undoButton, redoButton, clearButton, exportButton;
    private View toolChrome;
    private TextSearchDialog currentSearch;
    private DocumentTextSearch documentText;
    private LibraryBrowser currentLibrary;
    private NavigatorDialog pageNavigator;
    /**
     * The overflow sheet used on compact layouts. Buttons moved into the sheet dismiss it before
     * running their action, and choosing a favourite pen closes it too.
     */
    private AlertDialog toolOptionsDialog;
    /**
     * Highlighter alpha from 1 to 255. onCreate clamps the stored value, and favourites and the
     * opacity dialog overwrite it.
     */
    private int markerOpacity = 80;
    /**
     * Tool key shared with InkView: "pen", "highlighter", "eraser", "text", "lasso" or one of
     * SHAPE_TOOLS. It is restored from the saved Bundle so that a recreated screen keeps the tool.
     */
    private String activeTool = "pen";
    private int lastShape = -1;
    private int penColor = Color.rgb(33, 45, 65);
    private int highlighterColor = 0xffffdb42;
    private int widthChoice = 1;
    /**
     * Reader toggles. fingerWriting and eraseOnlyHighlights live in the activity preferences.
     * focusMode and zoomLocked live in ReaderPreferences. compactTools is decided once in buildUi
     * from the configuration.
     */
    private boolean fingerWriting, focusMode, zoomLocked, compactTools, eraseOnlyHighlights;
    /**
     * While true, the busy overlay swallows page touches and nearly every action returns early.
     * setBusy is the only place that also toggles the overlay, so busy must not be assigned
     * directly.
     */
    private boolean busy;
    /**
     * True when the document metadata marks it as a notebook. Every page then may carry a paper
     * template, pageCaption counts note positions, and the detail layer skips PDF redrawing.
     */
    private boolean notebook;
    /**
     * Storage index of the shown page as SolutionPages defines it. This is not its place in
     * reading order; solutionPages.position converts between the two.
     */
    private int pageIndex;
    /**
     * Ink keyed by the page index as a string. It is used only when noteSession is null, and
     * export and backup fall back to it then. legacyBookmarks holds the "bookmarks" object from
     * metadata, which is handed to NavigatorBookmarks.
     */
    private JSONObject pages = new JSONObject(), legacyBookmarks;
    private File sourceFile;
    /**
     * docId is set only after openStored adopts a document and is null while one is loading.
     * openingDocument holds the id during that load, which stops drainOperations and deferred
     * saves from acting in between.
     */
    private String docId, docName, openingDocument;
    /**
     * True from construction until the first restore finishes or is skipped. drainOperations and
     * finishDeferredSave stay idle while it is set, so no result is shown over a half-restored
     * screen.
     */
    private boolean restoringReader = true;
    /**
     * Page requested by saved state for the document being restored. openStored uses it instead of
     * the metadata page, but only while restoringReader is still true.
     */
    private int restoringPage = -1;
    /**
     * Page whose background render must finish before the screen switches to it, or -1 for none.
     * pendingContinuous, pendingTop and pendingReload record how to switch once it arrives.
     */
    private int pendingJump = -1;
    /**
     * Together with preparedJumpInk, hands ink that was read off the UI thread to loadSelectedPage
     * for exactly one page. loadSelectedPage clears both once it returns a page.
     */
    private int preparedInkPage = -1;
    private boolean pendingContinuous;
    private float pendingTop;
    /**
     * restoringViewport stops captureReaderView from storing intermediate zoom states.
     * viewportRestoreToken increases whenever a newer restore or a page switch should cancel an
     * older one.
     */
    private boolean restoringViewport;
    private long viewportRestoreToken;
    /**
     * Cache of small page images for scrolling past neighbours. It is invalidated for a page
     * whenever that page's ink is queued for saving, and cleared in closeDocument.
     */
    private final NeighborPagePreviews neighborPreviews = new NeighborPagePreviews();
    private NoteStore.Session noteSession;
    /**
     * Increased when a document closes or its paper templates change. Background opens and renders
     * capture it and discard their results when it no longer matches.
     */
    private int documentGeneration;
    /**
     * Set in onRetainNonConfigurationInstance so that callbacks reaching this instance after a
     * configuration change do nothing. The next instance picks up their work instead.
     */
    private boolean configurationDetached, pendingReload;
    /**
     * saveFailed stays true after any save error until a later save succeeds. prepareCurrentSave
     * never skips a save while it is set, and saveCurrent returns false while it is set.
     */
    private boolean readOnlyMode, saveFailed;
    /**
     * One coordinator per open document. It is created in openStored and retired in closeDocument
     * or on a configuration change. pendingSave is the last ticket it issued for the shown page.
     */
    private SaveCoordinator saveCoordinator;
    private SaveCoordinator.Ticket pendingSave;
    private JSONArray preparedJumpInk;
    /**
     * Page layout of the open document: source pages plus any added solution or notebook pages,
     * their storage indices and reading order.
     */
    private SolutionPages solutionPages;
    /**
     * Image decode in flight. It is kept here, and in ReaderRetained across recreation, so the
     * decoded result can be applied once by whichever instance is current.
     */
    private PendingImage pendingImage;
    /**
     * Document ids chosen for a library backup while the save picker is open. Null means the whole
     * library. It is saved across recreation and cleared when the result arrives.
     */
    private String[] libraryBackupIds;

    /**
     * editRevision counts ink changes in the open document. queuedRevision and queuedPage record
     * which revision and page the last queued save covered. prepareCurrentSave compares them to
     * decide whether the visible ink is already queued, and onSaveResult compares them to decide
     * whether "saved" may be shown.
     */
    private NoteBudget noteBudget;
    private long noteSequence;
    private long editRevision;
    private long queuedRevision = -1;
    private int queuedPage = -1;
    /**
     * Maps a page index string to "blank", "ruled" or "grid". It is replaced only after NoteStore
     * has written the new settings.
     */
    private JSONObject pageTemplates = new JSONObject();
    /**
     * Target document and page of the open image picker. They are saved across recreation so
     * onActivityResult can refuse an image when the reader moved on in the meantime.
     */
    private int imagePickerPage = -1;
    /**
     * Last page written through DocumentLibrary.updateResume, so the resume position is written
     * once per page change. It is reset to -1 when the layout changes or a document closes.
     */
    private int lastResumePage = -1;
    private ReaderPreferences readerPreferences;
    private String imagePickerDocument;
    /**
     * Access-ordered LinkedHashMap: get and put move an entry to the end, so iteration starts at
     * the least recently used page. trimPageCache relies on this to evict from the front.
     */
    private final LinkedHashMap<Integer, Bitmap> pageCache = new LinkedHashMap<>(8, .75f, true);
    /**
     * failedRenderPages holds pages that failed to render in this document; they are not retried
     * until the document closes. pendingPageRenders holds pages with a render in flight and
     * prevents duplicate submissions.
     */
    private final HashSet<Integer> failedRenderPages = new HashSet<>();
    private final HashSet<Integer> pendingPageRenders = new HashSet<>();
    /**
     * One worker thread with an unbounded queue, so page renders run one at a time in submission
     * order. The queue is cleared whenever documentGeneration changes. After shutdownNow in
     * onDestroy, execute throws RejectedExecutionException, which requestPageRender handles.
     */
    private final ThreadPoolExecutor pageRenderWorker = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Lets InkView ask for pages by reading-order position while scrolling. solutionPages.at
     * converts the position to a storage index, and null or false is returned while no document
     * layout exists.
     */
    private final InkView.ContinuousProvider continuousProvider = new InkView.ContinuousProvider() {
        @Override public InkView.ContinuousPage getPage(int index) {
            return solutionPages == null ? null : readContinuousPage(solutionPages.at(index));
        }
        @Override public boolean activatePage(int index, float localY) {
            return solutionPages != null && activateContinuousPage(solutionPages.at(index), localY);
        }
    };
    /**
     * Records which export picker is open, for which document and with which selected pages.
     * onActivityResult compares the result against these and refuses it if the open document
     * changed meanwhile.
     */
    private int exportPickerRequest = -1;
    private String exportPickerDocument;
    private int[] exportPickerPages;
    /**
     * saveState tracks which page has unsaved ink. saveFailureDetail is the message the
     * save-status dialog appends after a failure.
     */
    private final SaveState saveState = new SaveState();
    private String saveFailureDetail = "";
    /**
     * Results from background jobs queue in operationRelay. The listener only hops to the UI
     * thread; drainOperations then handles results for the owner token returned by attach, so a
     * detached instance ignores results meant for its successor.
     */
    private OperationRelay operationRelay = new OperationRelay();
    private final OperationRelay.Listener operationListener = owner -> runOnUiThread(() -> drainOperations(owner));
    private long operationOwner;
    /**
     * The one flush that deferUntilSaved may have running. While it is set, further deferred
     * actions are refused and results are not drained.
     */
    private DeferredSave deferredSave;
    /**
     * inheritedTasks are threads handed over by the previous instance and are handed on again on
     * the next configuration change. documentTasks is a synchronized set of threads started by
     * startDocumentTask that have not finished yet.
     */
    private final ArrayList<Thread> inheritedTasks = new ArrayList<>();
    private final Set<Thread> documentTasks = Collections.synchronizedSet(new HashSet<Thread>());

    /**
     * One background flush started by deferUntilSaved, together with the command to replay after
     * it. done and error are written by the worker and read on the UI thread, hence volatile.
     * consumed is touched only on the UI thread and stops the command from running twice when both
     * the worker callback and finishReaderRestore reach finishDeferredSave.
     */
    private static final class DeferredSave {
        final Bundle command;
        final SaveCoordinator writer;
        final String document;
        final int page;
        volatile boolean done;
        volatile Throwable error;
        boolean consumed;

        DeferredSave(Bundle command, SaveCoordinator writer, String document, int page) {
            this.command = command;
            this.writer = writer;
            this.document = document;
            this.page = page;
        }
    }

    /**
     * One image decode started by insertImageFromUri, bound to the document and page that asked
     * for it. image or error is written by the worker; consumed ensures applyPendingImage acts
     * only once even if both the worker callback and the restore path call it.
     */
    private static final class PendingImage {
        final String document;
        final int page;
        volatile JSONObject image;
        volatile Throwable error;
        boolean consumed;

        PendingImage(String document, int page) {
            this.document = document;
            this.page = page;
        }
    }

    /**
     * Opens text search for the current document and reuses one DocumentTextSearch for as long as
     * the document stays open; closeDocument drops it. The document id is captured so that a
     * result tapped after switching documents, or while busy, is ignored instead of jumping inside
     * the wrong file.
     */
    void searchDocument() {
        if (busy || renderer == null || docId == null || sourceFile == null) return;
        if (currentSearch != null) currentSearch.close();
        String document = docId;
        if (documentText == null) {
            documentText = new DocumentTextSearch(renderer.getPageCount());
        }
        currentSearch = new TextSearchDialog(this, documentText, sourceFile,
                renderer.getPageCount(), page -> {
                    if (!busy && document.equals(docId)) goToPage(page);
                });
        currentSearch.show();
    }

    private void startDocumentTask(Runnable task) { startDocumentTask(task, "beomnote-document"); }

    /**
     * The thread is added to documentTasks before it starts and removes itself in finally, so the
     * set holds every thread started here that may still run. closeDocument and
     * onRetainNonConfigurationInstance take snapshots of the set to wait for this work or hand it
     * over.
     */
    private void startDocumentTask(Runnable task, String name) {
        Thread thread = new Thread(() -> {
            try { task.run(); }
            finally { documentTasks.remove(Thread.currentThread()); }
        }, name);
        documentTasks.add(thread);
        thread.start();
    }

    /**
     * Turns a worker failure into user text. OutOfMemoryError gets a fixed memory hint; other
     * errors show their own message, or a generic sentence when the message is null.
     */
    private static String errorText(Throwable error) {
        return error instanceof OutOfMemoryError
                ? "메모리가 부족합니다. 다른 앱을 닫고 다시 시도해 주세요."
                : error.getMessage() == null ? "작업을 완료하지 못했습니다." : error.getMessage();
    }

    /**
     * Shows finished background results on the UI thread, one by one. It does nothing for a stale
     * owner, while restoring or opening a document, while a deferred save runs, or when the
     * activity is detached or ending; restore and open call it again later. Each result clears
     * busy before it is shown.
     */
    private void drainOperations(long owner) {
        if (owner != operationOwner || restoringReader || openingDocument != null || deferredSave != null
                || configurationDetached || isFinishing() || isDestroyed()) return;
        OperationRelay.Outcome outcome;
        while ((outcome = operationRelay.poll(owner)) != null) {
            setBusy(false);
            updateHeader();
            // Errors are shown first, whatever kind of job produced them.
            if (outcome.isError()) {
                new AlertDialog.Builder(this).setTitle("작업을 완료하지 못했어요").setMessage(outcome.error)
                        .setPositiveButton("확인", null).show();
            } else if ("pdf_share".equals(outcome.kind) || "image_share".equals(outcome.kind)) {
                try {
                    Uri uri = Uri.parse(outcome.uri);
                    startActivity("pdf_share".equals(outcome.kind)
                            ? DirectPdfShare.chooser(uri) : CurrentPageImage.chooser(uri));
                } catch (ActivityNotFoundException | SecurityException error) {
                    toast("파일을 받을 앱을 열 수 없습니다. 다시 보내기를 선택해 주세요.");
                }
            } else if ("backup_saved".equals(outcome.kind) && outcome.message != null && !outcome.message.isEmpty()) {
                Uri uri = Uri.parse(outcome.uri);
                new AlertDialog.Builder(this).setTitle("ZIP 백업 완료 · 앱 저장 확인 필요")
                        .setMessage(outcome.message)
                        .setPositiveButton("ZIP 보내기", (dialog, which) -> showShareResult(uri, true))
                        .setNegativeButton("닫기", null).show();
            } else if ("pdf_saved".equals(outcome.kind) || "backup_saved".equals(outcome.kind)) {
                Uri uri = Uri.parse(outcome.uri);
                showShareResult(uri, "backup_saved".equals(outcome.kind));
            } else if ("created".equals(outcome.kind) || "library_open".equals(outcome.kind)) {
                if (outcome.uri != null) openStored(outcome.uri);
                else showRecent();
            } else if ("library_refresh".equals(outcome.kind)) {
                showRecent();
            } else if ("restored".equals(outcome.kind)) {
                // The restored id is opened, and resultMessage runs afterwards, so it can see
                // whether the open actually succeeded.
                String id = outcome.uri;
                openStored(id, () -> toast(resultMessage(id)));
            } else if ("library_restored".equals(outcome.kind)) {
                new AlertDialog.Builder(this).setTitle("자료 복원 완료").setMessage(outcome.message)
                        .setPositiveButton("보관함 보기", (dialog, which) -> showRecent()).show();
            } else {
                new AlertDialog.Builder(this).setTitle("작업 완료").setMessage(outcome.message)
                        .setPositiveButton("확인", null).show();
            }
            // Opening a document or starting new busy work stops the loop. Later results stay
            // queued in the relay until the next drain.
            if (openingDocument != null || busy) return;
        }
    }

    /**
     * docId equals the restored id only if openStored succeeded, so the text tells whether the
     * copy is now open or only stored in the library.
     */
    private String resultMessage(String id) {
        return id.equals(docId) ? "기존 자료를 보존하고 복원본을 열었습니다" : "복원본은 보관함에 저장됐습니다";
    }

    /**
     * Builds a replayable Bundle for an action. "action" selects the branch in
     * dispatchSavedCommand and "document" records the document current at request time. Callers
     * add their own arguments under further keys.
     */
    private Bundle command(String action) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("document", docId);
        return bundle;
    }

    /**
     * Gate in front of actions that leave the page or document. It returns true when the caller
     * must stop: while busy, while another deferred save runs, when the save could not be queued,
     * or after starting a background flush that will replay the command. It returns false when no
     * document is open or nothing is pending, so the caller continues on the spot.
     */
    private boolean deferUntilSaved(Bundle command) {
        if (busy) return true;
        if (docId == null || renderer == null || saveCoordinator == null) return false;
        if (deferredSave != null) return true;
        // Input is ended before the save is prepared, so the queued save covers the ink as it
        // stands once input stops.
        inkView.endInputSession();
        // Queueing already recorded the failure. A recovery backup still goes ahead with
        // existingDestination true, so the user gets a ZIP of the visible ink even though the
        // in-app save failed.
        if (!prepareCurrentSave()) {
            if (command.getBoolean("recover_backup"))
                exportBackup(Uri.parse(command.getString("uri")), true);
            return true;
        }
        final SaveCoordinator writer = saveCoordinator;
        // Nothing waiting means the ink is already written, so the caller can act synchronously
        // without a worker.
        if (!writer.hasPending()) return false;
        // Captures docId and pageIndex so finishDeferredSave can tell whether the document changed
        // before the command is replayed.
        final DeferredSave save = deferredSave = new DeferredSave(command, writer, docId, pageIndex);
        setBusy(true);
        title.setText("필기 저장을 마치는 중…");
        startDocumentTask(() -> {
            // done is set in finally, so a failing flush still unblocks finishDeferredSave, which
            // then reports the error.
            try { writer.flush(); } catch (Throwable error) { save.error = error; }
            finally { save.done = true; }
            runOnUiThread(() -> finishDeferredSave(save));
        }, "beomnote-save-transition");
        return true;
    }

    /**
     * Runs on the UI thread after the flush; finishReaderRestore also calls it when a retained
     * save finished during recreation. It ignores saves that are not current, not finished,
     * already consumed, or that arrive while detached, ending, restoring or opening. On success it
     * acknowledges the save only if the same writer is still installed, then replays the command.
     */
    private void finishDeferredSave(DeferredSave save) {
        if (save != deferredSave || !save.done || save.consumed
                || configurationDetached || isDestroyed() || isFinishing()
                || restoringReader || openingDocument != null) return;
        save.consumed = true;
        deferredSave = null;
        setBusy(false);
        updateHeader();
        // On failure the command is dropped and only a recovery backup still runs, so the user
        // does not leave a page whose ink may not be written.
        if (save.error != null) {
            recordSaveFailure(save.error);
            if (save.command.getBoolean("recover_backup"))
                exportBackup(Uri.parse(save.command.getString("uri")), true);
            return;
        }
        // The command was built for another document, so replaying it here could act on the wrong
        // file; the user is asked to choose again.
        if (!save.document.equals(docId)) {
            toast("필기는 저장됐습니다. 자료를 다시 선택해 주세요.");
            return;
        }
        // A different coordinator means this writer was retired, for example on recreation, so
        // only the current coordinator's tickets are acknowledged.
        if (save.writer == saveCoordinator) {
            try { acknowledgeSave(); } catch (Exception error) {
                recordSaveFailure(error); if (save.command.getBoolean("recover_backup")) exportBackup(Uri.parse(save.command.getString("uri")), true); return;
            }
        }
        dispatchSavedCommand(save.command);
    }

    /**
     * Maps a command's action back to the method that built it, with the same arguments. Each
     * target runs its own deferUntilSaved check again, now with deferredSave cleared. Unknown
     * actions do nothing.
     */
    private void dispatchSavedCommand(Bundle command) {
        String action = command.getString("action", "");
        if ("page".equals(action)) goToPage(command.getInt("page"));
        else if ("continuous".equals(action)) activateContinuousPage(
                command.getInt("page"), command.getFloat("top"));
        else if ("open".equals(action)) openStored(command.getString("id"));
        else if ("share".equals(action)) sharePdfDirect(
                command.getBoolean("flat"), command.getIntArray("selected"));
        else if ("export".equals(action)) exportTo(Uri.parse(command.getString("uri")),
                command.getBoolean("flat"), command.getIntArray("selected"));
        else if ("export_backup".equals(action)) exportBackup(Uri.parse(command.getString("uri")));
        else if ("restore_backup".equals(action)) restoreBackup(Uri.parse(command.getString("uri")));
        else if ("export_library".equals(action)) exportLibraryTo(Uri.parse(command.getString("uri")),
                command.getStringArray("ids"));
        else if ("restore_library".equals(action)) restoreLibraryFrom(Uri.parse(command.getString("uri")));
        else if ("library".equals(action)) showRecent(command.getBundle("state"));
        else if ("navigator".equals(action)) showPageNavigator(command.getBoolean("selecting"),
                command.getBundle("state"));
        else if ("image_share".equals(action)) shareCurrentPageImage();
        else if ("reading".equals(action)) setReadingMode(command.getBoolean("value"));
        else if ("add_solution".equals(action)) addSolution();
        else if ("manage_solution".equals(action))
            manageSolutionPage(command.getInt("page"), command.getString("manage"));
        else if ("create".equals(action)) createNotebook(command.getString("name"), command.getString("template"));
        else if ("paper".equals(action)) applyPaperTemplate(command.getString("template"));
        else if ("pick_image".equals(action)) pickImage();
        else if ("duplicate".equals(action)) duplicateLibraryItem(command.getString("id"), command.getString("name"));
        else if ("library_backup".equals(action)) beginLibraryBackup(command.getStringArray("ids"));
        else if ("pick_library".equals(action)) pickLibraryBackup();
        else if ("import".equals(action)) importPdf(Uri.parse(command.getString("uri")));
        else if ("backup_menu".equals(action)) chooseBackupAction();
        else if ("trash_menu".equals(action)) showTrashBin();
        else if ("retry".equals(action)) retrySave();
        else if ("exit".equals(action)) onBackPressed();
    }

    /** Screen-owned objects that live longer than one Activity instance. */
    private static final class ReaderRetained {
        /**
         * history is the InkView undo state captured for the shown page. tasks are the threads the
         * next instance joins before it restores. image, operations and saving carry in-flight
         * work, so its result reaches whichever instance is current.
         */
        final InkView.HistoryState history;
        final ArrayList<Thread> tasks;
        final PendingImage image;
        final OperationRelay operations;
        final DeferredSave saving;
        ReaderRetained(InkView.HistoryState history, ArrayList<Thread> tasks,
                       PendingImage image, OperationRelay operations, DeferredSave saving) {
            this.history = history; this.tasks = tasks; this.image = image;
            this.operations = operations; this.saving = saving;
        }
    }

    /**
     * Restores picker bookkeeping and preferences, builds the UI, then resolves retained state.
     * Stored tool choices are clamped because they index WIDTH_VALUES and SHAPE_TOOLS. If the
     * previous instance left running threads, the reader restore waits on a daemon thread that
     * joins them, with busy set meanwhile, so the document is not reopened until those workers
     * have finished.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picker state comes from the saved Bundle, so a picker result that arrives after
        // recreation or process death can still be matched to its document.
        if (savedInstanceState != null) {
            exportPickerDocument = savedInstanceState.getString("export_picker_document");
            exportPickerRequest = savedInstanceState.getInt("export_picker_request", -1);
            exportPickerPages = savedInstanceState.getIntArray("export_picker_pages");
            libraryBackupIds = savedInstanceState.getStringArray("library_backup_ids");
            imagePickerDocument = savedInstanceState.getString("image_picker_document");
            imagePickerPage = savedInstanceState.getInt("image_picker_page", -1);
        }
        readerPreferences = new ReaderPreferences(
                getSharedPreferences("beomnote-reader-view-v1", MODE_PRIVATE));
        readOnlyMode = readerPreferences.readOnly();
        focusMode = readerPreferences.focus();
        zoomLocked = readerPreferences.zoomLocked();
        penColor = getPreferences(MODE_PRIVATE).getInt("penColor", penColor);
        highlighterColor = getPreferences(MODE_PRIVATE).getInt("highlighterColor", highlighterColor);
        fingerWriting = getPreferences(MODE_PRIVATE).getBoolean("fingerWriting", false);
        // Clamped to 1..255: a stored 0 becomes 1 and a stored 300 becomes 255.
        markerOpacity = Math.max(1, Math.min(255, getPreferences(MODE_PRIVATE).getInt("markerOpacity", 80)));
        eraseOnlyHighlights = getPreferences(MODE_PRIVATE).getBoolean("eraseOnlyHighlights", false);
        widthChoice = Math.max(0, Math.min(WIDTH_VALUES.length - 1,
                getPreferences(MODE_PRIVATE).getInt("widthChoice", 1)));
        lastShape = getPreferences(MODE_PRIVATE).getInt("lastShape", -1);
        // A stored index outside SHAPE_TOOLS falls back to -1, so tapShape opens the shape dialog
        // instead of indexing out of range.
        if (lastShape < 0 || lastShape >= SHAPE_TOOLS.length) lastShape = -1;
        if (savedInstanceState != null) activeTool = savedInstanceState.getString("reader_tool", "pen");
        // buildUi creates inkView, so every inkView call must come after this line.
        buildUi();
        inkView.setEraserMode(savedInstanceState != null
                ? savedInstanceState.getString("reader_eraser", "partial")
                : getPreferences(MODE_PRIVATE).getString("eraserMode", "partial"));
        inkView.setEraserSize(Math.max(0, Math.min(2,
                getPreferences(MODE_PRIVATE).getInt("eraserSize", 1))));
        inkView.setSelectionMode(getPreferences(MODE_PRIVATE).getString("selectionMode", "freehand"));
        // Runs after the eraser and selection modes are set, so the captions selectTool writes
        // describe those modes.
        selectTool(activeTool);
        applyReaderModes();
        // Loaded before restoreReader because a draft's document is preferred over the saved or
        // last-opened one.
        textDraft = savedInstanceState == null ? null
                : TextDraft.load(savedInstanceState.getBundle(TEXT_DRAFT_STATE));
        ReaderRetained retained =
                getLastNonConfigurationInstance() instanceof ReaderRetained
                        ? (ReaderRetained) getLastNonConfigurationInstance() : null;
        // On a configuration change the retained relay replaces the fresh one, so results finished
        // during the change are not lost.
        if (retained != null) {
            pendingImage = retained.image;
            operationRelay = retained.operations;
            deferredSave = retained.saving;
        } else if (savedInstanceState != null
                && savedInstanceState.getString("operation_results") != null) {
            try {
                operationRelay = OperationRelay.restore(
                        savedInstanceState.getString("operation_results"));
            } catch (IOException ignored) {
                // A broken saved result must not block startup.
            }
        }
        // attach returns the owner token that drainOperations compares against, so results belong
        // to this instance from here on.
        operationOwner = operationRelay.attach(operationListener);
        // Work inherited from the previous instance must finish before the reader is restored.
        if (retained != null && !retained.tasks.isEmpty()) {
            inheritedTasks.addAll(retained.tasks);
            setBusy(true);
            ReaderRetained inherited = retained;
            Thread resume = new Thread(() -> {
                // Threads are joined in order. An interrupt stops the wait and skips the restore
                // rather than restoring over running work.
                for (Thread worker : inherited.tasks) {
                    try { worker.join(); }
                    catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                runOnUiThread(() -> {
                    // The activity may have been recreated again while waiting; that newer
                    // instance then does the restore.
                    if (isFinishing() || isDestroyed() || configurationDetached) return;
                    inheritedTasks.clear();
                    setBusy(false);
                    restoreReader(savedInstanceState, inherited.history);
                });
            }, "beomnote-resume");
            // A daemon thread does not keep the process alive just to wait for the old workers.
            resume.setDaemon(true);
            resume.start();
            return;
        }
        restoreReader(savedInstanceState, retained != null ? retained.history : null);
    }

    /**
     * Chooses which document to reopen. A pending text draft's document wins, then the saved
     * instance's document, then the "last" preference; a document that was still opening when
     * state was saved overrides all of these. On a fresh launch an incoming VIEW intent replaces
     * restoration. Otherwise openStored runs finishReaderRestore as its continuation, after
     * success or failure.
     */
    private void restoreReader(Bundle savedInstanceState, InkView.HistoryState retainedHistory) {
        String restoredDocument = textDraft != null && textDraft.document != null
                ? textDraft.document
                : savedInstanceState != null && savedInstanceState.containsKey("reader_doc")
                ? savedInstanceState.getString("reader_doc", "")
                : getPreferences(MODE_PRIVATE).getString("last", "");
        if (savedInstanceState != null && savedInstanceState.getString("reader_opening") != null) {
            restoredDocument = savedInstanceState.getString("reader_opening");
        }
        // Only a fresh launch reads the intent; a recreated screen already handled it, and
        // onNewIntent handles later ones.
        if (savedInstanceState == null && handleIncomingPdf(getIntent())) {
            restoringReader = false;
            return;
        }
        if (!restoredDocument.isEmpty()) {
            // The page is reused only when the saved Bundle belongs to the same document. A jump
            // that had not finished rendering wins over the shown page: saved page 4 with pending
            // 9 opens at 9.
            restoringPage = savedInstanceState != null && restoredDocument.equals(
                            savedInstanceState.getString("reader_doc"))
                    ? savedInstanceState.getInt("reader_pending_page",
                    savedInstanceState.getInt("reader_page", -1)) : -1;
            openStored(restoredDocument, () -> finishReaderRestore(savedInstanceState, retainedHistory));
            return;
        }
        finishReaderRestore(savedInstanceState, retainedHistory);
    }

    /**
     * Reapplies per-instance state once the restored document has opened or failed: saved page,
     * viewport, undo history, then the library dialog. Only then is restoringReader cleared and
     * held-back work released, a completed deferred save first. Drained results, a pending image
     * and the text draft or navigator follow. Dialogs are posted to pageArea so they run after the
     * view tree is attached.
     */
    private void finishReaderRestore(Bundle savedInstanceState, InkView.HistoryState retainedHistory) {
        if (savedInstanceState != null && docId != null
                && docId.equals(savedInstanceState.getString("reader_doc"))) {
            int savedPage = savedInstanceState.getInt("reader_pending_page",
                    savedInstanceState.getInt("reader_page", -1));
            // The page must still exist in the layout; goToPage may only request a render here and
            // switch later.
            if (savedPage >= 0 && renderer != null && solutionPages.contains(savedPage)
                    && savedPage != pageIndex) goToPage(savedPage);
        }
        // The viewport belongs to the saved shown page, so it is skipped when the restore landed
        // on a different page, such as a pending jump.
        if (savedInstanceState != null && docId != null
                && docId.equals(savedInstanceState.getString("reader_doc"))
                && pageIndex == savedInstanceState.getInt("reader_page", -1)) {
            restoreViewportAfterLayout(docId, pageIndex, savedInstanceState.getFloatArray("reader_view"));
        }
        // Undo history is bound to one document and page, so it is restored only when both match,
        // after moving to that page.
        if (retainedHistory != null && docId != null && docId.equals(retainedHistory.document)
                && solutionPages.contains(retainedHistory.page)) {
            if (pageIndex != retainedHistory.page) goToPage(retainedHistory.page);
            inkView.restoreHistory(retainedHistory, docId, pageIndex);
        }
        if (savedInstanceState != null && savedInstanceState.getBundle("library_state") != null) {
            Bundle state = savedInstanceState.getBundle("library_state");
            pageArea.post(() -> {
                if (isFinishing() || isDestroyed() || configurationDetached) return;
                showRecent(state);
            });
        }
        restoringReader = false;
        // A save that completed in the meantime is finished before other pending work.
        if (deferredSave != null && deferredSave.done) {
            finishDeferredSave(deferredSave);
            return;
        }
        drainOperations(operationOwner);
        if (pendingImage != null) applyPendingImage(pendingImage);
        // A text draft takes precedence; the navigator is reopened only when no draft needs the
        // screen.
        if (textDraft != null) pageArea.post(this::restoreTextDraft);
        else if (savedInstanceState != null && docId != null
                && docId.equals(savedInstanceState.getString("navigator_document"))) {
            Bundle state = savedInstanceState.getBundle("navigator_state");
            String owner = docId;
            if (state != null) {
                pageArea.post(() -> {
                    if (owner.equals(docId) && !isFinishing() && !isDestroyed()) {
                        showPageNavigator(false, state);
                    }
                });
            }
        }
    }

    /**
     * Ends input, then writes everything needed to rebuild the screen after recreation or process
     * death: relay results, the opening document or pending jump, open dialogs, picker
     * bookkeeping, tool and eraser, page and viewport, and the text draft with its current text
     * and selection taken from the live editor.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        inkView.endInputSession();
        bundle.putString("operation_results", operationRelay.snapshot());
        // restoreReader reopens a document that was still loading, because docId is null until
        // loading ends.
        if (openingDocument != null) bundle.putString("reader_opening", openingDocument);
        if (pendingJump >= 0) bundle.putInt("reader_pending_page", pendingJump);
        if (currentLibrary != null && currentLibrary.showing()) {
            bundle.putBundle("library_state", currentLibrary.state());
        }
        if (pageNavigator != null && pageNavigator.showing() && docId != null) {
            bundle.putString("navigator_document", docId);
            bundle.putBundle("navigator_state", pageNavigator.state());
        }
        // Written even when null or -1, so a finished picker does not leave stale bookkeeping in
        // the Bundle.
        bundle.putString("export_picker_document", exportPickerDocument);
        bundle.putInt("export_picker_request", exportPickerRequest);
        if (exportPickerPages != null) bundle.putIntArray("export_picker_pages", exportPickerPages);
        bundle.putString("image_picker_document", imagePickerDocument);
        bundle.putInt("image_picker_page", imagePickerPage);
        bundle.putStringArray("library_backup_ids", libraryBackupIds);
        bundle.putString("reader_tool", activeTool);
        bundle.putString("reader_eraser", inkView.getEraserMode());
        // The current page and viewport are kept so the reader reopens where work stopped.
        if (docId != null && inkView != null) {
            bundle.putString("reader_doc", docId);
            bundle.putInt("reader_page", pageIndex);
            bundle.putFloatArray("reader_view", inkView.getReadingViewport());
        }
        if (textDraft != null) {
            if (draftInput != null) {
                textDraft.text = draftInput.getText().toString();
                textDraft.selectionStart = draftInput.getSelectionStart();
                textDraft.selectionEnd = draftInput.getSelectionEnd();
            }
            bundle.putBundle(TEXT_DRAFT_STATE, textDraft.save());
        }
        super.onSaveInstanceState(bundle);
    }

    /**
     * Puts a recovered text draft back on screen. If its document is open and its page exists, the
     * screen moves there, and when draft.matches confirms the edited target is unchanged the
     * inline editor reopens. Otherwise the text is offered for copying in a dialog.
     */
    private void restoreTextDraft() {
        if (textDraft == null || isFinishing() || isDestroyed()) return;
        TextDraft draft = textDraft;
        if (renderer != null && draft.document != null && draft.document.equals(docId)
                && draft.page >= 0 && solutionPages.contains(draft.page)) {
            if (pageIndex != draft.page) goToPage(draft.page);
            if (draft.matches(docId, pageIndex, inkView.getInk())) { selectTool("text"); showTextEntry(draft); return; }
        }
        // The draft cannot be placed again, so it is offered for copying instead.
        EditText editor = new EditText(this);
        editor.setText(draft.text);
        editor.setMinLines(2);
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        draftInput = editor;
        AlertDialog recovery = new AlertDialog.Builder(this)
                .setTitle("작성 중인 글 복구")
                .setMessage("원래 편집하던 위치를 확인할 수 없어 자동 적용하지 않았습니다. 아래 글을 복사해 필요한 위치에 다시 입력해 주세요.")
                .setView(editor)
                .setPositiveButton("글 복사", (dialog, button) -> {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText(
                            getString(R.string.app_name) + " 텍스트 초안", editor.getText()));
                })
                .setNegativeButton("닫기", null)
                .create();
        // Clearing the draft here re-enables every action that refuses to run while textDraft is
        // set.
        recovery.setOnDismissListener(dismissed -> { textDraft = null; draftInput = null; });
        recovery.show();
    }

    /**
     * Rounds to the nearest pixel: 13 dp at density 1.5 is 19.5 + 0.5, which becomes 20.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private GradientDrawable shape(int fill, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Rounded background with a fixed ripple colour. With no mask layer the ripple is limited to
     * the content shape.
     */
    private Drawable ripple(int fill, float radius) {
        return new RippleDrawable(ColorStateList.valueOf(0x24147D75), shape(fill, radius), null);
    }

    private TextView label(String text, float sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /** Negative width or height values are layout constants and are not converted to pixels. */
    private LinearLayout.LayoutParams margins(
            int width, int height, int left, int top, int right, int bottom) {
        if (width >= 0) width = dp(width);
        if (height >= 0) height = dp(height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        // Margins have no special case and are always dp values converted to pixels; for example
        // margins(-1, -2, 8, 0, 8, 1) keeps MATCH_PARENT by WRAP_CONTENT with 8 dp side margins.
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        return params;
    }

    private GradientDrawable outlined(int fill, int stroke, float radius) {
        GradientDrawable drawable = shape(fill, radius);
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Creates a tool button and adds it to toolbar straight away. The compact layout gets narrow
     * horizontal spacing and the rail gets full-width rows. The compact branch of buildUi later
     * moves, hides or restyles buttons made here, so they must already be attached.
     */
    private RailButton rail(String symbol, String text, boolean active, Runnable action) {
        RailButton button = new RailButton(symbol, text, active, action);
        if (compactTools) {
            toolbar.addView(button, margins(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1, 0, 1, 0));
        } else {
            toolbar.addView(button, margins(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 8, 1, 8, 1));
        }
        return button;
    }

    /**
     * Icon-only square button for undo and redo, added to the given row instead of toolbar.
     * Because requiresFile is true, taps are ignored until a document is open.
     */
    private RailButton historyButton(LinearLayout layout, String symbol, String text, Runnable action) {
        RailButton button = new RailButton(symbol, text, true, action);
        button.caption.setVisibility(View.GONE);
        button.setPadding(dp(13), 0, dp(13), 0);
        button.setMinimumWidth(dp(BeomStyle.TOUCH_TARGET_DP));
        layout.addView(button, new LinearLayout.LayoutParams(dp(BeomStyle.TOUCH_TARGET_DP), dp(BeomStyle.TOUCH_TARGET_DP)));
        return button;
    }

    /**
     * Section headings exist only in the wide rail; the compact rows have no room for them.
     */
    private void railSection(String title) {
        if (compactTools) return;
        TextView view = label(title, 11f, BeomStyle.MUTED_LABEL, true);
        view.setLetterSpacing(0.03f);
        toolbar.addView(view, margins(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 22, 16, 10, 5));
    }

    /**
     * Footer and focus-mode chip. The click runs only when not busy and a document is open, so the
     * actions passed in need no guard of their own.
     */
    private TextView actionChip(String text, String description, Runnable action) {
        TextView view = label(text, 14f, INK, true);
        view.setGravity(Gravity.CENTER);
        view.setContentDescription(description);
        view.setMinHeight(dp(BeomStyle.TOUCH_TARGET_DP));
        view.setSingleLine(true);
        view.setBackground(ripple(Color.TRANSPARENT, 10));
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(clicked -> {
            if (!busy && renderer != null) action.run();
        });
        return view;
    }

    private LinearLayout controlGroup() {
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackground(outlined(BeomStyle.CONTROL_SURFACE, BeomStyle.CONTROL_BORDER, 14));
        return layout;
    }

    /**
     * Creates the whole view tree in code. Portrait or a width under 650 dp puts the tools in rows
     * under the header and moves the less-used ones into an overflow sheet; otherwise a 170 dp
     * left rail holds the brand, tools and file actions. pageArea stacks InkView, the selection
     * bar, focus tools, empty state and busy overlay in that order, so later children draw above
     * earlier ones.
     */
    private void buildUi() {
        // API 26부터는 내비게이션 바도 밝은 배경용 아이콘으로 둔다.
        getWindow().setStatusBarColor(RAIL);
        getWindow().setNavigationBarColor(0xffffffff);
        int systemBars = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(systemBars);

        Configuration configuration = getResources().getConfiguration();
        // For example, landscape at 700 dp gets the side rail, landscape at 600 dp gets compact
        // rows, and portrait is always compact.
        compactTools = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                || configuration.screenWidthDp < 650;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundColor(BG);

        LinearLayout sideTools = null;
        if (!compactTools) {
            sideTools = new LinearLayout(this);
            leftChrome = sideTools;
            sideTools.setOrientation(LinearLayout.VERTICAL);
            sideTools.setBackgroundColor(RAIL);
            // -1 is MATCH_PARENT, so the rail spans the full height at a fixed width.
            root.addView(sideTools, new LinearLayout.LayoutParams(dp(170f), -1));
            View leftChromeDivider = new View(this);
            railDivider = leftChromeDivider;
            leftChromeDivider.setBackgroundColor(0xffe2ece8);
            root.addView(leftChromeDivider, new LinearLayout.LayoutParams(dp(1f), -1));
            LinearLayout brand = new LinearLayout(this);
            brand.setGravity(Gravity.CENTER_VERTICAL);
            brand.setPadding(dp(16f), dp(10f), dp(10f), dp(10f));
            FrameLayout brandMark = new FrameLayout(this);
            brandMark.setBackground(shape(ACCENT, 12f));
            brandMark.addView(new AppIcon(this, "brand", 0xffffffff),
                    new FrameLayout.LayoutParams(dp(22f), dp(22f), Gravity.CENTER));
            brand.addView(brandMark, new LinearLayout.LayoutParams(dp(38f), dp(38f)));
            LinearLayout brandText = new LinearLayout(this);
            brandText.setOrientation(LinearLayout.VERTICAL);
            TextView brandName = label(getString(R.string.app_name), 15, INK, true);
            TextView workspaceName = label("STUDY SPACE", 9, BeomStyle.MUTED_LABEL, true);
            workspaceName.setLetterSpacing(0.09f);
            brandName.setSingleLine(true);
            brandName.setEllipsize(TextUtils.TruncateAt.END);
            workspaceName.setSingleLine(true);
            brandText.addView(brandName);
            brandText.addView(workspaceName);
            brand.addView(brandText, margins(-2, -2, 10, 0, 0, 0));
            sideTools.addView(brand);
        }

        LinearLayout surface = new LinearLayout(this);
        surface.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 gives the reading surface all width left beside the rail.
        root.addView(surface, new LinearLayout.LayoutParams(0, -1, 1));

        int headerHorizontal = compactTools ? 10 : 20;
        int headerRightPadding = compactTools ? 6 : 14;
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(headerHorizontal), dp(3f), dp(headerRightPadding), dp(3f));
        header.setMinimumHeight(dp(compactTools ? 54f : 60f));
        header.setBackgroundColor(0xffffffff);
        surface.addView(header, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout titleColumn = new LinearLayout(this);
        titleColumn.setOrientation(LinearLayout.VERTICAL);
        header.addView(titleColumn, new LinearLayout.LayoutParams(0, -2, 1));
        TextView appName = label("내 학습 자료", 10, BeomStyle.MUTED_LABEL, true);
        appName.setLetterSpacing(0.035f);
        titleColumn.addView(appName);
        title = label("PDF를 열어 시작해 보세요", 16, INK, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        titleColumn.addView(title);

        // 상태는 한 번의 탭으로 확인할 수 있게 자동 저장 텍스트 자체를 버튼 형태로 노출한다.
        saveLabel = label("저장 상태 확인 중", 12, 0xff48675e, true);
        saveLabel.setMaxWidth(dp(compactTools ? 84f : 172f));
        saveLabel.setMaxLines(2);
        saveLabel.setEllipsize(TextUtils.TruncateAt.END);
        saveLabel.setClickable(true);
        saveLabel.setFocusable(true);
        saveLabel.setMinHeight(dp(48f));
        saveLabel.setGravity(Gravity.CENTER_VERTICAL);
        saveLabel.setPadding(dp(compactTools ? 5f : 13f), 0, dp(compactTools ? 5f : 13f), 0);
        saveLabel.setBackground(shape(0xffedf6f1, 14f));
        // With no failure the label only explains autosave. After a failure it offers a retry,
        // with the recorded detail appended to the message.
        saveLabel.setOnClickListener(v -> {
            if (busy) return;
            if (!saveFailed) {
                toast("변경 사항은 자동으로 저장됩니다");
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle("필기 저장 실패")
                    .setMessage("아직 저장되지 않은 필기가 있습니다. 앱을 종료하거나 자료를 바꾸기 전에 다시 저장해 주세요."
                            + (saveFailureDetail.isEmpty() ? "" : "\n\n" + saveFailureDetail))
                    .setPositiveButton("다시 저장", (d, w) -> retrySave())
                    .setNegativeButton("닫기", null)
                    .show();
        });
        header.addView(saveLabel, margins(-2, -2, compactTools ? 3 : 12, 0, 0, 0));
        // The button text is rewritten in refreshControls to show the current mode.
        modeStateButton = commandButton("필기 중", "현재 필기 모드, 눌러 읽기 전용으로 전환", () -> {
            if (renderer != null) setReadingMode(!readOnlyMode);
        });
        modeStateButton.setTextSize(12);
        header.addView(modeStateButton, margins(-2, -2, 4, 0, 0, 0));
        // Toggling focus mode hides the rail or tool rows and shows the floating focus tools in
        // applyReaderModes; the choice is persisted.
        collapseToolsButton = commandButton("도구 접기", "필기 도구 접기",
                () -> {
            if (renderer != null) {
                focusMode = !focusMode;
                readerPreferences.setFocus(focusMode);
                applyReaderModes();
            }
        });
        collapseToolsButton.setTextSize(12);
        header.addView(collapseToolsButton, margins(-2, -2, 4, 0, 0, 0));

        // 세로 화면은 좌측 레일이 없으므로 파일 열기와 자료 메뉴를 헤더에 둔다.
        if (compactTools) {
            header.addView(commandButton("파일 열기", "기기에서 PDF 열기", this::pickPdf),
                    margins(-2, -2, 3, 0, 0, 0));
            header.addView(commandButton("자료 ▾", "자료·공유 메뉴", this::showDocumentMenu),
                    margins(-2, -2, 2, 0, 0, 0));
        }

        // Orientation depends on the layout: a horizontal scrolling row in compact mode, a
        // vertical scrolling column in the rail.
        toolbar = new LinearLayout(this);
        LinearLayout toolRow = null;
        if (compactTools) {
            // 세로 화면은 헤더 아래에 고정 도구 줄과 가로 스크롤 도구 줄을 둔다.
            LinearLayout chromeRows = new LinearLayout(this);
            toolChrome = chromeRows;
            chromeRows.setOrientation(LinearLayout.VERTICAL);
            chromeRows.setBackgroundColor(RAIL);
            surface.addView(chromeRows, new LinearLayout.LayoutParams(-1, -2));

            toolRow = new LinearLayout(this);
            toolRow.setGravity(Gravity.CENTER_VERTICAL);
            toolRow.setPadding(dp(4f), 0, dp(4f), 0);
            chromeRows.addView(toolRow, new LinearLayout.LayoutParams(-1, dp(48f)));

            HorizontalScrollView scroll = new HorizontalScrollView(this);
            scroll.setFillViewport(true);
            scroll.setHorizontalScrollBarEnabled(false);
            toolbar.setOrientation(LinearLayout.HORIZONTAL);
            toolbar.setGravity(Gravity.CENTER_VERTICAL);
            scroll.addView(toolbar, new FrameLayout.LayoutParams(-1, -2));
            chromeRows.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        } else {
            ScrollView scroll = new ScrollView(this);
            scroll.setVerticalScrollBarEnabled(true);
            scroll.setScrollbarFadingEnabled(false);
            toolbar.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(toolbar);
            sideTools.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        }

        // Favourite pens are added to toolbar further down, after the history row, so their
        // position follows the editing buttons.
        favorites = new PenFavoriteBar(this, getPreferences(MODE_PRIVATE), compactTools, favorite -> {
            // 즐겨찾기 펜을 고르면 열려 있는 도구 시트도 함께 닫는다.
            if (toolOptionsDialog != null) toolOptionsDialog.dismiss();
            applyFavorite(favorite);
        });
        railSection("필기 도구");
        penButton = rail("pen", "펜", true, () -> tapDrawingTool("pen"));
        highlighterButton = rail("highlight", "형광펜", true, () -> tapDrawingTool("highlighter"));

        quickPalette = buildQuickPalette();
        // In compact mode the palette sits in the fixed tool row; in the rail it sits below the
        // pen buttons.
        if (compactTools) toolRow.addView(quickPalette, new LinearLayout.LayoutParams(-2, -2));
        else toolbar.addView(quickPalette, margins(-1, -2, 8, 0, 8, 1));

        eraserButton = rail("eraser", "지우개", true, this::tapEraser);
        // A long press opens eraser sizes and returns true, so no click follows it.
        eraserButton.setOnLongClickListener(v -> {
            if (busy || renderer == null) return true;
            chooseEraserSize();
            return true;
        });

        textButton = rail("text", "텍스트", true, () -> selectTool("text"));

        lassoButton = rail("lasso", "선택", true, this::tapSelection);
        lassoButton.setOnLongClickListener(v -> {
            if (busy || renderer == null) return true;
            chooseSelectionMode();
            return true;
        });
        // A tap reselects the last shape or opens the dialog; a long press always opens the
        // dialog.
        shapeButton = rail("shapes", "도형 ▾", true, this::tapShape);
        shapeButton.setOnLongClickListener(v -> {
            if (busy || renderer == null) return true;
            chooseShape();
            return true;
        });
        // 선택 편집 버튼은 처음에는 숨겨 둔다.
        lassoEditButton = rail("lasso", "선택 편집 ▾", true, this::showLassoActions);
        lassoEditButton.setVisibility(View.GONE);

        widthButton = rail("width", "굵기", true, this::chooseWidth);
        fingerButton = rail("finger", "손가락 필기", false, this::toggleFingerWriting);

        // Undo and redo sit at the start of the compact tool row, and in the wide layout they go
        // into the header just before the save label.
        LinearLayout historyRow = new LinearLayout(this);
        historyRow.setGravity(Gravity.CENTER_VERTICAL);
        undoButton = historyButton(historyRow, "undo", "되돌리기", () -> inkView.undo());
        redoButton = historyButton(historyRow, "redo", "다시 실행", () -> inkView.redo());
        if (compactTools) toolRow.addView(historyRow, 0, new LinearLayout.LayoutParams(-2, -2));
        else header.addView(historyRow, header.indexOfChild(saveLabel), new LinearLayout.LayoutParams(-2, -2));

        toolbar.addView(favorites, margins(compactTools ? -2 : -1, -2, compactTools ? 0 : 8,
                compactTools ? 0 : 6, compactTools ? 4 : 8, compactTools ? 0 : 2));
        railSection("편집");
        clearButton = rail("clear", "이 쪽 필기 지우기", true,
                this::askClearPageAnnotations);

        // The overflow views move between toolbar and the sheet, so each must be detached from its
        // parent before it is added elsewhere.
        if (compactTools) {
            // 세로 화면에서는 굵기·도형·손가락 필기·내 펜·이 쪽 지우기를 더보기 시트로 옮긴다.
            toolbar.removeView(lassoEditButton);
            View[] overflow = {widthButton, shapeButton, fingerButton, favorites, clearButton};
            for (View button : overflow) button.setVisibility(View.GONE);
            // 주요 필기 도구는 이름과 아이콘을 함께 보이며 같은 폭으로 나눈다.
            RailButton[] primary = {penButton, highlighterButton, eraserButton, textButton, lassoButton};
            for (RailButton button : primary) {
                button.setMinimumWidth(0);
                button.setPadding(dp(7f), 0, dp(7f), 0);
                button.caption.setTextSize(12);
                button.caption.setSingleLine(true);
                LinearLayout.LayoutParams captionParams =
                        new LinearLayout.LayoutParams(0, -2, 1);
                captionParams.leftMargin = dp(5f);
                button.caption.setLayoutParams(captionParams);
                LinearLayout.LayoutParams buttonParams =
                        new LinearLayout.LayoutParams(0, dp(48f), 1);
                buttonParams.setMargins(dp(2f), 0, dp(2f), 0);
                button.setLayoutParams(buttonParams);
            }
            // A weight-1 spacer pushes the more button to the row's right end.
            toolRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
            moreToolsButton = commandButton("더보기 ▾", "굵기, 도형, 손가락 필기, 내 펜, 이 쪽 필기 지우기",
                    () -> {});
            toolRow.addView(moreToolsButton, new LinearLayout.LayoutParams(dp(84f), dp(48f)));
            moreToolsButton.setOnClickListener(v -> {
                // One sheet at a time; read-only mode has no tools to offer.
                if (busy || renderer == null || readOnlyMode) return;
                if (toolOptionsDialog != null && toolOptionsDialog.isShowing()) return;
                LinearLayout content = new LinearLayout(this);
                content.setOrientation(LinearLayout.VERTICAL);
                content.setPadding(dp(16f), dp(4f), dp(16f), dp(4f));
                for (View button : overflow) {
                    // A view can have only one parent, so it is removed from toolbar before going
                    // into the sheet.
                    if (button.getParent() instanceof ViewGroup) ((ViewGroup) button.getParent()).removeView(button);
                    button.setVisibility(View.VISIBLE);
                    content.addView(button, new LinearLayout.LayoutParams(-1, -2));
                }
                ScrollView sheetScroll = new ScrollView(this);
                sheetScroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
                AlertDialog sheet = new AlertDialog.Builder(this)
                        .setTitle("추가 필기 도구")
                        .setView(sheetScroll)
                        .setNegativeButton("닫기", null)
                        .create();
                toolOptionsDialog = sheet;
                // On dismiss the views return to toolbar hidden. toolOptionsDialog is cleared only
                // if it still points at this sheet, so a newer sheet is not forgotten.
                sheet.setOnDismissListener(d -> {
                    for (View button : overflow) {
                        if (button.getParent() instanceof ViewGroup) ((ViewGroup) button.getParent()).removeView(button);
                        button.setVisibility(View.GONE);
                        toolbar.addView(button, margins(-2, -2, 1, 0, 1, 0));
                    }
                    if (toolOptionsDialog == sheet) toolOptionsDialog = null;
                });
                sheet.show();
            });
            // 시트로 옮긴 버튼은 누르면 시트를 먼저 닫고 기능을 실행한다.
            widthButton.setOnClickListener(v -> {
                // These listeners replace the RailButton ones, so the busy and document checks are
                // repeated here, with read-only mode added.
                if (!busy && renderer != null && !readOnlyMode) {
                    if (toolOptionsDialog != null) toolOptionsDialog.dismiss();
                    chooseWidth();
                }
            });
            shapeButton.setOnClickListener(v -> {
                if (!busy && renderer != null && !readOnlyMode) {
                    if (toolOptionsDialog != null) toolOptionsDialog.dismiss();
                    tapShape();
                }
            });
            // The long-press listener set earlier is replaced too, so it also closes the sheet
            // first.
            shapeButton.setOnLongClickListener(v -> {
                if (!busy && renderer != null && !readOnlyMode) {
                    if (toolOptionsDialog != null) toolOptionsDialog.dismiss();
                    chooseShape();
                }
                return true;
            });
            fingerButton.setOnClickListener(v -> {
                if (!busy && renderer != null && !readOnlyMode) {
                    if (toolOptionsDialog != null) toolOptionsDialog.dismiss();
                    toggleFingerWriting();
                }
            });
            clearButton.setOnClickListener(v -> {
                if (!busy && renderer != null && !readOnlyMode) {
                    if (toolOptionsDialog != null) toolOptionsDialog.dismiss();
                    askClearPageAnnotations();
                }
            });
        }

        // The rail layout keeps open and library actions at its bottom, below a divider.
        if (!compactTools) {
            View toolDivider = new View(this);
            toolDivider.setBackgroundColor(0xffe3eeea);
            sideTools.addView(toolDivider, margins(-1, 1, 12, 2, 12, 2));
            RailButton open = new RailButton("open", "기기 PDF 열기", false, this::pickPdf);
            open.setContentDescription("기기에서 PDF 열기");
            open.setBackground(ripple(0xffe7f3ee, 12f));
            sideTools.addView(open, margins(-1, -2, 8, 1, 8, 1));
            sideTools.addView(new RailButton("library", "자료·공유 ▾", false, this::showDocumentMenu),
                    margins(-1, -2, 8, 1, 8, 3));
        }

        pageArea = new FrameLayout(this);
        pageArea.setBackgroundColor(0xffe9efed);
        surface.addView(pageArea, new LinearLayout.LayoutParams(-1, 0, 1));

        inkView = new InkView(this);
        // The revision is raised before enqueueCurrentSave, which copies it into queuedRevision,
        // so a save queued here matches the latest edit.
        inkView.setOnInkChanged(() -> {
            editRevision++;
            saveState.inkChanged();
            enqueueCurrentSave();
            updateHistoryControls();
        });
        // The collapsed-mode undo button is refreshed here because updateHistoryControls only
        // handles the rail buttons.
        inkView.setOnHistoryChanged(() -> {
            updateHistoryControls();
            if (focusUndoButton != null) {
                boolean enabled = renderer != null && !readOnlyMode && inkView.canUndo();
                focusUndoButton.setEnabled(enabled);
                focusUndoButton.setAlpha(enabled ? 1f : 0.35f);
            }
        });
        inkView.setOnTextTap((x, y, contextPage, existingText) -> showTextEntry(x, y, contextPage, existingText));
        pageArea.addView(inkView, new FrameLayout.LayoutParams(-1, -1));
        floatingSelectionBar = new LinearLayout(this);
        floatingSelectionBar.setGravity(Gravity.CENTER_VERTICAL);
        floatingSelectionBar.setBackground(outlined(0xffffffff, 0xffc6d9d1, 12f));
        floatingSelectionBar.setElevation(dp(5f));
        // With nothing selected this button pastes; updateLassoTools switches its label to match.
        selectionCopy = selectionAction("복사", () -> {
            if (inkView.lassoSelectionSize() > 0) {
                if (inkView.copyLasso()) toast("다른 자료나 새 노트에 붙여넣을 수 있어요");
            } else {
                inkView.pasteLasso();
            }
        });
        selectionDelete = selectionAction("삭제", () -> inkView.deleteLasso());
        selectionMore = selectionAction("더보기", this::showLassoActions);
        floatingSelectionBar.addView(selectionCopy);
        floatingSelectionBar.addView(selectionDelete);
        floatingSelectionBar.addView(selectionMore);
        // Hidden until updateLassoTools finds a selection or clipboard in lasso mode.
        floatingSelectionBar.setVisibility(View.GONE);
        pageArea.addView(floatingSelectionBar, new FrameLayout.LayoutParams(-2, dp(48f)));
        focusTools = new LinearLayout(this);
        focusTools.setGravity(Gravity.CENTER_VERTICAL);
        focusTools.setBackground(outlined(0xffffffff, 0xffc6d9d1, 12f));
        focusTools.setElevation(dp(4f));
        // 도구를 접은 상태에서도 펜·지우개·되돌리기·펼치기를 오른쪽 위에 둔다.
        focusPenButton = actionChip("펜", "집중 모드 펜, 다시 눌러 색상 선택",
                () -> { if (!readOnlyMode) tapDrawingTool("pen"); });
        focusPenButton.setTextSize(12);
        focusTools.addView(focusPenButton, new LinearLayout.LayoutParams(dp(52f), dp(48f)));
        focusEraserButton = actionChip("지우개", "집중 모드 지우개",
                () -> { if (!readOnlyMode) tapEraser(); });
        focusEraserButton.setTextSize(12);
        focusTools.addView(focusEraserButton, new LinearLayout.LayoutParams(dp(58f), dp(48f)));
        focusUndoButton = actionChip("↶", "집중 모드 되돌리기", () -> inkView.undo());
        focusUndoButton.setTextSize(22);
        focusTools.addView(focusUndoButton, new LinearLayout.LayoutParams(dp(48f), dp(48f)));
        focusRestore = label("펼치기", 12, ACCENT, true);
        focusRestore.setGravity(Gravity.CENTER);
        focusRestore.setMinHeight(dp(48f));
        focusRestore.setPadding(dp(12f), 0, dp(12f), 0);
        focusRestore.setBackground(ripple(0xffffffff, 12f));
        focusRestore.setClickable(true);
        focusRestore.setFocusable(true);
        focusRestore.setContentDescription("접은 필기 도구 펼치기");
        // Expanding the tools is allowed with no document open, unlike the chips, which need one.
        focusRestore.setOnClickListener(v -> {
            if (!busy) {
                focusMode = false;
                readerPreferences.setFocus(false);
                applyReaderModes();
            }
        });
        focusTools.addView(focusRestore, new LinearLayout.LayoutParams(-2, dp(48f)));
        FrameLayout.LayoutParams focusReturnParams = new FrameLayout.LayoutParams(
                -2, dp(48f), Gravity.TOP | Gravity.END);
        focusReturnParams.setMargins(0, dp(8f), dp(8f), 0);
        pageArea.addView(focusTools, focusReturnParams);

        // 짧은 세로 화면에서도 버튼이 잘리지 않도록 빈 화면 전체를 스크롤 가능하게 만든다.
        ScrollView emptyScroll = new ScrollView(this);
        emptyScroll.setFillViewport(true);
        emptyScroll.setVerticalScrollBarEnabled(true);
        LinearLayout empty = new LinearLayout(this);
        empty.setOrientation(LinearLayout.VERTICAL);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(20f), dp(20f), dp(20f), dp(20f));
        emptyScroll.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout emptyCard = new LinearLayout(this);
        emptyCard.setOrientation(LinearLayout.VERTICAL);
        emptyCard.setGravity(Gravity.CENTER);
        emptyCard.setPadding(dp(24f), dp(26f), dp(24f), dp(24f));
        emptyCard.setBackground(outlined(0xffffffff, 0xffe2ece7, 22f));
        emptyCard.setElevation(dp(2f));
        LinearLayout.LayoutParams emptyCardParams =
                new LinearLayout.LayoutParams(-1, -2);
        emptyCardParams.gravity = Gravity.CENTER;
        empty.addView(emptyCard, emptyCardParams);
        // 안내 카드 폭은 최대 430dp로, 좌우 여백을 남기도록 맞춘다.
        empty.addOnLayoutChangeListener((v, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // Example at density 3 with 1080 px of width: min(1290, 1080 − 120 = 960) gives 960.
            // At least 1 pixel is kept.
            int maxWidth = Math.max(1, Math.min(dp(430f), right - left - dp(40f)));
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) emptyCard.getLayoutParams();
            // Only changed values are applied, so each layout pass does not request another.
            if (params.width != maxWidth) {
                params.width = maxWidth;
                emptyCard.setLayoutParams(params);
            }
        });
        FrameLayout emptyIconBox = new FrameLayout(this);
        emptyIconBox.setBackground(shape(0xffe7f5ef, 20f));
        emptyIconBox.addView(new AppIcon(this, "empty", ACCENT),
                new FrameLayout.LayoutParams(dp(36f), dp(36f), Gravity.CENTER));
        emptyCard.addView(emptyIconBox, new LinearLayout.LayoutParams(dp(68f), dp(68f)));
        TextView emptyEyebrow = label("나의 공부 공간", 11, 0xff337c6f, true);
        emptyEyebrow.setGravity(Gravity.CENTER);
        emptyEyebrow.setLetterSpacing(0.04f);
        emptyCard.addView(emptyEyebrow, margins(-1, -2, 0, 16, 0, 0));
        TextView emptyTitle = label("오늘의 공부를 시작해 보세요", 20, INK, true);
        emptyTitle.setGravity(Gravity.CENTER);
        emptyCard.addView(emptyTitle, margins(-1, -2, 0, 7, 0, 0));
        TextView emptyHint = label("읽고, 쓰고, 언제든 이어서 공부해요.", 13, MUTED, false);
        emptyHint.setGravity(Gravity.CENTER);
        emptyCard.addView(emptyHint, margins(-1, -2, 0, 8, 0, 0));
        TextView openHere = label("기기에서 PDF 열기", 14, 0xffffffff, true);
        openHere.setGravity(Gravity.CENTER);
        openHere.setBackground(ripple(ACCENT, 14f));
        openHere.setContentDescription("기기에서 PDF 열기");
        openHere.setClickable(true);
        openHere.setFocusable(true);
        openHere.setOnClickListener(v -> { if (!busy) pickPdf(); });
        // 버튼 자체도 카드 안에서 가운데 정렬한다.
        LinearLayout.LayoutParams openParams = margins(-1, 50, 0, 22, 0, 0);
        openParams.gravity = Gravity.CENTER;
        emptyCard.addView(openHere, openParams);
        TextView newNotebook = label("새 노트 만들기", 14, ACCENT, true);
        newNotebook.setGravity(Gravity.CENTER);
        newNotebook.setMinHeight(dp(48f));
        newNotebook.setClickable(true);
        newNotebook.setFocusable(true);
        newNotebook.setBackground(ripple(0xffe7f3ee, 12f));
        newNotebook.setOnClickListener(v -> { if (!busy) createNotebookDialog(); });
        emptyCard.addView(newNotebook, margins(-1, 48, 0, 8, 0, 0));
        TextView recent = label("최근 공부한 자료  →", 12, 0xff386d63, true);
        recent.setGravity(Gravity.CENTER);
        recent.setMinHeight(dp(48f));
        recent.setBackground(ripple(Color.TRANSPARENT, 10f));
        recent.setClickable(true);
        recent.setFocusable(true);
        recent.setContentDescription("최근 공부한 자료");
        recent.setOnClickListener(v -> { if (!busy) showRecent(); });
        LinearLayout.LayoutParams recentParams = margins(-2, -2, 0, 4, 0, 0);
        recentParams.gravity = Gravity.CENTER;
        emptyCard.addView(recent, recentParams);
        emptyState = emptyScroll;
        pageArea.addView(emptyState, new FrameLayout.LayoutParams(-1, -1));
        busyOverlay = new View(this);
        // 작업 중에는 옅은 덮개로 페이지 터치를 막는다.
        busyOverlay.setBackgroundColor(0x0cffffff);
        // Clickable, so it consumes touches and the page underneath gets none while busy.
        busyOverlay.setClickable(true);
        busyOverlay.setVisibility(View.GONE);
        pageArea.addView(busyOverlay, new FrameLayout.LayoutParams(-1, -1));

        // 하단 컨트롤이 화면 폭을 넘으면 가로로 스크롤한다.
        HorizontalScrollView footerScroll = new HorizontalScrollView(this);
        footerScroll.setFillViewport(true);
        footerScroll.setHorizontalScrollBarEnabled(true);
        footerScroll.setScrollbarFadingEnabled(false);
        footerScroll.setBackgroundColor(0xffffffff);
        surface.addView(footerScroll, new LinearLayout.LayoutParams(-1, -2));

        footer = new LinearLayout(this);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(dp(compactTools ? 4f : 16f), dp(3f), dp(compactTools ? 4f : 16f), dp(3f));
        footer.setMinimumHeight(dp(54f));
        footerScroll.addView(footer, new FrameLayout.LayoutParams(-2, -2));

        LinearLayout pageControls = controlGroup();
        footer.addView(pageControls, new LinearLayout.LayoutParams(-2, -2));
        previousButton = actionChip("‹", "이전 페이지", () -> changePage(-1));
        previousButton.setTextSize(23);
        pageControls.addView(previousButton, new LinearLayout.LayoutParams(dp(48f), -2));
        status = actionChip("— / — ▾", "쪽 탐색, 필기한 쪽과 책갈피 보기", this::askPage);
        status.setTextSize(13);
        // A wider minimum in the rail layout keeps labels like "5 / 120" from resizing the footer.
        status.setMinWidth(dp(compactTools ? 68f : 90f));
        status.setPadding(dp(6f), 0, dp(6f), 0);
        pageControls.addView(status, new LinearLayout.LayoutParams(-2, -2));
        nextButton = actionChip("›", "다음 페이지", () -> changePage(1));
        nextButton.setTextSize(23);
        pageControls.addView(nextButton, new LinearLayout.LayoutParams(dp(48f), -2));
        addSheetButton = actionChip("+ 풀이 쪽", "현재 교재 쪽 뒤에 풀이 쪽 추가",
                this::confirmAddSolution);
        addSheetButton.setTextSize(13);
        footer.addView(addSheetButton, margins(-2, -2, 5, 0, 0, 0));
        bottomHint = label("S펜으로 필기  ·  손가락으로 이동", 11, MUTED, false);
        bottomHint.setGravity(Gravity.CENTER);
        bottomHint.setSingleLine(true);
        bottomHint.setEllipsize(TextUtils.TruncateAt.END);
        footer.addView(bottomHint, new LinearLayout.LayoutParams(0, -2, 1));

        // 확대 관련 컨트롤은 한 그룹으로 둔다.
        LinearLayout zoomControls = controlGroup();
        footer.addView(zoomControls, margins(-2, -2, compactTools ? 4 : 12, 0, 0, 0));
        zoomOutButton = actionChip("\u2212", "축소", () -> inkView.zoomOut());
        zoomOutButton.setTextSize(22);
        zoomControls.addView(zoomOutButton, new LinearLayout.LayoutParams(dp(48f), -2));
        fitButton = actionChip("보기 ▾", "페이지 보기 설정", this::chooseFit);
        fitButton.setTextSize(12);
        fitButton.setMinWidth(dp(compactTools ? 58f : 98f));
        fitButton.setPadding(dp(6f), 0, dp(6f), 0);
        zoomControls.addView(fitButton, new LinearLayout.LayoutParams(-2, -2));
        zoomInButton = actionChip("+", "확대", () -> inkView.zoomIn());
        zoomInButton.setTextSize(22);
        zoomControls.addView(zoomInButton, new LinearLayout.LayoutParams(dp(48f), -2));
        // View changes refresh the fit label, store the viewport unless a restore is running, and
        // move the selection bar along with the page.
        inkView.setOnViewChanged(() -> {
            if (fitButton != null) {
                String label = inkView.getViewLabel();
                fitButton.setText((zoomLocked ? "잠금 · " : "") + label + " ▾");
                fitButton.setContentDescription("페이지 보기 설정, 현재 " + label);
            }
            if (!restoringViewport) captureReaderView();
            positionSelectionBar();
        });
        // Applies the preferences loaded in onCreate, which ran before inkView existed.
        inkView.setFingerWritingEnabled(fingerWriting);
        inkView.setWidth(WIDTH_VALUES[widthChoice]);
        inkView.setMarkerOpacity(markerOpacity);
        inkView.setEraseOnlyHighlights(eraseOnlyHighlights);

        setContentView(root);
        updateHeader();
    }

    /// Samsung 기기에서는 펜 이벤트를 보정한 뒤 전달한다.
    @Override
    public boolean dispatchTouchEvent(MotionEvent incoming) {
        // normalized returns null when no change applies, and the original event is then
        // dispatched as is. A converted event is a new object, so it is recycled after dispatch.
        MotionEvent converted = LegacyPenEvent.normalized(
                "samsung".equalsIgnoreCase(Build.MANUFACTURER), incoming);
        if (converted == null) return super.dispatchTouchEvent(incoming);
        try {
            return super.dispatchTouchEvent(converted);
        } finally {
            converted.recycle();
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent incoming) {
        MotionEvent converted = LegacyPenEvent.normalized(
                "samsung".equalsIgnoreCase(Build.MANUFACTURER), incoming);
        // Null means no conversion, so the event keeps the generic-motion path.
        if (converted == null) return super.dispatchGenericMotionEvent(incoming);
        try {
            return super.dispatchTouchEvent(converted);
        } finally {
            converted.recycle();
        }
    }

    /**
     * Item positions in options must match the index checks in the click handler below.
     */
    private void showDocumentMenu() {
        String[] options = {
                "기기에서 PDF 열기", "최근 공부한 자료", "필기가 보이는 PDF로 내보내기",
                "편집용 ZIP 백업·복원", "이 쪽 이미지 보내기 · PNG", "새 노트 만들기",
                "이 쪽 종이 양식", "이 쪽에 그림 넣기",
                "자료 휴지통", "저장 공간 관리", "범노트 정보"};
        new AlertDialog.Builder(this).setTitle("자료 열기 · 보내기")
                .setItems(options, (dialog, which) -> {
            if (which == 0) pickPdf();
            else if (which == 1) showRecent();
            else if (which == 2) askExport();
            else if (which == 3) chooseBackupAction();
            else if (which == 4) shareCurrentPageImage();
            else if (which == 5) createNotebookDialog();
            else if (which == 6) choosePaperTemplate();
            else if (which == 7) pickImage();
            else if (which == 8) showTrashBin();
            else if (which == 9) showStorage();
            else showAppInfo();
        }).setNegativeButton("닫기", null).show();
    }

    /**
     * Writes the resume position at most once per page: lastResumePage remembers the last page
     * written. A failed write leaves it unchanged, so a later call tries again.
     */
    private void rememberReadingPosition() {
        if (docId == null || solutionPages == null || lastResumePage == pageIndex) return;
        try {
            if (DocumentLibrary.updateResume(
                    getPreferences(MODE_PRIVATE), docId, pageIndex, solutionPages.label(pageIndex))) {
                lastResumePage = pageIndex;
            }
        } catch (Exception saveFailure) {
            // 읽던 위치 기록에 실패해도 무시한다.
        }
    }

    /**
     * Textbook source pages stay "blank" because the PDF page itself is the background. Notebook
     * and solution pages use their stored template: page 3 with {"3":"grid"} gets grid, an
     * unlisted page gets blank.
     */
    private String paperTemplate(int page) {
        if (solutionPages == null || !(notebook || solutionPages.isSolution(page))) return "blank";
        return pageTemplates.optString(String.valueOf(page), "blank");
    }

    /**
     * Deep-copies pageTemplates through its JSON text, so callers can edit the result without
     * touching live state before their write succeeds.
     */
    private JSONObject paperSettings() throws Exception {
        return new JSONObject()
                .put("notebook", notebook)
                .put("pageTemplates", new JSONObject(pageTemplates.toString()));
    }

    /**
     * Two steps, a name then a paper choice. The positive button is rewired after show, so an
     * empty name shows an error and keeps the dialog open.
     */
    private void createNotebookDialog() {
        if (busy || textDraft != null) return;
        EditText name = new EditText(this);
        name.setSingleLine(true);
        name.setHint("노트 이름");
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        name.setText("나의 노트");
        name.selectAll();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("새 노트 만들기").setView(name)
                .setPositiveButton("종이 선택", null).setNegativeButton("취소", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
            String title = name.getText().toString().trim();
            if (title.isEmpty()) {
                name.setError("노트 이름을 입력하세요");
                return;
            }
            dialog.dismiss();
            new AlertDialog.Builder(this).setTitle("노트 종이")
                    .setItems(new String[]{"빈 종이", "줄 노트", "격자 노트"},
                            (paperDialog, index) -> createNotebook(title,
                                    new String[]{"blank", "ruled", "grid"}[index]))
                    .setNegativeButton("취소", null).show();
        }));
        dialog.show();
    }

    /**
     * Generates a one-off notebook PDF on a worker. Its id is the SHA-256 of its bytes plus a
     * random suffix, so notes with identical content still get distinct ids, unlike imports, which
     * use the bare hash. The file goes through a synced temp file and is renamed into place after
     * its settings are written. The "created" result carries the id, and drainOperations opens it.
     */
    private void createNotebook(String title, String paper) {
        Bundle deferred = command("create");
        deferred.putString("name", title);
        deferred.putString("template", paper);
        if (deferUntilSaved(deferred)) return;
        if (busy || !saveCurrent()) return;
        OperationRelay relay = operationRelay;
        long operation = relay.begin("created", docId);
        setBusy(true);
        this.title.setText("새 노트 만드는 중…");
        startDocumentTask(() -> {
            File generated = null;
            File prepared = null;
            try {
                generated = NotebookFactory.create(getApplicationContext(), title, paper);
                // 생성된 파일의 SHA-256 값으로 문서 ID를 만든다.
                StringBuilder digest = new StringBuilder();
                try (InputStream content = new FileInputStream(generated)) {
                    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                    byte[] buffer = new byte[64 * 1024];
                    for (int read; (read = content.read(buffer)) != -1;) {
                        sha256.update(buffer, 0, read);
                    }
                    for (byte b : sha256.digest()) {
                        digest.append(String.format(Locale.US, "%02x", b & 0xff));
                    }
                }
                // Produces an id such as 64 hex digits, "-restored-", then 32 hex digits from a
                // UUID with its dashes removed.
                String importedId = digest + "-restored-"
                        + UUID.randomUUID().toString().replace("-", "");
                File finalFile = docFile(importedId);
                // The temp file sits in the same folder as the target, so renameTo moves it within
                // one file system.
                prepared = File.createTempFile("new-note-", ".tmp", docsDir());
                try (InputStream source = new FileInputStream(generated);
                     FileOutputStream destination = new FileOutputStream(prepared)) {
                    byte[] data = new byte[64 * 1024];
                    for (int read; (read = source.read(data)) != -1;) {
                        destination.write(data, 0, read);
                    }
                    // sync forces the bytes to storage before the rename makes the file visible
                    // under its final name.
                    destination.getFD().sync();
                }
                JSONObject template = new JSONObject()
                        .put("0", paper);
                JSONObject settings = new JSONObject()
                        .put("notebook", true)
                        .put("pageTemplates", template);
                NoteStore.saveSettings(docsDir(), importedId, 1, settings);
                if (!prepared.renameTo(finalFile)) throw new IOException("노트 파일을 저장하지 못했습니다.");
                // Nulling it tells finally that the file now lives under its final name and must
                // not be deleted.
                prepared = null;
                if (!remember(importedId, title, Uri.fromFile(finalFile))) {
                    throw new IOException("노트 이름을 저장하지 못했습니다.");
                }
                relay.complete(operation, importedId, null, null);
            } catch (Exception | OutOfMemoryError error) {
                relay.complete(operation, null, null,
                        "새 노트를 만들지 못했습니다: " + errorText(error));
            } finally {
                // The generated source is always removed; the prepared copy only when it never
                // reached its final name.
                if (generated != null) generated.delete();
                if (prepared != null) prepared.delete();
            }
        }, "beomnote-new");
    }

    /**
     * Textbook source pages cannot change paper. The toast appears only when that is the sole
     * reason the action was refused.
     */
    private void choosePaperTemplate() {
        if (busy || readOnlyMode || renderer == null
                || textDraft != null || (!notebook && !solutionPages.isSolution(pageIndex))) {
            if (!busy && !readOnlyMode && renderer != null && textDraft == null) {
                toast("교재 원문은 그대로 둡니다. 풀이 쪽이나 새 노트에서 종이를 바꿔 주세요.");
            }
            return;
        }
        String current = paperTemplate(pageIndex);
        int checked = "ruled".equals(current) ? 1 : "grid".equals(current) ? 2 : 0;
        new AlertDialog.Builder(this).setTitle("이 쪽 종이 양식")
                .setSingleChoiceItems(new String[]{"빈 종이", "줄 노트", "격자 노트"}, checked,
                        (dialog, index) -> {
                    dialog.dismiss();
                    applyPaperTemplate(new String[]{"blank", "ruled", "grid"}[index]);
                })
                .setNegativeButton("닫기", null).show();
    }

    /**
     * Writes a changed copy of the paper settings on a worker and adopts it only after the write
     * succeeds, so a failure leaves pageTemplates unchanged. Success raises documentGeneration and
     * empties the render queue, the pending set and the page cache, because cached bitmaps contain
     * the old paper. The current page then reloads with reload=true, which redraws it without a
     * page switch.
     */
    private void applyPaperTemplate(String paper) {
        Bundle deferred = command("paper");
        deferred.putString("template", paper);
        if (deferUntilSaved(deferred)) return;
        if (busy || readOnlyMode || renderer == null || !saveCurrent()) return;
        String document = docId;
        int page = pageIndex;
        int count = solutionPages.sourceCount();
        JSONObject next;
        try {
            next = paperSettings();
            next.getJSONObject("pageTemplates").put(String.valueOf(page), paper);
        } catch (Exception preparationFailure) {
            toast("종이 양식을 바꾸지 못했습니다."); return;
        }
        setBusy(true);
        startDocumentTask(() -> {
            try {
                NoteStore.saveSettings(docsDir(), document, count, next);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || !document.equals(docId)) return;
                    pageTemplates = next.optJSONObject("pageTemplates");
                    documentGeneration++;
                    pageRenderWorker.getQueue().clear();
                    pendingPageRenders.clear();
                    pageCache.clear();
                    setBusy(false);
                    requestSelectedPage(page, false, 0f, true);
                });
            } catch (Exception | OutOfMemoryError persistenceFailure) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || configurationDetached) return;
                    setBusy(false); updateHeader();
                    toast("양식을 저장하지 못했습니다. 이전 종이는 그대로입니다.");
                });
            }
        }, "beomnote-paper");
    }

    private void pickImage() {
        if (deferUntilSaved(command("pick_image"))) return;
        if (busy || readOnlyMode || renderer == null || textDraft != null
                || !saveCurrent()) return;
        // The target is remembered before the picker opens, so onActivityResult can refuse an
        // image when the reader moved to another page.
        imagePickerDocument = docId;
        imagePickerPage = pageIndex;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        try {
            startActivityForResult(picker, PICK_IMAGE);
        } catch (ActivityNotFoundException error) {
            imagePickerDocument = null;
            imagePickerPage = -1;
            toast("그림을 선택할 앱이 없습니다.");
        }
    }

    /**
     * Decodes the picked image on a worker into a PendingImage tied to this document and page,
     * using the current page's aspect ratio. The request is also kept in pendingImage, so a
     * recreated activity receives it through ReaderRetained and can apply it.
     */
    private void insertImageFromUri(Uri uri, String document, int page) {
        if (busy || !document.equals(docId) || page != pageIndex) return;
        float aspect = inkView.getPageAspect();
        PendingImage request = new PendingImage(document, page);
        pendingImage = request;
        setBusy(true);
        title.setText("그림을 준비하는 중…");
        startDocumentTask(() -> {
            try {
                request.image = ImageNote.fromUri(
                        getApplicationContext(), uri, 0.12f, 0.12f, aspect);
            } catch (Exception | OutOfMemoryError error) {
                request.error = error;
            }
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed() || configurationDetached) return;
                setBusy(false);
                updateHeader();
                applyPendingImage(request);
            });
        }, "beomnote-image");
    }

    /**
     * Applies a decoded image once. It waits until the worker finished, drops the image when the
     * document or page changed, reports failures, and otherwise switches to the lasso so the new
     * image can be moved or resized right away.
     */
    private void applyPendingImage(PendingImage request) {
        if (request == null || request.consumed || configurationDetached) return;
        if (request.image == null && request.error == null) return;
        if (!request.document.equals(docId) || request.page != pageIndex) {
            toast("그림을 넣을 쪽이 바뀌었습니다. 다시 선택해 주세요.");
            request.consumed = true;
            pendingImage = null;
            return;
        }
        request.consumed = true;
        pendingImage = null;
        if (request.error != null) {
            toast("그림을 넣지 못했습니다. 더 작은 JPG·PNG로 다시 시도해 주세요.");
            return;
        }
        selectTool("lasso");
        if (inkView.addImage(request.image)) {
            toast("그림을 넣었어요 · 올가미로 이동·크기 변경·삭제할 수 있어요");
        } else {
            toast("이 쪽에 그림을 넣을 수 없습니다.");
        }
    }

    private void showAppInfo() {
        String version = "확인할 수 없음";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}
        new AlertDialog.Builder(this).setTitle(getString(R.string.app_name) + " " + version)
                .setMessage("PDF를 읽고 필기하는 나의 공부 공간\n\n"
                        + "변경 사항은 이 기기에 자동으로 저장됩니다. 다른 기기의 범노트에서 이어 쓰려면 "
                        + "편집용 ZIP으로 백업하세요. 일반 PDF 앱에서 보거나 과제를 제출하려면 PDF로 "
                        + "내보내세요.").setPositiveButton("확인", null).show();
    }

    /**
     * Copies everything needed to draw the page (source file, anchor page, solution flag, paper
     * and visible ink) on the UI thread, then builds the image on a worker. The URI string it
     * completes with is what drainOperations passes to CurrentPageImage.chooser.
     */
    private void shareCurrentPageImage() {
        if (deferUntilSaved(command("image_share"))) return;
        if (busy) return;
        if (renderer == null || docId == null || sourceFile == null || solutionPages == null) {
            toast("먼저 PDF를 열어 주세요");
            return;
        }
        if (!saveCurrent()) return;
        final String capturedDocId = docId;
        final String capturedDocName = docName;
        final String pageName = solutionPages.label(pageIndex);
        final File capturedSource = sourceFile;
        final int anchorPage = solutionPages.anchor(pageIndex);
        final boolean solutionPage = solutionPages.isSolution(pageIndex);
        final String paperTemplate = paperTemplate(pageIndex);
        final JSONArray ink = inkView.getInk();
        // A page with no ink gets an empty array, so create always receives an array.
        final JSONArray inkSnapshot = ink != null ? ink : new JSONArray();
        final OperationRelay relay = operationRelay;
        final long requestId = relay.begin("image_share", capturedDocId);
        final Context appContext = getApplicationContext();
        setBusy(true);
        title.setText(pageName + " 이미지 만드는 중…");
        startDocumentTask(() -> {
            try {
                String payload = CurrentPageImage.create(
                        appContext, capturedSource, anchorPage, solutionPage,
                        inkSnapshot, capturedDocName, pageName, paperTemplate).toString();
                relay.complete(requestId, payload, null, null);
            } catch (Exception | OutOfMemoryError error) {
                relay.complete(requestId, null, null,
                        "이미지를 만들지 못했습니다. 필기는 그대로 남아 있습니다. "
                                + errorText(error));
            }
        }, "beomnote-current-image");
    }

    /**
     * Header and sheet command. Unlike actionChip, it checks only busy, so actions such as opening
     * a file work with no document loaded.
     */
    private TextView commandButton(String text, String description, Runnable action) {
        TextView button = label(text, 13f, ACCENT, true);
        button.setGravity(Gravity.CENTER);
        /* 최소 터치 영역 48dp를 보장한다. */
        button.setMinHeight(dp(BeomStyle.TOUCH_TARGET_DP));
        button.setMinWidth(dp(BeomStyle.TOUCH_TARGET_DP));
        button.setPadding(dp(6), 0, dp(6), 0);
        button.setSingleLine(true);
        button.setMinimumHeight(dp(BeomStyle.TOUCH_TARGET_DP));
        button.setBackground(ripple(0xFFE9F4EF, 10));
        button.setFocusable(true);
        button.setContentDescription(description);
        button.setOnClickListener(v -> {
            if (!busy) action.run();
        });
        return button;
    }

    /**
     * Persists the toggle, then reselects the same tool just to refresh captions and the bottom
     * hint.
     */
    private void toggleFingerWriting() {
        fingerWriting = !fingerWriting;
        getPreferences(Context.MODE_PRIVATE).edit().putBoolean("fingerWriting", fingerWriting).apply();
        inkView.setFingerWritingEnabled(fingerWriting);
        selectTool(activeTool);
        toast(fingerWriting ? "손가락 필기 켬 · 두 손가락으로 이동하고 확대하세요"
                : "손가락 이동 모드");
    }

    /**
     * Captures the document and page, and the confirmation re-checks both, so a dialog left open
     * across a page change does nothing.
     */
    private void askClearPageAnnotations() {
        if (renderer == null || docId == null || !inkView.hasPageAnnotations()) return;
        final String targetDocId = docId;
        final int targetPageIndex = pageIndex;
        new AlertDialog.Builder(this)
                .setTitle(solutionPages.label(targetPageIndex) + " 필기를 지울까요?")
                .setMessage("이 쪽에 직접 쓴 글씨, 형광펜과 입력한 텍스트만 지웁니다. PDF 원문과 다른 쪽 필기는 그대로입니다.")
                .setNegativeButton("취소", null)
                .setPositiveButton("이 쪽 필기 지우기", (dialog, which) -> {
                    if (busy || !targetDocId.equals(docId)
                            || targetPageIndex != pageIndex) return;
                    if (!inkView.clearPageAnnotations()) return;
                    toast("이 쪽 필기를 지웠어요 · 되돌리기로 복구할 수 있어요");
                }).show();
    }

    /* --- 자동 팔레트: 펜류 도구만 보여 주는 빠른 색 3칸 --------------- */

    private LinearLayout buildQuickPalette() {
        LinearLayout palette = new LinearLayout(this);
        palette.setGravity(Gravity.CENTER);
        for (int i = 0; i < 3; i++) {
            FrameLayout slot = new FrameLayout(this);
            slot.setBackground(ripple(Color.TRANSPARENT, 12));
            slot.setFocusable(true);
            TextView chip = label("", 14f, 0xFFFFFFFF, true);
            chip.setGravity(Gravity.CENTER);
            chip.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            slot.addView(chip, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
            palette.addView(slot, new LinearLayout.LayoutParams(dp(BeomStyle.TOUCH_TARGET_DP), dp(BeomStyle.TOUCH_TARGET_DP)));
            colorHits[i] = slot;
            colorChips[i] = chip;
            slot.setOnClickListener(v -> {
                if (busy || renderer == null || !("pen".equals(activeTool)
                        || "highlighter".equals(activeTool)
                        || InkView.isShapeTool(activeTool))) return;
                applyDrawingColor((Integer) v.getTag(), false);
            });
        }
        return palette;
    }

    /** 도구별 빠른 색 슬롯을 읽는다. 저장된 값이 없으면 기본 색을 쓰고, 현재 색이 없으면 셋째 칸에 넣는다. */
    private int[] quickColors(boolean highlighter) {
        int[] defaults = highlighter
                ? new int[]{0xFFFFDB42, 0xFFED6E9B, 0xFF258466}
                : new int[]{0xFF212D41, 0xFFD84B4B, 0xFF356DCF};
        int[] colors = new int[3];
        String prefix = highlighter ? "hiQuick" : "penQuick";
        for (int i = 0; i < colors.length; i++) {
            colors[i] = getPreferences(Context.MODE_PRIVATE).getInt(prefix + i, defaults[i]);
        }
        int current = highlighter ? highlighterColor : penColor;
        // Example: pen slots {A, B, C} with current colour D shows {A, B, D}. Nothing is written
        // back to preferences here.
        if (current != colors[0] && current != colors[1] && current != colors[2]) {
            colors[2] = current;
        }
        return colors;
    }

    /** remember가 참이고 슬롯에 없는 색이면 빠른 색 슬롯 맨 앞에 기록한다. */
    private void applyDrawingColor(int newColor, boolean remember) {
        boolean highlighter = "highlighter".equals(activeTool);
        int[] previous = quickColors(highlighter);
        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
        // Example: slots {A, B, C} and new colour X with remember true are stored as {X, A, B},
        // and C drops out. Quick-slot taps pass false, so they never reorder. Shape tools use the
        // pen slots and pen colour.
        if (remember && newColor != previous[0] && newColor != previous[1]
                && newColor != previous[2]) {
            String prefix = highlighter ? "hiQuick" : "penQuick";
            editor.putInt(prefix + "0", newColor)
                    .putInt(prefix + "1", previous[0])
                    .putInt(prefix + "2", previous[1]);
        }
        if (highlighter) {
            highlighterColor = newColor;
            editor.putInt("highlighterColor", highlighterColor);
        } else {
            penColor = newColor;
            editor.putInt("penColor", penColor);
        }
        editor.apply();
        inkView.setColor(newColor);
        // Reselecting the same tool re-applies the colour and refreshes palette checks and
        // captions.
        selectTool(activeTool);
    }

    /** 선택한 즐겨찾기를 실제 펜 상태에 적용한다. */
    private void applyFavorite(PenFavoriteBar.Pen pen) {
        if (busy || renderer == null || docId == null) return;
        widthChoice = pen.width;
        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit()
                .putInt("widthChoice", widthChoice);
        // Only highlighter favourites carry an alpha. setMarkerOpacity still runs below for pen
        // favourites, with the unchanged value.
        if (pen.high) {
            highlighterColor = pen.color();
            markerOpacity = pen.alpha();
            editor.putInt("highlighterColor", highlighterColor).putInt("markerOpacity", markerOpacity);
        } else {
            penColor = pen.color();
            editor.putInt("penColor", penColor);
        }
        editor.apply();
        inkView.setWidth(WIDTH_VALUES[widthChoice]);
        inkView.setMarkerOpacity(markerOpacity);
        selectTool(pen.high ? "highlighter" : "pen");
    }

    private void chooseMarkerOpacity() {
        // Stays -1, which checks no item, when the stored opacity is not one of the presets.
        int initial = -1;
        for (int i = 0; i < PenFavoriteBar.ALPHAS.length; i++) {
            if (markerOpacity == PenFavoriteBar.ALPHAS[i]) initial = i;
        }
        new AlertDialog.Builder(this).setTitle("형광펜 농도")
                .setSingleChoiceItems(PenFavoriteBar.ALPHA_NAMES, initial, (dialog, which) -> {
                    markerOpacity = PenFavoriteBar.ALPHAS[which];
                    getPreferences(Context.MODE_PRIVATE).edit().putInt("markerOpacity", markerOpacity).apply();
                    inkView.setMarkerOpacity(markerOpacity);
                    selectTool("highlighter");
                    dialog.dismiss();
                }).setNegativeButton("취소", null).show();
    }

    /** 도구와 현재 색이 바뀔 때 자동 팔레트를 다시 맞춘다. */
    private void updatePalette() {
        if (quickPalette == null) return;
        boolean markerTool = "highlighter".equals(activeTool);
        // Favourites are refreshed even when the palette is hidden, so they show the disabled
        // state.
        if (favorites != null) favorites.refresh(!busy && !readOnlyMode && renderer != null && docId != null,
                activeTool, markerTool ? highlighterColor : penColor, widthChoice, markerOpacity);
        boolean visible = !readOnlyMode && renderer != null && docId != null
                && (markerTool || "pen".equals(activeTool)
                || InkView.isShapeTool(activeTool));
        quickPalette.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) return;
        int[] colors = quickColors(markerTool);
        int current = markerTool ? highlighterColor : penColor;
        for (int i = 0; i < colors.length; i++) {
            int color = colors[i];
            boolean selected = color == current;
            FrameLayout slot = colorHits[i];
            TextView chip = colorChips[i];
            chip.setBackground(outlined(color,
                    selected ? INK : 0xFFAEBBB7, 14));
            chip.setText(selected ? "✓" : "");
            // The yellow and pink presets, as colorName names them, get dark text on their light
            // chips.
            chip.setTextColor(color == 0xFFFFDB42 || color == 0xFFED6E9B
                    ? INK : 0xFFFFFFFF);
            slot.setSelected(selected);
            // The tag is the colour the slot's click listener applies.
            slot.setTag(color);
            slot.setContentDescription((markerTool ? "형광펜 "
                    : (InkView.isShapeTool(activeTool) ? "도형 " : "펜 "))
                    + colorName(color) + (selected ? ", 선택됨" : " 색으로 변경"));
        }
    }

    private void tapDrawingTool(String tool) {
        // A second tap on the active pen or highlighter opens its colours; otherwise the tap only
        // switches tools.
        if (tool.equals(activeTool)) chooseColor();
        else selectTool(tool);
    }

    private void tapShape() {
        // With no shape chosen yet, or a shape already active, the dialog opens; otherwise the
        // last shape is reselected directly.
        if (lastShape < 0 || InkView.isShapeTool(activeTool)) chooseShape();
        else selectTool(SHAPE_TOOLS[lastShape]);
    }

    private void chooseShape() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("도형 그리기")
                .setSingleChoiceItems(SHAPE_NAMES, lastShape, (sheet, which) -> {
                    lastShape = which;
                    getPreferences(Context.MODE_PRIVATE).edit().putInt("lastShape", lastShape).apply();
                    selectTool(SHAPE_TOOLS[which]);
                    sheet.dismiss();
                }).setNegativeButton("닫기", null);
        // The colour shortcut appears only while a shape is active, because chooseColor works on
        // the current tool.
        if (InkView.isShapeTool(activeTool)) dialog.setNeutralButton("색상", (sheet, which) -> chooseColor());
        dialog.show();
    }

    /** 지우개를 고르고, 이미 지우개면 방식·크기 선택 메뉴를 연다. */
    private void tapEraser() {
        if (!"eraser".equals(activeTool)) {
            selectTool("eraser");
            return;
        }
        String[] labels = {"부분 지우기 · 펜과 형광펜", "부분 지우기 · 형광펜만",
                "획 지우기 · 모든 필기와 텍스트", "획 지우기 · 형광펜만"};
        // The four choices form a 2 by 2 grid: which / 2 picks partial or stroke erasing and which
        // % 2 picks highlights-only. Stroke mode with highlights-only gives 2 + 1 = 3.
        int initial = ("stroke".equals(inkView.getEraserMode()) ? 2 : 0)
                + (eraseOnlyHighlights ? 1 : 0);
        new AlertDialog.Builder(this).setTitle("지우개 방식")
                .setSingleChoiceItems(labels, initial, (dialog, which) -> {
                    eraseOnlyHighlights = which % 2 == 1;
                    inkView.setEraseOnlyHighlights(eraseOnlyHighlights);
                    getPreferences(Context.MODE_PRIVATE).edit()
                            .putBoolean("eraseOnlyHighlights", eraseOnlyHighlights)
                            .putString("eraserMode", which < 2 ? "partial" : "stroke").apply();
                    inkView.setEraserMode(which >= 2 ? "stroke" : "partial");
                    selectTool("eraser");
                    dialog.dismiss();
                    toast(labels[which] + " · S펜 버튼에도 적용");
                }).setNeutralButton("크기", (dialog, which) -> chooseEraserSize())
                .setNegativeButton("닫기", null).show();
    }

    /** 지우개 크기 세 단계 중 하나를 고른다. */
    private void chooseEraserSize() {
        new AlertDialog.Builder(this).setTitle("지우개 크기")
                .setSingleChoiceItems(new String[]{"작게 · 글자 한 획", "보통", "크게 · 넓은 필기"},
                        inkView.getEraserSize(), (dialog, which) -> {
                    inkView.setEraserSize(which);
                    // Persisted; onCreate clamps it back to 0..2 on the next start.
                    getPreferences(Context.MODE_PRIVATE).edit().putInt("eraserSize", which).apply();
                    selectTool("eraser");
                    dialog.dismiss();
                }).setNegativeButton("닫기", null).show();
    }

    /** 선택 도구를 고른다. 이미 선택 도구면 선택이 있을 때 작업 팝업, 없으면 클립보드 또는 방식 선택. */
    private void tapSelection() {
        if (!"lasso".equals(activeTool)) {
            selectTool("lasso");
        } else if (inkView.lassoSelectionSize() > 0) {
            showLassoActions();
        } else if (inkView.hasLassoClipboard()) {
            new AlertDialog.Builder(this).setTitle("선택 도구")
                    .setItems(new String[]{"복사한 내용 붙여넣기", "선택 방법 바꾸기"}, (dialog, which) -> {
                        if (which == 0) {
                            if (!inkView.pasteLasso()) toast("이 쪽에 들어가지 않아 붙여넣지 못했습니다.");
                        } else chooseSelectionMode();
                    }).setNegativeButton("닫기", null).show();
        } else chooseSelectionMode();
    }

    /** 자유형 또는 사각형 선택 방법을 고른다. */
    private void chooseSelectionMode() {
        int initial = "rectangle".equals(inkView.getSelectionMode()) ? 1 : 0;
        new AlertDialog.Builder(this).setTitle("선택 방법")
                .setSingleChoiceItems(new String[]{"자유롭게 둘러싸기", "사각형으로 고르기"}, initial,
                        (dialog, which) -> {
                            String mode = which == 1 ? "rectangle" : "freehand";
                            inkView.setSelectionMode(mode);
                            getPreferences(Context.MODE_PRIVATE).edit().putString("selectionMode", mode).apply();
                            selectTool("lasso");
                            dialog.dismiss();
                        }).setNegativeButton("닫기", null).show();
    }

    /**
     * Central refresh for tool state. It sets InkView's tool and colour, then rewrites the
     * selected state, caption and accessibility text of every tool button, the palette and the
     * bottom hint. Callers invoke it after changes to colour, width, eraser or selection mode even
     * when the tool is unchanged, just to refresh these labels.
     */
    private void selectTool(String tool) {
        activeTool = tool;
        inkView.setTool(tool);
        updateLassoTools();
        // Shapes share the pen colour; the eraser, text and lasso keep whatever colour InkView
        // had.
        if ("pen".equals(tool) || InkView.isShapeTool(tool)) inkView.setColor(penColor);
        if ("highlighter".equals(tool)) inkView.setColor(highlighterColor);
        penButton.selected("pen".equals(tool));
        highlighterButton.selected("highlighter".equals(tool));
        eraserButton.selected("eraser".equals(tool));
        boolean shape = InkView.isShapeTool(tool);
        shapeButton.selected(shape);
        // Any shape other than arrow or rectangle is named as the line.
        String shapeName = "shape-arrow".equals(tool) ? "화살표" : "shape-rect".equals(tool) ? "사각형" : "직선";
        shapeButton.caption.setText(shape ? shapeName + " ▾" : "도형 ▾");
        shapeButton.setContentDescription(shape ? "도형, " + shapeName + ", 다시 누르면 모양과 색상 변경" : "도형 그리기");
        textButton.selected("text".equals(tool));
        lassoButton.selected("lasso".equals(tool));
        lassoButton.caption.setText("rectangle".equals(inkView.getSelectionMode()) ? "사각 선택" : "올가미");
        lassoButton.setContentDescription("선택, " + ("rectangle".equals(inkView.getSelectionMode()) ? "사각형" : "자유형") + ", 다시 누르거나 길게 눌러 선택 방법 변경");
        fingerButton.selected(fingerWriting);
        fingerButton.caption.setText(fingerWriting ? "손가락 필기 · 켬" : "손가락 필기 · 끔");
        fingerButton.setContentDescription(fingerWriting ? "손가락 필기 사용 중, 눌러 끄기" : "손가락으로 이동 중, 눌러 손가락 필기 켜기");
        updatePalette();
        if (bottomHint != null) {
            bottomHint.setText(shape ? shapeName + " · 시작점에서 끝점까지 끌어 그리기"
                : "text".equals(tool) ? "빈 곳을 눌러 입력 · 글자를 눌러 수정"
                : "lasso".equals(tool) ? "둘러싸서 선택 · 끌어서 이동 · 선택 편집으로 복사"
                : fingerWriting ? "한 손가락으로 필기  ·  두 손가락으로 이동·확대"
                : "S펜으로 필기  ·  손가락으로 이동");
        }
        penButton.caption.setText("펜" + ("pen".equals(tool) ? " ▾" : ""));
        highlighterButton.caption.setText("형광펜" + ("highlighter".equals(tool) ? " ▾" : ""));
        penButton.showColor(penColor);
        highlighterButton.showColor(highlighterColor);
        penButton.setContentDescription("펜, " + colorName(penColor) + ("pen".equals(tool) ? ", 다시 누르면 색상 선택" : ", 선택"));
        highlighterButton.setContentDescription("형광펜, " + colorName(highlighterColor) + ("highlighter".equals(tool) ? ", 다시 누르면 색상 선택" : ", 선택"));
        eraserButton.caption.setText(eraseOnlyHighlights ? "형광펜만 지우기" + ("eraser".equals(tool) ? " ▾" : "")
            : "eraser".equals(tool) ? ("stroke".equals(inkView.getEraserMode()) ? "획 지우개 ▾" : "부분 지우개 ▾") : "지우개");
        eraserButton.setContentDescription("지우개, " + (eraseOnlyHighlights ? "형광펜만, " : "") +
            ("stroke".equals(inkView.getEraserMode()) ? "획 지우개" : "부분 지우개") + ("eraser".equals(tool) ? ", 다시 누르면 방식 선택" : ", 선택"));
        widthButton.caption.setText("필기 굵기 · " + WIDTH_NAMES[widthChoice]);
        widthButton.setContentDescription("펜·형광펜·도형 굵기, 현재 " + WIDTH_NAMES[widthChoice] + ", 눌러 변경");
        // The compact row has no room for the long eraser captions set above, so they are replaced
        // with the short name.
        if (compactTools) eraserButton.caption.setText("지우개");
        if (moreToolsButton != null) {
            moreToolsButton.setContentDescription("추가 필기 도구, 현재 굵기 " + WIDTH_NAMES[widthChoice] + (shape ? ", " + shapeName : ""));
        }
        if (focusPenButton != null) focusPenButton.setBackground(ripple("pen".equals(tool) ? BeomStyle.SELECTED_TOOL : Color.TRANSPARENT, 10));
        if (focusEraserButton != null) {
            focusEraserButton.setBackground(ripple("eraser".equals(tool) ? BeomStyle.SELECTED_TOOL : Color.TRANSPARENT, 10));
        }
    }

    /**
     * Names the six presets that chooseColor and the quick slots offer; any other colour is
     * announced with a generic word.
     */
    private String colorName(int color) {
        int[] colors = {0xFF212D41, 0xFFD84B4B, 0xFF356DCF, 0xFF258466, 0xFFFFDB42, 0xFFED6E9B};
        String[] names = {"검정", "빨강", "파랑", "초록", "노랑", "분홍"};
        for (int i = 0; i < colors.length; i++) if (colors[i] == color) return names[i];
        return "선택";
    }

    /**
     * Derives visibility and enabled state of all controls from ready (a document is loaded),
     * readOnlyMode, focusMode and zoomLocked. Previous and next use reading-order position: with
     * 10 positions, position 0 dims previous and position 9 dims next.
     */
    private void refreshControls() {
        boolean ready = renderer != null && docId != null;
        updatePalette();
        if (emptyState != null) emptyState.setVisibility(ready ? View.GONE : View.VISIBLE);
        if (saveLabel != null) saveLabel.setVisibility(ready ? View.VISIBLE : View.GONE);
        if (modeStateButton != null) {
            modeStateButton.setVisibility(ready ? View.VISIBLE : View.GONE);
            modeStateButton.setText(readOnlyMode ? "읽기 중" : "필기 중");
            modeStateButton.setContentDescription(readOnlyMode ? "현재 읽기 전용, 눌러 필기 모드로 전환" : "현재 필기 모드, 눌러 읽기 전용으로 전환");
            modeStateButton.setBackground(ripple(readOnlyMode ? BeomStyle.SELECTED_TOOL : 0xFFE9F4EF, 10));
        }
        if (collapseToolsButton != null) {
            collapseToolsButton.setVisibility(ready ? View.VISIBLE : View.GONE);
            collapseToolsButton.setText(focusMode ? "도구 펼치기" : "도구 접기");
            collapseToolsButton.setContentDescription(focusMode ? "접은 필기 도구 펼치기" : "필기 도구 접고 넓게 보기");
        }
        if (moreToolsButton != null) {
            moreToolsButton.setEnabled(ready && !readOnlyMode);
            moreToolsButton.setAlpha(ready && !readOnlyMode ? 1f : .35f);
        }
        if (focusPenButton != null) {
            focusPenButton.setEnabled(ready && !readOnlyMode);
            focusPenButton.setAlpha(ready && !readOnlyMode ? 1f : .35f);
        }
        if (focusEraserButton != null) {
            focusEraserButton.setEnabled(ready && !readOnlyMode);
            focusEraserButton.setAlpha(ready && !readOnlyMode ? 1f : .35f);
        }
        if (focusUndoButton != null) {
            boolean canUndo = ready && !readOnlyMode && inkView.canUndo();
            focusUndoButton.setEnabled(canUndo);
            focusUndoButton.setAlpha(canUndo ? 1f : .35f);
        }
        RailButton[] editingControls = {penButton, highlighterButton, eraserButton, textButton, shapeButton,
            widthButton, lassoButton, fingerButton, clearButton, undoButton, redoButton, exportButton};
        for (RailButton button : editingControls) if (button != null) button.available(ready && !readOnlyMode);
        updateHistoryControls();
        // -1 when nothing is open, so the position checks below fail without touching
        // solutionPages.
        int sourcePage = ready ? solutionPages.position(pageIndex) : -1;
        if (addSheetButton != null) addSheetButton.setText(notebook ? "+ 노트 쪽" : "+ 풀이 쪽");
        if (addSheetButton != null) addSheetButton.setVisibility(ready ? View.VISIBLE : View.GONE);
        if (previousButton != null) {
            previousButton.setAlpha(ready && sourcePage > 0 ? 1f : .3f); previousButton.setEnabled(ready && sourcePage > 0);
        }
        if (nextButton != null) {
            nextButton.setAlpha(ready && sourcePage < solutionPages.count() - 1 ? 1f : .3f);
            nextButton.setEnabled(ready && sourcePage < solutionPages.count() - 1);
        }
        for (TextView v : new TextView[] {status, fitButton, zoomOutButton, zoomInButton}) {
            if (v != null) { v.setAlpha(ready ? 1f : .35f); v.setEnabled(ready); }
        }
        if (ready && status != null) {
            status.setContentDescription("현재 " + solutionPages.label(pageIndex) + ", " +
                (notebook ? "전체 " + solutionPages.count() : "교재 " + solutionPages.sourceCount()) + "쪽. 쪽 탐색, " +
                "필기한 쪽과 책갈피 보기");
        }
        if (zoomOutButton != null) {
            zoomOutButton.setEnabled(ready && !zoomLocked); zoomOutButton.setAlpha(ready && !zoomLocked ? 1f : .35f);
        }
        if (zoomInButton != null) {
            zoomInButton.setEnabled(ready && !zoomLocked); zoomInButton.setAlpha(ready && !zoomLocked ? 1f : .35f);
        }
        if (!ready && status != null) {
            status.setText("— / — ▾");
        }
    }

    /**
     * Clear is available only when the page has annotations; undo and redo follow InkView's
     * history.
     */
    private void updateHistoryControls() {
        updateLassoTools();
        boolean ready = renderer != null && docId != null && inkView != null && !readOnlyMode;
        if (clearButton != null) clearButton.available(ready && inkView.hasPageAnnotations());
        if (undoButton != null) undoButton.available(ready && inkView.canUndo());
        if (redoButton != null) redoButton.available(ready && inkView.canRedo());
    }

    /**
     * Selection bar action. It is blocked while busy or read-only, but needs no document check
     * because the bar is shown only while one is open.
     */
    private TextView selectionAction(String label, Runnable action) {
        TextView b = label(label, 12, ACCENT, true); b.setGravity(Gravity.CENTER); b.setMinWidth(dp(52));
        b.setMinHeight(dp(BeomStyle.TOUCH_TARGET_DP)); b.setPadding(dp(8), 0, dp(8), 0); b.setBackground(ripple(Color.TRANSPARENT, 8));
        b.setClickable(true); b.setFocusable(true); b.setOnClickListener(v -> { if (!busy && !readOnlyMode) action.run(); }); return b;
    }

    /**
     * Places the bar 54 dp above the selection, or 6 dp below it when that would come within 4 dp
     * of the top; with no bounds it is centred near the top. It is then clamped inside pageArea.
     * At density 1 a selection whose top is at 30 gives y = −24, so the bar moves to the
     * selection's bottom plus 6.
     */
    private void positionSelectionBar() {
        if (floatingSelectionBar == null || floatingSelectionBar.getVisibility() != View.VISIBLE || pageArea == null) return;
        float[] bounds = inkView.getSelectionBounds();
        float x = bounds == null ? (pageArea.getWidth() - dp(84)) * .5f : bounds[0];
        float y = bounds == null ? dp(8) : bounds[1] - dp(54);
        if (y < dp(4) && bounds != null) y = bounds[3] + dp(6);
        int selectedCount = inkView.lassoSelectionSize();
        // The bar is twice as wide (168dp rather than 84dp) when the lasso holds selected items, so
        // the right-edge clamp must use the same width.
        int barWidth = dp(selectedCount > 0 ? 168 : 84);
        x = Math.max(dp(4), Math.min(x, pageArea.getWidth() - barWidth - dp(4)));
        y = Math.max(dp(4), Math.min(y, pageArea.getHeight() - dp(52)));
        floatingSelectionBar.setTranslationX(x); floatingSelectionBar.setTranslationY(y); floatingSelectionBar.bringToFront();
    }

    private void chooseFit() {
        // Items are matched by position: 0 and 1 fit, 2 reading mode, 3 focus, 4 zoom lock, 5 the
        // document menu.
        String[] options = {"폭에 맞추기", "페이지 전체 보기", readOnlyMode ? "필기 모드로 바꾸기" : "읽기 전용으로 보기",
            focusMode ? "도구 펼치기" : "도구 접고 넓게 보기",
            zoomLocked ? "확대 잠금 해제" : "현재 배율 잠금", "자료·공유"};
        new AlertDialog.Builder(this).setTitle("페이지 보기").setItems(options, (d, w) -> {
            if (w == 0 || w == 1) {
                if (zoomLocked) toast("배율 잠금을 해제한 뒤 변경해 주세요");
                else if (w == 0) inkView.fitWidth(); else inkView.fitPage();
            } else if (w == 2) setReadingMode(!readOnlyMode);
            else if (w == 3) { focusMode = !focusMode; readerPreferences.setFocus(focusMode); applyReaderModes(); }
            else if (w == 4) { zoomLocked = !zoomLocked; readerPreferences.setZoomLocked(zoomLocked); applyReaderModes(); }
            else showDocumentMenu();
        }).setNegativeButton("닫기", null).show();
    }

    /**
     * Waits for pending saves, refuses while text is being typed, and saves before switching, so
     * ink is written before editing is turned off.
     */
    private void setReadingMode(boolean enabled) {
        Bundle mode = command("reading"); mode.putBoolean("value", enabled); if (deferUntilSaved(mode)) return;
        if (textDraft != null) { toast("입력 중인 글을 먼저 완료하거나 취소해 주세요"); return; }
        if (!saveCurrent()) return; readOnlyMode = enabled; readerPreferences.setReadOnly(readOnlyMode); applyReaderModes();
    }

    /**
     * Private folder holding stored PDFs as <id>.pdf (see docFile), created on first use.
     */
    private File docsDir() {
        File d = new File(getFilesDir(), "documents");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private File docFile(String id) { return new File(docsDir(), id + ".pdf"); }

    private void applyReaderModes() {
        if (inkView == null) return;
        // The viewport is read before the rail or tool rows change visibility, because their
        // layout change resizes the page view.
        float[] viewport = inkView.getReadingViewport();
        inkView.setReadOnly(readOnlyMode);
        inkView.setZoomLocked(zoomLocked);
        if (leftChrome != null) leftChrome.setVisibility(focusMode ? View.GONE : View.VISIBLE);
        if (railDivider != null) railDivider.setVisibility(focusMode ? View.GONE : View.VISIBLE);
        if (toolChrome != null) toolChrome.setVisibility(focusMode ? View.GONE : View.VISIBLE);
        if (focusTools != null) {
            focusTools.setVisibility(focusMode ? View.VISIBLE : View.GONE);
            if (focusMode) focusTools.bringToFront();
        }
        if (bottomHint != null) {
            bottomHint.setText(readOnlyMode ? "읽기 전용 · 필기는 바뀌지 않아요"
                    : zoomLocked ? "배율 잠금 · 끌어서 이동" : "S펜으로 필기 · 손가락으로 이동");
        }
        // Keep the same viewport once the changed layout has settled.
        if (docId != null && viewport != null) {
            restoreViewportAfterLayout(docId, pageIndex, viewport);
        }
        refreshControls();
        updateHistoryControls();
    }

    /** Save only an attached reader projection, never one taken while restoring. */
    private void captureReaderView() {
        if (restoringViewport || configurationDetached || saveCoordinator == null) return;
        if (readerPreferences == null || docId == null || renderer == null) return;
        // Zero width means InkView has not been laid out yet, so its viewport would not describe
        // what the user sees.
        if (inkView.getWidth() <= 0) return;
        readerPreferences.capture(docId, pageIndex, inkView.getReadingViewport());
    }

    /**
     * Apply saved zoom/scroll only after the InkView and its container have a final size.
     * Any newer restoration token, document or page switch, or configuration change cancels it.
     */
    private void restoreViewportAfterLayout(final String targetDoc, final int targetPage, final float[] viewport) {
        if (viewport == null) return;
        // Each call takes a new token, so a later restore or a page switch cancels this one.
        final long token = ++viewportRestoreToken;
        final float[] saved = viewport.clone();
        // Held true until the restore is applied, so captureReaderView ignores zoom changes that
        // layout causes in between.
        restoringViewport = true;
        // Arrays let the lambdas share the finished flag and the listener reference they set up.
        final boolean[] finished = {false};
        final View.OnLayoutChangeListener[] listenerRef = new View.OnLayoutChangeListener[1];
        Runnable task = () -> {
            if (finished[0]) return;
            if (configurationDetached || isFinishing() || isDestroyed() || token != viewportRestoreToken
                    || !targetDoc.equals(docId) || targetPage != pageIndex) {
                if (listenerRef[0] != null) inkView.removeOnLayoutChangeListener(listenerRef[0]);
                return;
            }
            // Not settled yet, so the next layout callback tries again.
            if (inkView.getWidth() <= 0 || inkView.getHeight() <= 0 || inkView.isLayoutRequested()
                    || pageArea.isLayoutRequested() || pageArea.getParent().isLayoutRequested()) {
                return;
            }
            finished[0] = true;
            if (listenerRef[0] != null) inkView.removeOnLayoutChangeListener(listenerRef[0]);
            try {
                inkView.restoreReadingViewport(saved);
            } finally {
                restoringViewport = false;
            }
            // Stores the applied viewport, now that restoringViewport is false.
            captureReaderView();
        };
        // The listener runs the task at once and once more after the current pass, because sizes
        // can still change when the layout pass ends.
        listenerRef[0] = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { task.run(); inkView.post(task); };
        inkView.addOnLayoutChangeListener(listenerRef[0]);
        inkView.post(task);
    }

    private void askPage() { showPageNavigator(false); }

    /**
     * Bookmarks come from NavigatorBookmarks with the metadata bookmarks passed along, so the
     * navigator and backups get the same set.
     */
    private JSONObject bookmarkSnapshotForBackup() throws Exception {
        if (renderer == null || docId == null) throw new IOException("열린 문서가 없습니다.");
        return NavigatorBookmarks.read(docsDir(), docId, legacyBookmarks, solutionPages.storageCount());
    }

    private void showPageNavigator(boolean selection) {
        showPageNavigator(selection, null);
    }

    /**
     * Opens the page navigator once; selection true turns it into the page picker for export.
     * Every callback checks that the navigator's document is still the open one. If building it
     * throws, a fallback dialog offers a jump by page number.
     */
    private void showPageNavigator(boolean selection, Bundle restoredState) {
        Bundle request = command("navigator"); request.putBoolean("selecting", selection); request.putBundle("state", restoredState);
        if (deferUntilSaved(request)) return;
        if (busy || renderer == null || docId == null || pageNavigator != null
                || textDraft != null || !saveCurrent()) return;
        String targetDoc = docId; int storageCount = solutionPages.storageCount();
        try {
            JSONObject bookmarks = bookmarkSnapshotForBackup();
            pageNavigator = new NavigatorDialog(this, docName, sourceFile, pageIndex,
                solutionPages, noteSession == null ? NotePageSource.fixed(pages) : noteSession, bookmarks, selection, restoredState, paperSettings(), new NavigatorDialog.Actions() {
                @Override public void go(int p) {
                    if (targetDoc.equals(docId)) goToPage(p);
                }
                @Override public void search() {
                    if (targetDoc.equals(docId)) searchDocument();
                }
                @Override public void addSolution() {
                    if (targetDoc.equals(docId)) confirmAddSolution();
                }
                @Override public void manageSolution(int pageIndex, String action) {
                    if (targetDoc.equals(docId)) manageSolutionPage(pageIndex, action);
                }
                @Override public void submit(int[] pages) {
                    if (targetDoc.equals(docId)) askExportPages(pages);
                }
                @Override public void writeBookmarks(JSONObject changed) throws Exception {
                    if (!targetDoc.equals(docId)) throw new IOException("열린 자료가 바뀌었습니다.");
                    NavigatorBookmarks.write(docsDir(), targetDoc, changed, storageCount);
                }
                @Override public void closed() { pageNavigator = null; }
            });
            pageNavigator.show();
        } catch (Exception failure) {
            pageNavigator = null;
            new AlertDialog.Builder(this).setTitle("쪽 탐색을 열지 못했어요")
                .setMessage(failure.getMessage() == null ? "자료와 책갈피를 확인해 주세요." : failure.getMessage())
                .setNeutralButton("쪽 번호로 이동", (d, w) -> jumpPageByNumber())
                .setPositiveButton("닫기", null).show();
        }
    }

    /** Fallback for the page navigator: jump by page number. */
    private void jumpPageByNumber() {
        if (renderer == null) return;
        String targetDoc = docId;
        EditText input = new EditText(this);
        input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Shows the source page number of the current page, one-based: a solution page after
        // source page 5 shows 5.
        input.setText(String.valueOf(solutionPages.anchor(pageIndex) + 1)); input.selectAll();
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("쪽 번호로 이동").setView(input)
                .setPositiveButton("이동", null).setNegativeButton("취소", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!targetDoc.equals(docId) || renderer == null) { dialog.dismiss(); return; }
            try {
                int requested = Integer.parseInt(input.getText().toString().trim());
                // Numbers are source page numbers from 1 to the PDF page count. parseInt throws
                // NumberFormatException, a subclass of IllegalArgumentException, so bad text lands
                // in the same catch as an out-of-range number.
                if (requested < 1 || requested > renderer.getPageCount()) throw new IllegalArgumentException();
                goToPage(requested - 1); dialog.dismiss();
            } catch (IllegalArgumentException failure) {
                input.setError("1부터 " + renderer.getPageCount() + "까지 입력하세요.");
            }
        }));
        dialog.show();
    }

    /**
     * The result comes back in onActivityResult as PICK_PDF and goes to importPdf.
     */
    private void pickPdf() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/pdf");
        startActivityForResult(i, PICK_PDF);
    }

    /** Handles a PDF opened with ACTION_VIEW from another app. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) handleIncomingPdf(intent);
    }

    private boolean handleIncomingPdf(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return false;
        Uri uri = intent.getData();
        if (uri == null || !"content".equals(uri.getScheme())
                || (intent.getType() != null && !"application/pdf".equalsIgnoreCase(intent.getType()))) return false;
        if (busy || textDraft != null) { toast("현재 작업을 마친 뒤 PDF를 다시 열어 주세요."); return true; }
        Bundle request = command("import"); request.putString("uri", uri.toString());
        // If a save had to finish first, the import is replayed afterwards; otherwise it runs now,
        // after a successful synchronous save.
        if (!deferUntilSaved(request) && saveCurrent()) importPdf(uri);
        return true;
    }

    /**
     * Every change to busy goes through here so the overlay follows it.
     */
    private void setBusy(boolean b) { busy = b; if (busyOverlay != null) busyOverlay.setVisibility(b ? View.VISIBLE : View.GONE); }

    /**
     * Export results are matched against what startExportPicker recorded; that bookkeeping is
     * cleared on every result, and an OK result for another code or a document no longer open is
     * refused. Library and image results use their own saved state. All other results need
     * RESULT_OK and a URI.
     */
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        int[] pages = null;
        if (req == EXPORT_FLATTENED_PDF || req == EXPORT_SELECTED_PDF || req == EXPORT_PDF || req == EXPORT_BACKUP) {
            boolean requestMatches = req == exportPickerRequest && docId != null && docId.equals(exportPickerDocument);
            pages = exportPickerPages; exportPickerPages = null; exportPickerRequest = -1; exportPickerDocument = null;
            // EXPORT_SELECTED_PDF is only valid with a non-empty page selection.
            if (req == EXPORT_SELECTED_PDF && (pages == null || pages.length == 0)) requestMatches = false;
            if (res == Activity.RESULT_OK && !requestMatches) { toast("열린 자료가 바뀌었습니다. 내보낼 자료에서 다시 시도해 주세요."); return; }
        }
        if (req == EXPORT_LIBRARY || req == PICK_LIBRARY) {
            if (res == Activity.RESULT_OK && data != null && data.getData() != null) {
                // libraryBackupIds is null when the whole library was chosen.
                if (req == EXPORT_LIBRARY) exportLibraryTo(data.getData(), libraryBackupIds);
                else restoreLibraryFrom(data.getData());
            }
            libraryBackupIds = null; return;
        }
        if (req == PICK_IMAGE) {
            String targetDoc = imagePickerDocument; int targetPage = imagePickerPage;
            imagePickerDocument = null; imagePickerPage = -1;
            if (res != Activity.RESULT_OK || data == null || data.getData() == null) return;
            // The image is refused when the reader moved to another document or page while the
            // picker was open.
            if (targetDoc == null || !targetDoc.equals(docId) || targetPage != pageIndex) {
                toast("그림을 넣을 쪽이 바뀌었습니다. 다시 선택해 주세요."); return;
            }
            insertImageFromUri(data.getData(), targetDoc, targetPage); return;
        }
        if (res != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (req == PICK_PDF) importPdf(uri);
        else if (req == EXPORT_PDF || req == EXPORT_FLATTENED_PDF || req == EXPORT_SELECTED_PDF) exportTo(uri, req != EXPORT_PDF, pages);
        else if (req == PICK_BACKUP) restoreBackup(uri);
        else if (req == EXPORT_BACKUP) exportBackup(uri);
    }

    /**
     * Control characters, slashes and backslashes become underscores, so "a/b.pdf" becomes
     * "a_b.pdf". Without a usable name the fallback file name is used.
     */
    private String displayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0).replaceAll("[\\p{Cntrl}/\\\\]", "_");
        } catch (Exception ignored) {}
        return "자료.pdf";
    }

    /**
     * Copies the content into a temp file while hashing it with SHA-256, checks that PdfRenderer
     * can open it with at least one page, then stores it as <hash>.pdf. The same content therefore
     * always gets the same id, so reimporting reuses the existing copy and its notes, and the temp
     * file is deleted. A known name with a different hash is only noted for a notice.
     */
    private void importPdf(Uri uri){
        String name=displayName(uri); setBusy(true);
        title.setText("PDF를 불러오는 중…");
        startDocumentTask(() -> {
            File copy=null;
            try{
                copy=File.createTempFile("import-",".tmp",docsDir());
                MessageDigest digest=MessageDigest.getInstance("SHA-256");
                try(InputStream in=getContentResolver().openInputStream(uri); FileOutputStream out=new FileOutputStream(copy)){
                    if(in==null)throw new Exception("파일을 열 수 없습니다");
                    byte[] buffer=new byte[65536]; int n;
                    while((n=in.read(buffer))!=-1){digest.update(buffer,0,n);out.write(buffer,0,n);}
                    // Flushes the copy to storage before it is checked and renamed.
                    out.getFD().sync();
                }
                try(ParcelFileDescriptor descriptor=ParcelFileDescriptor.open(copy,ParcelFileDescriptor.MODE_READ_ONLY);
                    PdfRenderer pdf=new PdfRenderer(descriptor)){
                    if(pdf.getPageCount()<=0)throw new IOException("페이지가 없는 PDF입니다.");
                }catch(SecurityException exception){throw new IOException("암호나 열람 제한이 있는 PDF입니다. 잠금이 없는 사본을 열어 주세요.",exception);}
                catch(IOException|IllegalArgumentException exception){
                    // A ZIP opened here by mistake gets a hint toward the restore menu instead of
                    // a generic read error.
                    throw new IOException(name.toLowerCase(Locale.ROOT).endsWith(".zip")?
                            "ZIP은 ‘편집용 ZIP 백업·복원 → ZIP에서 복원’으로 열어 주세요.":
                            "PDF 내용을 읽을 수 없습니다. 원본 파일이 다른 뷰어에서 열리는지 확인해 주세요.",exception);
                }
                StringBuilder hex=new StringBuilder();
                for(byte b:digest.digest())hex.append(String.format(Locale.US,"%02x",b&0xff));
                String id=hex.toString();
                DocumentOperations.prepareImport(docsDir(),id);
                File destination=docFile(id);
                boolean sameNameDifferentContent=false;
                try{
                    for(DocumentLibrary.Entry known:DocumentLibrary.list(docsDir(),getPreferences(MODE_PRIVATE))){
                        if(known.nameKnown&&name.equals(known.name)&&!id.equals(known.id)){
                            sameNameDifferentContent=true;
                            break;
                        }
                    }
                }catch(Exception ignored){/* a failed lookup only skips the same-name notice */}
                // An existing copy with this hash is kept as is, so its notes stay attached.
                if(destination.exists()){
                    if(!copy.delete())copy.deleteOnExit();
                }else if(!copy.renameTo(destination)){
                    throw new Exception("파일을 저장하지 못했습니다");
                }
                boolean duplicateName=sameNameDifferentContent;
                runOnUiThread(()->{
                    // When the activity is gone, the document is still recorded in the library so
                    // the import is not lost, but it is not opened.
                    if(isFinishing()||isDestroyed()||configurationDetached){remember(id,name,uri);return;}
                    setBusy(false);
                    if(!remember(id,name,uri)){
                        updateHeader();
                        toast("자료 목록에 기록하지 못했습니다. 저장 공간을 확인한 뒤 다시 열어 주세요");
                        return;
                    }
                    openStored(id);
                    if(duplicateName && id.equals(docId)){
                        new AlertDialog.Builder(this)
                            .setTitle("같은 이름의 다른 PDF")
                            .setMessage("내용이 달라 별도 자료로 열었습니다. 기존 자료와 필기는 그대로 보관됩니다.")
                            .setPositiveButton("확인",null).show();
                    }
                });
            }catch(Exception e){
                // The temp copy is removed; renameTo already moved it if the failure came later.
                if(copy!=null)copy.delete();
                String message=e.getMessage();
                runOnUiThread(()->{
                    if(isFinishing()||isDestroyed()||configurationDetached)return;
                    setBusy(false); updateHeader();
                    new AlertDialog.Builder(this).setTitle("PDF를 열지 못했어요")
                        .setMessage(name+"\n\n"+(message==null?
                            "파일 접근 권한과 저장 공간을 확인해 주세요.":message))
                        .setNegativeButton("닫기",null).setPositiveButton("다른 PDF 열기",(d,w)->pickPdf()).show();
                });
            }
        });
    }
    /**
     * Records the document in DocumentLibrary first, then keeps a separate "recent" list with the
     * newest entry first, no duplicate ids and at most 30 entries. For example, [B, A, C] becomes
     * [A, B, C] after remembering A. commit, unlike apply, returns whether the list was written.
     */
    private boolean remember(String id,String name,Uri uri){
        boolean recorded;
        try{recorded=DocumentLibrary.remember(getPreferences(MODE_PRIVATE),id,name,uri.toString());}
        catch(Exception e){return false;}
        if(!recorded)return false;
        JSONArray old=recent(), next=new JSONArray();
        JSONObject e=new JSONObject();
        try{e.put("id",id);e.put("name",name);e.put("original",uri.toString());}catch(Exception ignored){}
        next.put(e);
        for(int i=0;i<old.length()&&next.length()<30;i++){
            JSONObject o=old.optJSONObject(i);
            if(o!=null&&!id.equals(o.optString("id")))next.put(o);
        }
        return getPreferences(MODE_PRIVATE).edit().putString("recent",next.toString()).commit();
    }
    /**
     * Missing or unreadable JSON gives an empty list instead of an error.
     */
    private JSONArray recent(){try{return new JSONArray(getPreferences(MODE_PRIVATE).getString("recent","[]"));}catch(Exception e){return new JSONArray();}}
    private String nameFor(String id){
        try{return DocumentLibrary.nameFor(getPreferences(MODE_PRIVATE),id);}
        catch(Exception e){return "자료.pdf";}
    }
    private void showRecent(){showRecent(null);}
    /**
     * Lists library entries on a worker, then opens LibraryBrowser, or a short dialog when the
     * library is empty. restoreState rebuilds the browser's state after recreation.
     */
    private void showRecent(Bundle restoreState){
        Bundle command=command("library");
        command.putBundle("state",restoreState);
        if(deferUntilSaved(command))return;
        if(busy)return;
        if(!saveCurrent())return;
        setBusy(true);
        title.setText("자료 보관함 불러오는 중…");
        startDocumentTask(() -> {
            try{
                ArrayList<DocumentLibrary.Entry> values=DocumentLibrary.list(docsDir(),
                        getPreferences(MODE_PRIVATE));
                runOnUiThread(() -> {
                    if(isFinishing()||isDestroyed()||configurationDetached)return;
                    setBusy(false); updateHeader();
                    if(values.isEmpty()){
                        new AlertDialog.Builder(this).setTitle("아직 보관된 자료가 없어요")
                                .setMessage("PDF를 열면 이곳에서 다시 이어서 공부할 수 있어요.")
                                .setPositiveButton("PDF 열기",(d,w)->pickPdf())
                                .setNegativeButton("닫기",null).setNeutralButton("휴지통",(d,w)->showTrashBin()).show();
                        return;
                    }
                    currentLibrary=new LibraryBrowser(this,values,new LibraryBrowser.Actions(){
                        public void open(String id){openStored(id);}
                        public void pick(){pickPdf();}
                        public void manage(){showTrashBin();}
                        public void rename(String id,String proposed){renameLibraryItem(id,proposed);}
                        public void duplicate(String id,String proposed){duplicateLibraryItem(id,proposed);}
                        public void trash(String id){trashLibraryItem(id);}
                        public void trashBin(){showTrashBin();}
                        public void backup(String[] folderState){beginLibraryBackup(folderState);}
                    },restoreState); currentLibrary.show();
                });
            }catch(Exception e){runOnUiThread(()->{
                if(isFinishing()||isDestroyed()||configurationDetached)return;
                setBusy(false); updateHeader();
                toast("자료 목록을 불러오지 못했습니다. 기존 자료는 보존됩니다.");
            });}
        });
    }
    private SharedPreferences libraryLabelPrefs(){
        return getSharedPreferences(LibraryLabels.STORE,MODE_PRIVATE);
    }
    /**
     * Library work run off the UI thread. It returns the id to open afterwards, or null.
     */
    private interface LibraryJob{String run()throws Exception;}
    /**
     * Runs on the UI thread. It renames through DocumentLibrary, updates the header when the open
     * document was renamed, and reopens the library to show the new name.
     */
    private void renameLibraryItem(String id,String proposed){
        if(busy)return;
        try{
            if(!DocumentLibrary.rename(getPreferences(MODE_PRIVATE),id,proposed)){
                toast("이름을 저장하지 못했습니다.");
                return;
            }
            if(id.equals(docId)){ docName=nameFor(id); updateHeader(); }
            showRecent();
        }catch(Exception e){toast("이름을 바꾸지 못했습니다: "+e.getMessage());}
    }
    private void duplicateLibraryItem(String id,String proposed){
        Bundle command=command("duplicate");
        command.putString("id",id);
        command.putString("name",proposed);
        if(deferUntilSaved(command))return;
        if(busy)return;
        if(!saveCurrent())return;
        runLibraryJob("자료 복제 중…",()->DocumentOperations.duplicate(
                docsDir(),getPreferences(MODE_PRIVATE),libraryLabelPrefs(),id,proposed),true);
    }
    /**
     * The relay kind decides what follows: library_open opens the returned id, or the library when
     * it is null, and library_refresh reopens the library. drainOperations handles both before its
     * generic branch, so the success message passed here is not shown for them.
     */
    private void runLibraryJob(String message,LibraryJob job,boolean reopenLibrary){
        OperationRelay relay=this.operationRelay;
        long begin=relay.begin(reopenLibrary?"library_open":"library_refresh",docId);
        setBusy(true); title.setText(message);
        startDocumentTask(() -> {
            try{
                String currentId=job.run();
                relay.complete(begin,currentId,message,null);
            }catch(Exception|OutOfMemoryError e){
                relay.complete(begin,null,null,errorText(e));
            }
        },"beomnote-library");
    }
    /**
     * Also removes "last", so the next launch does not try to reopen a document that was just
     * moved away.
     */
    private void clearOpenDocument(){
        closeDocument(); docId=null; sourceFile=null; solutionPages=null; pages=new JSONObject(); pageIndex=0;
        inkView.clearHistoryContext(); inkView.setPage(null,new JSONArray());
        status.setText("— / — ▾"); updateHeader();
        getPreferences(MODE_PRIVATE).edit().remove("last").apply();
    }
    /**
     * Saves first; when the open document is trashed, it is closed before its files are moved.
     */
    private void trashLibraryItem(String id){
        if(busy)return;
        new AlertDialog.Builder(this).setTitle("자료를 휴지통으로 옮길까요?")
                .setMessage("PDF와 필기를 함께 보관합니다. 휴지통에서 다시 복원할 수 있어요.")
                .setNegativeButton("취소",null)
                .setPositiveButton("휴지통으로 이동",(d,w)->{
                    if(!saveCurrent())return;
                    if(id.equals(docId))clearOpenDocument();
                    runLibraryJob("휴지통으로 옮기는 중…",()->{
                        DocumentOperations.trash(docsDir(),getPreferences(MODE_PRIVATE),
                                libraryLabelPrefs(),id); return null;},false);
                }).show();
    }
    /**
     * Finishes earlier purges first, so the list shows only entries still in the trash. Picking an
     * entry offers restore or permanent deletion.
     */
    private void showTrashBin(){
        Bundle command=command("trash_menu");
        if(deferUntilSaved(command))return;
        if(busy)return;
        setBusy(true); startDocumentTask(() -> {
            try{
                DocumentOperations.finishPurges(docsDir());
                ArrayList<DocumentOperations.TrashEntry> values=DocumentOperations.trashEntries(docsDir());
                runOnUiThread(() -> {
                    if(isFinishing()||isDestroyed()||configurationDetached)return;
                    setBusy(false); updateHeader();
                    if(values.isEmpty()){
                        new AlertDialog.Builder(this).setTitle("휴지통")
                                .setMessage("휴지통이 비어 있어요.").setPositiveButton("확인",null).show();
                        return;
                    }
                    String[] labels=new String[values.size()];
                    for(int i=0;i<labels.length;i++){
                        labels[i]=values.get(i).name+" · "+
                                Formatter.formatShortFileSize(this,values.get(i).bytes);
                    }
                    new AlertDialog.Builder(this).setTitle("휴지통 · 복원할 자료")
                            .setItems(labels,(d,which)->{
                                DocumentOperations.TrashEntry selected=values.get(which);
                                new AlertDialog.Builder(this).setTitle("휴지통 자료")
                                        .setMessage(selected.name+" · "+formatSize(selected.bytes))
                                        .setNeutralButton("영구 삭제",(pd,pw)->confirmPurge(selected))
                                        .setNegativeButton("취소",null)
                                        .setPositiveButton("복원",(rd,rw)->{
                                            if(!saveCurrent())return;
                                            runLibraryJob("자료 복원 중…",()->DocumentOperations.restore(docsDir(),
                                                        getPreferences(MODE_PRIVATE),
                                                        libraryLabelPrefs(),selected.token),true);
                                        }).show();
                            }).setNegativeButton("닫기",null).show();
                });
            }catch(Exception e){runOnUiThread(()->{
                if(isFinishing()||isDestroyed()||configurationDetached)return;
                setBusy(false); updateHeader();
                toast("휴지통을 읽지 못했습니다: "+e.getMessage());
            });}
        },"beomnote-trash-list");
    }

    /**
     * Holds what the open worker created until the UI thread adopts it. close releases in reverse
     * order of opening (bitmap, notes, renderer, descriptor) and runs only when the result is not
     * adopted.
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

        void close() {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            if (notes != null) notes.close();
            if (pdf != null) try { pdf.close(); } catch (Exception ignored) {}
            if (fd != null) try { fd.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Deletes, restores or moves a solution page: builds a new layout, stores it, then adopts it.
     * If the shown page no longer exists, the screen moves to its anchor page. Otherwise it
     * redraws in place, handing the current bitmap and ink to loadSelectedPage. A move passes −1
     * for "up" and +1 for anything else.
     */
    private void manageSolutionPage(int oldPage, String opText) {
        Bundle op = command("manage_solution");
        op.putInt("page", oldPage); op.putString("manage", opText);
        if (deferUntilSaved(op)) return;
        if (busy || readOnlyMode || renderer == null || solutionPages == null || !saveCurrent()) return;
        try {
            SolutionPages next = "delete".equals(opText) ? solutionPages.remove(oldPage)
                : "restore".equals(opText) ? solutionPages.restore(oldPage)
                : solutionPages.move(oldPage, "up".equals(opText) ? -1 : 1);
            NoteStore.saveSolutionLayout(docsDir(), docId,
                    next.sourceCount(), next.json(), next.orderJson());
            int keep = next.contains(pageIndex) ? pageIndex : next.anchor(pageIndex);
            solutionPages = next; lastResumePage = -1;
            if (keep != pageIndex) goToPage(keep);
            else {
                Bitmap current = pageCache.get(pageIndex);
                if (current != null) pageCache.put(pageIndex, current); // keep the current page most recently used
                preparedInkPage = pageIndex; preparedJumpInk = inkView.getInk();
                // If the page cannot be shown from memory, it is rendered again in the background
                // with reload=true.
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
     * Tears down everything tied to the open document: the writer is retired, the note session
     * closes in the background, pending navigation and dialogs are cleared, documentGeneration is
     * raised so in-flight results are ignored, caches are emptied, and the renderer and descriptor
     * are closed. docId, sourceFile and solutionPages are left to callers.
     */
    private void closeDocument() {
        retireWriter(); pendingSave = null;
        NoteStore.Session oldSession = noteSession; noteSession = null;
        if (oldSession != null) {
            final ArrayList<Thread> waitFor;
            // Iterating a synchronized set needs its lock. The snapshot also leaves out the
            // closing thread itself, which startDocumentTask adds afterwards.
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
        // Raised before the queue is cleared, so a render finishing right now is discarded on the
        // UI thread.
        ++documentGeneration;
        pageRenderWorker.getQueue().clear();
        pageCache.clear();
        failedRenderPages.clear();
        pendingPageRenders.clear();
        if (renderer != null) { try { renderer.close(); } catch (Exception ignored) {}
            renderer = null; }
        if (sourceFd != null) { try { sourceFd.close(); } catch (Exception ignored) {}
            sourceFd = null; }
    }

    private void openStored(String id) { openStored(id, null); }

    /**
     * Opens a stored document in two phases. On the UI thread it saves and closes the current
     * document and records openingDocument and the generation. A worker opens the PDF and notes,
     * builds the layout, picks the start page and renders it. The result is adopted only if the
     * generation is unchanged. afterSuccess runs on success and failure alike; without it, success
     * ends restoring and drains results.
     */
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
        final int documentGeneration = this.documentGeneration;
        // The saved page applies only while restoring; ordinary opens use the page stored in
        // metadata.
        final int requestedPage = restoringReader ? restoringPage : -1;
        startDocumentTask(() -> {
            final OpenDocument document = new OpenDocument();
            try {
                document.fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                document.pdf = new PdfRenderer(document.fd);
                if (document.pdf.getPageCount() == 0) throw new IOException("페이지가 없는 PDF입니다");
                document.notes = NoteStore.openSession(docsDir(), id, document.pdf.getPageCount());
                document.metadata = document.notes.metadata();
                document.name = nameFor(id);
                boolean marksNotebook = document.metadata.optBoolean("notebook", false);
                document.layout = new SolutionPages(document.pdf.getPageCount(),
                    document.metadata.optJSONArray("solutionAnchors"),
                    document.metadata.optJSONArray("solutionOrder"), marksNotebook);
                // A requested page missing from the layout falls back to the metadata page. A
                // removed page that still exists in storage maps to its anchor, and anything else
                // to 0.
                int stored = requestedPage >= 0 && document.layout.contains(requestedPage) ? requestedPage
                        : document.metadata.optInt("page", 0);
                if (!document.layout.contains(stored))
                    stored = document.layout.exists(stored) ? document.layout.anchor(stored) : 0;
                document.page = stored;
                document.notes.page(stored);
                String tpl = marksNotebook || document.layout.isSolution(stored)
                        ? NotePaper.template(document.metadata, stored) : "blank";
                document.bitmap = renderBitmap(document.pdf,
                        document.layout.anchor(stored), document.layout.isSolution(stored), tpl);
            } catch (Exception | OutOfMemoryError e) {
                document.close();
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || configurationDetached
                            || documentGeneration != this.documentGeneration) return;
                    openingDocument = null; setBusy(false);
                    docId = null; sourceFile = null; inkView.clearHistoryContext();
                    inkView.setPage(null, new JSONArray()); updateHeader();
                    toast("PDF 열기 실패: " + errorText(e));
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
                    // The first page's bitmap seeds the cache, so showPage below finds it without
                    // another render.
                    pageCache.put(pageIndex, document.bitmap); trimPageCache();
                    editRevision = 0; queuedRevision = -1; queuedPage = -1; pendingSave = null;
                    // A fresh coordinator per document, continuing the stored sequence number; its
                    // callbacks are posted back to the UI thread.
                    saveCoordinator = new SaveCoordinator(
                            docsDir(), id, noteBudget, noteSequence,
                            task -> runOnUiThread(task),
                            this::onSaveResult);
                    installDetailLayer();
                    // A failed first display is thrown into the catch below, which closes the
                    // half-adopted document.
                    openingDocument = null; setBusy(false); if (!showPage()) throw new IOException("페이지를 표시할 수 없습니다");
                    saveFailed = false; saveFailureDetail = ""; setSaveStatus("자동 저장", 0xFF147D75);
                    getPreferences(MODE_PRIVATE).edit().putString("last", id).apply();
                    if (afterSuccess != null) afterSuccess.run();
                    else { restoringReader = false; drainOperations(operationOwner); }
                } catch (Exception | OutOfMemoryError e) {
                    openingDocument = null; setBusy(false); closeDocument();
                    docId = null; inkView.clearHistoryContext();
                    inkView.setPage(null, new JSONArray()); updateHeader();
                    toast("PDF 열기 실패: " + errorText(e));
                    if (afterSuccess != null) afterSuccess.run();
                }
            });
        }, "beomnote-open");
    }

    /**
     * The detail layer redraws sharp PDF content only for source pages of a textbook. Notebook and
     * solution pages have no PDF content of their own, so endFrame receives −1 for them.
     */
    private void installDetailLayer() {
        final PdfDetailLayer detail = detailLayer = new PdfDetailLayer(sourceFile, inkView);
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
                detail.endFrame(solutionPages.isSolution(pageIndex) ? -1 : pageIndex);
            }
        });
    }

    /**
     * Submits the visible ink of the current page and mirrors it into the note session or pages
     * map at once, so reads of that page see it before the write lands. The ticket, revision and
     * page are recorded for prepareCurrentSave and onSaveResult. It returns false after recording
     * a failure.
     */
    private boolean enqueueCurrentSave() {
        if (docId == null || renderer == null) return true;
        try {
            if (saveCoordinator == null) throw new IOException(
                    "필기 저장 작업을 시작할 수 없습니다.");
            JSONArray ink = inkView.getInk();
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

    /**
     * Ignores results for stale tickets, other pages or replaced coordinators. "Saved" appears
     * only when no edit happened after the ticket was queued, no ink is uncommitted, and the
     * coordinator reports it written: a ticket for revision 5 arriving after the user drew
     * revision 6 leaves the status at saving.
     */
    private void onSaveResult(SaveCoordinator.Ticket ticket, Throwable error) {
        SaveCoordinator coordinator = saveCoordinator;
        if (coordinator == null || pendingSave != ticket || ticket.page != pageIndex
                || !coordinator.isLatest(ticket)) return;
        if (error != null) { recordSaveFailure(error); return; }
        if (queuedRevision == editRevision && !inkView.hasUncommittedInk()
                && coordinator.isSaved(ticket)) {
            saveState.saved(docId, pageIndex); saveFailed = false; saveFailureDetail = "";
            setSaveStatus("✓ 저장됨", 0xFF147D75);
        }
    }

    /**
     * Skips queueing only when nothing is new: no uncommitted ink, and the save either was already
     * queued for this revision and page or is not needed. It never skips after a failure, so a
     * failed save is always retried.
     */
    private boolean prepareCurrentSave() {
        if (docId == null || renderer == null) return true;
        captureReaderView();
        boolean alreadyQueued = pendingSave != null && queuedPage == pageIndex
                && queuedRevision == editRevision;
        if (!inkView.hasUncommittedInk() && (alreadyQueued
                || (!saveFailed && !saveState.needsSave(docId, pageIndex)))
                && !saveFailed) return true;
        return enqueueCurrentSave();
    }

    /**
     * Commits the note session, then marks the page saved only when the pending ticket is for this
     * page and written. The resume position is recorded at the same time.
     */
    private void acknowledgeSave() throws Exception {
        if (noteSession != null) noteSession.committed();
        if (saveCoordinator == null || pendingSave == null
                || pendingSave.page != pageIndex || !saveCoordinator.isSaved(pendingSave)) return;
        saveState.saved(docId, pageIndex); saveFailed = false; saveFailureDetail = "";
        setSaveStatus("✓ 저장됨", 0xFF147D75); rememberReadingPosition();
    }

    /**
     * Synchronous save used before leaving a page or document: queue if needed, wait for the flush
     * on the calling thread, then acknowledge. Callers cancel their action when it returns false.
     */
    private boolean saveCurrent() {
        if (docId == null || renderer == null) return true;
        if (!prepareCurrentSave()) return false;
        try {
            // Waits until the queued save has been written.
            if (saveCoordinator == null) throw new IOException("필기 저장 작업을 확인할 수 없습니다.");
            saveCoordinator.flush(); acknowledgeSave(); return !saveFailed;
        } catch (Exception | OutOfMemoryError e) {
            recordSaveFailure(e); return false;
        }
    }

    /**
     * Goes through deferUntilSaved like any other action, so a retry during a background flush
     * waits for it.
     */
    private void retrySave() {
        Bundle op = command("retry");
        if (deferUntilSaved(op)) return;
        if (saveCurrent()) toast("필기를 저장했습니다");
    }

    /**
     * Sets the flag that makes saveCurrent return false and prepareCurrentSave force a new save.
     */
    private void recordSaveFailure(Throwable e) {
        saveFailed = true;
        saveFailureDetail = e instanceof OutOfMemoryError
                ? "필기를 저장할 메모리가 부족합니다. 다른 앱을 닫은 뒤 다시 저장해 주세요."
                : e.getMessage() == null ? "저장하지 못했습니다." : e.getMessage();
        setSaveStatus("저장 실패 · 다시 저장", 0xFFB42318);
        toast("필기 저장 실패: 상단을 눌러 다시 저장하세요");
    }

    /**
     * The failure colour passed by recordSaveFailure gets its own background; every other status
     * shares one.
     */
    private void setSaveStatus(String text, int color) {
        if (saveLabel == null) return;
        saveLabel.setText(text);
        saveLabel.setTextColor(color);
        saveLabel.setBackground(shape(color == 0xFFB42318 ? 0xFFFFEFED : 0xFFEDF6F1, 14));
        saveLabel.setContentDescription(text);
    }

    /**
     * Moves by reading-order position, not storage index; goToPage checks the resulting index with
     * contains.
     */
    private void changePage(int delta) {
        if (renderer == null || solutionPages == null) return; // ignore mid-load
        goToPage(solutionPages.at(solutionPages.position(pageIndex) + delta));
    }
    /**
     * Fast path: when the bitmap is cached and the ink is at hand (in the session, or prepared),
     * the switch happens at once. Otherwise the page is rendered in the background and goToPage
     * runs again when it is ready. If the page cannot be shown, the previous one is restored.
     */
    private void goToPage(int target) {
        Bundle op = command("page");
        op.putInt("page", target);
        if (deferUntilSaved(op)) return;
        if (busy || renderer == null || solutionPages == null
                || !solutionPages.contains(target) || target == pageIndex || !saveCurrent())
            return;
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
     * Falls back to the previous page. If even that cannot be shown, the document is closed and
     * the user is sent to the library.
     */
    private void restoreAfterFailedSwitch(int previous) {
        pageIndex = previous;
        if (showPage()) return;
        closeDocument(); docId = null; sourceFile = null; solutionPages = null;
        pages = new JSONObject(); pageIndex = 0; inkView.clearHistoryContext();
        inkView.setPage(null, new JSONArray()); updateHeader();
        toast("페이지를 표시할 메모리가 부족하거나 자료를 읽을 수 없어요. 최근 자료에서 다시 열어 주세요.");
    }
    /**
     * trimPageCache evicts the least recently used bitmaps while more than 128 are cached or
     * together they exceed 64 MiB (67,108,864 bytes).
     */
    private static final int MAX_PAGE_CACHE_ITEMS = 128;
    private static final long MAX_PAGE_CACHE_BYTES = 64L * 1024L * 1024L;

    /**
     * Confirms before appending a page after the current anchor. The anchor is captured now and
     * checked again on confirm.
     */
    private void confirmAddSolution() {
        if (busy || readOnlyMode || textDraft != null || docId == null || renderer == null) return;
        String targetDocument = docId;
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

    /**
     * Appends a blank solution or notebook page after the current anchor. The bitmap is rendered
     * before the layout is stored, so a render failure leaves storage untouched, and the paper
     * template is stored last. The new page gets the last storage index (12 pages stored gives
     * index 11) and opens with empty prepared ink.
     */
    private void addSolution() {
        if (deferUntilSaved(command("add_solution"))) return;
        if (busy || readOnlyMode || textDraft != null || docId == null || renderer == null || !saveCurrent()) return;
        int anchor = solutionPages.anchor(pageIndex);
        int previousPage = pageIndex;
        // A notebook page inherits the current page's paper; textbook solution pages start blank.
        String template = notebook ? paperTemplate(pageIndex) : "blank";
        try {
            SolutionPages updated = solutionPages.append(anchor);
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
            preparedJumpInk = new JSONArray();
            if (showPage()) {
                if (prepareCurrentSave()) toast(updated.label(inserted) + "을 추가했어요");
            } else {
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

    /**
     * Renders without paper lines, for callers that need only the plain page.
     */
    private Bitmap renderBitmap(PdfRenderer target, int sourceIndex, boolean solution)
            throws Exception {
        return renderBitmap(target, sourceIndex, solution, "blank");
    }

    /**
     * Scales by min(2, 2000 / long side, 1800 / short side). An A4 page of 595 by 842 points gives
     * min(2, 2.38, 3.03) = 2, so 1190 by 1684 px; a 2000 by 3000 page gives 0.667, so 1333 by
     * 2000. Solution pages use RGB_565, two bytes per pixel with no alpha, and get only the paper,
     * never PDF content.
     */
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
                // The bitmap is recycled on any failure, Error included, then the failure is
                // rethrown.
                rendered.recycle();
                throw failure;
            }
        }
    }

    /**
     * Neighbour pages come only from the preview cache. Previews already contain the page's ink,
     * because NeighborPagePreviews.render receives it, so the ink passed here is empty.
     */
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

    /**
     * Needs both a cached bitmap and the page's ink. Ink comes from the prepared hand-off, the
     * pages map or the session's in-memory copy. With a session but no ink in memory it returns
     * null, so the caller loads in the background. Prepared ink is cleared whenever a page is
     * returned.
     */
    private InkView.ContinuousPage loadSelectedPage(int targetIndex) {
        if (renderer == null || docId == null || !solutionPages.contains(targetIndex)) return null;
        Bitmap bitmap = pageCache.get(targetIndex);
        if (bitmap == null || bitmap.isRecycled()) return null;
        JSONArray ink;
        if (preparedInkPage == targetIndex && preparedJumpInk != null) {
            ink = preparedJumpInk;
        } else if (noteSession == null) {
            ink = pages.optJSONArray(String.valueOf(targetIndex));
        } else {
            ink = noteSession.peekPage(targetIndex);
        }
        if (ink == null && noteSession != null) return null;
        preparedInkPage = -1;
        preparedJumpInk = null;
        return new InkView.ContinuousPage(
                bitmap, ink == null ? new JSONArray() : ink);
    }

    /**
     * Records how to switch once the page is ready and sets busy. If the page already failed,
     * requestPageRender returns at once, so the failure is reported here instead of leaving busy
     * set.
     */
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
        if (failedRenderPages.contains(targetIndex)) {
            pendingJump = -1;
            setBusy(false);
            updateHeader();
            toast("쪽을 읽지 못했습니다. 자료를 다시 열어 주세요.");
        }
    }

    /**
     * Skips when nothing is open, the page is invalid, a preview exists (unless this page is the
     * pending jump), it failed before, or a render is running. The worker reads the ink, reuses a
     * cached bitmap or opens its own PdfRenderer on a new descriptor, since PdfRenderer is not
     * thread-safe, then builds a preview. The UI thread caches the result and completes a pending
     * jump.
     */
    private void requestPageRender(int targetIndex) {
        if (renderer == null || docId == null || sourceFile == null
                || !solutionPages.contains(targetIndex)
                || ((pendingJump != targetIndex)
                && neighborPreviews.get(targetIndex) != null)
                || failedRenderPages.contains(targetIndex)
                || pendingPageRenders.contains(targetIndex)) return;
        File target = sourceFile;
        int generation = documentGeneration;
        NoteStore.Session session = noteSession;
        // The bitmap is captured now, so the worker can reuse it and the UI side knows never to
        // recycle it.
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
                    if (existing != null && !existing.isRecycled()) {
                        rendered = existing;
                    } else {
                        ParcelFileDescriptor fd = ParcelFileDescriptor.open(target,
                                ParcelFileDescriptor.MODE_READ_ONLY);
                        PdfRenderer localRenderer;
                        try {
                            localRenderer = new PdfRenderer(fd);
                        } catch (Throwable failure) {
                            // The constructor failed, so the renderer never owned the descriptor
                            // and it is closed here.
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
                    if (isFinishing() || isDestroyed() || configurationDetached
                            || generation != documentGeneration) {
                        // A stale result is dropped. The bitmap captured from the cache is never
                        // recycled because the cache may still hold it.
                        if (finished != null && finished != existing && !finished.isRecycled()) {
                            finished.recycle();
                        }
                        if (finishedPreview != null && !finishedPreview.isRecycled()) {
                            finishedPreview.recycle();
                        }
                        return;
                    }
                    // Stale results above keep their entry in pendingPageRenders, but
                    // closeDocument or applyPaperTemplate clears that set whenever the generation
                    // changes.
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
                            // Hands over the ink read on the worker, so goToPage's fast path finds
                            // both bitmap and ink.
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
                        // The failure is remembered for this document, so the page is not
                        // requested again until it closes.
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
            // Only thrown after shutdownNow in onDestroy; the entry and any pending jump are
            // undone.
            pendingPageRenders.remove(targetIndex);
            if (pendingJump == targetIndex) {
                pendingJump = -1;
                setBusy(false);
                updateHeader();
            }
        }
    }

    /**
     * Renders the pages before and after in reading order. Positions past either end are filtered
     * by requestPageRender through contains.
     */
    private void prefetchAdjacent() {
        if (renderer == null || solutionPages == null) return;
        int position = solutionPages.position(pageIndex);
        requestPageRender(solutionPages.at(position - 1));
        requestPageRender(solutionPages.at(position + 1));
    }

    /**
     * Sums the bitmaps and evicts from the least recently used end, keeping at least one. With
     * 1190 by 1684 ARGB pages of 8,015,840 bytes each, a ninth bitmap makes 72.1 MB, above the
     * 67.1 MB limit, so eviction stops at eight (64.1 MB). Evicted bitmaps are only removed from
     * the map, not recycled.
     */
    private void trimPageCache() {
        long bytes = 0L;
        for (Bitmap value : pageCache.values()) {
            if (!value.isRecycled()) bytes += value.getByteCount();
        }
        Iterator<Map.Entry<Integer, Bitmap>> iterator = pageCache.entrySet().iterator();
        while (iterator.hasNext()
                && pageCache.size() > 1
                && (pageCache.size() > MAX_PAGE_CACHE_ITEMS
                || bytes > MAX_PAGE_CACHE_BYTES)) {
            Bitmap evicted = iterator.next().getValue();
            iterator.remove();
            if (!evicted.isRecycled()) bytes -= evicted.getByteCount();
        }
    }

    /**
     * Called by InkView when scrolling brings another page into focus. It saves, then swaps in the
     * page's bitmap and ink at the given top offset without a full redisplay. A page not yet
     * loaded is requested with continuous=true. It returns true only when the switch happened.
     */
    private boolean activateContinuousPage(int targetIndex, float top) {
        if (busy || renderer == null || docId == null
                || !solutionPages.contains(targetIndex)) return false;
        if (targetIndex == pageIndex) return true;
        Bundle request = command("continuous");
        request.putInt("page", targetIndex);
        request.putFloat("top", top);
        if (deferUntilSaved(request)) return false;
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

    /**
     * A notebook at position 2 of 5 shows "노트 3 / 5 ▾". Textbook source index 4 of 120 shows "쪽 탐색
     * 5 / 120 ▾". A solution page shows its own label.
     */
    private String pageCaption() {
        if (notebook) {
            return "노트 " + (solutionPages.position(pageIndex) + 1)
                    + " / " + solutionPages.count() + " ▾";
        }
        return (solutionPages.isSolution(pageIndex)
                ? solutionPages.label(pageIndex)
                : "쪽 탐색  " + (pageIndex + 1) + " / " + solutionPages.sourceCount()) + " ▾";
    }

    /**
     * Full redisplay of pageIndex: loads bitmap and ink, reattaches the scrolling provider, sets
     * history context and page, then restores this page's stored viewport after layout.
     * restoringViewport is held across setPage, so the view-change callback does not overwrite the
     * stored viewport. It returns false when data is not loaded or InkView throws.
     */
    private boolean showPage() {
        if (renderer == null) return false;
        InkView.ContinuousPage selected = loadSelectedPage(pageIndex);
        if (selected == null) return false;
        float[] viewport = readerPreferences.viewport(docId, pageIndex);
        viewportRestoreToken++;
        try {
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

    /**
     * Shows the app name with no document and the document name otherwise, then refreshes every
     * control.
     */
    private void updateHeader(){title.setText(docId == null ? getString(R.string.app_name) : docName); refreshControls();}

    /**
     * Six presets in a grid: two columns below 360 dp, otherwise three. For the highlighter a
     * neutral button shows the opacity as a percentage, 80 of 255 being 31%. Picking a colour
     * passes remember=true, so it becomes the first quick slot.
     */
    private void chooseColor() {
        String[] names = {"검정", "빨강", "파랑", "초록", "노랑", "분홍"};
        int[] colors = {0xFF212D41, 0xFFD84B4B, 0xFF356DCF, 0xFF258466, 0xFFFFDB42, 0xFFED6E9B};
        int current = "highlighter".equals(activeTool) ? highlighterColor : penColor;
        int columns = getResources().getConfiguration().screenWidthDp < 360 ? 2 : 3;
        GridLayout grid = new GridLayout(this); grid.setColumnCount(columns); grid.setPadding(dp(8), dp(8), dp(8), dp(16));
        ScrollView scroll = new ScrollView(this); scroll.addView(grid, new FrameLayout.LayoutParams(-1, -2));
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("highlighter".equals(activeTool) ? "형광펜 색상" : InkView.isShapeTool(activeTool) ? "도형 색상" : "펜 색상").setView(scroll).setNegativeButton("취소", null);
        if ("highlighter".equals(activeTool)) b.setNeutralButton("농도 " + Math.round(markerOpacity * 100f / 255f) + "%", (d, i) -> chooseMarkerOpacity());
        AlertDialog dialog = b.create();
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER);
            item.setPadding(dp(10), dp(9), dp(10), dp(9)); item.setBackground(ripple(Color.WHITE, 10)); item.setSelected(colors[i] == current);
            item.setContentDescription(names[i] + (colors[i] == current ? ", 선택됨" : "")); item.setClickable(true); item.setFocusable(true);
            // Index 4 is the yellow preset, so its check mark uses dark text.
            TextView dot = label(colors[i] == current ? "✓" : "", 17, i == 4 ? INK : Color.WHITE, true);
            dot.setGravity(Gravity.CENTER); dot.setBackground(shape(colors[i], 22)); item.addView(dot, new LinearLayout.LayoutParams(dp(40), dp(40)));
            TextView caption = label(names[i], 12, INK, false); caption.setGravity(Gravity.CENTER); item.addView(caption, margins(-2,-2,0,6,0,0));
            // Item i goes to row i / columns and column i % columns with equal weight: with 3
            // columns, item 4 lands in row 1, column 1.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(i / columns), GridLayout.spec(i % columns, 1f)); params.width = 0; params.setGravity(Gravity.FILL); params.height = -2; item.setMinimumHeight(dp(78));
            grid.addView(item, params); item.setOnClickListener(v -> { applyDrawingColor(colors[index], true); dialog.dismiss(); });
        }
        dialog.show();
    }

    /**
     * Builds a draft from a tap. replaceIndex of 0 or more means editing existing text: its box
     * width, colour and size are copied and its original JSON is kept, so draft.matches can notice
     * when it changed meanwhile. The size is snapped to the nearest TEXT_SIZES entry, so 0.044
     * becomes index 2.
     */
    private void showTextEntry(float x, float y, int replaceIndex, String replaceText) {
        if (readOnlyMode) return;
        TextDraft draft = new TextDraft();
        draft.document = docId; draft.page = pageIndex; draft.x = x; draft.y = y; draft.index = replaceIndex;
        draft.boxWidth = replaceIndex >= 0 ? inkView.getTextBoxWidth(replaceIndex) : 0f;
        draft.text = replaceText == null ? "" : replaceText; draft.selectionStart = draft.selectionEnd = draft.text.length();
        draft.color = replaceIndex >= 0 ? inkView.getTextColor(replaceIndex) : penColor;
        float size = replaceIndex >= 0 ? inkView.getTextSize(replaceIndex) : TEXT_SIZES[1];
        for (int i = 1; i < TEXT_SIZES.length; i++) if (Math.abs(TEXT_SIZES[i] - size) < Math.abs(TEXT_SIZES[draft.size] - size)) draft.size = i;
        JSONObject old = replaceIndex >= 0 ? inkView.getInk().optJSONObject(replaceIndex) : null;
        draft.original = old != null ? old.toString() : null;
        showTextEntry(draft);
    }

    /**
     * Opens the inline editor for a draft, one at a time, between beginTextEntry and
     * finishTextEntry. apply returns an error message to keep the editor open, or null once the
     * text is placed. It refuses when the document or page changed or the target text was altered.
     * dismissed clears all draft state.
     */
    private void showTextEntry(TextDraft d) {
        if (inlineTextEditor != null || isFinishing() || isDestroyed()) return;
        textDraft = d; inkView.beginTextEntry();
        InlineTextEditor editor = new InlineTextEditor(this, inkView, d, new InlineTextEditor.Handler() {
            @Override public String apply(String value, int selection, int sizeIndex, boolean sizeExplicit) {
                if (docId == null || !d.matches(docId, pageIndex, inkView.getInk()))
                    return "편집한 위치가 바뀌었습니다. 글을 복사한 뒤 다시 열어 주세요.";
                // Existing text keeps its own size unless the draft says a size was chosen
                // explicitly.
                float textSize = d.index >= 0 && !d.sizeExplicit
                        ? inkView.getTextSize(d.index) : TEXT_SIZES[sizeIndex];
                if (!inkView.canPlaceText(d.x, d.y, d.index, value, textSize, d.boxWidth))
                    return "글을 줄이거나 서식에서 크기를 줄여 주세요.";
                inkView.putText(d.x, d.y, d.index, value, selection, textSize, d.boxWidth);
                return null;
            }
            @Override public void dismissed() {
                textDraft = null; draftInput = null; inlineTextEditor = null; inkView.finishTextEntry();
            }
        });
        inlineTextEditor = editor; draftInput = editor.input(); editor.show();
    }

    private void exportBackup(Uri out){exportBackup(out, false);}

    /**
     * The bar and the edit button show only in lasso mode on an editable document with a selection
     * or a clipboard. With nothing selected, the copy button becomes paste and the other two hide.
     */
    private void updateLassoTools(){
        if (inkView == null || lassoEditButton == null) return;
        int selected = inkView.lassoSelectionSize(); boolean clipboard = inkView.hasLassoClipboard();
        boolean visible = !readOnlyMode && docId != null && "lasso".equals(activeTool) && (selected > 0 || clipboard);
        if (floatingSelectionBar != null) {
            floatingSelectionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            selectionCopy.setText(selected > 0 ? "복사" : "붙여넣기");
            selectionDelete.setVisibility(selected > 0 ? View.VISIBLE : View.GONE);
            selectionMore.setVisibility(selected > 0 ? View.VISIBLE : View.GONE);
            positionSelectionBar();
        }
        lassoEditButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            lassoEditButton.caption.setText(selected > 0 ? "선택 편집 · " + selected + " ▾" : "붙여넣기");
            lassoEditButton.setContentDescription(selected > 0
                ? selected + "개 필기의 복사·크기·색상·삭제 메뉴" : "이 쪽에 복사한 필기 붙여넣기");
        }
    }

    /**
     * Without a selection it pastes the clipboard directly. Otherwise a menu of six actions opens,
     * the last only when a clipboard exists. Each choice re-checks document, page and tool, since
     * the menu may outlive them.
     */
    private void showLassoActions(){
        if (busy || renderer == null || !"lasso".equals(activeTool)) return;
        if (inkView.lassoSelectionSize() <= 0) {
            if (inkView.hasLassoClipboard() && !inkView.pasteLasso())
                toast("이 쪽에 들어가지 않아 붙여넣지 못했습니다.");
            return;
        }
        String expected = docId; int expectedPage = pageIndex;
        ArrayList<String> items = new ArrayList<>();
        Collections.addAll(items, "복사 · 다른 자료에도 붙여넣기", "같은 쪽에 복제",
                "크기 변경", "색 바꾸기", "선택한 필기 삭제");
        if (inkView.hasLassoClipboard()) items.add("복사해 둔 필기 붙여넣기");
        new AlertDialog.Builder(this).setTitle("선택한 필기 " + inkView.lassoSelectionSize() + "개")
                .setItems(items.toArray(new String[0]), (d, which) -> {
                    if (busy || !expected.equals(docId) || expectedPage != pageIndex || !"lasso".equals(activeTool)) return;
                    if (which == 0 && inkView.copyLasso())
                        toast("다른 자료나 새 노트에서도 선택 도구로 붙여넣을 수 있어요.");
                    if (which == 1 && !inkView.duplicateLasso()) toast("이 쪽에 들어가지 않아 복제하지 못했습니다.");
                    if (which == 2) new AlertDialog.Builder(this).setTitle("선택한 필기 크기")
                            .setItems(new String[] {"절반으로 · 50%", "조금 작게 · 80%",
                                    "조금 크게 · 125%", "두 배로 · 200%"}, (d2, scale) -> {
                                if (expected.equals(docId) && expectedPage == pageIndex
                                        && !inkView.scaleLasso(new float[] {0.5f, 0.8f, 1.25f, 2f}[scale]))
                                    toast("페이지 경계나 크기 한도에 닿아 바꾸지 않았어요.");
                            }).setNegativeButton("취소", null).show();
                    if (which == 3) new AlertDialog.Builder(this).setTitle("선택한 필기 색")
                            .setItems(new String[] {"검정", "빨강", "파랑", "초록", "노랑", "분홍"}, (d2, color) -> {
                                if (expected.equals(docId) && expectedPage == pageIndex)
                                    inkView.recolorLasso(new int[] {0xFF212D41, 0xFFD84B4B, 0xFF356DCF,
                                            0xFF258466, 0xFFFFDB42, 0xFFED6E9B}[color]);
                            }).setNegativeButton("취소", null).show();
                    if (which == 4 && inkView.deleteLasso())
                        toast("선택한 필기를 지웠어요 · 되돌리기로 복구");
                    if (which == 5 && !inkView.pasteLasso())
                        toast("이 쪽에 들어가지 않아 붙여넣지 못했습니다.");
                }).setNegativeButton("닫기", null).show();
    }

    /**
     * Tools without a width, such as the eraser, switch back to the pen after a width is chosen.
     */
    private void chooseWidth() {
        new AlertDialog.Builder(this).setTitle("필기 굵기").setSingleChoiceItems(WIDTH_NAMES, widthChoice,
                (d, which) -> {
                    widthChoice = which;
                    getPreferences(MODE_PRIVATE).edit().putInt("widthChoice", which).apply();
                    inkView.setWidth(WIDTH_VALUES[which]);
                    selectTool(InkView.isShapeTool(activeTool) ? activeTool
                            : "highlighter".equals(activeTool) ? "highlighter" : "pen");
                    d.dismiss();
                }).setNegativeButton("취소", null).show();
    }

    /**
     * Current-document backup runs a preflight check before explaining limits. The save picker
     * goes through startExportPicker, so the result is matched to this document.
     */
    private void chooseBackupAction(){
        String[] items = {"현재 자료 ZIP 백업", "현재 자료 ZIP 복원", "보관함 전체 백업",
                "여러 자료 백업 ZIP 복원"};
        new AlertDialog.Builder(this).setTitle("편집용 ZIP 백업·복원").setItems(items, (d,which)->{
            if(which==0){
                if(renderer==null||docId==null){toast("먼저 백업할 PDF를 열어 주세요");return;}
                try { BackupEngine.preflight(sourceFile, getCacheDir()); }
                catch (IOException e) { new AlertDialog.Builder(this).setTitle("백업 전 확인")
                    .setMessage(e.getMessage()).setPositiveButton("닫기", null).show(); return; }
                boolean saved = !saveFailed;
                new AlertDialog.Builder(this).setTitle("다시 편집할 수 있는 ZIP")
                    .setMessage((saved ? "" : "앱 내부 저장이 실패했지만 현재 화면의 필기로 백업을 시도할 수 있습니다. 저장할 곳의 여유 공간을 확인해 주세요.\n\n")
                        + "원본 PDF, 풀이 쪽, 모든 필기와 책갈피를 ZIP에 담습니다. PDF 크기: "
                        + Formatter.formatShortFileSize(this, sourceFile.length()) + ".\n\n"
                        + "기기에는 임시 공간이 필요합니다. PDF 최대 512 MiB, 필기 전체 96 MiB(쪽당 24 MiB)까지 백업합니다. 풀이 쪽이 있거나 큰 교재라면 받는 기기의 "
                        + getString(R.string.app_name) + "도 최신 버전으로 업데이트해 주세요. 원본과 다른 이름으로 저장해 주세요.")
                    .setPositiveButton("백업 파일 저장", (dialog,n)->{
                        Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("application/zip");
                        // Drops a trailing ".pdf" in any case: "lecture.PDF" suggests
                        // "lecture_필기백업.zip".
                        i.putExtra(Intent.EXTRA_TITLE,docName.replaceAll("(?i)\\.pdf$","")+"_필기백업.zip");
                        startExportPicker(i,EXPORT_BACKUP);
                    }).setNegativeButton("취소",null).show();
            } else if(which==1){
                new AlertDialog.Builder(this).setTitle("백업 파일 복원")
                    .setMessage("이 앱에서 만든 필기 백업 ZIP을 선택하세요. 앱 이름이 바뀌기 전에 만든 ZIP도 열 수 있어요. 기존 자료를 덮어쓰지 않고 별도의 복원본으로 추가합니다. 복원한 필기는 자료 보관함에서 복원본을 열어 확인하세요.")
                    .setPositiveButton("파일 선택", (dialog,n)->{
                        Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*");
                        startActivityForResult(i,PICK_BACKUP);
                    }).setNegativeButton("취소",null).show();
            } else if(which==2) beginLibraryBackup(null);
            else pickLibraryBackup();
        }).setNegativeButton("닫기",null).show();
    }

    // One archive for recovery, separate from PDF export: it keeps the PDF source, ink,
    // page templates, solution-page state and bookmarks together.
    private void exportBackup(Uri uri, boolean existingDestination) {
        // existingDestination true is the recovery path after a failed in-app save: no deferral
        // and no save, and savedFirst stays false. Metadata is built on the UI thread. The worker
        // collects page ink from the session or pages map, then lets the visible ink override its
        // page, so unsaved strokes on screen go into the ZIP. Only the recovery path completes
        // with a message, which triggers the warning dialog.
        if (!existingDestination) {
            Bundle destinationRequest = command("export_backup");
            destinationRequest.putString("uri", uri.toString());
            destinationRequest.putBoolean("recover_backup", true);
            if (deferUntilSaved(destinationRequest)) return;
        }
        if (busy || docId == null || sourceFile == null) return;
        final boolean savedFirst = !existingDestination && saveCurrent();
        final OperationRelay relay = operationRelay;
        final long ticket = relay.begin("backup_saved", docId);
        try {
            final Context appContext = getApplicationContext();
            final File docs = docsDir();
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            final String id = docId, name = docName;
            final File source = sourceFile;
            final NoteStore.Session session = noteSession;
            final JSONObject savedPages = pages;
            final int visiblePage = pageIndex;
            final JSONArray visibleInk = inkView.getInk();
            final SolutionPages solution = solutionPages;
            JSONObject meta = new JSONObject().put("page", visiblePage)
                    .put("notebook", notebook)
                    .put("pageTemplates", new JSONObject(pageTemplates.toString()));
            // Solution layout is included only when extra pages exist beyond the PDF's own pages.
            if (solution.storageCount() > solution.sourceCount()) {
                meta.put("solutionAnchors", solution.json()).put("solutionOrder", solution.orderJson());
            }
            meta.put("bookmarks", bookmarkSnapshotForBackup());
            setBusy(true); title.setText(savedFirst ? "현재 문서를 백업하는 중…" : "현재 화면의 필기를 복구용 ZIP에 담는 중…");
            startDocumentTask(() -> {
                try {
                    JSONObject pageInk = session == null ? new JSONObject() : session.materializePages(null);
                    if (session == null) for (Iterator<String> it = savedPages.keys(); it.hasNext();) {
                        String key = it.next();
                        pageInk.put(key, savedPages.getJSONArray(key));
                    }
                    pageInk.put(String.valueOf(visiblePage), visibleInk);
                    meta.put("pages", pageInk);
                    ExportDestinationGuard.check(appContext, prefs, docs, uri);
                    BackupEngine.exportDocument(appContext, uri, source, name, meta);
                    LibraryArchive.markDocumentBackup(appContext, id);
                    relay.complete(ticket, uri.toString(), savedFirst ? null : "선택한 위치에 복구용 ZIP을 저장했습니다. 앱 내부 저장은 아직 실패 상태입니다. 저장 공간을 확인하고 상단의 다시 저장을 눌러 주세요.", null);
                } catch (Exception | OutOfMemoryError e) {
                    relay.complete(ticket, uri.toString(), null, errorText(e) + "\n\n다른 이름이나 위치로 다시 시도해 주세요. 저장이 중단됐다면 선택한 파일을 확인해 주세요.");
                }
            }, "beomnote-document-backup");
        } catch (Exception | OutOfMemoryError e) {
            relay.complete(ticket, uri.toString(), null, "백업 실패: " + errorText(e));
        }
    }

    // Restores a single-document backup as a new library entry; existing documents stay unchanged.
    private void restoreBackup(Uri source) {
        // The "restored" result carries the new id and drainOperations opens it. A failure after
        // the files were created still passes that id along with the error.
        Bundle command = command("restore_backup");
        command.putString("uri", source.toString());
        if (deferUntilSaved(command)) return;
        if (busy || !saveCurrent()) return;
        final Context appContext = getApplicationContext();
        final File docs = docsDir();
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        final OperationRelay relay = operationRelay;
        final long ticket = relay.begin("restored", docId);
        setBusy(true); title.setText("백업을 확인하고 복원하는 중…");
        startDocumentTask(() -> {
            String restoredId = null;
            try {
                BackupEngine.RestoreResult result = BackupEngine.restoreDocument(appContext, source, docs);
                restoredId = result.id;
                String pdfUri = Uri.fromFile(new File(docs, result.id + ".pdf")).toString();
                if (!DocumentLibrary.remember(prefs, result.id, result.name, pdfUri))
                    throw new IOException("복원 파일은 생성됐지만 자료 목록에 기록하지 못했습니다. 저장 공간을 확인해 주세요.");
                relay.complete(ticket, result.id, "기존 자료를 보존하고 복원본을 추가했습니다.", null);
            } catch (Exception | OutOfMemoryError e) {
                relay.complete(ticket, restoredId, null, errorText(e) + "\n\n기존 자료는 변경되지 않았습니다.");
            }
        }, "beomnote-document-restore");
    }

    private void registerRestored(BackupEngine.RestoreResult result) {
        if (remember(result.id, result.name, Uri.fromFile(docFile(result.id)))) {
            openStored(result.id);
            if (result.id.equals(docId)) toast(result.collision ? "기존 자료를 보존하고 복원본을 추가했습니다" : "백업을 복원했습니다");
            else toast("복원본이 최근 자료에 추가됐습니다. 저장 상태를 확인해 주세요");
        } else {
            new AlertDialog.Builder(this).setTitle("복원본 목록 등록 실패")
                    .setMessage("복원 파일은 생성됐지만 최근 자료 목록에 기록하지 못했습니다. 저장 공간을 확인한 뒤 다시 시도해 주세요. 기존 자료는 변경되지 않았습니다.")
                    .setPositiveButton("다시 등록", (d, i) -> registerRestored(result)).setNegativeButton("닫기", null).show();
        }
    }


    /**
     * Item 0 picks pages in the navigator, item 1 keeps the original text, item 2 flattens it to
     * images.
     */
    private void askExport() {
        if (renderer == null) { toast("먼저 PDF를 열어 주세요"); return; }
        final String exporting = docId;
        String[] choices = {"제출할 쪽만 고르기", "전체 · 원문 검색 유지", "전체 · 원문을 이미지로"};
        new AlertDialog.Builder(this).setTitle("어떤 PDF를 보낼까요?").setItems(choices, (d, i) -> {
            if (!exporting.equals(docId)) { toast("자료가 바뀌었습니다. 다시 선택해 주세요."); return; }
            if (i == 0) showPageNavigator(true);
            else showPdfShareChoice(i == 2, null);
        }).setNegativeButton("취소", null).show();
    }

    void askExportPages(int[] pages) {
        if (renderer == null || docId == null || pages == null || pages.length == 0) return;
        // Route the selected pages through the same direct-share/file-save chooser as the other PDF outputs.
        try { showPdfShareChoice(true, PdfExporter.checked(pages, solutionPages)); }
        catch (IOException e) { toast(e.getMessage()); }
    }

    // Lets the user either share the PDF directly or save it to a file.
    private void showPdfShareChoice(boolean flatten, int[] pages) {
        if (renderer == null || docId == null) return;
        final String exporting = docId;
        // Copied so that later changes to the caller's array cannot change what is exported.
        final int[] selected = pages == null ? null : pages.clone();
        new AlertDialog.Builder(this)
                .setTitle(selected == null ? "PDF 보내기" : "선택한 " + selected.length + "쪽 보내기")
                .setItems(new String[]{"바로 보내기", "파일로 저장"}, (d, which) -> {
                    if (!exporting.equals(docId)) return;
                    if (which == 0) sharePdfDirect(flatten, selected);
                    else confirmExport(flatten, selected);
                })
                .setNegativeButton("닫기", null)
                .show();
    }

    /**
     * Builds a PDF to share on a worker. Ink comes from the session, or the pages map limited to
     * the selection. The visible page's ink is added only when that page is exported: with pages
     * {3, 7} selected and page 5 shown, the screen ink is left out.
     */
    private void sharePdfDirect(boolean flatten, int[] pages) {
        Bundle command = command("share");
        command.putBoolean("flat", flatten); command.putIntArray("selected", pages);
        if (deferUntilSaved(command)) return;
        if (busy || renderer == null || docId == null || !saveCurrent()) return;
        final OperationRelay relay = operationRelay; final long ticket = relay.begin("pdf_share", docId);
        try {
            final Context appContext = getApplicationContext();
            final File source = sourceFile; final String name = docName; final SolutionPages included = solutionPages;
            final int[] selected = pages == null ? null : PdfExporter.checked(pages.clone(), included);
            final boolean includeVisible = selected == null || java.util.stream.IntStream.of(selected).anyMatch(p -> p == pageIndex);
            final NoteStore.Session session = noteSession;
            final JSONObject snapshot = this.pages; final JSONObject book = paperSettings(); final int visible = pageIndex; final JSONArray visibleInk = inkView.getInk();
            setBusy(true); title.setText("보낼 PDF 만드는 중…");
            startDocumentTask(() -> {
                try {
                    JSONObject map = session == null ? new JSONObject() : session.materializePages(selected);
                    if (session == null) {
                        if (selected == null) for (Iterator<String> it = snapshot.keys(); it.hasNext();) { String k = it.next(); map.put(k, snapshot.getJSONArray(k)); }
                        else for (int p : selected) { String k = String.valueOf(p); if (snapshot.has(k)) map.put(k, snapshot.getJSONArray(k)); }
                    }
                    if (includeVisible) map.put(String.valueOf(visible), visibleInk);
                    // The progress callback is empty; only the final result is reported.
                    Uri shareFile = DirectPdfShare.create(appContext, source, map, selected, included, book, name, flatten, (done, total) -> {});
                    relay.complete(ticket, shareFile.toString(), null, null);
                } catch (Exception | OutOfMemoryError e) {
                    relay.complete(ticket, null, null, "보낼 PDF를 만들지 못했습니다: " + errorText(e));
                }
            }, "beomnote-pdf-share");
        } catch (Exception | OutOfMemoryError e) {
            relay.complete(ticket, null, null, "보낼 쪽을 확인해 주세요: " + errorText(e));
        }
    }

    // Checks the selection size, then asks where to save the library backup ZIP.
    private void beginLibraryBackup(String[] documentIds) {
        Bundle command = command("library_backup");
        command.putStringArray("ids", documentIds);
        if (deferUntilSaved(command)) return;
        if (busy || !saveCurrent()) return;
        // Null means the whole library. A list must hold 1 to LibraryArchive.MAX_DOCUMENTS ids.
        if (documentIds != null && (documentIds.length == 0 || documentIds.length > LibraryArchive.MAX_DOCUMENTS)) {
            toast("백업할 자료를 1~100개 선택해 주세요");
            return;
        }
        final String[] selected = documentIds == null ? null : documentIds.clone();
        String last = lastBackupLabel(LibraryArchive.lastBackup(this, null));
        new AlertDialog.Builder(this)
                .setTitle(selected == null ? "보관함 전체 백업" : "선택한 자료 " + selected.length + "개 백업")
                .setMessage("PDF·필기·그림·양식·과목·고정 상태를 묶어 저장합니다. 한 번에 최대 100개 자료, 백업 파일과 압축을 푼 자료가 각각 2 GiB까지 가능합니다. 휴지통 자료는 따로 복원한 뒤 선택하세요.\n\n마지막 백업: " + last)
                .setNegativeButton("취소", null)
                .setPositiveButton("저장 위치 선택", (d, which) -> {
                    // This is kept in a field until the result for EXPORT_LIBRARY arrives. It is
                    // cleared when no app can handle the intent.
                    libraryBackupIds = selected;
                    Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                            .putExtra(Intent.EXTRA_TITLE, "범노트_자료백업.zip");
                    try { startActivityForResult(create, EXPORT_LIBRARY); }
                    catch (ActivityNotFoundException e) { libraryBackupIds = null; toast("파일을 저장할 앱이 없습니다."); }
                }).show();
    }

    /**
     * Zero or below means no backup yet; otherwise a short date and time in the device locale.
     */
    private String lastBackupLabel(long time) {
        if (time <= 0) return "아직 없음";
        DateFormat format = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT);
        return format.format(new Date(time));
    }


    /**
     * Saves first, so the picked archive is restored on top of written ink.
     */
    private void pickLibraryBackup() {
        if (deferUntilSaved(command("pick_library"))) return;
        if (busy || !saveCurrent()) return;
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        try { startActivityForResult(open, PICK_LIBRARY); }
        catch (ActivityNotFoundException e) { toast("백업을 선택할 앱이 없습니다."); }
    }

    /**
     * Counts documents before exporting, for the message. The library_saved result falls through
     * to the generic completion dialog in drainOperations.
     */
    private void exportLibraryTo(Uri destination, String[] documentIds) {
        Bundle command = command("export_library");
        command.putString("uri", destination.toString());
        command.putStringArray("ids", documentIds);
        if (deferUntilSaved(command)) return;
        if (busy || !saveCurrent()) return;
        final Context appContext = getApplicationContext();
        final File docs = docsDir(); final SharedPreferences prefs = getPreferences(MODE_PRIVATE); final SharedPreferences labels = libraryLabelPrefs();
        final String[] selected = documentIds == null ? null : documentIds.clone(); final OperationRelay relay = operationRelay; final long ticket = relay.begin("library_saved", docId);
        setBusy(true); title.setText("자료 백업 준비 중…");
        startDocumentTask(() -> {
            try {
                ExportDestinationGuard.check(appContext, prefs, docs, destination);
                int count = selected == null ? DocumentLibrary.list(docs, prefs).size() : selected.length;
                LibraryArchive.export(appContext, destination, docs, prefs, labels, selected, (d, t) -> {});
                relay.complete(ticket, destination.toString(), count + "개 자료를 편집용 백업에 저장했습니다. 여러 자료 백업 ZIP 복원에서 다시 불러올 수 있어요.", null);
            } catch (Exception | OutOfMemoryError e) {
                relay.complete(ticket, destination.toString(), null, "자료 백업 실패: " + errorText(e));
            }
        }, "beomnote-library-backup");
    }

    /**
     * Restores every document in the archive as a separate copy. The message counts them, and the
     * library_restored result opens a dialog that leads to the library.
     */
    private void restoreLibraryFrom(Uri archive){
        Bundle command=command("restore_library"); command.putString("uri",archive.toString());
        if(deferUntilSaved(command))return;
        if(busy||!saveCurrent())return;
        Context app=getApplicationContext(); File dir=docsDir();
        SharedPreferences prefs=getPreferences(MODE_PRIVATE);
        SharedPreferences labels=libraryLabelPrefs();
        OperationRelay relay=operationRelay; long operation=relay.begin("library_restored",docId);
        setBusy(true);title.setText("자료 백업 확인 중…");
        startDocumentTask(()->{try{String message=LibraryArchive.restore(app,
                    archive,dir,prefs,labels,(position,total)->{}).documents.size()
                    +"개 자료를 별도 사본으로 복원했습니다. 기존 자료는 그대로입니다.";
                relay.complete(operation,null,message,null);
            }catch(Exception|OutOfMemoryError error){relay.complete(operation,null,null,"자료 복원 실패: "+errorText(error));}
        },"beomnote-library-restore");
    }

    // 저장 공간 측정은 백그라운드 작업에서 하고, 결과 다이얼로그만 UI 스레드에서 띄운다.
    private void showStorage(){
        if(busy)return;
        setBusy(true);
        startDocumentTask(()->{try{
            // Finishes earlier purges first, so the sizes leave out trash that is already being
            // deleted.
            DocumentOperations.finishPurges(docsDir());
            LibraryStorage.Snapshot snapshot=LibraryStorage.measure(docsDir());
                runOnUiThread(()->{if(isFinishing()||isDestroyed()||configurationDetached)return;
                    setBusy(false);updateHeader();
                    new AlertDialog.Builder(this)
                        .setTitle("저장 공간 · 자료 "+snapshot.documents+"개")
                        .setMessage("자료 합계 "+formatSize(snapshot.totalBytes)+"\n"
                                +"PDF "+formatSize(snapshot.pdfBytes)+"\n"
                                +"필기·그림 "+formatSize(snapshot.inkBytes)+"\n"
                                +"휴지통 "+formatSize(snapshot.trashBytes)+"\n"
                                +"기타 "+formatSize(snapshot.otherBytes)
                                +"\n\n마지막 자료 백업: "
                                +lastBackupLabel(LibraryArchive.lastBackup(this,null)))
                        .setPositiveButton("휴지통 정리",(d,w)->showTrashBin())
                        .setNeutralButton("자료 백업",(d,w)->beginLibraryBackup(null))
                        .setNegativeButton("닫기",null).show();});
            }catch(Exception error){runOnUiThread(()->{if(!isFinishing()&&!isDestroyed()&&!configurationDetached){
                setBusy(false);updateHeader();toast("저장 공간을 확인하지 못했습니다.");}
            });}
        },"beomnote-storage");
    }

    private String formatSize(long bytes){return Formatter.formatShortFileSize(this,bytes);}

    // 삭제 전에 자료 이름과 크기를 보여 주고, 확인되면 그 토큰의 휴지통 항목만 지운다.
    private void confirmPurge(DocumentOperations.TrashEntry entry){
        new AlertDialog.Builder(this).setTitle("이 자료를 영구 삭제할까요?")
                .setMessage(entry.name+" · "+formatSize(entry.bytes)
                        +"\n\n휴지통의 PDF와 필기를 지웁니다. 이 동작은 되돌릴 수 없습니다.")
                .setNegativeButton("취소",null)
                .setPositiveButton("영구 삭제",(d,w)-> {
                    if(busy||!saveCurrent())return;
                    runLibraryJob("휴지통 자료 지우는 중…",()->{
                        // The cover of the deleted entry is also forgotten, so the library shows
                        // no image for it.
                        DocumentOperations.purge(docsDir(),entry.token);
                        LibraryCovers.forget(getApplicationContext(),entry.id);
                        return null;
                    },false);
                })
                .show();
    }

    /**
     * Summarises what will be exported, then opens the save picker with a suffix that reflects the
     * choice. The request code chosen here later decides flattening in onActivityResult. A
     * selection list shows at most 8 labels followed by "…".
     */
    private void confirmExport(boolean flat,int[] selectedSlotsOrNull){
        String selectedDoc=docId;
        String message=flat
                ?"교재 원문은 이미지로, 직접 쓴 답안은 확대해도 선명한 선으로 담습니다. 원문 글자 검색과 원래 전자서명은 유지되지 않습니다."
                :"기존 원문을 보존하고 필기를 선명한 선으로 더합니다. 검색·복사는 원본에서 가능한 경우에 유지됩니다. 암호화·전자서명 PDF와 필기한 페이지에 기존 PDF 주석이 있는 경우에는 사용할 수 없습니다.";
        String pageChoice;
        if(selectedSlotsOrNull==null){
            // Example: 120 textbook pages plus 3 solution pages reads "교재 120쪽 + 풀이 3쪽".
            pageChoice=notebook?("노트 "+solutionPages.count()+"쪽"):("교재 "+solutionPages.sourceCount()+"쪽"
                +(solutionPages.count()>solutionPages.sourceCount()?" + 풀이 "+(solutionPages.count()-solutionPages.sourceCount())+"쪽":""));
        }else{
            StringBuilder selectedLabels=new StringBuilder();
            for(int i=0;i<Math.min(8,selectedSlotsOrNull.length);i++){
                if(i!=0)selectedLabels.append(", ");
                selectedLabels.append(solutionPages.label(selectedSlotsOrNull[i]));
            }
            if(selectedSlotsOrNull.length>8)selectedLabels.append(" …");
            pageChoice=selectedLabels+" · 선택 "+selectedSlotsOrNull.length+"쪽";
        }
        new AlertDialog.Builder(this)
                .setTitle(selectedSlotsOrNull==null?"전체 PDF 내보내기":"선택한 쪽만 제출")
                .setMessage(pageChoice+"\n\n"+message
                        +"\n\n일반 PDF 뷰어에서 볼 수 있는 제출본입니다. 필기를 계속 편집하려면 ZIP으로 백업하세요.")
                .setPositiveButton("저장 위치 선택",(d,w)->{
                    if(!selectedDoc.equals(docId)){toast("자료가 바뀌었습니다. 다시 선택해 주세요.");return;}
                    Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("application/pdf");
                    String suffix=selectedSlotsOrNull!=null?"_제출_"+selectedSlotsOrNull.length+"쪽.pdf"
                            :(flat?"_필기_이미지.pdf":"_필기.pdf");
                    i.putExtra(Intent.EXTRA_TITLE,docName.replaceAll("(?i)\\.pdf$","")+suffix);
                    startExportPicker(i,selectedSlotsOrNull!=null?EXPORT_SELECTED_PDF:(flat?EXPORT_FLATTENED_PDF:EXPORT_PDF),selectedSlotsOrNull);
                })
                .setNegativeButton("취소",null).show();
    }

    /**
     * Writes the export to the picked URI on a worker. flat goes through exportSelected, which
     * also takes the selection; otherwise the whole document is exported with its original text.
     * The visible page's ink replaces the stored copy only when that page is exported, and the
     * destination is checked before writing.
     */
    private void exportTo(Uri out,boolean flat,int[] selectedSlotsOrNull){
        Bundle command=command("export");
        command.putString("uri",out.toString()); command.putBoolean("flat",flat);
        command.putIntArray("selected",selectedSlotsOrNull);
        if(deferUntilSaved(command))return;
        if(busy||docId==null||sourceFile==null||!saveCurrent())return;
        OperationRelay relay=operationRelay; long operation=relay.begin("pdf_saved",docId);
        Context app; SharedPreferences prefs; File dir; Uri source; SolutionPages pages;
        JSONObject paper; int[] selected;
        NoteStore.Session exportSession; JSONObject exportPages; int current; JSONArray ink;
        try{app=getApplicationContext(); prefs=getPreferences(MODE_PRIVATE); dir=docsDir();
            source=Uri.fromFile(sourceFile); pages=solutionPages; paper=paperSettings();
            selected=selectedSlotsOrNull==null?null:PdfExporter.checked(selectedSlotsOrNull.clone(),pages);
            exportSession=noteSession; exportPages=this.pages; current=pageIndex;
            ink=inkView.getInk();
            setBusy(true);title.setText("PDF를 내보내는 중…");
            startDocumentTask(()->{try{
                // 노트 세션이 없으면 저장된 페이지 필기를 모으고, 현재 쪽은 화면의 필기로 채운다.
                JSONObject saved=exportSession==null?new JSONObject():exportSession.materializePages(selected);
                if(exportSession==null){
                    if(selected==null){
                        Iterator<String> it=exportPages.keys();
                        while(it.hasNext()){String k=it.next(); saved.put(k,exportPages.getJSONArray(k));}
                    }else for(int slot:selected){
                        String k=String.valueOf(slot); if(exportPages.has(k))saved.put(k,exportPages.getJSONArray(k));
                    }
                }
                // Without a selection every page is exported, so the current page always counts as
                // included.
                boolean wrote=selected==null; if(selected!=null)for(int slot:selected)if(slot==current)wrote=true;
                if(wrote)saved.put(String.valueOf(current),ink);
                ExportDestinationGuard.check(app,prefs,dir,out);
                PdfExporter.Progress progress=(done,totalPages)->{};
                if(flat)PdfExporter.exportSelected(app,source,out,saved,selected,pages,paper,progress);
                else PdfExporter.export(app,source,out,saved,pages,paper,progress);
                relay.complete(operation,out.toString(),null,null);
            }catch(Exception|OutOfMemoryError error){
                relay.complete(operation,out.toString(),null,errorText(error)+"\n\n저장이 중단됐다면 선택한 파일을 확인하고 다른 이름이나 위치로 다시 시도해 주세요.");
            }},"beomnote-pdf-save");
        }catch(Exception|OutOfMemoryError error){
            relay.complete(operation,out.toString(),null,"내보내기 실패: "+errorText(error));
        }
    }

    private void startExportPicker(Intent i,int requestCode){startExportPicker(i,requestCode,null);}

    private void startExportPicker(Intent i,int requestCode,int[] selectedSlotsOrNull){
        // 요청 상태를 먼저 기록하고, 선택기를 열지 못하면 되돌린다.
        exportPickerPages=selectedSlotsOrNull==null?null:selectedSlotsOrNull.clone();
        exportPickerDocument=docId;
        exportPickerRequest=requestCode;
        try{startActivityForResult(i,requestCode);}
        catch(ActivityNotFoundException e){exportPickerDocument=null;exportPickerRequest=-1;exportPickerPages=null;
            toast("파일을 저장할 앱을 찾을 수 없습니다.");}
    }

    private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}

    // 저장한 파일을 다른 앱으로 보낼지 묻는다.
    private void showShareResult(Uri savedFile,boolean complete){
        new AlertDialog.Builder(this)
                .setTitle(complete?"편집용 ZIP을 저장했어요":"필기가 보이는 PDF를 저장했어요")
                .setMessage(complete
                        ?"다른 기기의 "+getString(R.string.app_name)+"에서 ‘ZIP에서 복원’을 선택하면 필기를 이어 쓸 수 있어요."
                        :"상대방은 일반 PDF 뷰어에서 원문과 필기를 함께 볼 수 있어요.")
                .setNegativeButton("닫기",null)
                .setPositiveButton(complete?"ZIP 보내기":"PDF 보내기",(d,w)->{
                    Intent share=new Intent(Intent.ACTION_SEND).setType(complete?"application/zip":"application/pdf");
                    share.putExtra(Intent.EXTRA_STREAM,savedFile);
                    // ClipData plus the read flag grant the receiving app access to the URI.
                    share.setClipData(ClipData.newRawUri(complete?"편집용 ZIP":"필기 PDF",savedFile));
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try{startActivity(Intent.createChooser(share,complete?"편집용 ZIP 보내기":"필기 PDF 보내기"));
                    }catch(ActivityNotFoundException|SecurityException error){
                        toast("공유 창을 열지 못했어요. 내 파일에서 저장한 파일을 보내 주세요.");}
                }).show();
    }

    // 저장 작성기를 떼어 내 백그라운드에서 닫고, 보류된 저장이 없을 때만 닫기 오류를 알린다.
    private void retireWriter(){
        SaveCoordinator writerToClose=saveCoordinator; saveCoordinator=null;
        if(writerToClose==null)return;
        // The document id and deferral state are captured now, because they can change before the
        // close finishes.
        OperationRelay relay=operationRelay; String doc=docId; boolean hadDeferredUiSave=deferredSave!=null;
        startDocumentTask(()->{try{writerToClose.close();}
            catch(IOException error){
                if(!hadDeferredUiSave){
                    relay.complete(relay.begin("save_error",doc),null,null,errorText(error));
                }
            }
        },"beomnote-close-writer");
    }

    /**
     * Detaches the relay and marks this instance detached before retiring the writer, so results
     * finishing during the change queue for the next instance. Running threads are handed over
     * inherited ones first, then this instance's, without duplicates.
     */
    @Override public Object onRetainNonConfigurationInstance(){
        InkView.HistoryState history=null;
        try{if(inkView!=null)history=inkView.captureHistory();
        }catch(OutOfMemoryError memory){
            // 편집 기록을 담지 못하면 기록 없이 넘긴다.
        }
        operationRelay.detach(operationOwner);
        configurationDetached=true;
        retireWriter();
        // 이어받은 작업과 진행 중인 문서 작업을 중복 없이 함께 넘긴다.
        ArrayList<Thread> retainedTaskOrder=new ArrayList<>(inheritedTasks);
        synchronized(documentTasks){
            for(Thread task:documentTasks)if(!retainedTaskOrder.contains(task))retainedTaskOrder.add(task);
        }
        return new ReaderRetained(history,retainedTaskOrder,pendingImage,operationRelay,deferredSave);
    }

    /**
     * Queues the current save without waiting for it, and flushes reader positions; a failed flush
     * only shows a toast.
     */
    @Override protected void onPause(){
        inkView.endInputSession();
        prepareCurrentSave();
        if(readerPreferences!=null){
            try{readerPreferences.flush();}catch(IOException error)
            {toast("읽던 위치를 저장하지 못했습니다");}
        }
        super.onPause();
    }

    /**
     * Leaving waits for pending saves. If the save fails, the screen stays open until a retry
     * succeeds.
     */
    @Override public void onBackPressed(){
        if(deferUntilSaved(command("exit")))return;
        if(busy){toast("작업이 끝날 때까지 기다려 주세요");return;}
        if(saveCurrent()){super.onBackPressed();return;}
        new AlertDialog.Builder(this)
            .setTitle("필기를 저장하지 못했습니다")
            .setMessage("앱을 닫기 전에 저장 공간을 확인하고 다시 저장해 주세요. 저장에 성공할 때까지 현재 화면을 유지합니다.")
            .setPositiveButton("다시 저장",(d,w)->retrySave())
            .setNegativeButton("계속 편집",null).show();
    }

    /**
     * Closes the document first, then shuts the render pool down, so queued renders are dropped
     * and later submissions are rejected.
     */
    @Override protected void onDestroy(){
        operationRelay.detach(operationOwner);
        if(toolOptionsDialog!=null)toolOptionsDialog.dismiss();
        if(currentLibrary!=null)currentLibrary.dismiss();
        if(inlineTextEditor!=null)inlineTextEditor.close();
        closeDocument();pageRenderWorker.shutdownNow();
        if(readerPreferences!=null)try{readerPreferences.close();}catch(IOException ignored){}
        super.onDestroy();
    }

    /** Stroked 24x24 line icon, scaled to fit and centered in the view. */
    private static class AppIcon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String name;
        private int tint;
        AppIcon(Context c, String name, int tint) { super(c); this.name = name; this.tint = tint; }
        void setTint(int tint) { this.tint = tint; invalidate(); }
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            // For a 40 by 30 view, k = 30 / 24 = 1.25 and the drawing shifts 5 px right to stay
            // centred.
            float k = Math.min(getWidth(), getHeight()) / 24f;
            c.save();
            c.translate((getWidth() - 24f * k) / 2f, (getHeight() - 24f * k) / 2f);
            c.scale(k, k);
            paint.setColor(tint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            Path path = new Path();
            // An unknown name draws nothing.
            switch (name) {
                case "brand":
                    path.moveTo(4, 5); path.cubicTo(7, 3.5f, 9.5f, 4, 12, 5.7f); path.cubicTo(14.5f, 4, 17, 3.5f, 20, 5);
                    path.lineTo(20, 18.5f); path.cubicTo(17, 17, 14.5f, 17.4f, 12, 19); path.cubicTo(9.5f, 17.4f, 7, 17, 4, 18.5f); path.close();
                    c.drawPath(path, paint); c.drawLine(12, 6, 12, 19, paint); break;
                case "finger": path.moveTo(9, 14); path.lineTo(9, 5); path.cubicTo(9, 2, 13, 2, 13, 5); path.lineTo(13, 12); path.cubicTo(18, 9, 21, 12, 20, 16); path.lineTo(19, 20); path.lineTo(11, 20); path.lineTo(5, 14); path.cubicTo(4, 11, 7, 11, 9, 14); c.drawPath(path, paint); break;
                case "library": path.moveTo(4, 6); path.lineTo(4, 19); path.lineTo(20, 19); path.lineTo(20, 9); path.lineTo(11, 9); path.lineTo(9, 6); path.close(); c.drawPath(path, paint); c.drawLine(7, 13, 17, 13, paint); break;
                case "open": path.moveTo(2.5f, 7); path.lineTo(2.5f, 18.5f); path.lineTo(20.5f, 18.5f); path.lineTo(21.5f, 9); path.lineTo(11, 9); path.lineTo(9, 6.5f); path.lineTo(3, 6.5f); path.close(); c.drawPath(path, paint); break;
                case "recent": c.drawCircle(12, 12, 8.5f, paint); c.drawLine(12, 7, 12, 12, paint); c.drawLine(12, 12, 15.5f, 14, paint); break;
                case "pen": path.moveTo(4, 19.5f); path.lineTo(5.2f, 15); path.lineTo(16.4f, 3.8f); path.lineTo(20.2f, 7.6f); path.lineTo(9, 18.8f); path.close(); c.drawPath(path, paint); c.drawLine(14.7f, 5.5f, 18.5f, 9.3f, paint); break;
                case "highlight": path.moveTo(4, 18); path.lineTo(6, 13.5f); path.lineTo(15.8f, 3.7f); path.lineTo(20.3f, 8.2f); path.lineTo(10.5f, 18); path.close(); c.drawPath(path, paint); c.drawLine(3, 21, 13, 21, paint); break;
                case "eraser": path.moveTo(4, 13); path.lineTo(13.5f, 3.5f); path.lineTo(20.5f, 10.5f); path.lineTo(11, 20); path.lineTo(6, 20); path.lineTo(3, 17); path.close(); c.drawPath(path, paint); c.drawLine(8, 9, 15, 16, paint); c.drawLine(11, 20, 21, 20, paint); break;
                case "undo": path.moveTo(9, 7); path.lineTo(4, 11); path.lineTo(9, 15); c.drawPath(path, paint); path.reset(); path.moveTo(5, 11); path.lineTo(14, 11); path.cubicTo(20, 11, 21, 16, 18, 19); c.drawPath(path, paint); break;
                case "redo": path.moveTo(15, 7); path.lineTo(20, 11); path.lineTo(15, 15); c.drawPath(path, paint); path.reset(); path.moveTo(19, 11); path.lineTo(10, 11); path.cubicTo(4, 11, 3, 16, 6, 19); c.drawPath(path, paint); break;
                case "color": c.drawCircle(12, 12, 8.5f, paint); paint.setStyle(Paint.Style.FILL); c.drawCircle(8, 9, 1.3f, paint); c.drawCircle(12, 7, 1.3f, paint); c.drawCircle(16, 9.5f, 1.3f, paint); c.drawCircle(8.5f, 14, 1.3f, paint); break;
                case "width": c.drawLine(4, 6, 20, 6, paint); paint.setStrokeWidth(3); c.drawLine(4, 12, 20, 12, paint); paint.setStrokeWidth(5); c.drawLine(4, 19, 20, 19, paint); break;
                case "shapes": c.drawRect(3.5f, 11.5f, 12.5f, 20.5f, paint); path.moveTo(9, 9.5f); path.lineTo(19.5f, 3); path.lineTo(18.4f, 9.1f); path.moveTo(19.5f, 3); path.lineTo(13.3f, 2.8f); c.drawPath(path, paint); break;
                case "lasso": path.moveTo(6, 15); path.cubicTo(-1, 6, 15, 0, 20, 8); path.cubicTo(25, 17, 10, 21, 5, 15); path.cubicTo(1, 12, 9, 11, 8, 16); path.cubicTo(8, 18, 7, 20, 4, 21); c.drawPath(path, paint); break;
                case "clear": path.moveTo(5, 5); path.lineTo(15, 5); path.lineTo(19, 9); path.lineTo(19, 20); path.lineTo(5, 20); path.close(); c.drawPath(path, paint); c.drawLine(9, 12, 15, 17, paint); c.drawLine(15, 12, 9, 17, paint); break;
                case "text": c.drawLine(4, 5, 20, 5, paint); c.drawLine(12, 5, 12, 19, paint); c.drawLine(8, 19, 16, 19, paint); break;
                case "export": path.moveTo(5, 13); path.lineTo(5, 19.5f); path.lineTo(19, 19.5f); path.lineTo(19, 13); c.drawPath(path, paint); c.drawLine(12, 3.5f, 12, 14, paint); c.drawLine(8.5f, 7, 12, 3.5f, paint); c.drawLine(15.5f, 7, 12, 3.5f, paint); break;
                case "backup": path.moveTo(4, 5); path.lineTo(20, 5); path.lineTo(20, 20); path.lineTo(4, 20); path.close(); c.drawPath(path, paint); c.drawLine(8, 3, 16, 3, paint); c.drawLine(8, 11, 16, 11, paint); c.drawLine(12, 8, 12, 16, paint); break;
                case "empty": path.moveTo(6, 3); path.lineTo(15, 3); path.lineTo(19, 7); path.lineTo(19, 21); path.lineTo(6, 21); path.close(); c.drawPath(path, paint); c.drawLine(9, 11, 16, 11, paint); c.drawLine(9, 14, 16, 14, paint); c.drawLine(9, 17, 14, 17, paint); break;
            }
            c.restore();
        }
    }

    /**
     * Rail tool button with an icon, caption and optional colour dot. Buttons with requiresFile
     * ignore taps until a document is open, and every one ignores taps while busy.
     */
    private class RailButton extends LinearLayout {
        final String key; final AppIcon icon; final TextView caption; final boolean requiresFile; final View colorDot;
        RailButton(String key, String text, boolean requiresFile, Runnable click) {
            super(MainActivity.this); this.key = key; this.requiresFile = requiresFile;
            setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(compactTools ? 8 : 12), 0, dp(compactTools ? 8 : 10), 0);
            setMinimumHeight(dp(BeomStyle.TOUCH_TARGET_DP)); setBackground(ripple(Color.TRANSPARENT, 12));
            setContentDescription(text); setClickable(true); setFocusable(true);
            icon = new AppIcon(MainActivity.this, key, 0xFF60777A);
            addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22)));
            caption = label(text, 13, 0xFF52686B, false); caption.setMaxLines(2);
            caption.setEllipsize(TextUtils.TruncateAt.END);
            // Compact rows size captions to their text; the rail gives them the remaining width.
            LinearLayout.LayoutParams lp = margins(compactTools ? -2 : 0, -2, compactTools ? 5 : 10,0, 0, 0);
            if (!compactTools) lp.weight = 1;
            addView(caption, lp);
            colorDot = new View(MainActivity.this); colorDot.setVisibility(View.GONE);
            addView(colorDot, new LinearLayout.LayoutParams(dp(13), dp(13)));
            setOnClickListener(v -> {if (!busy && (!requiresFile || renderer != null)) click.run(); });
        }
        void selected(boolean selected) {
            setSelected(selected); setBackground(ripple(selected ? BeomStyle.SELECTED_TOOL : Color.TRANSPARENT, 12));
            icon.setTint(selected ? BeomStyle.ACCENT_STRONG : 0xFF60777A);
            caption.setTextColor(selected ? 0xFF125E56 : 0xFF52686B);
            caption.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
        /**
         * Shows the colour dot; it stays hidden until the first call.
         */
        void showColor(int color) {
            GradientDrawable drawable = shape(color, 7); drawable.setStroke(dp(1), 0xFFC3D1CC); colorDot.setBackground(drawable); colorDot.setVisibility(View.VISIBLE);
        }
        /**
         * Dims to 0.38 and disables, so a disabled button ignores taps.
         */
        void available(boolean available) { setAlpha(available ? 1f : .38f); setEnabled(available); }
    }
}
