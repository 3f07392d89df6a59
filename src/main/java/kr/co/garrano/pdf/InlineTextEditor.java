/*
 * Shows a full-screen, transparent dialog that floats a small text panel next to a point on the
 * InkView sheet. The user types there, picks size, color and box width, and the sheet draws the
 * result live through previewTextEntry. Every choice is stored in the shared TextDraft, including
 * selection, preview mode and whether the format section is open. Each text or format change runs
 * updatePreview, which asks the sheet whether the text fits and requests a layout so that
 * AnchorLayer can move the panel around the new preview bounds. Finger drags outside the panel go
 * to the sheet for navigation. Saving goes through Handler.apply, and dismissing clears the sheet
 * preview and calls Handler.dismissed.
 */
package kr.co.garrano.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

final class InlineTextEditor {
  /**
   * apply receives the typed text (an empty string when deleting), the chosen color, the size
   * index 0 to 2 and the delete flag. It returns an error message to show on the field, or null to
   * close the dialog. dismissed is called from the dialog's dismiss listener.
   */
  interface Handler { String apply(String text, int color, int size, boolean delete); void dismissed(); }

  /**
   * SIZE_NAMES indexes match draft.size and the size tables in updatePreview and refreshFormat.
   * COLOR_NAMES and COLORS are parallel by index, and a color button is marked only when
   * draft.color equals its entry exactly.
   */
  private static final String[] SIZE_NAMES = {"작게", "보통", "크게"};
  private static final String[] COLOR_NAMES = {"검정", "빨강", "파랑", "초록", "노랑", "분홍"};
  private static final int[] COLORS = {0xFF212D41, 0xFFD84B4B, 0xFF356DCF, 0xFF258466, 0xFFFFDB42, 0xFFED6E9B};
  private static final int INK = 0xFF203337;
  private static final int GREEN = 0xFF126C61;

  private final Activity activity;
  private final InkView sheet;
  private final TextDraft draft;
  private final Handler handler;
  private final boolean editing;
  private final Dialog dialog;
  private final AnchorLayer layer;
  private final ScrollView inputBody;
  private final EditText field;
  private final Button formatButton;
  private final Button previewButton;
  private final LinearLayout format;
  private final Button[] sizeChoices = new Button[3];
  private final Button[] colorChoices = new Button[6];
  private final TextView widthHint;
  private final SeekBar widthControl;
  private final TextView previewHint;

