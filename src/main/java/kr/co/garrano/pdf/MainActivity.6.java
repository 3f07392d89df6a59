package kr.co.garrano.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends Activity {
    private static final String[] WIDTH_NAMES = {"가늘게", "보통", "굵게"};
    private boolean compactTools;
    private LinearLayout floatingSelectionBar;
    private boolean eraseOnlyHighlights;
    private boolean focusMode;
    private TextView focusPenButton;
    private TextView focusEraserButton;
    private TextView focusUndoButton;
    private TextView moreToolsButton;
    private boolean notebook;
    private TextView addSheetButton;
    private SolutionPages solutionPages;
    private ReaderPreferences readerPreferences;
    private boolean zoomLocked;
    private InkView inkView;
    private TextDraft textDraft;
    private FrameLayout pageArea;
    private String docId;
    private String activeTool = "pen";
    private int penColor = 0xFF212D41;
    private int highlighterColor = 0xFFFFDB42;
    private int widthChoice = 1;
    private boolean fingerWriting;
    private View emptyState;
    private TextView bottomHint;
    private boolean busy;
    private boolean readOnlyMode;
    private int pageIndex;
    private PdfRenderer renderer;
    private TextView saveLabel;
    private TextView status;
    private TextView modeStateButton;
    private TextView collapseToolsButton;
    private TextView fitButton;
    private TextView nextButton;
    private TextView previousButton;
    private TextView zoomInButton;
    private TextView zoomOutButton;
    private RailButton penButton;
    private RailButton highlighterButton;
    private RailButton eraserButton;
    private RailButton textButton;
    private RailButton shapeButton;
    private RailButton widthButton;
    private RailButton lassoButton;
    private RailButton fingerButton;
    private RailButton clearButton;
    private RailButton undoButton;
    private RailButton redoButton;
    private RailButton exportButton;

    private void selectTool(String tool) {
        activeTool = tool;
        inkView.setTool(tool);
        updateLassoTools();
        // Only pen, shape and highlighter push a colour into the ink view. Other tools keep
        // whatever colour was set last.
        if ("pen".equals(tool) || InkView.isShapeTool(tool)) inkView.setColor(penColor);
        if ("highlighter".equals(tool)) inkView.setColor(highlighterColor);
        penButton.selected("pen".equals(tool));
        highlighterButton.selected("highlighter".equals(tool));
        eraserButton.selected("eraser".equals(tool));
        boolean shape = InkView.isShapeTool(tool);
        shapeButton.selected(shape);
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
        // widthChoice indexes WIDTH_NAMES directly, so it must stay within 0..2.
        widthButton.caption.setText("필기 굵기 · " + WIDTH_NAMES[widthChoice]);
        widthButton.setContentDescription("펜·형광펜·도형 굵기, 현재 " + WIDTH_NAMES[widthChoice] + ", 눌러 변경");
        // This overrides the eraser caption built above. It has to come after that assignment, or
        // the compact caption would be replaced.
        if (compactTools) eraserButton.caption.setText("지우개");
        if (moreToolsButton != null) {
            moreToolsButton.setContentDescription("추가 필기 도구, 현재 굵기 " + WIDTH_NAMES[widthChoice] + (shape ? ", " + shapeName : ""));
        }
        if (focusPenButton != null) focusPenButton.setBackground(ripple("pen".equals(tool) ? 0xFFE3F3EE : Color.TRANSPARENT, 10));
        if (focusEraserButton != null) {
            focusEraserButton.setBackground(ripple("eraser".equals(tool) ? 0xFFE3F3EE : Color.TRANSPARENT, 10));
        }
    }

    /**
     * Matches only exact ARGB values from the fixed palette. Any other colour falls back to a
     * generic label.
     */
    private String colorName(int color) {
        int[] colors = {0xFF212D41, 0xFFD84B4B, 0xFF356DCF, 0xFF258466, 0xFFFFDB42, 0xFFED6E9B};
        String[] names = {"검정", "빨강", "파랑", "초록", "노랑", "분홍"};
        for (int i = 0; i < colors.length; i++) if (colors[i] == color) return names[i];
        return "선택";
    }

    private void refreshControls() {
        // Every control below treats a document as usable only when both a renderer and an id are
        // present.
        boolean ready = renderer != null && docId != null;
        updatePalette();
        if (emptyState != null) emptyState.setVisibility(ready ? View.GONE : View.VISIBLE);
        if (saveLabel != null) saveLabel.setVisibility(ready ? View.VISIBLE : View.GONE);
        if (modeStateButton != null) {
            modeStateButton.setVisibility(ready ? View.VISIBLE : View.GONE);
            modeStateButton.setText(readOnlyMode ? "읽기 중" : "필기 중");
            modeStateButton.setContentDescription(readOnlyMode ? "현재 읽기 전용, 눌러 필기 모드로 전환" : "현재 필기 모드, 눌러 읽기 전용으로 전환");
            modeStateButton.setBackground(ripple(readOnlyMode ? 0xFFE3F3EE : 0xFFE9F4EF, 10));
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
        // These rail buttons all share the same rule: they are usable only with an open document
        // outside read-only mode. Null entries are skipped.
        RailButton[] editingControls = {penButton, highlighterButton, eraserButton, textButton, shapeButton,
            widthButton, lassoButton, fingerButton, clearButton, undoButton, redoButton, exportButton};
        for (RailButton button : editingControls) if (button != null) button.available(ready && !readOnlyMode);
        updateHistoryControls();
        // When nothing is open the page is -1, so the previous and next buttons both come out
        // disabled.
        int sourcePage = ready ? solutionPages.position(pageIndex) : -1;
        if (addSheetButton != null) addSheetButton.setText(notebook ? "+ 노트 쪽" : "+ 풀이 쪽");
        if (addSheetButton != null) addSheetButton.setVisibility(ready ? View.VISIBLE : View.GONE);
        if (previousButton != null) {
            previousButton.setAlpha(ready && sourcePage > 0 ? 1f : .3f); previousButton.setEnabled(ready && sourcePage > 0);
        }
        if (nextButton != null) {
            // Next stays enabled up to the second-to-last position, because the last index is
            // count() - 1.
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

    private void updateHistoryControls() {
        updateLassoTools();
        // inkView is included in the check because the calls below go through it. If it is null,
        // they are short-circuited away.
        boolean ready = renderer != null && docId != null && inkView != null && !readOnlyMode;
        if (clearButton != null) clearButton.available(ready && inkView.hasPageAnnotations());
        if (undoButton != null) undoButton.available(ready && inkView.canUndo());
        if (redoButton != null) redoButton.available(ready && inkView.canRedo());
    }

    private TextView selectionAction(String label, Runnable action) {
        TextView b = label(label, 12, 0xFF167B70, true); b.setGravity(Gravity.CENTER); b.setMinWidth(dp(52));
        b.setMinHeight(dp(48)); b.setPadding(dp(8), 0, dp(8), 0); b.setBackground(ripple(0, 8));
        // Taps are dropped while busy or in read-only mode, so actions never run in those states.
        b.setClickable(true); b.setFocusable(true); b.setOnClickListener(v -> { if (!busy && !readOnlyMode) action.run(); }); return b;
    }

    /**
     * Keeps the floating selection bar inside the page area. It sits just above the selection, or
     * flips below it when there is no room above. With no selection it is centred near the top.
     */
    private void positionSelectionBar() {
        if (floatingSelectionBar == null || floatingSelectionBar.getVisibility() != View.VISIBLE || pageArea == null) return;
        float[] bounds = inkView.getSelectionBounds();
        float x = bounds == null ? (pageArea.getWidth() - dp(84)) * .5f : bounds[0];
        float y = bounds == null ? dp(8) : bounds[1] - dp(54);
        // bounds[1] is the selection top and bounds[3] its bottom. If the bar would end up less
        // than 4dp from the top edge, it moves to 6dp under the selection instead.
        if (y < dp(4) && bounds != null) y = bounds[3] + dp(6);
        int localCount = inkView.lassoSelectionSize();
        // The bar is twice as wide (168dp rather than 84dp) when the lasso holds local items, so
        // the right-edge clamp must use the same width.
        int barWidth = dp(localCount > 0 ? 168 : 84);
        // Right clamp example at 1dp per px: with a page width of 400 and a bar width of 168, x is
        // capped at 400 - 168 - 4 = 228. A narrower page than the bar makes the upper bound
        // negative, and the 4dp floor then wins.
        x = Math.max(dp(4), Math.min(x, pageArea.getWidth() - barWidth - dp(4)));
        y = Math.max(dp(4), Math.min(y, pageArea.getHeight() - dp(52)));
        floatingSelectionBar.setTranslationX(x); floatingSelectionBar.setTranslationY(y); floatingSelectionBar.bringToFront();
    }

    private void chooseFit() {
        // The handler below dispatches by index, so the order of this array must match it. The
        // last entry is reached through the final else.
        String[] options = {"폭에 맞추기", "페이지 전체 보기", readOnlyMode ? "필기 모드로 바꾸기" : "읽기 전용으로 보기",
            focusMode ? "도구 펼치기" : "도구 접고 넓게 보기",
            zoomLocked ? "확대 잠금 해제" : "현재 배율 잠금", "자료·공유"};
        new AlertDialog.Builder(this).setTitle("페이지 보기").setItems(options, (d, w) -> {
            if (w == 0 || w == 1) {
                // Fit width and fit page are both refused while the zoom is locked. Only the lock
                // toggle can release it.
                if (zoomLocked) toast("배율 잠금을 해제한 뒤 변경해 주세요");
                else if (w == 0) inkView.fitWidth(); else inkView.fitPage();
            } else if (w == 2) setReadingMode(!readOnlyMode);
            else if (w == 3) { focusMode = !focusMode; readerPreferences.setFocus(focusMode); applyReaderModes(); }
            else if (w == 4) { zoomLocked = !zoomLocked; readerPreferences.setZoomLocked(zoomLocked); applyReaderModes(); }
            else showDocumentMenu();
        }).setNegativeButton("닫기", null).show();
    }

    /**
     * The order matters. A pending save may take the command and run it later. An open text draft
     * blocks the switch. The mode flips and is stored only after saveCurrent() succeeds, so a
     * failed save leaves the old mode in place.
     */
    private void setReadingMode(boolean enabled) {
        Bundle mode = command("reading"); mode.putBoolean("value", enabled); if (deferUntilSaved(mode)) return;
        if (textDraft != null) { toast("입력 중인 글을 먼저 완료하거나 취소해 주세요"); return; }
        if (!saveCurrent()) return; readOnlyMode = enabled; readerPreferences.setReadOnly(readOnlyMode); applyReaderModes();
    }

}
