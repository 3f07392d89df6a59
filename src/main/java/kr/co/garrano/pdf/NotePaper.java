/*
 * Resolves and draws page backgrounds for the blank, ruled and grid templates; template reads a
 * per-page choice from the notes' pageTemplates object and draw paints it.
 */
package kr.co.garrano.pdf;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.json.JSONObject;

final class NotePaper {
  private NotePaper() {}

  static boolean valid(String template) {
    return "blank".equals(template) || "ruled".equals(template) || "grid".equals(template);
  }

  static String template(JSONObject notes, int pageNumber) {
    JSONObject templates = notes == null ? null : notes.optJSONObject("pageTemplates");
    // Falls back to blank when notes, the map or the page entry is missing; the stored text is not
    // validated here, which is why draw checks it again.
    return templates == null ? "blank" : templates.optString(String.valueOf(pageNumber), "blank");
  }

  static void draw(Canvas canvas, float width, float height, String template) {
    if (!valid(template) || "blank".equals(template)) return;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(0xFFDCE7E3);
    paint.setStrokeWidth(Math.max(0.65f, width * 0.0007f));
    // Spacing scales with page width: a 595-wide page gets a line every 23.8 units, the first one
    // gap from the edge.
    float spacing = width * 0.04f;
    for (float y = spacing; y < height; y += spacing) canvas.drawLine(0, y, width, y, paint);
    if ("grid".equals(template))
      for (float x = spacing; x < width; x += spacing) canvas.drawLine(x, 0, x, height, paint);
  }
}
