package kr.co.garrano.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;

public class MainActivity extends Activity {
    /** 도형 도구 이름과 화면에 보이는 이름. */
    private static final String[] SHAPE_TOOLS = {"shape-line", "shape-arrow", "shape-rect"};
    /**
     * Parallel to SHAPE_TOOLS: the same index names the same shape, and lastShape indexes both
     * arrays.
     */
    private static final String[] SHAPE_NAMES = {"직선", "화살표", "사각형"};

    /** 펜 굵기 프리셋: 작게·보통·굵게. */
    private static final float[] WIDTH_VALUES = {0.0020f, 0.0040f, 0.0080f};

    private PdfRenderer renderer;
    private File sourceFile;
    private String docId;
    private String docName;
    private int pageIndex;
    private boolean busy;
    private boolean readOnlyMode;
    private boolean eraseOnlyHighlights;
    private boolean fingerWriting;
    private PenFavoriteBar favorites;
    private LinearLayout quickPalette;
    private InkView inkView;
    private TextView title;
    /**
     * Matched against PenFavoriteBar.ALPHAS when the opacity dialog opens; a value that is not one
     * of them opens the dialog with nothing checked.
     */
    private int markerOpacity = 80;

    /**
     * Three slots, matching the three colors quickColors returns; updatePalette fills them by
     * index.
     */
    private final FrameLayout[] colorHits = new FrameLayout[3];
    private final TextView[] colorChips = new TextView[3];
    private SolutionPages solutionPages;
    private String activeTool = "pen";
    /**
     * -1 means no shape has been chosen yet, so tapShape opens the chooser instead of reselecting
     * one.
     */
    private int lastShape = -1;

    /** 마지막으로 고른 펜 색. 펜과 형광펜의 선호색은 기기에 따로 기억한다. */
    private int penColor = Color.rgb(0x21, 0x2d, 0x41);
    private int highlighterColor = 0xFFFFDB42;

    /** WIDTH_VALUES 기준 현재 펜 굵기 단계. 0은 작게, 1은 보통, 2는 굵게. */
    private int widthChoice = 1;

    private OperationRelay operationRelay = new OperationRelay();

