/*
 * Shows three favorite pen presets as tappable icons, and persists each preset as four ints in
 * SharedPreferences under keys "favoritePen" + slot + field. A tap hands that slot's Pen to the
 * Apply callback. A long press, or the settings label, opens an editor dialog that saves the
 * preset and applies it. The host must call refresh with the current tool state. Until it passes
 * enabled = true, taps and edits are ignored. Refresh also highlights the slot matching that
 * state.
 */
package kr.co.garrano.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

final class PenFavoriteBar extends LinearLayout {
  /**
   * Receives the chosen Pen on a tap or after an edit is saved.
   */
  interface Apply { void pen(Pen pen); }

  /**
   * The name arrays run parallel to the value arrays: COLOR_NAMES[i] labels COLORS[i], and
   * ALPHA_NAMES[i] labels ALPHAS[i]. Their lengths also bound what read() accepts.
   */
  static final String[] COLOR_NAMES = {"검정", "빨강", "파랑", "초록", "노랑", "분홍"};
  static final String[] WIDTH_NAMES = {"가늘게", "보통", "굵게"};
  static final String[] ALPHA_NAMES = {"연하게 · 19%", "보통 · 31%", "진하게 · 56%"};
  static final int[] COLORS = {0xFF212D41, 0xFFD84B4B, 0xFF356DCF, 0xFF258466, 0xFFFFDB42, 0xFFED6E9B};
  /**
   * Paint alpha values out of 255; 48/255 is about 19%, matching the first label.
   */
  static final int[] ALPHAS = {48, 80, 144};
  // Per slot: type (1 = highlighter), color index, width index, alpha index.
  private static final int[][] DEFAULTS = {{0, 0, 0, 1}, {0, 1, 1, 1}, {1, 4, 2, 1}};
  private static final int INK = 0xFF203337;
  private static final int TEAL = 0xFF126C61;

  private final Activity activity;
  private final SharedPreferences prefs;
  private final Apply onApply;
  private final TextView settings;
  /**
   * The two arrays share an index, and each Nib reads values[index] at draw time. Replacing a Pen
   * therefore changes its icon on the next redraw.
   */
  private final Nib[] slots = new Nib[3];
  private final Pen[] values = new Pen[3];
  /**
   * Stays false until refresh(true, ...) runs; gates tapping, chooseEdit and edit.
   */
  private boolean available;
  private String activeTool = "";
  private int activeColor;
  private int activeWidth;
  private int activeAlpha;
  /**
   * The slot last applied by the user, or -1. Refresh prefers it when several slots match the
   * active state.
   */
  private int preferred = -1;

