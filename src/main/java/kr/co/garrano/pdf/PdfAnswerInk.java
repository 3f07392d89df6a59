/*
 * Draws handwritten answer ink and note-paper lines onto existing PDF pages by appending a new
 * content stream to each page. append checks that the page crop box matches the annotation image's
 * aspect ratio. It then maps a y-down pixel space onto the rotated page and draws each JSON stroke
 * as a polyline, a dot, an embedded image or text. Text becomes filled vector outlines, flattened
 * by segment, or a bitmap from glyphBitmap for emoji-like lines. paper uses the same rotation
 * mapping in image-pixel units to draw ruled or grid lines.
 */
package kr.co.garrano.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import com.tom_roush.pdfbox.util.Matrix;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PdfAnswerInk {
  /**
   * Bézier control-point ratio, 4/3(√2−1), that lets one cubic curve approximate a quarter circle
   * in dot.
   */
  private static final float KAPPA = 0.5522848f;

  /**
   * Each stroke holds "points" as [x, y] fractions of the image, an ARGB "color", and optional
   * image, text or width fields; a null or empty array leaves the page untouched.
   */
  static void append(PDDocument document, PDPage page, int imageWidth, int imageHeight, JSONArray strokes)
      throws Exception {
    if (strokes == null || strokes.length() == 0) return;
    PDRectangle box = page.getCropBox();
    float x = box.getLowerLeftX();
    float y = box.getLowerLeftY();
    float width = box.getWidth();
    float height = box.getHeight();
    // Normalizes any rotation into 0..359, so -90 becomes 270.
    int rotation = ((page.getRotation() % 360) + 360) % 360;
    boolean valid = imageWidth > 0 && imageHeight > 0 && rotation % 90 == 0
        && width > 0f && height > 0f
        && finite(x) && finite(y) && finite(width) && finite(height);
    if (valid) {
      // At 90 or 270 degrees the page is shown sideways, so the crop box's sides swap before
      // comparing with the image.
      float displayWidth = rotation == 90 || rotation == 270 ? height : width;
      float displayHeight = rotation == 90 || rotation == 270 ? width : height;
      float expectedAspect = displayWidth / displayHeight;
      double actualAspect = (double) imageWidth / imageHeight;
      // Allows 2% aspect drift: a 612x792 box (0.7727) with a 1000x1294 image (0.7728) passes.
      valid = Math.abs(expectedAspect / actualAspect - 1d) <= 0.02d;
    }
    if (!valid) throw new IOException("페이지 영역을 확인할 수 없어 필기를 내보낼 수 없습니다.");
    // Scale up to 2x, keeping the longer side within 2000 and the shorter within 1800.
    float scale = Math.min(2f, Math.min(2000f / Math.max(imageWidth, imageHeight),
        1800f / Math.min(imageWidth, imageHeight)));
    // For example, a 1200x1600 image gets min(2, 1.25, 1.5) = 1.25, rendering at 1500x2000.
    int renderWidth = Math.max(1, Math.round(imageWidth * scale));
    int renderHeight = Math.max(1, Math.round(imageHeight * scale));
    // Maps render pixels (origin top-left, y down) into page space for each rotation; at 0
    // degrees, pixel (0, 0) lands at (x, y + height), the crop box's top-left, and the negative y
    // scale flips the axis.
    Matrix transform = rotation == 90
        ? new Matrix(0f, height / renderWidth, width / renderHeight, 0f, x, y)
        : rotation == 180
        ? new Matrix(-width / renderWidth, 0f, 0f, height / renderHeight, x + width, y)
        : rotation == 270
        ? new Matrix(0f, -height / renderWidth, -width / renderHeight, 0f, x + width, y + height)
        : new Matrix(width / renderWidth, 0f, 0f, -height / renderHeight, x, y + height);
    // One graphics state per opacity value, so strokes sharing an alpha reuse a single resource
    // instead of adding one per stroke.
    Map<Integer, PDExtendedGraphicsState> alphaStates = new HashMap<>();
    try (PDPageContentStream stream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
      stream.saveGraphicsState();
      stream.transform(transform);
      // Clipping to the render area keeps ink outside 0..1 from spilling past the crop box.
      stream.addRect(0, 0, renderWidth, renderHeight);
      stream.clip();
      // Style 1 is round for both joins and caps, which gives smooth pen lines.
      stream.setLineJoinStyle(1);
      stream.setLineCapStyle(1);
      for (int index = 0; index < strokes.length(); index++) {
        JSONObject stroke = strokes.getJSONObject(index);
        JSONArray points = stroke.getJSONArray("points");
        int color = stroke.getInt("color");
        boolean highlighter = stroke.optBoolean("highlighter", false);
        // Highlighters use their own opacity, default 80 and clamped to 1..255; other strokes take
        // alpha from the color's top byte.
        int opacity = highlighter
            ? Math.max(1, Math.min(255, stroke.optInt("opacity", 80)))
            : Color.alpha(color);
        PDExtendedGraphicsState state = alphaStates.get(opacity);
        if (state == null) {
          state = new PDExtendedGraphicsState();
          float alpha = opacity / 255f;
          state.setNonStrokingAlphaConstant(alpha);
          state.setStrokingAlphaConstant(alpha);
          alphaStates.put(opacity, state);
        }
        stream.setGraphicsStateParameters(state);
        stream.setNonStrokingColor(Color.red(color), Color.green(color), Color.blue(color));
        stream.setStrokingColor(Color.red(color), Color.green(color), Color.blue(color));
        // The first point is the polyline start, dot center, image top-left or text origin; an
        // empty points array makes getJSONArray throw JSONException.
        JSONArray first = points.getJSONArray(0);
        float startX = (float) first.getDouble(0);
        float startY = (float) first.getDouble(1);
        // An image key wins over text, and text wins over plain ink.
        if (stroke.has("image")) {
          byte[] bytes = EmbeddedImage.decode(stroke.getString("image"));
          Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
          if (bitmap == null) throw new IOException("그림을 읽을 수 없어 PDF를 만들지 못했습니다.");
          try {
            // imageW and imageH are fractions of the render size, like the point coordinates.
            float drawWidth = (float) stroke.getDouble("imageW") * renderWidth;
            float drawHeight = (float) stroke.getDouble("imageH") * renderHeight;
            // The matrix stretches the unit image square to the draw size; the negative height
            // undoes the page flip, and the offset of drawHeight keeps the image's top edge at
            // startY.
            stream.drawImage(LosslessFactory.createFromImage(document, bitmap),
                new Matrix(drawWidth, 0f, 0f, -drawHeight, startX * renderWidth, startY * renderHeight + drawHeight));
          } finally {
            // Recycling in finally frees the bitmap's pixel memory even when drawImage throws.
            bitmap.recycle();
          }
        } else if (stroke.has("text")) {
          float boxWidth = (float) stroke.optDouble("textBoxWidth", 0);
          stream.saveGraphicsState();
          try {
            if (boxWidth > 0f) {
              // Clips horizontally to the text box, capped at the right edge: startX 0.7 with
              // boxWidth 0.5 leaves 0.3 of the render width.
              stream.addRect(startX * renderWidth, 0f, Math.min(boxWidth, 1f - startX) * renderWidth, renderHeight);
              stream.clip();
            }
            text(document, stream, stroke.getString("text"), (float) stroke.optDouble("textSize", 0.035),
                color, startX, startY, renderWidth, renderHeight, boxWidth);
          } finally {
            stream.restoreGraphicsState();
          }
        } else {
          // Line width is a fraction of render width, floored at 0.1 so very thin strokes still
          // show.
          float lineWidth = Math.max(0.1f, (float) stroke.getDouble("width") * renderWidth);
          stream.setLineWidth(lineWidth);
          // A single point has no segment to stroke, so it becomes a filled dot whose radius is
          // half the line width.
          if (points.length() != 1) {
            stream.moveTo(startX * renderWidth, startY * renderHeight);
            for (int i = 1; i < points.length(); i++) {
              JSONArray point = points.getJSONArray(i);
              stream.lineTo((float) point.getDouble(0) * renderWidth, (float) point.getDouble(1) * renderHeight);
            }
            stream.stroke();
          } else {
            dot(stream, startX * renderWidth, startY * renderHeight, Math.max(0.1f, lineWidth / 2f));
          }
        }
      }
      stream.restoreGraphicsState();
    }
  }

  static void paper(PDDocument document, PDPage page, int imageWidth, int imageHeight, String pattern)
      throws Exception {
    // Invalid patterns and "blank" draw nothing, and no content stream is opened.
    if (!NotePaper.valid(pattern) || "blank".equals(pattern)) return;
    PDRectangle box = page.getCropBox();
    float x = box.getLowerLeftX();
    float y = box.getLowerLeftY();
    float width = box.getWidth();
    float height = box.getHeight();
    int rotation = ((page.getRotation() % 360) + 360) % 360;
    // Same rotation mapping as append, but scaled by the image size itself, so lines are laid out
    // in image pixels.
    Matrix transform = rotation == 90
        ? new Matrix(0f, height / imageWidth, width / imageHeight, 0f, x, y)
        : rotation == 180
        ? new Matrix(-width / imageWidth, 0f, 0f, height / imageHeight, x + width, y)
        : rotation == 270
        ? new Matrix(0f, -height / imageWidth, -width / imageHeight, 0f, x + width, y + height)
        : new Matrix(width / imageWidth, 0f, 0f, -height / imageHeight, x, y + height);
    try (PDPageContentStream stream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
      stream.saveGraphicsState();
      stream.transform(transform);
      stream.setStrokingColor(220, 231, 227);
      // With imageWidth 1000 the lines are 0.7 units wide and spaced 40 apart, starting 40 from
      // the top and left edges.
      stream.setLineWidth(Math.max(0.65f, imageWidth * 0.0007f));
      float spacing = imageWidth * 0.04f;
      for (float lineY = spacing; lineY < imageHeight; lineY += spacing) {
        stream.moveTo(0f, lineY);
        stream.lineTo(imageWidth, lineY);
      }
      if ("grid".equals(pattern)) {
        for (float lineX = spacing; lineX < imageWidth; lineX += spacing) {
          stream.moveTo(lineX, 0f);
          stream.lineTo(lineX, imageHeight);
        }
      }
      // All lines are collected into one path and stroked in a single call.
      stream.stroke();
      stream.restoreGraphicsState();
    }
  }

  private static boolean finite(float value) {
    return !Float.isNaN(value) && !Float.isInfinite(value);
  }

  /**
   * Builds a circle from four quarter arcs, counterclockwise from the rightmost point, then fills
   * it.
   */
  private static void dot(PDPageContentStream stream, float x, float y, float radius) throws IOException {
    float k = radius * KAPPA;
    stream.moveTo(x + radius, y);
    stream.curveTo(x + radius, y + k, x + k, y + radius, x, y + radius);
    stream.curveTo(x - k, y + radius, x - radius, y + k, x - radius, y);
    stream.curveTo(x - radius, y - k, x - k, y - radius, x, y - radius);
    stream.curveTo(x + k, y - radius, x + radius, y - k, x + radius, y);
    stream.closePath();
    stream.fill();
  }

  /**
   * Each wrapped line is turned into an outline path and filled, so the PDF needs no embedded
   * font.
   */
  private static void text(PDDocument document, PDPageContentStream stream, String text, float size,
      int color, float normalizedX, float normalizedY, int width, int height, float boxWidth)
      throws IOException {
    Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Alpha is forced opaque because transparency already comes from the graphics state set in
    // append.
    fillPaint.setColor(color | 0xff000000);
    fillPaint.setTextSize(Math.max(1f, size * width));

    Paint.FontMetrics metrics = fillPaint.getFontMetrics();
    // ascent is negative, so descent − ascent + leading is the full line pitch.
    float lineHeight = metrics.descent - metrics.ascent + metrics.leading;
    float pixelX = normalizedX * width;
    float lineTop = normalizedY * height;
    float[] positionTangent = new float[2];

    for (String line : InkView.wrappedTextLines(text, size, normalizedX, width, fillPaint, boxWidth)) {
      float baseline = lineTop - metrics.ascent;
      lineTop += lineHeight;
      // Lines whose baseline falls below the page stop the loop; blank lines below still advance
      // lineTop before being skipped.
      if (baseline > height) break;
      if (line.trim().isEmpty()) continue;

      Path path = new Path();
      fillPaint.getTextPath(line, 0, line.length(), pixelX, baseline, path);
      // Lines with variation selectors, zero-width joiners or code points from 0x1F000 up, and
      // lines whose outline comes out empty, are rasterized by glyphBitmap instead.
      boolean complexScript = line.indexOf('\uFE0F') >= 0 || line.indexOf('\u200D') >= 0;
      for (int index = 0; !complexScript && index < line.length();) {
        int codePoint = line.codePointAt(index);
        complexScript = codePoint >= 0x1F000;
        index += Character.charCount(codePoint);
      }
      if (path.isEmpty() || complexScript) {
        glyphBitmap(document, stream, line, pixelX, baseline, fillPaint, metrics);
        continue;
      }

      // forceClosed is true, so every contour is measured as closed; continue jumps to nextContour
      // and skips degenerate contours.
      PathMeasure measure = new PathMeasure(path, true);
      do {
        float length = measure.getLength();
        if (length <= 0.001f || !measure.getPosTan(0f, positionTangent, null)) continue;
        stream.moveTo(positionTangent[0], positionTangent[1]);
        float previousX = positionTangent[0];
        float previousY = positionTangent[1];
        float tolerance = Math.max(0.008f, fillPaint.getTextSize() / 1500f);
        // Pieces are about textSize/8 long, at least 0.75: a 100-unit contour at text size 40
        // splits into 20 pieces with tolerance max(0.008, 40/1500) ≈ 0.027.
        int pieces = Math.max(1, (int) Math.ceil(length / Math.max(0.75f, fillPaint.getTextSize() / 8f)));
        for (int index = 0; index < pieces; index++) {
          float segmentStart = length * index / pieces;
          float segmentEnd = length * (index + 1) / pieces;
          if (measure.getPosTan(segmentEnd, positionTangent, null)) {
            float currentX = positionTangent[0];
            float currentY = positionTangent[1];
            segment(stream, measure, segmentStart, segmentEnd, previousX, previousY,
                currentX, currentY, tolerance, 0, positionTangent);
            previousX = currentX;
            previousY = currentY;
          }
        }
        stream.closePath();
      } while (measure.nextContour());
      // The PDF fill rule follows the path's fill type, so counters in letters like "o" stay
      // hollow.
      if (path.getFillType() == Path.FillType.EVEN_ODD) stream.fillEvenOdd();
      else stream.fill();
    }
  }

  /**
   * Flattens the arc between two lengths by halving it until the midpoint lies within tolerance of
   * the chord and the arc exceeds the chord by under 0.9×tolerance; depth 6 caps one piece at 64
   * lines, and positionTangent is shared scratch space read before each recursion.
   */
  private static void segment(PDPageContentStream stream, PathMeasure measure, float startLength,
      float endLength, float startX, float startY, float endX, float endY, float tolerance, int depth,
      float[] positionTangent) throws IOException {
    float middleLength = (startLength + endLength) * 0.5f;
    if (depth < 6 && endLength - startLength > tolerance * 3f
        && measure.getPosTan(middleLength, positionTangent, null)) {
      float middleX = positionTangent[0];
      float middleY = positionTangent[1];
      double chordLength = Math.hypot(endX - startX, endY - startY);
      // When start and end nearly coincide, the midpoint's distance from the start stands in for
      // its distance from the chord.
      double distance = chordLength < 0.0001
          ? Math.hypot(middleX - startX, middleY - startY)
          : Math.abs((middleX - startX) * (endY - startY)
          - (middleY - startY) * (endX - startX)) / chordLength;
      float length = endLength - startLength;
      if (distance > tolerance || length - chordLength > tolerance * 0.9f) {
        segment(stream, measure, startLength, middleLength, startX, startY,
            middleX, middleY, tolerance, depth + 1, positionTangent);
        segment(stream, measure, middleLength, endLength, middleX, middleY,
            endX, endY, tolerance, depth + 1, positionTangent);
        return;
      }
    }
    stream.lineTo(endX, endY);
  }

  /**
   * Renders text into a bitmap scaled up to 3x, with its width held within 3000 pixels and its
   * height within 800, then places it so the baseline lands at y.
   */
  private static void glyphBitmap(PDDocument document, PDPageContentStream stream, String text,
      float x, float y, Paint paint, Paint.FontMetrics metrics) throws IOException {
    Rect bounds = new Rect();
    paint.getTextBounds(text, 0, text.length(), bounds);
    // Two units of padding are added, and the box always covers the origin, the advance width and
    // the font's full top and bottom.
    float left = Math.min(-2, bounds.left - 2);
    float top = Math.min(metrics.top - 2, bounds.top - 2);
    float right = Math.max(paint.measureText(text) + 2, bounds.right + 2);
    float bottom = Math.max(metrics.bottom + 2, bounds.bottom + 2);
    float scale = Math.min(3f, Math.min(3000f / Math.max(1f, right - left),
        800f / Math.max(1f, bottom - top)));
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil((right - left) * scale)),
        Math.max(1, (int) Math.ceil((bottom - top) * scale)), Bitmap.Config.ARGB_8888);
    try {
      Canvas canvas = new Canvas(bitmap);
      canvas.scale(scale, scale);
      // Drawing at (−left, −top) moves the padded bounds so they start at the bitmap's corner.
      canvas.drawText(text, -left, -top, paint);
      float drawWidth = bitmap.getWidth() / scale;
      float drawHeight = bitmap.getHeight() / scale;
      stream.drawImage(LosslessFactory.createFromImage(document, bitmap),
          new Matrix(drawWidth, 0f, 0f, -drawHeight, x + left, y + top + drawHeight));
    } finally {
      bitmap.recycle();
    }
  }
}