    private void shareCurrentPageImage() {
        if (deferUntilSaved(command("image_share"))) return;
        if (busy) return;
        if (renderer == null || docId == null || sourceFile == null || solutionPages == null) {
            toast("먼저 PDF를 열어 주세요");
            return;
        }
        if (!saveCurrent()) return;
        // Captured before the background task starts, so a page or document switch during the
        // export cannot change what is rendered or how it is named.
        final String capturedDocId = docId;
        final String capturedDocName = docName;
        final String pageName = solutionPages.label(pageIndex);
        final File capturedSource = sourceFile;
        final int anchorPage = solutionPages.anchor(pageIndex);
        final boolean solutionPage = solutionPages.isSolution(pageIndex);
        final String paperTemplate = paperTemplate(pageIndex);
        final JSONArray ink = inkView.getInk();
        // A null ink list is exported as an empty page of annotations rather than failing.
        final JSONArray inkSnapshot = ink != null ? ink : new JSONArray();
        // Completion goes to the relay and request id taken here, even if operationRelay is
        // reassigned while the task runs.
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

    private TextView commandButton(String text, String description, Runnable action) {
        TextView button = label(text, 13f, 0xFF167B70, true);
        button.setGravity(Gravity.CENTER);
        /* 최소 터치 영역 48dp를 보장한다. */
        button.setMinHeight(dp(48));
        button.setMinWidth(dp(48));
        button.setPadding(dp(6), 0, dp(6), 0);
        button.setSingleLine(true);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setBackground(ripple(0xFFE9F4EF, 10));
        button.setFocusable(true);
        button.setContentDescription(description);
        button.setOnClickListener(v -> {
            // Taps are ignored while busy, so a command cannot start during a running operation.
            if (!busy) action.run();
        });
        return button;
    }

    private void toggleFingerWriting() {
        fingerWriting = !fingerWriting;
        getPreferences(Context.MODE_PRIVATE).edit().putBoolean("fingerWriting", fingerWriting).apply();
        inkView.setFingerWritingEnabled(fingerWriting);
        selectTool(activeTool);
        toast(fingerWriting ? "손가락 필기 켬 · 두 손가락으로 이동하고 확대하세요"
                : "손가락 이동 모드");
    }

    private void askClearPageAnnotations() {
        if (renderer == null || docId == null || !inkView.hasPageAnnotations()) return;
        // The dialog remembers which page it asked about.
        final String targetDocId = docId;
        final int targetPageIndex = pageIndex;
        new AlertDialog.Builder(this)
                .setTitle(solutionPages.label(targetPageIndex) + " 필기를 지울까요?")
                .setMessage("이 쪽에 직접 쓴 글씨, 형광펜과 입력한 텍스트만 지웁니다. PDF 원문과 다른 쪽 필기는 그대로입니다.")
                .setNegativeButton("취소", null)
                .setPositiveButton("이 쪽 필기 지우기", (dialog, which) -> {
                    // If the document or page changed, or work started, after the dialog opened,
                    // confirming does nothing; this keeps it from clearing a page other than the
                    // one named in the title.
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
            // The chip is hidden from accessibility; the slot carries the spoken description set
            // in updatePalette.
            chip.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            slot.addView(chip, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
            palette.addView(slot, new LinearLayout.LayoutParams(dp(48), dp(48)));
            colorHits[i] = slot;
            colorChips[i] = chip;
            slot.setOnClickListener(v -> {
                // Only pen, highlighter and shape tools use these colors, and only with a document
                // open.
                if (busy || renderer == null || !("pen".equals(activeTool)
                        || "highlighter".equals(activeTool)
                        || InkView.isShapeTool(activeTool))) return;
                // remember is false, so a palette tap never reorders the stored slots.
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
        // The current color takes the third slot only in the returned array; preferences are not
        // changed. With pen defaults and penColor 0xFF00FF00 the result is {0xFF212D41,
        // 0xFFD84B4B, 0xFF00FF00}.
        if (current != colors[0] && current != colors[1] && current != colors[2]) {
            colors[2] = current;
        }
        return colors;
    }

    /** remember가 참이고 슬롯에 없는 색이면 빠른 색 슬롯 맨 앞에 기록한다. */
    private void applyDrawingColor(int newColor, boolean remember) {
        // Shape tools count as pen here, so shapes share the pen color and pen slots.
        boolean highlighter = "highlighter".equals(activeTool);
        int[] previous = quickColors(highlighter);
        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
        // A new color is pushed to the front and the rest shift right, dropping the old third
        // slot: slots {A, B, C} with new color D become {D, A, B}.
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
        selectTool(activeTool);
    }

    /** 선택한 즐겨찾기를 실제 펜 상태에 적용한다. */
    private void applyFavorite(PenFavoriteBar.Pen pen) {
        if (busy || renderer == null || docId == null) return;
        // pen.width indexes WIDTH_VALUES below, so it must be 0 to 2.
        widthChoice = pen.width;
        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit()
                .putInt("widthChoice", widthChoice);
        // Only highlighter favorites carry an opacity; a pen favorite keeps the current
        // markerOpacity.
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
        int initial = -1;
        for (int i = 0; i < PenFavoriteBar.ALPHAS.length; i++) {
            // No match leaves initial at -1, so no item is checked.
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
        // Favorites are enabled only with a document open, not read-only and not busy.
        if (favorites != null) favorites.refresh(!busy && !readOnlyMode && renderer != null && docId != null,
                activeTool, markerTool ? highlighterColor : penColor, widthChoice, markerOpacity);
        // Shape tools show the pen palette, since markerTool is false for them.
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
                    selected ? 0xFF203337 : 0xFFAEBBB7, 14));
            chip.setText(selected ? "✓" : "");
            // Dark text on the light yellow and pink so the check mark stays visible.
            chip.setTextColor(color == 0xFFFFDB42 || color == 0xFFED6E9B
                    ? 0xFF203337 : 0xFFFFFFFF);
            slot.setSelected(selected);
            // The slot click listener reads this tag as the color to apply.
            slot.setTag(color);
            slot.setContentDescription((markerTool ? "형광펜 "
                    : (InkView.isShapeTool(activeTool) ? "도형 " : "펜 "))
                    + colorName(color) + (selected ? ", 선택됨" : " 색으로 변경"));
        }
    }

    private void tapDrawingTool(String tool) {
        // A second tap on the active drawing tool opens the color chooser instead of reselecting
        // it.
        if (tool.equals(activeTool)) chooseColor();
        else selectTool(tool);
    }

    private void tapShape() {
        // The chooser opens the first time, or when a shape is already active; otherwise the last
        // shape is reselected in one tap.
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
        // The color button appears only while a shape tool is active.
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
        // Index is mode times two plus the highlighter-only flag: stroke mode with
        // highlighter-only gives 3.
        int initial = ("stroke".equals(inkView.getEraserMode()) ? 2 : 0)
                + (eraseOnlyHighlights ? 1 : 0);
        new AlertDialog.Builder(this).setTitle("지우개 방식")
                .setSingleChoiceItems(labels, initial, (dialog, which) -> {
                    // Odd items are highlighter-only; items 0 and 1 are partial, 2 and 3 are
                    // stroke.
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
                    getPreferences(Context.MODE_PRIVATE).edit().putInt("eraserSize", which).apply();
                    selectTool("eraser");
                    dialog.dismiss();
                }).setNegativeButton("닫기", null).show();
    }

    /** 선택 도구를 고른다. 이미 선택 도구면 선택이 있을 때 작업 팝업, 없으면 클립보드 또는 방식 선택. */
    private void tapSelection() {
        // The order sets priority: an active selection shows its actions before a pending
        // clipboard paste is offered.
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
        // Any mode other than "rectangle" is shown as freehand.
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

}