  InlineTextEditor(Activity activity, InkView sheet, TextDraft draft, Handler handler) {
    this.activity = activity;
    this.sheet = sheet;
    this.draft = draft;
    this.handler = handler;
    // A non-negative draft.index means an existing text item is being edited; a negative one means
    // new text.
    editing = draft.index >= 0;
    dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setTitle(editing ? "텍스트 수정" : "텍스트 입력");
    layer = new AnchorLayer(activity);
    layer.setClipToPadding(false);
    layer.setClipChildren(false);
    inputBody = new ScrollView(activity);
    inputBody.setFillViewport(false);
    LinearLayout panel = new LinearLayout(activity);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(6), dp(4), dp(6), dp(4));
    panel.setClickable(true);
    panel.setBackground(surface(0xFFFFFFFF, BeomStyle.FOCUS_BORDER, 12));
    panel.setElevation(dp(5));
    layer.addView(panel);
    LinearLayout actionRow = scrollRow(panel);
    LinearLayout bodyColumn = new LinearLayout(activity);
    bodyColumn.setOrientation(LinearLayout.VERTICAL);
    // inputBody holds the field, the format section and the preview hint, so preview mode can hide
    // them all at once while the action row stays visible.
    inputBody.addView(bodyColumn, new FrameLayout.LayoutParams(-1, -2));
    panel.addView(inputBody, new LinearLayout.LayoutParams(-1, -2));
    field = new EditText(activity);
    field.setSingleLine(false);
    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
        InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
    field.setMinLines(1);
    field.setMaxLines(4);
    field.setGravity(Gravity.TOP | Gravity.START);
    field.setMinHeight(dp(BeomStyle.TOUCH_TARGET_DP));
    field.setTextSize(17);
    field.setTextColor(INK);
    field.setHintTextColor(BeomStyle.MUTED);
    field.setBackgroundColor(Color.TRANSPARENT);
    field.setPadding(dp(6), dp(8), dp(6), dp(4));
    field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100_000)});
    field.setHint("여기에 글 입력");
    field.setContentDescription(editing ? "선택한 텍스트 수정" : "이 위치에 텍스트 입력");
    field.setText(draft.text);
    // The saved selection is clamped into 0..length and ordered so setSelection gets a valid
    // range. For example, with text length 5, start 9 and end 2 become the range 2..5.
    int length = field.length();
    int start = Math.max(0, Math.min(length, draft.selectionStart));
    int end = Math.max(0, Math.min(length, draft.selectionEnd));
    field.setSelection(Math.min(start, end), Math.max(start, end));
    bodyColumn.addView(field, new LinearLayout.LayoutParams(-1, -2));
    button(actionRow, "완료", true, v -> commit(false));
    // The open state lives in the draft so it survives with it; refreshFormat then shows or hides
    // the format column.
    formatButton = button(actionRow, "서식", false, v -> { this.draft.formatOpen = !this.draft.formatOpen;
      refreshFormat(); });
    button(actionRow, "취소", false, v -> dialog.dismiss());
    previewButton = button(actionRow, "미리보기", false, v -> togglePreview());
    previewButton.setContentDescription("입력창과 키보드를 접고 종이에서 삽입 결과 미리보기");
    format = new LinearLayout(activity);
    format.setOrientation(LinearLayout.VERTICAL);
    bodyColumn.addView(format, new LinearLayout.LayoutParams(-1, -2));
    LinearLayout styleRow = scrollRow(format);
    for (int i = 0; i < SIZE_NAMES.length; i++) {
      int size = i;
      // Setting sizeExplicit makes updatePreview stop reusing the existing item's size from the
      // sheet when editing.
      sizeChoices[i] = button(styleRow, SIZE_NAMES[i], false, v -> {
        this.draft.size = size;
        this.draft.sizeExplicit = true;
        refreshFormat();
      });
    }
    // Delete is offered only when editing, behind a confirmation that calls commit(true).
    if (editing) {
      button(styleRow, "글 삭제", false, v -> new AlertDialog.Builder(activity)
          .setTitle("이 글을 지울까요?")
          .setMessage("원문은 그대로 남고 입력한 글만 지웁니다. 되돌리기로 복구할 수 있어요.")
          .setPositiveButton("글 삭제", (d, w) -> commit(true))
          .setNegativeButton("취소", null)
          .show());
    }
    LinearLayout layoutRow = scrollRow(format);
    widthHint = new TextView(activity);
    widthHint.setTextSize(12);
    widthHint.setTextColor(BeomStyle.MUTED);
    widthHint.setPadding(dp(8), 0, dp(8), 0);
    layoutRow.addView(widthHint, new LinearLayout.LayoutParams(-2, -2));
    button(layoutRow, "종이 끝까지", false, v -> {
      // A boxWidth of 0 means the box runs to the sheet edge; refreshWidthControl then moves the
      // thumb to its maximum.
      this.draft.boxWidth = 0;
      refreshWidthControl();
      updatePreview();
    });
    widthControl = new SeekBar(activity);
    widthControl.setContentDescription("글 상자 너비 조절");
    widthControl.setMinimumHeight(dp(BeomStyle.TOUCH_TARGET_DP));
    format.addView(widthControl, new LinearLayout.LayoutParams(-1, dp(BeomStyle.TOUCH_TARGET_DP)));
    widthControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onStartTrackingTouch(SeekBar seekBar) {}
      @Override public void onStopTrackingTouch(SeekBar seekBar) {}
      // Progress is offset by 3, so progress p gives a width of (p + 3) / 100, capped by the
      // sheet's maximum for this index and x. For example, p = 47 gives 0.50, shown as 50%.
      // Programmatic changes are ignored so that setProgress in refreshWidthControl cannot replace
      // a boxWidth of 0 with a fixed value.
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) return;
        InlineTextEditor.this.draft.boxWidth = Math.min(
            sheet.maxTextBoxWidth(InlineTextEditor.this.draft.index, InlineTextEditor.this.draft.x),
            (progress + 3) / 100f);
        refreshWidthHint();
        updatePreview();
      }
    });
    refreshWidthControl();
    LinearLayout colorRow = scrollRow(format);
    for (int i = 0; i < COLOR_NAMES.length; i++) {
      int colorIndex = i;
      colorChoices[i] = button(colorRow, COLOR_NAMES[i], false, v -> { this.draft.color = COLORS[colorIndex];
        refreshFormat(); });
    }
    previewHint = new TextView(activity);
    previewHint.setTextSize(12);
    previewHint.setPadding(dp(6), dp(4), dp(6), dp(5));
    bodyColumn.addView(previewHint, new LinearLayout.LayoutParams(-1, -2));
    field.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) { updatePreview(); }
      @Override public void afterTextChanged(Editable editable) {}
    });
    // Restores the preview state already stored in the draft.
    inputBody.setVisibility(this.draft.previewOnly ? View.GONE : View.VISIBLE);
    previewButton.setText(this.draft.previewOnly ? "입력 계속" : "미리보기");
    refreshFormat();
    dialog.setContentView(layer);
    // Outside touches must not close the dialog, because AnchorLayer uses them to navigate the
    // sheet.
    dialog.setCanceledOnTouchOutside(false);
    Window w = dialog.getWindow();
    // The window is transparent, undimmed and match-parent, and copies the activity's bar colors
    // and system UI flags, so the sheet underneath stays visible unchanged while the layer covers
    // the whole screen.
    w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    w.setFormat(PixelFormat.TRANSLUCENT);
    w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    w.setStatusBarColor(activity.getWindow().getStatusBarColor());
    w.setNavigationBarColor(activity.getWindow().getNavigationBarColor());
    w.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
    w.setWindowAnimations(0);
    w.setLayout(-1, -1);
    // ADJUST_RESIZE makes the window shrink when the keyboard opens, so onMeasure gets the smaller
    // height. show() replaces the state part of this mode through keyboardMode.
    w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    layer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    inputBody.setClickable(true);
    // Ends any forwarded gesture before clearing the preview, so the sheet is not left inside a
    // half-finished navigation.
    dialog.setOnDismissListener(d -> {
      layer.cancelNavigation();
      sheet.clearTextEntryPreview();
      handler.dismissed();
    });
  }

  /**
   * The soft-input mode is set before showing so the window opens with the keyboard state that
   * matches the draft.
   */
  void show() { keyboardMode(); dialog.show(); if (draft.previewOnly) hideKeyboard(); else focusInput(); }
  private void keyboardMode() { dialog.getWindow().setSoftInputMode((draft.previewOnly
      ? WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
      : WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
      | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); }
  /**
   * Posting defers showSoftInput until after the focus request. The check skips it if the dialog
   * closed or focus moved in the meantime.
   */
  private void focusInput() { field.requestFocus(); field.post(() -> {
    if (!dialog.isShowing() || !field.hasFocus()) return;
    InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (input != null) input.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
  }); }
  private void hideKeyboard() {
    InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (input != null) input.hideSoftInputFromWindow(field.getWindowToken(), 0);
    field.clearFocus();
  }
  private void togglePreview() {
    // Entering preview requires the text to fit on the sheet; leaving preview is always allowed.
    if (!draft.previewOnly && !updatePreview()) {
      field.setError("글을 줄이거나 서식에서 크기를 줄여 주세요.");
      return;
    }
    draft.previewOnly = !draft.previewOnly;
    keyboardMode();
    inputBody.setVisibility(draft.previewOnly ? View.GONE : View.VISIBLE);
    previewButton.setText(draft.previewOnly ? "입력 계속" : "미리보기");
    previewButton.setContentDescription(draft.previewOnly
        ? "입력창과 키보드 다시 열기"
        : "입력창과 키보드를 접고 종이에서 삽입 결과 미리보기");
    if (draft.previewOnly) hideKeyboard(); else focusInput();
    layer.requestLayout();
  }
  /**
   * The sizes are values passed to the sheet, indexed by draft.size. When editing without an
   * explicit size choice, the existing item's size is used instead. Returns the sheet's fit
   * result, and relayouts so the panel follows the new preview bounds.
   */
  private boolean updatePreview() {
    float[] sizes = {.025f, .035f, .045f};
    float size = editing && !draft.sizeExplicit ? sheet.getTextSize(draft.index) : sizes[draft.size];
    boolean fits = sheet.previewTextEntry(draft.x, draft.y, draft.index, field.getText().toString(),
        draft.color, size, draft.boxWidth);
    previewHint.setText(fits
        ? "손가락으로 종이를 이동·확대하며 입력하세요. 완료를 누르면 저장됩니다."
        : "한 쪽에 들어가지 않습니다. 글이나 크기를 줄여 주세요.");
    previewHint.setTextColor(fits ? BeomStyle.MUTED : 0xFFB42318);
    layer.requestLayout();
    return fits;
  }
  void close() { if (dialog.isShowing()) dialog.dismiss(); }
  EditText input() { return field; }

  private void commit(boolean remove) {
    String value = field.getText().toString();
    // Blank text is rejected unless deleting; when editing, the error points to the delete button
    // instead.
    if (!remove && value.trim().isEmpty()) { field.setError(editing ? "지우려면 서식에서 글 삭제를 누르세요" : "내용을 입력해 주세요"); return; }
    // The handler receives the size index, not the sheet size that updatePreview uses. A non-null
    // error keeps the dialog open.
    String error = handler.apply(remove ? "" : value, draft.color, draft.size, remove);
    if (error != null) field.setError(error); else dialog.dismiss();
  }

  /**
   * Converts dp to pixels, rounded to the nearest pixel.
   */
  private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
  /**
   * A stroke of 0 means no border. A fill color of 0 is transparent, which is how non-primary
   * buttons get no fill.
   */
  private GradientDrawable surface(int color, int stroke, int radius) { GradientDrawable d = new GradientDrawable();
    d.setColor(color); d.setCornerRadius(dp(radius)); if (stroke != 0) d.setStroke(dp(1), stroke); return d; }
  /**
   * Wraps each row in a horizontal scroller so a row of buttons can extend past the panel width.
   */
  private LinearLayout scrollRow(LinearLayout parent) { HorizontalScrollView scroll = new HorizontalScrollView(activity);
    scroll.setHorizontalScrollBarEnabled(true);
    LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); scroll.addView(row);
    parent.addView(scroll, new LinearLayout.LayoutParams(-1, -2)); return row; }
  private Button button(LinearLayout row, String text, boolean primary, View.OnClickListener listener) {
    // Primary buttons have a green fill with bold white text; the others are transparent with
    // green text. Clearing the state list animator removes the default press elevation animation.
    Button b = new Button(activity); b.setAllCaps(false); b.setText(text); b.setTextSize(14); b.setMinWidth(dp(BeomStyle.TOUCH_TARGET_DP)); b.setMinimumWidth(dp(BeomStyle.TOUCH_TARGET_DP)); b.setMinHeight(dp(BeomStyle.TOUCH_TARGET_DP)); b.setMinimumHeight(dp(BeomStyle.TOUCH_TARGET_DP)); b.setPadding(dp(12), 0, dp(12), 0); b.setTextColor(primary ? 0xFFFFFFFF : GREEN); b.setTypeface(Typeface.DEFAULT, primary ? Typeface.BOLD : Typeface.NORMAL); b.setStateListAnimator(null);
    b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22147D75), surface(primary ? GREEN : 0, 0, 9), null));
    b.setOnClickListener(listener); row.addView(b, new LinearLayout.LayoutParams(-2, -2)); return b; }
  private void refreshWidthControl() {
    // max is the maximum width as a whole percent, at least 3, and the SeekBar range is 0..max-3.
    // For example, a maximum of 0.72 gives max 72 and a range of 0..69. A boxWidth of 0 then puts
    // progress at 69, and a boxWidth of 0.40 puts it at 37.
    int max = Math.max(3, (int) Math.floor(sheet.maxTextBoxWidth(draft.index, draft.x) * 100));
    widthControl.setMax(Math.max(0, max - 3));
    widthControl.setProgress(Math.max(0, (draft.boxWidth > 0 ? Math.round(draft.boxWidth * 100) : max) - 3));
    refreshWidthHint();
  }
  private void refreshWidthHint() {
    widthHint.setText(draft.boxWidth == 0 ? "글 상자 너비 · 종이 끝까지"
        : "글 상자 너비 · " + Math.round(draft.boxWidth * 100) + "%");
  }

  /**
   * Converts an 8-bit sRGB channel to linear light using the standard sRGB transfer curve, as used
   * for relative luminance.
   */
  private static double channel(int color) {
    double c = color / 255d;
    return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
  }

  private void refreshFormat() { field.setTextSize((new float[]{15, 17, 20})[draft.size]); int color = draft.color;
    // l is relative luminance, and 1.05 / (l + .05) is the contrast ratio against white. For
    // example, l = 0.25 gives 1.05 / 0.30 = 3.5, which is under 4.5.
    double l = .2126 * channel(Color.red(color)) + .7152 * channel(Color.green(color)) + .0722 * channel(Color.blue(color));
    // Text colors with low contrast against white get a dark field background.
    if (1.05 / (l + .05) < 4.5) {
      field.setBackground(surface(0xFF162222, 0, 7));
      field.setHintTextColor(0xFFBED2CB);
    } else {
      field.setBackgroundColor(Color.TRANSPARENT);
      field.setHintTextColor(BeomStyle.MUTED);
    }
    field.setTextColor(color);
    format.setVisibility(draft.formatOpen ? View.VISIBLE : View.GONE);
    formatButton.setText(draft.formatOpen ? "서식 접기" : "서식");
    formatButton.setContentDescription(draft.formatOpen ? "글자 서식 접기" : "글자 색상과 크기 설정");
    // Selected choices get a check-mark prefix. The swatch needs explicit bounds because
    // setCompoundDrawables, unlike the intrinsic-bounds variant, draws with the drawable's own
    // bounds.
    for (int i = 0; i < sizeChoices.length; i++) { boolean selected = draft.size == i;
      sizeChoices[i].setText((selected ? "✓ " : "") + SIZE_NAMES[i]); sizeChoices[i].setSelected(selected); }
    for (int i = 0; i < colorChoices.length; i++) { boolean selected = draft.color == COLORS[i];
      Button b = colorChoices[i]; b.setText((selected ? "✓ " : "") + COLOR_NAMES[i]); b.setSelected(selected);
      GradientDrawable swatch = surface(COLORS[i], 0xFF7A8886, 5); swatch.setBounds(0, 0, dp(10), dp(10));
      b.setCompoundDrawables(swatch, null, null, null); b.setCompoundDrawablePadding(dp(4)); }
    updatePreview(); }

  /**
   * Full-screen container with a single child, the panel. It sizes and places the panel relative
   * to the sheet's on-screen position, and forwards finger gestures to the sheet.
   */
  private final class AnchorLayer extends ViewGroup {
    private final int[] parentPos = new int[2];
    private final int[] sheetPos = new int[2];
    /**
     * True while a finger gesture that began over the sheet is being forwarded to it.
     */
    private boolean navigating;

    AnchorLayer(Context context) { super(context); }

    /**
     * Sends a synthetic cancel so the sheet ends its gesture. The finally block recycles the event
     * and resets the flag even if the sheet throws.
     */
    private void cancelNavigation() {
      if (!navigating) return;
      MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
      try {
        sheet.navigateTextEntry(cancel);
      } finally {
        cancel.recycle();
        navigating = false;
      }
    }

    /**
     * Touches on the clickable panel are consumed by it, so this method sees only touches outside
     * the panel. Every event is consumed here, forwarded or not.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
      int action = event.getActionMasked();
      // On a new down, any earlier gesture is cancelled. Navigation starts only for a finger whose
      // point, converted to sheet coordinates, falls inside the sheet.
      if (action == MotionEvent.ACTION_DOWN) {
        cancelNavigation();
        getLocationOnScreen(parentPos);
        sheet.getLocationOnScreen(sheetPos);
        float sheetX = event.getX() + parentPos[0] - sheetPos[0];
        float sheetY = event.getY() + parentPos[1] - sheetPos[1];
        navigating = event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER && sheetX >= 0 && sheetY >= 0
            && sheetX < sheet.getWidth() && sheetY < sheet.getHeight();
      }
      // Any non-finger pointer, such as a stylus or mouse, ends navigation for the rest of the
      // gesture.
      for (int i = 0; i < event.getPointerCount(); i++) {
        if (event.getToolType(i) != MotionEvent.TOOL_TYPE_FINGER) {
          cancelNavigation();
          return true;
        }
      }
      if (!navigating) return true;
      getLocationOnScreen(parentPos);
      sheet.getLocationOnScreen(sheetPos);
      // Shifts the event from layer to sheet coordinates. For example, with the layer at screen y
      // 0 and the sheet at 120, a touch at y 300 reaches the sheet as y 180.
      MotionEvent copy = MotionEvent.obtain(event);
      copy.offsetLocation(parentPos[0] - sheetPos[0], parentPos[1] - sheetPos[1]);
      try {
        sheet.navigateTextEntry(copy);
      } finally {
        copy.recycle();
      }
      // The sheet may have panned or zoomed, so the panel is relaid to follow the text.
      requestLayout();
      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) navigating = false;
      return true;
    }

    /**
     * Refreshes parentPos and sheetPos, then passes the layer size, the sheet's offset and size in
     * layer coordinates, a 360dp limit and a 6dp value to EditorPlacement.bounds. onLayout reuses
     * the positions refreshed here.
     */
    private EditorPlacement area(int width, int height) {
      getLocationOnScreen(parentPos);
      sheet.getLocationOnScreen(sheetPos);
      return EditorPlacement.bounds(width, height, sheetPos[0] - parentPos[0],
          sheetPos[1] - parentPos[1], sheet.getWidth(), sheet.getHeight(), dp(360), dp(6));
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
      int parentWidth = MeasureSpec.getSize(widthSpec);
      int parentHeight = MeasureSpec.getSize(heightSpec);
      setMeasuredDimension(parentWidth, parentHeight);
      EditorPlacement area = area(parentWidth, parentHeight);
      // The panel is exactly min(360dp, area width) wide and may be at most the area's height
      // tall.
      getChildAt(0).measure(MeasureSpec.makeMeasureSpec(Math.min(dp(360), area.width), MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(area.height, MeasureSpec.AT_MOST));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      View child = getChildAt(0);
      EditorPlacement area = area(right - left, bottom - top);
      int convertX = sheetPos[0] - parentPos[0];
      int convertY = sheetPos[1] - parentPos[1];
      // The anchor comes from the sheet in sheet coordinates and is shifted into layer
      // coordinates.
      int x = convertX + Math.round(sheet.editorAnchorX(draft.x, draft.index));
      int y = convertY + Math.round(sheet.editorAnchorY(draft.y, draft.index));
      int height = child.getMeasuredHeight();
      float[] previewBounds = sheet.textEntryPreviewBounds();
      // Indexes 1 and 3 of the preview bounds are used as the text's top and bottom. Without a
      // preview, both fall back to the anchor y.
      int textTop = previewBounds == null ? y : convertY + Math.round(previewBounds[1]);
      int textBottom = previewBounds == null ? y : convertY + Math.round(previewBounds[3]);
      // Prefer the space above the text, then below it, otherwise the far edge of the sheet.
      int aboveY = textTop - height;
      // Example at density 1, with area top 0, area height 800, panel height 200, text top 150 and
      // bottom 190. aboveY is -50, which is too high, and afterY is 202, whose 402 bottom fits, so
      // y = 190 + 24 = 214.
      if (aboveY - dp(12) < area.top) {
        int afterY = textBottom + dp(12);
        boolean fitsAfter = afterY + height <= area.top + area.height;
        if (fitsAfter) {
          y = textBottom + dp(24);
        } else {
          // When neither side fits, the panel goes to the area's top edge if the text's top is in
          // the lower half, otherwise to the bottom edge, in both cases 12dp down.
          int edge = textTop > area.top + area.height / 2 ? area.top : area.top + area.height - height;
          y = edge + dp(12);
        }
      } else {
        y = aboveY;
      }
      // The chosen position goes to EditorPlacement.anchored with the area, anchor x, measured
      // size and a 12dp margin, and its result gives the final panel rectangle.
      EditorPlacement placed = EditorPlacement.anchored(area, x, y, child.getMeasuredWidth(), height, dp(12));
      child.layout(placed.left, placed.top, placed.left + placed.width, placed.top + placed.height);
    }
  }
}
