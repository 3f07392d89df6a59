// Stands in for android.graphics.pdf.PdfRenderer.Page (see ShadowPdfRenderer): sizes and drawing
// come from pdfbox-android.
package kr.co.garrano.pdf.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {
    private ShadowPdfRenderer owner;
    private int index;
    private int width, height;
    private boolean closed;

    /** Width and height are the crop box in points as displayed: swapped for 90° and 270° rotation. */
    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        owner = Shadow.extract(renderer);
        this.index = index;
        synchronized (ShadowPdfRenderer.LOCK) {
            PDPage page = owner.document.getPage(index);
            PDRectangle crop = page.getCropBox();
            boolean turned = page.getRotation() % 180 != 0;
            width = (int) (turned ? crop.getHeight() : crop.getWidth());
            height = (int) (turned ? crop.getWidth() : crop.getHeight());
        }
    }

    @Implementation protected int getIndex() { return index; }
    @Implementation protected int getWidth() { return width; }
    @Implementation protected int getHeight() { return height; }

    /**
     * Draws the page's content over the bitmap's pixels. The transform maps page points to bitmap
     * pixels; a null one scales the page to fill the clip, and a null clip is the whole bitmap.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        throwIfClosed();
        if (destination == null) throw new NullPointerException("Destination bitmap cannot be null");
        if (destination.getConfig() != Bitmap.Config.ARGB_8888) throw new IllegalArgumentException("Unsupported pixel format");
        if (transform != null && !transform.isAffine()) throw new IllegalArgumentException("Transform not affine");
        // renderMode is only checked here and both modes draw alike, whereas Android passes the
        // mode on, so print and display output can differ.
        if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
            throw new IllegalArgumentException("Unsupported render mode");
        Rect clip = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
        if (clip.left < 0 || clip.top < 0 || clip.right > destination.getWidth() || clip.bottom > destination.getHeight())
            throw new IllegalArgumentException("destClip not in bounds");
        Matrix matrix = transform;
        if (matrix == null) {
            matrix = new Matrix();
            matrix.postScale((float) clip.width() / width, (float) clip.height() / height);
            matrix.postTranslate(clip.left, clip.top);
        }
        Canvas canvas = new Canvas(destination);
        canvas.clipRect(clip);
        canvas.concat(matrix);
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT); // pdfbox fills the page with this paint first: no background, as on Android
        synchronized (ShadowPdfRenderer.LOCK) {
            try {
                owner.drawer.renderPageToGraphics(index, paint, canvas);
            } catch (IOException e) {
                throw new IllegalStateException("page could not be rendered", e);
            }
        }
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        closed = true;
        owner.pageOpen = false;
    }

    /**
     * Nothing happens when an unclosed page is collected, whereas Android's finalizer warns and
     * closes it.
     */
    @Implementation
    protected void finalize() { }

    private void throwIfClosed() {
        owner.throwIfClosed();
        if (closed) throw new IllegalStateException("Page already closed");
    }
}
