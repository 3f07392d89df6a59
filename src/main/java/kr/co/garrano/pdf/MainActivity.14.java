package kr.co.garrano.pdf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private PdfRenderer renderer;
    private boolean compactTools;
    private boolean busy;

    private interface LibraryJob {
        String run() throws Exception;
    }

    private static final class OpenDocument {
        String name;
        PdfRenderer pdf;
        ParcelFileDescriptor fd;
        SolutionPages layout;
        NoteStore.Session notes;
        Bitmap bitmap;
        JSONObject metadata;
        int page;

        /**
         * Each resource is released independently and close errors are swallowed, so one failure
         * does not leave the others open. The renderer is closed before the descriptor it reads
         * from.
         */
        void close() {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            if (notes != null) notes.close();
            if (pdf != null) try { pdf.close(); } catch (Exception ignored) {}
            if (fd != null) try { fd.close(); } catch (Exception ignored) {}
        }
    }

    private static final class PendingImage {
        final String document;
        final int page;
        /**
         * Volatile so a result or error written on another thread is visible to the thread that
         * reads it; consumed is a plain field.
         */
        volatile JSONObject image;
        volatile Throwable error;
        boolean consumed;
        PendingImage(String document, int page) {
            this.document = document;
            this.page = page;
        }
    }

    private static final class DeferredSave {
        final Bundle command;
        final SaveCoordinator writer;
        final String document;
        final int page;
        /**
         * done and error are volatile for the same cross-thread visibility as in PendingImage.
         */
        volatile boolean done;
        volatile Throwable error;
        boolean consumed;
        DeferredSave(Bundle command, SaveCoordinator writer, String document, int page) {
            this.command = command;
            this.writer = writer;
            this.document = document;
            this.page = page;
        }
    }

    private static final class ReaderRetained {
        final InkView.HistoryState history;
        final ArrayList<Thread> tasks;
        final PendingImage image;
        final OperationRelay operations;
        final DeferredSave saving;
        ReaderRetained(InkView.HistoryState history, ArrayList<Thread> tasks, PendingImage image,
                OperationRelay operations, DeferredSave saving) {
            this.history = history;
            this.tasks = tasks;
            this.image = image;
            this.operations = operations;
            this.saving = saving;
        }
    }

    /** Stroked 24x24 line icon, scaled to fit and centered in the view. */
    private static class AppIcon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String name;
        private int tint;
        AppIcon(Context c, String name, int tint) { super(c); this.name = name; this.tint = tint; }
        void setTint(int tint) { this.tint = tint; invalidate(); }
        /**
         * The shared paint is fully reset on every draw because the "color" case switches it to
         * FILL and "width" raises the stroke width; without the reset the next frame would inherit
         * those settings.
         */
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            // k maps the 24-unit grid onto the shorter side. A 48x30 view gives k = 1.25, so the
            // icon is 30x30 and is shifted 9 px right and 0 px down to centre it.
            float k = Math.min(getWidth(), getHeight()) / 24f;
            c.save();
            c.translate((getWidth() - 24f * k) / 2f, (getHeight() - 24f * k) / 2f);
            c.scale(k, k);
            paint.setColor(tint);
            paint.setStyle(Paint.Style.STROKE);
            // This width is in grid units, so it scales with k: at k = 1.25 it draws 2.25 px wide.
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            Path path = new Path();
            // A name with no case draws nothing; a null name throws NullPointerException from the
            // String switch.
            switch (name) {
                case "brand":
                    path.moveTo(4, 5); path.cubicTo(7, 3.5f, 9.5f, 4, 12, 5.7f); path.cubicTo(14.5f, 4, 17, 3.5f, 20, 5);
                    path.lineTo(20, 18.5f); path.cubicTo(17, 17, 14.5f, 17.4f, 12, 19); path.cubicTo(9.5f, 17.4f, 7, 17, 4, 18.5f); path.close();
                    c.drawPath(path, paint); c.drawLine(12, 6, 12, 19, paint); break;
                case "finger": path.moveTo(9, 14); path.lineTo(9, 5); path.cubicTo(9, 2, 13, 2, 13, 5); path.lineTo(13, 12); path.cubicTo(18, 9, 21, 12, 20, 16); path.lineTo(19, 20); path.lineTo(11, 20); path.lineTo(5, 14); path.cubicTo(4, 11, 7, 11, 9, 14); c.drawPath(path, paint); break;
                case "library": path.moveTo(4, 6); path.lineTo(4, 19); path.lineTo(20, 19); path.lineTo(20, 9); path.lineTo(11, 9); path.lineTo(9, 6); path.close(); c.drawPath(path, paint); c.drawLine(7, 13, 17, 13, paint); break;
                case "open": path.moveTo(2.5f, 7); path.lineTo(2.5f, 18.5f); path.lineTo(20.5f, 18.5f); path.lineTo(21.5f, 9); path.lineTo(11, 9); path.lineTo(9, 6.5f); path.lineTo(3, 6.5f); path.close(); c.drawPath(path, paint); break;
                case "recent": c.drawCircle(12, 12, 8.5f, paint); c.drawLine(12, 7, 12, 12, paint); c.drawLine(12, 12, 15.5f, 14, paint); break;
                case "pen": path.moveTo(4, 19.5f); path.lineTo(5.2f, 15); path.lineTo(16.4f, 3.8f); path.lineTo(20.2f, 7.6f); path.lineTo(9, 18.8f); path.close(); c.drawPath(path, paint); c.drawLine(14.7f, 5.5f, 18.5f, 9.3f, paint); break;
                case "highlight": path.moveTo(4, 18); path.lineTo(6, 13.5f); path.lineTo(15.8f, 3.7f); path.lineTo(20.3f, 8.2f); path.lineTo(10.5f, 18); path.close(); c.drawPath(path, paint); c.drawLine(3, 21, 13, 21, paint); break;
                case "eraser": path.moveTo(4, 13); path.lineTo(13.5f, 3.5f); path.lineTo(20.5f, 10.5f); path.lineTo(11, 20); path.lineTo(6, 20); path.lineTo(3, 17); path.close(); c.drawPath(path, paint); c.drawLine(8, 9, 15, 16, paint); c.drawLine(11, 20, 21, 20, paint); break;
                // The path is reset between the arrowhead and the tail so the head is not stroked
                // a second time with the second drawPath.
                case "undo": path.moveTo(9, 7); path.lineTo(4, 11); path.lineTo(9, 15); c.drawPath(path, paint); path.reset(); path.moveTo(5, 11); path.lineTo(14, 11); path.cubicTo(20, 11, 21, 16, 18, 19); c.drawPath(path, paint); break;
                case "redo": path.moveTo(15, 7); path.lineTo(20, 11); path.lineTo(15, 15); c.drawPath(path, paint); path.reset(); path.moveTo(19, 11); path.lineTo(10, 11); path.cubicTo(4, 11, 3, 16, 6, 19); c.drawPath(path, paint); break;
                case "color": c.drawCircle(12, 12, 8.5f, paint); paint.setStyle(Paint.Style.FILL); c.drawCircle(8, 9, 1.3f, paint); c.drawCircle(12, 7, 1.3f, paint); c.drawCircle(16, 9.5f, 1.3f, paint); c.drawCircle(8.5f, 14, 1.3f, paint); break;
                case "width": c.drawLine(4, 6, 20, 6, paint); paint.setStrokeWidth(3); c.drawLine(4, 12, 20, 12, paint); paint.setStrokeWidth(5); c.drawLine(4, 19, 20, 19, paint); break;
                case "shapes": c.drawRect(3.5f, 11.5f, 12.5f, 20.5f, paint); path.moveTo(9, 9.5f); path.lineTo(19.5f, 3); path.lineTo(18.4f, 9.1f); path.moveTo(19.5f, 3); path.lineTo(13.3f, 2.8f); c.drawPath(path, paint); break;
                case "lasso": path.moveTo(6, 15); path.cubicTo(-1, 6, 15, 0, 20, 8); path.cubicTo(25, 17, 10, 21, 5, 15); path.cubicTo(1, 12, 9, 11, 8, 16); path.cubicTo(8, 18, 7, 20, 4, 21); c.drawPath(path, paint); break;
                case "clear": path.moveTo(5, 5); path.lineTo(15, 5); path.lineTo(19, 9); path.lineTo(19, 20); path.lineTo(5, 20); path.close(); c.drawPath(path, paint); c.drawLine(9, 12, 15, 17, paint); c.drawLine(15, 12, 9, 17, paint); break;
                case "text": c.drawLine(4, 5, 20, 5, paint); c.drawLine(12, 5, 12, 19, paint); c.drawLine(8, 19, 16, 19, paint); break;
                case "export": path.moveTo(5, 13); path.lineTo(5, 19.5f); path.lineTo(19, 19.5f); path.lineTo(19, 13); c.drawPath(path, paint); c.drawLine(12, 3.5f, 12, 14, paint); c.drawLine(8.5f, 7, 12, 3.5f, paint); c.drawLine(15.5f, 7, 12, 3.5f, paint); break;
                case "backup": path.moveTo(4, 5); path.lineTo(20, 5); path.lineTo(20, 20); path.lineTo(4, 20); path.close(); c.drawPath(path, paint); c.drawLine(8, 3, 16, 3, paint); c.drawLine(8, 11, 16, 11, paint); c.drawLine(12, 8, 12, 16, paint); break;
                case "empty": path.moveTo(6, 3); path.lineTo(15, 3); path.lineTo(19, 7); path.lineTo(19, 21); path.lineTo(6, 21); path.close(); c.drawPath(path, paint); c.drawLine(9, 11, 16, 11, paint); c.drawLine(9, 14, 16, 14, paint); c.drawLine(9, 17, 14, 17, paint); break;
            }
            // Restores the canvas transform saved above so the translate and scale do not leak
            // into later drawing.
            c.restore();
        }
    }

    private class RailButton extends LinearLayout {
        final String key; final AppIcon icon; final TextView caption; final boolean requiresFile; final View colorDot;
        RailButton(String key, String text, boolean requiresFile, Runnable click) {
            super(MainActivity.this); this.key = key; this.requiresFile = requiresFile;
            setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(compactTools ? 8 : 12), 0, dp(compactTools ? 8 : 10), 0);
            // Keeps each row at least 48dp tall, the usual minimum touch target, whatever the
            // caption height.
            setMinimumHeight(dp(48)); setBackground(ripple(Color.TRANSPARENT, 12));
            setContentDescription(text); setClickable(true); setFocusable(true);
            icon = new AppIcon(MainActivity.this, key, 0xFF60777A);
            addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22)));
            caption = label(text, 13, 0xFF52686B, false); caption.setMaxLines(2);
            caption.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams lp = margins(compactTools ? -2 : 0, -2, compactTools ? 5 : 10,0, 0, 0);
            // Outside compact mode the caption gets weight 1, so it takes the spare row width and
            // pushes the color dot to the far end.
            if (!compactTools) lp.weight = 1;
            addView(caption, lp);
            // The color dot stays hidden and takes no space until showColor is called.
            colorDot = new View(MainActivity.this); colorDot.setVisibility(View.GONE);
            addView(colorDot, new LinearLayout.LayoutParams(dp(13), dp(13)));
            // Clicks do nothing while busy is set, and buttons that need a file also do nothing
            // until a renderer is open; the check runs at click time, so state changed after
            // construction is honoured.
            setOnClickListener(v -> {if (!busy && (!requiresFile || renderer != null)) click.run(); });
        }
        void selected(boolean selected) {
            // The background is replaced, not tinted, so selected and unselected rows each get a
            // fresh ripple drawable.
            setSelected(selected); setBackground(ripple(selected ? 0xFFE3F3EE : Color.TRANSPARENT, 12));
            icon.setTint(selected ? 0xFF126C61 : 0xFF60777A);
            caption.setTextColor(selected ? 0xFF125E56 : 0xFF52686B);
            caption.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
        void showColor(int color) {
            GradientDrawable drawable = shape(color, 7); drawable.setStroke(dp(1), 0xFFC3D1CC); colorDot.setBackground(drawable); colorDot.setVisibility(View.VISIBLE);
        }
        /**
         * Disabling also blocks clicks, not only the dimming to 38% opacity.
         */
        void available(boolean available) { setAlpha(available ? 1f : .38f); setEnabled(available); }
    }
}
