package kr.co.garrano.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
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
    private static final int PICK_PDF = 101;
    private static final int EXPORT_PDF = 102;
    private static final int PICK_BACKUP = 103;
    private static final int EXPORT_BACKUP = 104;
    private static final int EXPORT_FLATTENED_PDF = 105;
    private static final int EXPORT_SELECTED_PDF = 106;
    private static final int PICK_IMAGE = 107;
    private static final int EXPORT_LIBRARY = 108;
    private static final int PICK_LIBRARY = 109;
    /**
     * 64 MiB (64 × 1024 × 1024 bytes) of rendered page bitmaps.
     */
    private static final long MAX_RENDER_CACHE_BYTES = 67108864L;
    private static final String PREF = "reader";
    private static final String TEXT_DRAFT_STATE = "unconfirmed_text_draft_v1";
    /**
     * Index-aligned with SHAPE_NAMES.
     */
    private static final String[] SHAPE_TOOLS = {"shape-line", "shape-arrow", "shape-rect"};
    private static final String[] SHAPE_NAMES = {"직선", "화살표", "사각형"};
    /**
     * Index-aligned with WIDTH_VALUES. widthChoice indexes both arrays, and its default of 1
     * selects the middle entry.
     */
    private static final String[] WIDTH_NAMES = {"가늘게", "보통", "굵게"};
    private static final float[] WIDTH_VALUES = {0.002f, 0.004f, 0.008f};
    private static final float[] TEXT_SIZES = {0.025f, 0.035f, 0.045f};
    private static final int BG = 0xfff2f6f4, RAIL = 0xfffafcfb, INK = 0xff203337, ACCENT = 0xff167b70, MUTED = 0xff566d70;

    private PdfRenderer renderer;
    private ParcelFileDescriptor sourceFd;
    private InkView inkView;
    private FrameLayout pageArea;
    private LinearLayout toolbar;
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
    private InlineTextEditor inlineTextEditor;
    private EditText draftInput;
    private TextDraft textDraft;
    private PdfDetailLayer detailLayer;
    private RailButton widthButton;
    private RailButton penButton, highlighterButton, eraserButton, textButton, shapeButton, lassoButton, lassoEditButton, fingerButton, undoButton, redoButton, clearButton, exportButton;
    private View toolChrome;
    private TextSearchDialog currentSearch;
    private DocumentTextSearch documentText;
    private LibraryBrowser currentLibrary;
    private NavigatorDialog pageNavigator;
    private AlertDialog toolOptionsDialog;
    private int markerOpacity = 80;
    private String activeTool = "pen";
    private int lastShape = -1;
    private int penColor = Color.rgb(33, 45, 65);
    private int highlighterColor = 0xffffdb42;
    private int widthChoice = 1;
    private boolean fingerWriting, focusMode, zoomLocked, compactTools, eraseOnlyHighlights;
    private boolean busy;
    private boolean notebook;
    private int pageIndex;
    private JSONObject pages = new JSONObject(), legacyBookmarks;
    private File sourceFile;
    private String docId, docName, openingDocument;
    private boolean restoringReader = true;
    private int restoringPage = -1;
    private int pendingJump = -1;
    private int preparedInkPage = -1;
    private boolean pendingContinuous;
    private float pendingTop;
    private boolean restoringViewport;
    private long viewportRestoreToken;
    private final NeighborPagePreviews neighborPreviews = new NeighborPagePreviews();
    private NoteStore.Session noteSession;
    private int documentGeneration;
    private boolean configurationDetached, pendingReload;
    private boolean readOnlyMode, saveFailed;
    private SaveCoordinator saveCoordinator;
    private SaveCoordinator.Ticket pendingSave;
    private JSONArray preparedJumpInk;
    private SolutionPages solutionPages;
    private PendingImage pendingImage;
    private String[] libraryBackupIds;

    private NoteBudget noteBudget;
    private long noteSequence;
    private long editRevision;
    private long queuedRevision = -1;
    private int queuedPage = -1;
    private JSONObject pageTemplates = new JSONObject();
    private int imagePickerPage = -1;
    private int lastResumePage = -1;
    private ReaderPreferences readerPreferences;
    private String imagePickerDocument;
    /**
     * Access-ordered map, so iteration runs from least to most recently used page, which suits
     * eviction by age.
     */
    private final LinkedHashMap<Integer, Bitmap> pageCache = new LinkedHashMap<>(8, .75f, true);
    private final HashSet<Integer> failedRenderPages = new HashSet<>();
    private final HashSet<Integer> pendingPageRenders = new HashSet<>();
    /**
     * One thread with an unbounded queue, so page renders run one at a time in submission order
     * and a submit is never rejected for capacity.
     */
    private final ThreadPoolExecutor pageRenderWorker = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * With no solution pages this returns null or false. Otherwise the continuous index is mapped
     * through solutionPages before the page is read or activated.
     */
    private final InkView.ContinuousProvider continuousProvider = new InkView.ContinuousProvider() {
        @Override public InkView.ContinuousPage getPage(int index) {
            return solutionPages == null ? null : readContinuousPage(solutionPages.at(index));
        }
        @Override public boolean activatePage(int index, float localY) {
            return solutionPages != null && activateContinuousPage(solutionPages.at(index), localY);
        }
    };
    private int exportPickerRequest = -1;
    private String exportPickerDocument;
    private int[] exportPickerPages;
    private final SaveState saveState = new SaveState();
    private String saveFailureDetail = "";
    private OperationRelay operationRelay = new OperationRelay();
    /**
     * The relay may notify from any thread, so draining is moved to the UI thread.
     */
    private final OperationRelay.Listener operationListener = owner -> runOnUiThread(() -> drainOperations(owner));
    private long operationOwner;
    private DeferredSave deferredSave;
    private final ArrayList<Thread> inheritedTasks = new ArrayList<>();
    private final Set<Thread> documentTasks = Collections.synchronizedSet(new HashSet<Thread>());

    /**
     * A command held until pending ink has been written. The writer thread sets done and error,
     * and the UI thread alone sets consumed.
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
     * Result slot for an image load. The image and error are written off the UI thread, while
     * consumed is used on it.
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

    void searchDocument() {
        if (busy || renderer == null || docId == null || sourceFile == null) return;
        if (currentSearch != null) currentSearch.close();
        // The document id is captured so that a result from a dialog opened for an earlier
        // document does not jump the current one.
        String document = docId;
        // Built once and reused across searches. It is sized by the page count at creation.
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
     * The thread is added to the set before start(), so its own removal in finally always happens
     * after the add.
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
     * Out-of-memory errors get a fixed message. Other errors use their message, with a generic
     * fallback when the message is null.
     */
    private static String errorText(Throwable error) {
        return error instanceof OutOfMemoryError
                ? "메모리가 부족합니다. 다른 앱을 닫고 다시 시도해 주세요."
                : error.getMessage() == null ? "작업을 완료하지 못했습니다." : error.getMessage();
    }

    /**
     * Ignores calls for a stale owner and waits while a document is opening or restoring or a
     * deferred save is pending. In those cases the outcomes stay queued for a later drain.
     */
    private void drainOperations(long owner) {
        if (owner != operationOwner || restoringReader || openingDocument != null || deferredSave != null
                || configurationDetached || isFinishing() || isDestroyed()) return;
        OperationRelay.Outcome outcome;
        while ((outcome = operationRelay.poll(owner)) != null) {
            setBusy(false);
            updateHeader();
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
                String id = outcome.uri;
                openStored(id, () -> toast(resultMessage(id)));
            } else if ("library_restored".equals(outcome.kind)) {
                new AlertDialog.Builder(this).setTitle("자료 복원 완료").setMessage(outcome.message)
                        .setPositiveButton("보관함 보기", (dialog, which) -> showRecent()).show();
            } else {
                new AlertDialog.Builder(this).setTitle("작업 완료").setMessage(outcome.message)
                        .setPositiveButton("확인", null).show();
            }
            // Stop once an outcome opened a document or made the screen busy. The remaining
            // outcomes stay in the relay instead of being shown over the new state.
            if (openingDocument != null || busy) return;
        }
    }

    /**
     * When the restored id equals the open document the message says the restored copy was opened.
     * Otherwise it says the copy went to the library.
     */
    private String resultMessage(String id) {
        return id.equals(docId) ? "기존 자료를 보존하고 복원본을 열었습니다" : "복원본은 보관함에 저장됐습니다";
    }

    /**
     * Every command carries the document id it was issued for.
     */
    private Bundle command(String action) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("document", docId);
        return bundle;
    }

    /**
     * Returns true when the caller must not act now, either because the command was swallowed or
     * because it will be dispatched once pending ink is flushed. Returns false when the caller may
     * act immediately because there is no open document or nothing pending to write.
     */
    private boolean deferUntilSaved(Bundle command) {
        if (busy) return true;
        if (docId == null || renderer == null || saveCoordinator == null) return false;
        // Only one deferred command is held. A second request while a flush is running is dropped.
        if (deferredSave != null) return true;
        inkView.endInputSession();
        // If the current page cannot be prepared for saving, the command is dropped. A
        // backup-recovery request still exports its backup so the ink has somewhere to go.
        if (!prepareCurrentSave()) {
            if (command.getBoolean("recover_backup"))
                exportBackup(Uri.parse(command.getString("uri")), true);
            return true;
        }
        final SaveCoordinator writer = saveCoordinator;
        if (!writer.hasPending()) return false;
        final DeferredSave save = deferredSave = new DeferredSave(command, writer, docId, pageIndex);
        setBusy(true);
        title.setText("필기 저장을 마치는 중…");
        startDocumentTask(() -> {
            // The flush runs on a worker thread. Done is set in finally so that finishDeferredSave
            // sees completion even when the flush throws. Both fields are volatile because the UI
            // thread reads them.
            try { writer.flush(); } catch (Throwable error) { save.error = error; }
            finally { save.done = true; }
            runOnUiThread(() -> finishDeferredSave(save));
        }, "beomnote-save-transition");
        return true;
    }

    /**
     * Runs on the UI thread. It is skipped while the activity is detached, ending or reopening a
     * document, and consumed ensures the command is dispatched at most once.
     */
    private void finishDeferredSave(DeferredSave save) {
        if (save != deferredSave || !save.done || save.consumed
                || configurationDetached || isDestroyed() || isFinishing()
                || restoringReader || openingDocument != null) return;
        save.consumed = true;
        deferredSave = null;
        setBusy(false);
        updateHeader();
        if (save.error != null) {
            recordSaveFailure(save.error);
            if (save.command.getBoolean("recover_backup"))
                exportBackup(Uri.parse(save.command.getString("uri")), true);
            return;
        }
        // The flush finished after another document was opened. The command referred to the old
        // document, so it is not replayed.
        if (!save.document.equals(docId)) {
            toast("필기는 저장됐습니다. 자료를 다시 선택해 주세요.");
            return;
        }
        // Acknowledge only when the coordinator that flushed is still current. A replaced
        // coordinator's state is not touched.
        if (save.writer == saveCoordinator) {
            try { acknowledgeSave(); } catch (Exception error) {
                recordSaveFailure(error); if (save.command.getBoolean("recover_backup")) exportBackup(Uri.parse(save.command.getString("uri")), true); return;
            }
        }
        dispatchSavedCommand(save.command);
    }

    /**
     * Replays a command Bundle built by command(). An unknown or missing action does nothing.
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

}
