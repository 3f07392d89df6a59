package kr.co.garrano.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * PDF를 열고 필기하는 리더 화면이다. 넓은 화면에서는 왼쪽 세로 레일에, 좁은 화면에서는
 * 헤더 아래 도구 줄에 필기 도구를 둔다.
 */
public class MainActivity extends Activity {
    private static final float[] WIDTH_VALUES = {0.002f, 0.004f, 0.008f};
    private PdfRenderer renderer;
    private InkView inkView;
    private TextView title;
    private TextView status;
    private LinearLayout footer;
    private boolean busy;

    private View leftChrome;
    private View railDivider;
    private View toolChrome;
    private boolean compactTools;
    private LinearLayout toolbar;
    private PenFavoriteBar favorites;
    private FrameLayout pageArea;
    private int markerOpacity = 80;
    private boolean eraseOnlyHighlights;
    private int widthChoice = 1;
    private boolean fingerWriting;
    private boolean restoringViewport;
    private boolean zoomLocked;

    private View emptyState;
    private LinearLayout floatingSelectionBar;
    private TextView selectionCopy;
    private TextView selectionDelete;
    private TextView selectionMore;
    private TextView saveLabel;
    private final SaveState saveState = new SaveState();
    private boolean saveFailed;
    private String saveFailureDetail = "";
    private long editRevision;
    private TextView nextButton;
    private TextView previousButton;
    private TextView fitButton;
    private TextView zoomOutButton;
    private TextView zoomInButton;
    private TextView addSheetButton;
    private RailButton penButton;
    private RailButton highlighterButton;
    private RailButton eraserButton;
    private RailButton textButton;
    private RailButton lassoButton;
    private RailButton shapeButton;
    private RailButton clearButton;
    private RailButton lassoEditButton;
    private RailButton widthButton;
    private RailButton fingerButton;
    private RailButton undoButton;
    private RailButton redoButton;
    private LinearLayout quickPalette;
    private TextView moreToolsButton;
    private AlertDialog toolOptionsDialog;
    private LinearLayout focusTools;
    private TextView focusPenButton;
    private TextView focusEraserButton;
    private TextView focusUndoButton;
    private TextView focusRestore;
    private TextView modeStateButton;
    private TextView collapseToolsButton;
    private boolean readOnlyMode;
    private ReaderPreferences readerPreferences;
    private boolean focusMode;
    private TextView bottomHint;
    private View busyOverlay;

