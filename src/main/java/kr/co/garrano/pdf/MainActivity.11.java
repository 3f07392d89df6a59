package kr.co.garrano.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String[] WIDTH_NAMES = {"가늘게", "보통", "굵게"};
    private static final float[] WIDTH_VALUES = {0.002f, 0.004f, 0.008f};
    private static final float[] TEXT_SIZES = {0.025f, 0.035f, 0.045f};

    private LinearLayout floatingSelectionBar;
    private TextView selectionCopy, selectionDelete, selectionMore;
    private InkView inkView;
    private TextView title;

    private String docId, docName;
    private PdfRenderer renderer;
    private int pageIndex;

    private String activeTool = "pen";
    private int widthChoice = 1;
    private int markerOpacity = 80;
    private int penColor = Color.rgb(33, 45, 65);
    private int highlighterColor = 0xFFFFDB42;

    private InlineTextEditor inlineTextEditor;
    private EditText draftInput;
    private TextDraft textDraft;
    private File sourceFile;
    private boolean busy;
    private boolean saveFailed;
    private boolean readOnlyMode;
    private RailButton lassoEditButton;

    private void updateHeader(){title.setText(docId == null ? getString(R.string.app_name) : docName); refreshControls();}

    private void chooseColor() {
        String[] names = {"검정", "빨강", "파랑", "초록", "노랑", "분홍"};
        int[] colors = {0xFF212D41, 0xFFD84B4B, 0xFF356DCF, 0xFF258466, 0xFFFFDB42, 0xFFED6E9B};
        int current = "highlighter".equals(activeTool) ? highlighterColor : penColor;
        // Narrow screens get 2 columns, so the six swatches take 3 rows instead of 2.
        int columns = getResources().getConfiguration().screenWidthDp < 360 ? 2 : 3;
        GridLayout grid = new GridLayout(this); grid.setColumnCount(columns); grid.setPadding(dp(8), dp(8), dp(8), dp(16));
        ScrollView scroll = new ScrollView(this); scroll.addView(grid, new FrameLayout.LayoutParams(-1, -2));
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("highlighter".equals(activeTool) ? "형광펜 색상" : InkView.isShapeTool(activeTool) ? "도형 색상" : "펜 색상").setView(scroll).setNegativeButton("취소", null);
        // markerOpacity is 0–255, shown as a percent: 80 gives round(31.37) = 31%.
        if ("highlighter".equals(activeTool)) b.setNeutralButton("농도 " + Math.round(markerOpacity * 100f / 255f) + "%", (d, i) -> chooseMarkerOpacity());
        // Built before the items so each item's click listener can dismiss it.
        AlertDialog dialog = b.create();
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER);
            item.setPadding(dp(10), dp(9), dp(10), dp(9)); item.setBackground(ripple(Color.WHITE, 10)); item.setSelected(colors[i] == current);
            item.setContentDescription(names[i] + (colors[i] == current ? ", 선택됨" : "")); item.setClickable(true); item.setFocusable(true);
            // The fifth swatch gets a dark check mark; the others get a white one.
            TextView dot = label(colors[i] == current ? "✓" : "", 17, i == 4 ? 0xFF203337 : Color.WHITE, true);
            dot.setGravity(Gravity.CENTER); dot.setBackground(shape(colors[i], 22)); item.addView(dot, new LinearLayout.LayoutParams(dp(40), dp(40)));
            TextView caption = label(names[i], 12, 0xFF203337, false); caption.setGravity(Gravity.CENTER); item.addView(caption, margins(-2,-2,0,6,0,0));
            // Row i / columns and column i % columns with weight 1 and width 0 split each row
            // equally between the columns.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(i / columns), GridLayout.spec(i % columns, 1f)); params.width = 0; params.setGravity(Gravity.FILL); params.height = -2; item.setMinimumHeight(dp(78));
            grid.addView(item, params); item.setOnClickListener(v -> { applyDrawingColor(colors[index], true); dialog.dismiss(); });
        }
        dialog.show();
    }

    private void showTextEntry(float x, float y, int replaceIndex, String replaceText) {
        if (readOnlyMode) return;
        TextDraft draft = new TextDraft();
        draft.document = docId; draft.page = pageIndex; draft.x = x; draft.y = y; draft.index = replaceIndex;
        // New text starts with box width 0; replaced text keeps its box width.
        draft.boxWidth = replaceIndex >= 0 ? inkView.getTextBoxWidth(replaceIndex) : 0f;
        // Caret and selection start at the end of the text, or at 0 for an empty draft.
        draft.text = replaceText == null ? "" : replaceText; draft.selectionStart = draft.selectionEnd = draft.text.length();
        draft.color = replaceIndex >= 0 ? inkView.getTextColor(replaceIndex) : penColor;
        float size = replaceIndex >= 0 ? inkView.getTextSize(replaceIndex) : TEXT_SIZES[1];
        // Picks the TEXT_SIZES index nearest the stored size, starting from whatever draft.size
        // already holds; the strict < keeps the earlier index on a tie. For example, 0.032 is
        // 0.007 from index 0 and 0.003 from index 1, so index 1 is chosen.
        for (int i = 1; i < TEXT_SIZES.length; i++) if (Math.abs(TEXT_SIZES[i] - size) < Math.abs(TEXT_SIZES[draft.size] - size)) draft.size = i;
        JSONObject old = replaceIndex >= 0 ? inkView.getInk().optJSONObject(replaceIndex) : null;
        // Snapshot of the entry being replaced, as a string; null for new text.
        draft.original = old != null ? old.toString() : null;
        showTextEntry(draft);
    }

    private void showTextEntry(TextDraft d) {
        // Only one inline editor at a time, and none on an activity that is finishing or
        // destroyed.
        if (inlineTextEditor != null || isFinishing() || isDestroyed()) return;
        textDraft = d; inkView.beginTextEntry();
        InlineTextEditor editor = new InlineTextEditor(this, inkView, d, new InlineTextEditor.Handler() {
            @Override public String apply(String value, int selection, int sizeIndex, boolean sizeExplicit) {
                // The editor can stay open while the document, page or ink changes, so every apply
                // re-checks the draft against the current state and refuses with a message instead
                // of writing to the wrong entry.
                if (docId == null || !d.matches(docId, pageIndex, inkView.getInk()))
                    return "편집한 위치가 바뀌었습니다. 글을 복사한 뒤 다시 열어 주세요.";
                // Editing existing text keeps that entry's own size unless a size was chosen
                // explicitly; new text always uses the chosen TEXT_SIZES entry.
                float textSize = d.index >= 0 && !d.sizeExplicit
                        ? inkView.getTextSize(d.index) : TEXT_SIZES[sizeIndex];
                if (!inkView.canPlaceText(d.x, d.y, d.index, value, textSize, d.boxWidth))
                    return "글을 줄이거나 서식에서 크기를 줄여 주세요.";
                inkView.putText(d.x, d.y, d.index, value, selection, textSize, d.boxWidth);
                return null;
            }
            @Override public void dismissed() {
                // Clearing all three fields here is what lets the next showTextEntry open a new
                // editor.
                textDraft = null; draftInput = null; inlineTextEditor = null; inkView.finishTextEntry();
            }
        });
        inlineTextEditor = editor; draftInput = editor.input(); editor.show();
    }

    private void exportBackup(Uri out){exportBackup(out, false);}

    private void updateLassoTools(){
        if (inkView == null || lassoEditButton == null) return;
        int selected = inkView.lassoSelectionSize(); boolean clipboard = inkView.hasLassoClipboard();
        // Shown only in lasso mode on an editable open document, and only when there is a
        // selection or something to paste.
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

    private void showLassoActions(){
        if (busy || renderer == null || !"lasso".equals(activeTool)) return;
        // With nothing selected the button acts as paste, and does nothing if there is no
        // clipboard.
        if (inkView.lassoSelectionSize() <= 0) {
            if (inkView.hasLassoClipboard() && !inkView.pasteLasso())
                toast("이 쪽에 들어가지 않아 붙여넣지 못했습니다.");
            return;
        }
        // Document and page are captured when the menu opens, so a tap that arrives after a page
        // or document change does nothing.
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

    private void chooseWidth() {
        new AlertDialog.Builder(this).setTitle("필기 굵기").setSingleChoiceItems(WIDTH_NAMES, widthChoice,
                (d, which) -> {
                    widthChoice = which;
                    // Persisted so the choice survives a restart.
                    getPreferences(MODE_PRIVATE).edit().putInt("widthChoice", which).apply();
                    inkView.setWidth(WIDTH_VALUES[which]);
                    // Reselects the tool so the new width takes effect. Shape tools and the
                    // highlighter stay selected; any other tool falls back to pen.
                    selectTool(InkView.isShapeTool(activeTool) ? activeTool
                            : "highlighter".equals(activeTool) ? "highlighter" : "pen");
                    d.dismiss();
                }).setNegativeButton("취소", null).show();
    }

    private void chooseBackupAction(){
        String[] items = {"현재 자료 ZIP 백업", "현재 자료 ZIP 복원", "보관함 전체 백업",
                "여러 자료 백업 ZIP 복원"};
        new AlertDialog.Builder(this).setTitle("편집용 ZIP 백업·복원").setItems(items, (d,which)->{
            if(which==0){
                if(renderer==null||docId==null){toast("먼저 백업할 PDF를 열어 주세요");return;}
                // Runs before any dialog, so a failed check shows its message and no save location
                // is ever asked for.
                try { BackupEngine.preflight(sourceFile, getCacheDir()); }
                catch (IOException e) { new AlertDialog.Builder(this).setTitle("백업 전 확인")
                    .setMessage(e.getMessage()).setPositiveButton("닫기", null).show(); return; }
                // A failed internal save does not block the backup; it only adds a warning to the
                // message.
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
                        // Strips a trailing ".pdf" in any case, so "Notes.PDF" suggests
                        // "Notes_필기백업.zip".
                        i.putExtra(Intent.EXTRA_TITLE,docName.replaceAll("(?i)\\.pdf$","")+"_필기백업.zip");
                        startExportPicker(i,104);
                    }).setNegativeButton("취소",null).show();
            } else if(which==1){
                new AlertDialog.Builder(this).setTitle("백업 파일 복원")
                    .setMessage("이 앱에서 만든 필기 백업 ZIP을 선택하세요. 앱 이름이 바뀌기 전에 만든 ZIP도 열 수 있어요. 기존 자료를 덮어쓰지 않고 별도의 복원본으로 추가합니다. 복원한 필기는 자료 보관함에서 복원본을 열어 확인하세요.")
                    .setPositiveButton("파일 선택", (dialog,n)->{
                        Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        // Any type is accepted because the picker may not label a ZIP as
                        // application/zip.
                        i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*");
                        startActivityForResult(i,103);
                    }).setNegativeButton("취소",null).show();
            } else if(which==2) beginLibraryBackup(null);
            else pickLibraryBackup();
        }).setNegativeButton("닫기",null).show();
    }
}