  PenFavoriteBar(Activity activity, SharedPreferences prefs, boolean horizontal, Apply applyListener) {
    super(activity);
    this.activity = activity;
    this.prefs = prefs;
    this.onApply = applyListener;

    setOrientation(horizontal ? HORIZONTAL : VERTICAL);
    setGravity(Gravity.CENTER);

    settings = new TextView(activity);
    settings.setText(horizontal ? "내 펜 ▾" : "내 펜   ·   편집");
    settings.setGravity(Gravity.CENTER);
    settings.setTextSize(horizontal ? 12 : 11);
    settings.setTextColor(TEAL);
    settings.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    // 48dp minimum touch target.
    settings.setMinHeight(dp(BeomStyle.TOUCH_TARGET_DP));
    settings.setFocusable(true);
    settings.setContentDescription("내 펜 즐겨찾기 세 개 편집");
    settings.setBackground(bg(Color.TRANSPARENT));
    settings.setOnClickListener(v -> chooseEdit());

    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER);
    LayoutParams rowLp = new LayoutParams(horizontal ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    addView(row, rowLp);

    // Each slot is loaded from prefs, with DEFAULTS[i] as the fallback for each field.
    for (int i = 0; i < 3; i++) {
      int[] d = DEFAULTS[i];
      values[i] = new Pen(read(i, "type", d[0], 2) == 1, read(i, "color", d[1], COLORS.length),
          read(i, "width", d[2], WIDTH_NAMES.length), read(i, "alpha", d[3], ALPHAS.length));
      final int slot = i;
      Nib nib = new Nib(slot);
      nib.setFocusable(true);
      slots[i] = nib;
      row.addView(nib, new LayoutParams(dp(BeomStyle.TOUCH_TARGET_DP), dp(BeomStyle.TOUCH_TARGET_DP)));
      nib.setOnClickListener(v -> {
        if (available) {
          // Recorded before the callback so a following refresh highlights this slot, not an
          // identical earlier one.
          preferred = slot;
          applyListener.pen(values[slot]);
        }
      });
      nib.setOnLongClickListener(v -> {
        edit(slot);
        return true;
      });
    }

    // Horizontal puts the label after the icons; vertical inserts it at index 0, above them.
    if (horizontal) addView(settings, new LayoutParams(dp(60), ViewGroup.LayoutParams.WRAP_CONTENT));
    else addView(settings, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Rejects stored values outside 0..count-1, so Pen's array lookups stay in bounds. For example,
   * a stored color 7 with six colors yields the fallback. For "type", count 2 allows only 0 or 1.
   */
  private int read(int slot, String key, int fallback, int count) {
    int value = prefs.getInt("favoritePen" + slot + key, fallback);
    return value >= 0 && value < count ? value : fallback;
  }

  /**
   * Converts dp to pixels; 10 dp at density 2.0 gives 20 px.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Builds a fresh rounded fill with a touch ripple on each call.
   */
  private RippleDrawable bg(int color) {
    GradientDrawable shape = new GradientDrawable();
    shape.setCornerRadius(dp(10));
    shape.setColor(color);
    return new RippleDrawable(ColorStateList.valueOf(0x24147D75), shape, null);
  }

  /**
   * Caches the active tool ("pen" or "highlighter"), color, width index and alpha for matches().
   * It then restyles every icon.
   */
  void refresh(boolean enabled, String tool, int color, int width, int alpha) {
    available = enabled;
    activeTool = tool;
    activeColor = color;
    activeWidth = width;
    activeAlpha = alpha;
    // Highlight choice: the preferred slot if it still matches, else the lowest-index match, else
    // none. If slots 0 and 2 are identical and preferred is 2, slot 2 is highlighted; with
    // preferred -1, slot 0 is. When disabled, nothing is highlighted.
    int highlighted = enabled && preferred >= 0 && matches(values[preferred]) ? preferred : -1;
    if (highlighted < 0 && enabled) {
      for (int i = 0; i < 3; i++) if (matches(values[i])) { highlighted = i; break; }
    }
    for (int i = 0; i < 3; i++) {
      Nib nib = slots[i];
      Pen pen = values[i];
      boolean selected = i == highlighted;
      nib.setEnabled(enabled);
      nib.setSelected(selected);
      nib.setAlpha(enabled ? 1f : .48f);
      nib.setBackground(bg(selected ? BeomStyle.SELECTED_FAVORITE : Color.TRANSPARENT));
      nib.setContentDescription((i + 1) + "번 즐겨찾기: " + pen.describe() + (selected ? ", 선택됨" : "") + ". 길게 눌러 편집");
      nib.invalidate();
    }
    settings.setEnabled(enabled);
    settings.setAlpha(enabled ? 1f : .5f);
  }

  /**
   * Width is compared as an index and color as the full ARGB int. Alpha counts only for
   * highlighters, so a pen matches at any active alpha.
   */
  private boolean matches(Pen pen) {
    return activeTool.equals(pen.high ? "highlighter" : "pen")
        && activeColor == pen.color() && activeWidth == pen.width
        && (!pen.high || activeAlpha == pen.alpha());
  }

  /**
   * Lists the three presets and opens edit() for the one picked.
   */
  private void chooseEdit() {
    if (!available) return;
    String[] items = new String[3];
    for (int i = 0; i < 3; i++) items[i] = (i + 1) + "번   " + values[i].describe();
    new AlertDialog.Builder(activity).setTitle("바꿀 펜을 고르세요")
        .setItems(items, (d, which) -> edit(which)).setNegativeButton("닫기", null).show();
  }

  /**
   * Adds a label and a spinner preset to the selected index to parent. Returns the spinner so the
   * caller can read it later; -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
   */
  private Spinner choice(LinearLayout parent, String label, String[] options, int selected) {
    TextView l = new TextView(activity);
    l.setText(label);
    l.setTextSize(13);
    l.setTextColor(INK);
    parent.addView(l);
    Spinner sp = new Spinner(activity);
    sp.setMinimumHeight(dp(BeomStyle.TOUCH_TARGET_DP));
    sp.setContentDescription(label);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, options);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    sp.setAdapter(adapter);
    sp.setSelection(selected);
    parent.addView(sp, new LayoutParams(-1, -2));
    return sp;
  }

  /**
   * Spinners start from the slot's current Pen; cancelling changes nothing.
   */
  private void edit(int slot) {
    if (!available) return;
    Pen old = values[slot];
    ScrollView scroll = new ScrollView(activity);
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(VERTICAL);
    box.setPadding(dp(24), dp(12), dp(24), dp(8));
    scroll.addView(box);
    Spinner tool = choice(box, "도구", new String[]{"펜", "형광펜"}, old.high ? 1 : 0);
    Spinner color = choice(box, "색", COLOR_NAMES, old.colorIndex);
    Spinner width = choice(box, "굵기", WIDTH_NAMES, old.width);
    // The alpha label and spinner share a box so both hide together. The box is visible only while
    // the tool spinner is on the highlighter (position 1).
    LinearLayout alphaBox = new LinearLayout(activity);
    alphaBox.setOrientation(VERTICAL);
    box.addView(alphaBox);
    Spinner alpha = choice(alphaBox, "형광펜 농도", ALPHA_NAMES, old.alphaIndex);
    alphaBox.setVisibility(old.high ? View.VISIBLE : View.GONE);
    tool.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> p, View v, int position, long id) {
        alphaBox.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
      }
      @Override public void onNothingSelected(AdapterView<?> p) { }
    });
    new AlertDialog.Builder(activity).setTitle("내 펜 " + (slot + 1) + " 설정").setView(scroll)
        .setNegativeButton("취소", null)
        .setPositiveButton("저장하고 사용", (d, which) -> {
          // Alpha is kept even for a pen, so the hidden choice survives switching back.
          Pen next = new Pen(tool.getSelectedItemPosition() == 1, color.getSelectedItemPosition(),
              width.getSelectedItemPosition(), alpha.getSelectedItemPosition());
          values[slot] = next;
          // Same key scheme that read() uses; apply() writes asynchronously.
          String key = "favoritePen" + slot;
          prefs.edit().putInt(key + "type", next.high ? 1 : 0).putInt(key + "color", next.colorIndex)
              .putInt(key + "width", next.width).putInt(key + "alpha", next.alphaIndex).apply();
          preferred = slot;
          onApply.pen(next);
        }).show();
  }

  /**
   * Immutable preset. Width is an index into WIDTH_NAMES, not pixels; color() and alpha() resolve
   * the other indexes.
   */
  static final class Pen {
    final boolean high; final int colorIndex; final int width; final int alphaIndex;
    Pen(boolean high, int colorIndex, int width, int alphaIndex) {
      this.high = high; this.colorIndex = colorIndex; this.width = width; this.alphaIndex = alphaIndex;
    }
    int color() { return COLORS[colorIndex]; }
    int alpha() { return ALPHAS[alphaIndex]; }
    String describe() {
      return COLOR_NAMES[colorIndex] + " " + (high ? "형광펜" : "펜") + ", " + WIDTH_NAMES[width]
          + (high ? ", " + ALPHA_NAMES[alphaIndex] : "");
    }
  }

  private final class Nib extends View {
    final int index;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();
    Nib(int index) {
      super(activity);
      this.index = index;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      Pen pen = values[index];
      // The icon is designed in a 48-unit box and scaled to the shorter side, then centred. For a
      // 120x96 view, scale is 2 and the x offset is 12.
      float scale = Math.min(getWidth(), getHeight()) / 48f;
      canvas.save();
      canvas.translate((getWidth() - 48f * scale) / 2f, (getHeight() - 48f * scale) / 2f);
      canvas.scale(scale, scale);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeWidth(1.65f);
      paint.setColor(INK);
      path.reset();
      // The outline is drawn in INK; the highlighter gets a broader tip shape.
      if (pen.high) {
        path.moveTo(15, 27); path.lineTo(18, 19); path.lineTo(29, 8);
        path.lineTo(36, 15); path.lineTo(25, 26); path.close();
        canvas.drawPath(path, paint); canvas.drawLine(18, 19, 25, 26, paint);
      } else {
        path.moveTo(15, 27); path.lineTo(16, 21); path.lineTo(29, 8);
        path.lineTo(33, 12); path.lineTo(20, 25); path.close();
        canvas.drawPath(path, paint); canvas.drawLine(27, 10, 31, 14, paint);
      }
      // setColor also replaces the paint alpha, so setAlpha must come after it.
      paint.setColor(pen.color());
      paint.setAlpha(pen.high ? pen.alpha() : 255);
      // Swatch stroke in design units. A pen at width index 2 gives 1.5 + 2*1.35 = 4.2; a
      // highlighter at index 2 gives 4 + 2*2.4 = 8.8.
      paint.setStrokeWidth((pen.high ? 4f : 1.5f) + pen.width * (pen.high ? 2.4f : 1.35f));
      canvas.drawLine(11, 35, 37, 35, paint);
      canvas.restore();
    }
  }
}
