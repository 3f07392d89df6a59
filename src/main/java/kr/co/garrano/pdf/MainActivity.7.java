package kr.co.garrano.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private InkView inkView;
    private FrameLayout pageArea;
    private TextView bottomHint;
    private TextDraft textDraft;
    private PdfRenderer renderer;

    private View leftChrome;
    private View railDivider;
    private View toolChrome;
    private LinearLayout focusTools;
    private View busyOverlay;

    /**
     * Held only between launching the library backup picker and its result.
     */
    private String[] libraryBackupIds;

    /** True while a saved viewport is being restored. */
    private boolean restoringViewport;
    /**
     * While true, viewport capture is skipped and pending restorations cancel.
     */
    private boolean configurationDetached;
    /** Every newly started viewport restoration supersedes the previous one. */
    private long viewportRestoreToken;

    private boolean readOnlyMode;
    private boolean zoomLocked;
    private boolean focusMode;

    private String docId;
    private String docName;
    private File sourceFile;
    private NoteStore.Session noteSession;
    private int pageIndex;
    private SolutionPages solutionPages;
    private JSONObject pages = new JSONObject();
    private JSONObject legacyBookmarks;
    private boolean busy;

    private ReaderPreferences readerPreferences;
    private SaveCoordinator saveCoordinator;

    private String exportPickerDocument;
    private int[] exportPickerPages;
    /**
     * -1 means no export picker is pending.
     */
    private int exportPickerRequest = -1;
    private String imagePickerDocument;
    /**
     * -1 means no image picker is pending.
     */
    private int imagePickerPage = -1;

    /** Open page navigator, or null. */
    private NavigatorDialog pageNavigator;

    private File docsDir() {
        File d = new File(getFilesDir(), "documents");
        // Created on first use so callers can write into it directly.
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private File docFile(String id) { return new File(docsDir(), id + ".pdf"); }

    private void applyReaderModes() {
        if (inkView == null) return;
        // Read before the chrome visibility changes below, because those changes resize the
        // InkView.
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
        // A view that has not been laid out yet would report a meaningless viewport.
        if (inkView.getWidth() <= 0) return;
        readerPreferences.capture(docId, pageIndex, inkView.getReadingViewport());
    }

    /**
     * Apply saved zoom/scroll only after the InkView and its container have a final size.
     * Any newer restoration token, document or page switch, or configuration change cancels it.
     */
    private void restoreViewportAfterLayout(final String targetDoc, final int targetPage, final float[] viewport) {
        if (viewport == null) return;
        // A newer call bumps the token, so any pending task from an older call cancels itself.
        final long token = ++viewportRestoreToken;
        // Copied so later changes to the caller's array cannot alter what gets restored.
        final float[] saved = viewport.clone();
        restoringViewport = true;
        final boolean[] finished = {false};
        final View.OnLayoutChangeListener[] listenerRef = new View.OnLayoutChangeListener[1];
        Runnable task = () -> {
            if (finished[0]) return;
            if (configurationDetached || isFinishing() || isDestroyed() || token != viewportRestoreToken
                    || !targetDoc.equals(docId) || targetPage != pageIndex) {
                if (listenerRef[0] != null) inkView.removeOnLayoutChangeListener(listenerRef[0]);
                return;
            }
            if (inkView.getWidth() <= 0 || inkView.getHeight() <= 0 || inkView.isLayoutRequested()
                    || pageArea.isLayoutRequested() || ((View) pageArea.getParent()).isLayoutRequested()) {
                // Not settled yet; the listener stays attached and the next layout change tries
                // again.
                return;
            }
            // Set before anything else so the extra posted run or a later layout callback cannot
            // apply the viewport a second time.
            finished[0] = true;
            if (listenerRef[0] != null) inkView.removeOnLayoutChangeListener(listenerRef[0]);
            try {
                inkView.restoreReadingViewport(saved);
            } finally {
                restoringViewport = false;
            }
            // Persist the viewport that was just applied, now that restoringViewport no longer
            // suppresses capture.
            captureReaderView();
        };
        // The layout that fires this listener may still leave a parent with a pending layout, so
        // the task runs now and is also posted to retry after the pass.
        listenerRef[0] = (v, l, t3, r, bo, ol, ot, or, ob) -> { task.run(); inkView.post(task); };
        inkView.addOnLayoutChangeListener(listenerRef[0]);
        inkView.post(task);
    }

    private void askPage() { showPageNavigator(false); }

    private JSONObject bookmarkSnapshotForBackup() throws Exception {
        if (renderer == null || docId == null) throw new IOException("열린 문서가 없습니다.");
        return NavigatorBookmarks.read(docsDir(), docId, legacyBookmarks, solutionPages.storageCount());
    }

    private void showPageNavigator(boolean selection) {
        showPageNavigator(selection, null);
    }

    private void showPageNavigator(boolean selection, Bundle restoredState) {
        // Built before the busy checks so deferUntilSaved can replay the same request, with its
        // restored state, once saving has finished.
        Bundle request = command("navigator"); request.putBoolean("selecting", selection); request.putBundle("state", restoredState);
        if (deferUntilSaved(request)) return;
        if (busy || renderer == null || docId == null || pageNavigator != null
                || textDraft != null || !saveCurrent()) return;
        // Captured at open time, so callbacks from a navigator left over from a previous document
        // are ignored, and bookmarks are written with the count they were read with.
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
                @Override public void manageSolution(int pageIndex, String pageName) {
                    if (targetDoc.equals(docId)) manageSolutionPage(pageIndex, pageName);
                }
                @Override public void submit(int[] pages) {
                    if (targetDoc.equals(docId)) askExportPages(pages);
                }
                @Override public void writeBookmarks(JSONObject changed) throws Exception {
                    // Throws instead of returning so the navigator can report that the write did
                    // not happen.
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
        input.setSingleLine(true); input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // Pre-filled with the current page's anchor as a 1-based number.
        input.setText(String.valueOf(solutionPages.anchor(pageIndex) + 1)); input.selectAll();
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("쪽 번호로 이동").setView(input)
                .setPositiveButton("이동", null).setNegativeButton("취소", null).create();
        // The click listener is replaced after show so an invalid entry keeps the dialog open with
        // an error.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!targetDoc.equals(docId) || renderer == null) { dialog.dismiss(); return; }
            try {
                // NumberFormatException is an IllegalArgumentException, so non-numeric or
                // overflowing input reaches the same error message.
                int requested = Integer.parseInt(input.getText().toString().trim());
                if (requested < 1 || requested > renderer.getPageCount()) throw new IllegalArgumentException();
                // Input is 1-based; entering 5 opens page index 4.
                goToPage(requested - 1); dialog.dismiss();
            } catch (IllegalArgumentException failure) {
                input.setError("1부터 " + renderer.getPageCount() + "까지 입력하세요.");
            }
        }));
        dialog.show();
    }

    private void pickPdf() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/pdf");
        startActivityForResult(i, 101);
    }

    /** Handles a PDF opened with ACTION_VIEW from another app. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) handleIncomingPdf(intent);
    }

    private boolean handleIncomingPdf(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return false;
        Uri uri = intent.getData();
        // Only content URIs are accepted; a missing MIME type is allowed, but any other declared
        // type is rejected.
        if (uri == null || !"content".equals(uri.getScheme())
                || (intent.getType() != null && !"application/pdf".equalsIgnoreCase(intent.getType()))) return false;
        if (busy || textDraft != null) { toast("현재 작업을 마친 뒤 PDF를 다시 열어 주세요."); return true; }
        Bundle request = command("import"); request.putString("uri", uri.toString());
        if (!deferUntilSaved(request) && saveCurrent()) importPdf(uri);
        // True means the intent was handled, even when it was refused or deferred.
        return true;
    }

    private void setBusy(boolean b) { busy = b; if (busyOverlay != null) busyOverlay.setVisibility(b ? View.VISIBLE : View.GONE); }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        int[] pages = null;
        if (req == 105 || req == 106 || req == 102 || req == 104) {
            boolean requestMatches = req == exportPickerRequest && docId != null && docId.equals(exportPickerDocument);
            // Picker state is cleared before checking the result, so a cancelled or mismatched
            // picker never leaves pages behind for a later export.
            pages = exportPickerPages; exportPickerPages = null; exportPickerRequest = -1; exportPickerDocument = null;
            // Request 106 is only valid with a non-empty page selection.
            if (req == 106 && (pages == null || pages.length == 0)) requestMatches = false;
            // A mismatch is reported only when the user actually picked a target; a cancelled
            // picker returns silently further down.
            if (res == Activity.RESULT_OK && !requestMatches) { toast("열린 자료가 바뀌었습니다. 내보낼 자료에서 다시 시도해 주세요."); return; }
        }
        if (req == 108 || req == 109) {
            if (res == Activity.RESULT_OK && data != null && data.getData() != null) {
                if (req == 108) exportLibraryTo(data.getData(), libraryBackupIds);
                else restoreLibraryFrom(data.getData());
            }
            // Cleared whether or not a target was picked.
            libraryBackupIds = null; return;
        }
        if (req == 107) {
            String targetDoc = imagePickerDocument; int targetPage = imagePickerPage;
            // Cleared up front so a stale target can never be reused by a later result.
            imagePickerDocument = null; imagePickerPage = -1;
            if (res != Activity.RESULT_OK || data == null || data.getData() == null) return;
            if (targetDoc == null || !targetDoc.equals(docId) || targetPage != pageIndex) {
                toast("그림을 넣을 쪽이 바뀌었습니다. 다시 선택해 주세요."); return;
            }
            insertImageFromUri(data.getData(), targetDoc, targetPage); return;
        }
        if (res != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (req == 101) importPdf(uri);
        else if (req == 102 || req == 105 || req == 106) exportTo(uri, req != 102, pages);
        else if (req == 103) restoreBackup(uri);
        else if (req == 104) exportBackup(uri);
    }

    private String displayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Control characters, slashes and backslashes become underscores, so "a/b.pdf" becomes
            // "a_b.pdf".
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0).replaceAll("[\\p{Cntrl}/\\\\]", "_");
        } catch (Exception ignored) {}
        // Used when the provider returns no cursor, no row, a null name, or throws.
        return "자료.pdf";
    }

}