    private void buildUi() {
        // API 26부터는 내비게이션 바도 밝은 배경용 아이콘으로 둔다.
        getWindow().setStatusBarColor(0xfffafcfb);
        getWindow().setNavigationBarColor(0xffffffff);
        int systemBars = Build.VERSION.SDK_INT >= 26
                ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(systemBars);

        Configuration configuration = getResources().getConfiguration();
        // This flag picks the whole layout: a portrait screen, or any width under 650dp, gets the
        // header tool row; only a wide landscape screen gets the left rail.
        compactTools = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                || configuration.screenWidthDp < 650;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundColor(0xfff2f6f4);

        // This stays null in the compact layout, so every later use of sideTools must sit inside a
        // !compactTools branch, as the rail scroll and open buttons do.
        LinearLayout sideTools = null;
        if (!compactTools) {
            sideTools = new LinearLayout(this);
            leftChrome = sideTools;
            sideTools.setOrientation(LinearLayout.VERTICAL);
            sideTools.setBackgroundColor(0xfffafcfb);
            // The rail is a fixed 170dp wide and matches the root's height.
            root.addView(sideTools, new LinearLayout.LayoutParams(dp(170f), -1));
            View leftChromeDivider = new View(this);
            railDivider = leftChromeDivider;
            leftChromeDivider.setBackgroundColor(0xffe2ece8);
            root.addView(leftChromeDivider, new LinearLayout.LayoutParams(dp(1f), -1));
            LinearLayout brand = new LinearLayout(this);
            brand.setGravity(Gravity.CENTER_VERTICAL);
            brand.setPadding(dp(16f), dp(10f), dp(10f), dp(10f));
            FrameLayout brandMark = new FrameLayout(this);
            brandMark.setBackground(shape(0xff167b70, 12f));
            brandMark.addView(new AppIcon(this, "brand", 0xffffffff),
                    new FrameLayout.LayoutParams(dp(22f), dp(22f), Gravity.CENTER));
            brand.addView(brandMark, new LinearLayout.LayoutParams(dp(38f), dp(38f)));
            LinearLayout brandText = new LinearLayout(this);
            brandText.setOrientation(LinearLayout.VERTICAL);
            TextView brandName = label(getString(R.string.app_name), 15, 0xff203337, true);
            TextView workspaceName = label("STUDY SPACE", 9, 0xff526d68, true);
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
        // Zero width with weight 1 gives the page surface all the width left beside the rail.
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
        TextView appName = label("내 학습 자료", 10, 0xff526d68, true);
        appName.setLetterSpacing(0.035f);
        titleColumn.addView(appName);
        title = label("PDF를 열어 시작해 보세요", 16, 0xff203337, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        titleColumn.addView(title);

        // 상태는 한 번의 탭으로 확인할 수 있게 자동 저장 텍스트 자체를 버튼 형태로 노출한다.
        saveLabel = label("저장 상태 확인 중", 12, 0xff48675e, true);
        // The label is capped narrower in the compact header so the command buttons beside it
        // still fit.
        saveLabel.setMaxWidth(dp(compactTools ? 84f : 172f));
        saveLabel.setMaxLines(2);
        saveLabel.setEllipsize(TextUtils.TruncateAt.END);
        saveLabel.setClickable(true);
        saveLabel.setFocusable(true);
        // The 48dp minimum height keeps the label a full-size touch target even when its text is
        // short.
        saveLabel.setMinHeight(dp(48f));
        saveLabel.setGravity(Gravity.CENTER_VERTICAL);
        saveLabel.setPadding(dp(compactTools ? 5f : 13f), 0, dp(compactTools ? 5f : 13f), 0);
        saveLabel.setBackground(shape(0xffedf6f1, 14f));
        // Taps are ignored while busy. Without a save failure the label only reports that saving
        // is automatic; with one it offers a retry.
        saveLabel.setOnClickListener(v -> {
            if (busy) return;
            if (!saveFailed) {
                toast("변경 사항은 자동으로 저장됩니다");
                return;
            }
            // The failure detail is appended after a blank line only when it is non-empty.
            new AlertDialog.Builder(this)
                    .setTitle("필기 저장 실패")
                    .setMessage("아직 저장되지 않은 필기가 있습니다. 앱을 종료하거나 자료를 바꾸기 전에 다시 저장해 주세요."
                            + (saveFailureDetail.isEmpty() ? "" : "\n\n" + saveFailureDetail))
                    .setPositiveButton("다시 저장", (d, w) -> retrySave())
                    .setNegativeButton("닫기", null)
                    .show();
        });
        header.addView(saveLabel, margins(-2, -2, compactTools ? 3 : 12, 0, 0, 0));
        modeStateButton = commandButton("필기 중", "현재 필기 모드, 눌러 읽기 전용으로 전환", () -> {
            // Switching between writing and read-only needs an open document.
            if (renderer != null) setReadingMode(!readOnlyMode);
        });
        modeStateButton.setTextSize(12);
        header.addView(modeStateButton, margins(-2, -2, 4, 0, 0, 0));
        collapseToolsButton = commandButton("도구 접기", "필기 도구 접기",
                () -> {
            if (renderer != null) {
                focusMode = !focusMode;
                // The focus choice is stored before the modes are applied, so the saved preference
                // matches what is shown.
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

        toolbar = new LinearLayout(this);
        // This is created only in the compact layout; quickPalette, historyRow, the spacer and the
        // more-tools button are added to it only under compactTools.
        LinearLayout toolRow = null;
        if (compactTools) {
            // 세로 화면은 헤더 아래에 고정 도구 줄과 가로 스크롤 도구 줄을 둔다.
            LinearLayout chromeRows = new LinearLayout(this);
            toolChrome = chromeRows;
            chromeRows.setOrientation(LinearLayout.VERTICAL);
            chromeRows.setBackgroundColor(0xfffafcfb);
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

        // In the compact layout the favorites bar lives in the more-tools sheet, so a pick can
        // come from inside that sheet.
        favorites = new PenFavoriteBar(this, getPreferences(MODE_PRIVATE), compactTools, favorite -> {
            // 즐겨찾기 펜을 고르면 열려 있는 도구 시트도 함께 닫는다.
            if (toolOptionsDialog != null) toolOptionsDialog.dismiss();
            applyFavorite(favorite);
        });
        railSection("필기 도구");
        penButton = rail("pen", "펜", true, () -> tapDrawingTool("pen"));
        highlighterButton = rail("highlight", "형광펜", true, () -> tapDrawingTool("highlighter"));

        quickPalette = buildQuickPalette();
        if (compactTools) toolRow.addView(quickPalette, new LinearLayout.LayoutParams(-2, -2));
        else toolbar.addView(quickPalette, margins(-1, -2, 8, 0, 8, 1));

        eraserButton = rail("eraser", "지우개", true, this::tapEraser);
        eraserButton.setOnLongClickListener(v -> {
            // The long press is consumed even when ignored, so no click follows it.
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

        LinearLayout historyRow = new LinearLayout(this);
        historyRow.setGravity(Gravity.CENTER_VERTICAL);
        undoButton = historyButton(historyRow, "undo", "되돌리기", () -> inkView.undo());
        redoButton = historyButton(historyRow, "redo", "다시 실행", () -> inkView.redo());
        // In the compact layout the history buttons go in at index 0, ahead of the quick palette.
        // In the wide layout they go into the header just before saveLabel, which must already be
        // added for indexOfChild to find it.
        if (compactTools) toolRow.addView(historyRow, 0, new LinearLayout.LayoutParams(-2, -2));
        else header.addView(historyRow, header.indexOfChild(saveLabel), new LinearLayout.LayoutParams(-2, -2));

        toolbar.addView(favorites, margins(compactTools ? -2 : -1, -2, compactTools ? 0 : 8,
                compactTools ? 0 : 6, compactTools ? 4 : 8, compactTools ? 0 : 2));
        railSection("편집");
        clearButton = rail("clear", "이 쪽 필기 지우기", true,
                this::askClearPageAnnotations);

        // The selection edit button is taken out of the compact toolbar; the floating selection
        // bar's more action opens the same lasso actions.
        if (compactTools) {
            // 세로 화면에서는 굵기·도형·손가락 필기·내 펜·이 쪽 지우기를 더보기 시트로 옮긴다.
            toolbar.removeView(lassoEditButton);
            View[] overflow = {widthButton, shapeButton, fingerButton, favorites, clearButton};
            for (View button : overflow) button.setVisibility(View.GONE);
            // 주요 필기 도구는 이름과 아이콘을 함께 보이며 같은 폭으로 나눈다.
            RailButton[] primary = {penButton, highlighterButton, eraserButton, textButton, lassoButton};
            // Zero width with weight 1 gives the five main tools equal shares of the row whatever
            // their caption length.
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
            // This weighted spacer pushes the more-tools button to the right end of the fixed row.
            toolRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
            // The empty action is replaced by the click listener set just below.
            moreToolsButton = commandButton("더보기 ▾", "굵기, 도형, 손가락 필기, 내 펜, 이 쪽 필기 지우기",
                    () -> {});
            toolRow.addView(moreToolsButton, new LinearLayout.LayoutParams(dp(84f), dp(48f)));
            moreToolsButton.setOnClickListener(v -> {
                // The sheet only opens with a document loaded and editing allowed, and never
                // twice. A second sheet would pull the same buttons out of the first.
                if (busy || renderer == null || readOnlyMode) return;
                if (toolOptionsDialog != null && toolOptionsDialog.isShowing()) return;
                LinearLayout content = new LinearLayout(this);
                content.setOrientation(LinearLayout.VERTICAL);
                content.setPadding(dp(16f), dp(4f), dp(16f), dp(4f));
                for (View button : overflow) {
                    // A view can have only one parent and addView throws if it already has one, so
                    // each button is detached before moving.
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
                // On any dismiss the buttons go back, hidden, to the end of the toolbar, not to
                // their first positions. After the first opening their order in the toolbar
                // differs, which does not show while they are gone.
                sheet.setOnDismissListener(d -> {
                    for (View button : overflow) {
                        if (button.getParent() instanceof ViewGroup) ((ViewGroup) button.getParent()).removeView(button);
                        button.setVisibility(View.GONE);
                        toolbar.addView(button, margins(-2, -2, 1, 0, 1, 0));
                    }
                    // The field is cleared only if it still points at this sheet, so a dialog
                    // stored there later is not forgotten.
                    if (toolOptionsDialog == sheet) toolOptionsDialog = null;
                });
                sheet.show();
            });
            // 시트로 옮긴 버튼은 누르면 시트를 먼저 닫고 기능을 실행한다.
            widthButton.setOnClickListener(v -> {
                // These listeners replace the ones given at creation. Each closes the sheet before
                // acting, so the follow-up dialog does not open on top of it. Closing also runs
                // the dismiss listener, which returns the buttons to the toolbar.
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
            // This replaces the long-click listener set on creation and adds the read-only check
            // and the sheet dismissal.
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
        // The revision counter and save state are updated before enqueueCurrentSave, so the queued
        // save runs with this edit already counted.
        inkView.setOnInkChanged(() -> {
            editRevision++;
            saveState.inkChanged();
            enqueueCurrentSave();
            updateHistoryControls();
        });
        // The focus undo chip is enabled only with a document open, outside read-only mode and
        // with something to undo; otherwise it is dimmed to 35%.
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
        // With an empty lasso selection the copy action pastes instead. A toast shows only when
        // copyLasso reports success.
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
        floatingSelectionBar.setVisibility(View.GONE);
        // Children of pageArea stack in add order. The selection bar and focus tools float over
        // the ink view, the empty state covers them, and busyOverlay, added last, covers
        // everything.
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
        focusRestore = label("펼치기", 12, 0xff167b70, true);
        focusRestore.setGravity(Gravity.CENTER);
        focusRestore.setMinHeight(dp(48f));
        focusRestore.setPadding(dp(12f), 0, dp(12f), 0);
        focusRestore.setBackground(ripple(0xffffffff, 12f));
        focusRestore.setClickable(true);
        focusRestore.setFocusable(true);
        focusRestore.setContentDescription("접은 필기 도구 펼치기");
        focusRestore.setOnClickListener(v -> {
            // Expanding the tools needs only that no task is running, not an open document.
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
            // The card is 40dp narrower than the area but at most 430dp. For example, a 360dp area
            // gives 320dp and a 600dp area gives 430dp. The result never drops below 1px.
            int maxWidth = Math.max(1, Math.min(dp(430f), right - left - dp(40f)));
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) emptyCard.getLayoutParams();
            // Layout params are reset only when the width changes. Setting them on every layout
            // pass would request another layout each time.
            if (params.width != maxWidth) {
                params.width = maxWidth;
                emptyCard.setLayoutParams(params);
            }
        });
        FrameLayout emptyIconBox = new FrameLayout(this);
        emptyIconBox.setBackground(shape(0xffe7f5ef, 20f));
        emptyIconBox.addView(new AppIcon(this, "empty", 0xff167b70),
                new FrameLayout.LayoutParams(dp(36f), dp(36f), Gravity.CENTER));
        emptyCard.addView(emptyIconBox, new LinearLayout.LayoutParams(dp(68f), dp(68f)));
        TextView emptyEyebrow = label("나의 공부 공간", 11, 0xff337c6f, true);
        emptyEyebrow.setGravity(Gravity.CENTER);
        emptyEyebrow.setLetterSpacing(0.04f);
        emptyCard.addView(emptyEyebrow, margins(-1, -2, 0, 16, 0, 0));
        TextView emptyTitle = label("오늘의 공부를 시작해 보세요", 20, 0xff203337, true);
        emptyTitle.setGravity(Gravity.CENTER);
        emptyCard.addView(emptyTitle, margins(-1, -2, 0, 7, 0, 0));
        TextView emptyHint = label("읽고, 쓰고, 언제든 이어서 공부해요.", 13, 0xff566d70, false);
        emptyHint.setGravity(Gravity.CENTER);
        emptyCard.addView(emptyHint, margins(-1, -2, 0, 8, 0, 0));
        TextView openHere = label("기기에서 PDF 열기", 14, 0xffffffff, true);
        openHere.setGravity(Gravity.CENTER);
        openHere.setBackground(ripple(0xff167b70, 14f));
        openHere.setContentDescription("기기에서 PDF 열기");
        openHere.setClickable(true);
        openHere.setFocusable(true);
        openHere.setOnClickListener(v -> { if (!busy) pickPdf(); });
        // 버튼 자체도 카드 안에서 가운데 정렬한다.
        LinearLayout.LayoutParams openParams = margins(-1, 50, 0, 22, 0, 0);
        openParams.gravity = Gravity.CENTER;
        emptyCard.addView(openHere, openParams);
        TextView newNotebook = label("새 노트 만들기", 14, 0xff167b70, true);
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
        recent.setBackground(ripple(0, 10f));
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
        // Being clickable makes the overlay take every touch meant for the page below it. Its
        // colour is white at alpha 0x0c, so it barely tints the page.
        busyOverlay.setClickable(true);
        busyOverlay.setVisibility(View.GONE);
        pageArea.addView(busyOverlay, new FrameLayout.LayoutParams(-1, -1));

        // 하단 컨트롤이 화면 폭을 넘으면 가로로 스크롤한다.
        HorizontalScrollView footerScroll = new HorizontalScrollView(this);
        // The footer is wrap-content inside this scroller, so it scrolls sideways once its
        // controls exceed the screen. Fill-viewport lets it stretch to the full width when they
        // fit.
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
        bottomHint = label("S펜으로 필기  ·  손가락으로 이동", 11, 0xff566d70, false);
        bottomHint.setGravity(Gravity.CENTER);
        bottomHint.setSingleLine(true);
        bottomHint.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the hint take whatever footer width is left and shrink
        // with an ellipsis.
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
        inkView.setOnViewChanged(() -> {
            if (fitButton != null) {
                String label = inkView.getViewLabel();
                fitButton.setText((zoomLocked ? "잠금 · " : "") + label + " ▾");
                fitButton.setContentDescription("페이지 보기 설정, 현재 " + label);
            }
            // While restoringViewport is set, view changes are not captured, so a restore in
            // progress does not save its own in-between state.
            if (!restoringViewport) captureReaderView();
            positionSelectionBar();
        });
        // The new InkView starts from the activity's current pen settings.
        inkView.setFingerWritingEnabled(fingerWriting);
        // widthChoice indexes WIDTH_VALUES, so it must stay between 0 and 2. The default 1 selects
        // 0.004f.
        inkView.setWidth(WIDTH_VALUES[widthChoice]);
        inkView.setMarkerOpacity(markerOpacity);
        inkView.setEraseOnlyHighlights(eraseOnlyHighlights);

        setContentView(root);
        // The header is refreshed after the views are attached.
        updateHeader();
    }
}
