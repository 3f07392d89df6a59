package kr.co.garrano.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends Activity {
    private static final String[] SHAPE_TOOLS = {"shape-line", "shape-arrow", "shape-rect"};
    private static final float[] WIDTH_VALUES = {0.002f, 0.004f, 0.008f};

    private boolean busy;
    private boolean compactTools;
    private boolean configurationDetached;
    private LibraryBrowser currentLibrary;
    private DeferredSave deferredSave;
    private String docId;
    private EditText draftInput;
    private boolean eraseOnlyHighlights;
    private String exportPickerDocument;
    private int[] exportPickerPages;
    private boolean fingerWriting;
    private boolean focusMode;
    private String imagePickerDocument;
    private InkView inkView;
    private String[] libraryBackupIds;
    private String openingDocument;
    private long operationOwner;
    private FrameLayout pageArea;
    private int pageIndex;
    private NavigatorDialog pageNavigator;
    private PendingImage pendingImage;
    private boolean readOnlyMode;
    private ReaderPreferences readerPreferences;
    private PdfRenderer renderer;
    private SolutionPages solutionPages;
    private TextDraft textDraft;
    private LinearLayout toolbar;
    private boolean zoomLocked;
    private int markerOpacity = 80;
    private String activeTool = "pen";
    private int lastShape = -1; // 0=직선, 1=화살표, 2=사각형 — 마지막으로 쓴 도형
    private int penColor = Color.rgb(33, 45, 65);
    private int highlighterColor = 0xFFFFDB42;
    private int widthChoice = 1;
    private OperationRelay operationRelay = new OperationRelay();
    private final OperationRelay.Listener operationListener = token ->
            runOnUiThread(() -> drainOperations(token));
    private boolean restoringReader = true;
    private int restoringPage = -1;
    private int pendingJump = -1;
    private int imagePickerPage = -1;
    private int exportPickerRequest = -1;
    private final ArrayList<Thread> inheritedTasks = new ArrayList<>();

    /** Screen-owned objects that live longer than one Activity instance. */
    private static final class ReaderRetained {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        // Opacity is clamped to 1..255, so a stored value of 0 or 300 becomes 1 or 255.
        markerOpacity = Math.max(1, Math.min(255, getPreferences(MODE_PRIVATE).getInt("markerOpacity", 80)));
        eraseOnlyHighlights = getPreferences(MODE_PRIVATE).getBoolean("eraseOnlyHighlights", false);
        // The width choice indexes WIDTH_VALUES, so it is clamped to 0..2.
        widthChoice = Math.max(0, Math.min(WIDTH_VALUES.length - 1,
                getPreferences(MODE_PRIVATE).getInt("widthChoice", 1)));
        lastShape = getPreferences(MODE_PRIVATE).getInt("lastShape", -1);
        // A stored shape outside SHAPE_TOOLS is treated as no shape used yet.
        if (lastShape < 0 || lastShape >= SHAPE_TOOLS.length) lastShape = -1;
        // Without saved state the tool always starts as the pen.
        if (savedInstanceState != null) activeTool = savedInstanceState.getString("reader_tool", "pen");
        buildUi();
        // After recreation, the eraser mode from saved state wins over the stored preference.
        inkView.setEraserMode(savedInstanceState != null
                ? savedInstanceState.getString("reader_eraser", "partial")
                : getPreferences(MODE_PRIVATE).getString("eraserMode", "partial"));
        // The eraser size is clamped to 0..2.
        inkView.setEraserSize(Math.max(0, Math.min(2,
                getPreferences(MODE_PRIVATE).getInt("eraserSize", 1))));
        inkView.setSelectionMode(getPreferences(MODE_PRIVATE).getString("selectionMode", "freehand"));
        selectTool(activeTool);
        applyReaderModes();
        InkView.HistoryState retainedDraft = null;
        textDraft = savedInstanceState == null ? null
                : TextDraft.load(savedInstanceState.getBundle("unconfirmed_text_draft_v1"));
        ReaderRetained retained =
                getLastNonConfigurationInstance() instanceof ReaderRetained
                        ? (ReaderRetained) getLastNonConfigurationInstance() : null;
        // A retained object means a configuration change in the same process, so its live relay,
        // pending image and save are reused; only without it is the relay rebuilt from its saved
        // text form.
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
        // The returned owner token is the value that later drainOperations calls use, both here
        // and from the listener.
        operationOwner = operationRelay.attach(operationListener);
        // Work inherited from the previous instance must finish before the reader is restored.
        if (retained != null && !retained.tasks.isEmpty()) {
            inheritedTasks.addAll(retained.tasks);
            setBusy(true);
            ReaderRetained inherited = retained;
            // The joins run off the UI thread so startup is not blocked; the reader stays busy
            // until every inherited worker has ended, and restoreReader then runs from here
            // instead of from onCreate.
            Thread resume = new Thread(() -> {
                for (Thread worker : inherited.tasks) {
                    try { worker.join(); }
                    catch (InterruptedException ignored) {
                        // The interrupt flag is kept, and the reader is not restored from this
                        // thread.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                runOnUiThread(() -> {
                    // The activity may have been recreated again while the inherited work was
                    // running; only a still-attached instance continues the restore.
                    if (isFinishing() || isDestroyed() || configurationDetached) return;
                    inheritedTasks.clear();
                    setBusy(false);
                    restoreReader(savedInstanceState, inherited.history);
                });
            }, "beomnote-resume");
            // As a daemon, this waiting thread never keeps the process alive by itself.
            resume.setDaemon(true);
            resume.start();
            return;
        }
        restoreReader(savedInstanceState, retained != null ? retained.history : retainedDraft);
    }

    private void restoreReader(Bundle savedInstanceState, InkView.HistoryState retainedDraft) {
        // Document choice: the unconfirmed text draft's document wins, then the saved reader
        // document, then the last document from preferences; a document still opening when state
        // was saved overrides all of these.
        String restoredDocument = textDraft != null && textDraft.document != null
                ? textDraft.document
                : savedInstanceState != null && savedInstanceState.containsKey("reader_doc")
                ? savedInstanceState.getString("reader_doc", "")
                : getPreferences(MODE_PRIVATE).getString("last", "");
        if (savedInstanceState != null && savedInstanceState.getString("reader_opening") != null) {
            restoredDocument = savedInstanceState.getString("reader_opening");
        }
        // An incoming PDF is only handled on a fresh start; after recreation the saved state
        // decides the document.
        if (savedInstanceState == null && handleIncomingPdf(getIntent())) {
            restoringReader = false;
            return;
        }
        if (!restoredDocument.isEmpty()) {
            // A saved page is reused only when the restored document is the one that was saved; a
            // jump that was still pending is preferred over the page that was showing.
            restoringPage = savedInstanceState != null && restoredDocument.equals(
                            savedInstanceState.getString("reader_doc"))
                    ? savedInstanceState.getInt("reader_pending_page",
                    savedInstanceState.getInt("reader_page", -1)) : -1;
            openStored(restoredDocument, () -> finishReaderRestore(savedInstanceState, retainedDraft));
            return;
        }
        finishReaderRestore(savedInstanceState, retainedDraft);
    }

    private void finishReaderRestore(Bundle savedInstanceState, InkView.HistoryState retainedDraft) {
        if (savedInstanceState != null && docId != null
                && docId.equals(savedInstanceState.getString("reader_doc"))) {
            int savedPage = savedInstanceState.getInt("reader_page", -1);
            if (savedPage >= 0 && renderer != null && solutionPages.contains(savedPage)
                    && savedPage != pageIndex) goToPage(savedPage);
        }
        // The viewport is restored only if the reader really ended on the saved page, because
        // goToPage is skipped when the page is not in solutionPages or no renderer is open.
        if (savedInstanceState != null && docId != null
                && docId.equals(savedInstanceState.getString("reader_doc"))
                && pageIndex == savedInstanceState.getInt("reader_page", -1)) {
            restoreViewportAfterLayout(docId, pageIndex, savedInstanceState.getFloatArray("reader_view"));
        }
        // The history belongs to one document and page, so the reader first moves to that page
        // before handing it back to the ink view.
        if (retainedDraft != null && docId != null && docId.equals(retainedDraft.document)
                && solutionPages.contains(retainedDraft.page)) {
            if (pageIndex != retainedDraft.page) goToPage(retainedDraft.page);
            inkView.restoreHistory(retainedDraft, docId, pageIndex);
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
        // A text draft takes priority; the page navigator is only reopened when there is no draft.
        if (textDraft != null) pageArea.post(this::restoreTextDraft);
        else if (savedInstanceState != null && docId != null
                && docId.equals(savedInstanceState.getString("navigator_document"))) {
            Bundle state = savedInstanceState.getBundle("navigator_state");
            // The document is captured so the posted navigator is skipped if another document
            // opened before it runs.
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

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Called first so everything saved below is taken after the ink view's input session has
        // ended.
        inkView.endInputSession();
        bundle.putString("operation_results", operationRelay.snapshot());
        if (openingDocument != null) bundle.putString("reader_opening", openingDocument);
        // A negative value means no jump is pending, so nothing is stored.
        if (pendingJump >= 0) bundle.putInt("reader_pending_page", pendingJump);
        if (currentLibrary != null && currentLibrary.showing()) {
            bundle.putBundle("library_state", currentLibrary.state());
        }
        if (pageNavigator != null && pageNavigator.showing() && docId != null) {
            bundle.putString("navigator_document", docId);
            bundle.putBundle("navigator_state", pageNavigator.state());
        }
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
            // The live editor holds newer text and selection than the draft object, so they are
            // copied in before saving.
            if (draftInput != null) {
                textDraft.text = draftInput.getText().toString();
                textDraft.selectionStart = draftInput.getSelectionStart();
                textDraft.selectionEnd = draftInput.getSelectionEnd();
            }
            bundle.putBundle("unconfirmed_text_draft_v1", textDraft.save());
        }
        super.onSaveInstanceState(bundle);
    }

    private void restoreTextDraft() {
        if (textDraft == null || isFinishing() || isDestroyed()) return;
        TextDraft draft = textDraft;
        // The draft is placed again only if its document is open, its page is still a solution
        // page and it still matches that page's ink.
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
        // Stored as draftInput so text edited in the recovery dialog is also kept if state is
        // saved while it is open.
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
        // Any dismissal, including after copying, discards the draft so it is not offered again.
        recovery.setOnDismissListener(dismissed -> { textDraft = null; draftInput = null; });
        recovery.show();
    }

    private int dp(float value) {
        // Adding 0.5 before truncating rounds to the nearest pixel; for example, 1 dp at density
        // 1.5 gives 1.5 + 0.5 = 2 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private GradientDrawable shape(int fill, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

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
        // Margins are always in dp and are always converted.
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        return params;
    }

    private GradientDrawable outlined(int fill, int stroke, float radius) {
        GradientDrawable drawable = shape(fill, radius);
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private RailButton rail(String symbol, String text, boolean active, Runnable action) {
        RailButton button = new RailButton(symbol, text, active, action);
        LinearLayout toolbar = this.toolbar;
        // Compact tools sit side by side at their natural width; otherwise each button spans the
        // toolbar's full width.
        if (compactTools) {
            toolbar.addView(button, margins(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1, 0, 1, 0));
        } else {
            toolbar.addView(button, margins(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 8, 1, 8, 1));
        }
        return button;
    }

    private RailButton historyButton(LinearLayout layout, String symbol, String text, Runnable action) {
        RailButton button = new RailButton(symbol, text, true, action);
        // History buttons show only the symbol in a 48 dp square.
        button.caption.setVisibility(View.GONE);
        button.setPadding(dp(13), 0, dp(13), 0);
        button.setMinimumWidth(dp(48));
        layout.addView(button, new LinearLayout.LayoutParams(dp(48), dp(48)));
        return button;
    }

    private void railSection(String title) {
        // Section titles are left out of the compact toolbar.
        if (compactTools) return;
        TextView view = label(title, 11f, 0xFF526D68, true);
        view.setLetterSpacing(0.03f);
        toolbar.addView(view, margins(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 22, 16, 10, 5));
    }

    private TextView actionChip(String text, String description, Runnable action) {
        TextView view = label(text, 14f, 0xFF203337, true);
        view.setGravity(Gravity.CENTER);
        view.setContentDescription(description);
        view.setMinHeight(dp(48));
        view.setSingleLine(true);
        view.setBackground(ripple(0, 10));
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(clicked -> {
            // Taps are ignored while work is running or when no document is open.
            if (!busy && renderer != null) action.run();
        });
        return view;
    }

    private LinearLayout controlGroup() {
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackground(outlined(0xFFF5F8F7, 0xFFE6EEEB, 14));
        return layout;
    }
}
