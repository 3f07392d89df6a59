// Stands in for android.graphics.pdf.PdfRenderer, whose SDK 35 constructor fails under Robolectric
// (PdfProcessor). pdfbox-android reads the document instead.
package kr.co.garrano.pdf.host;

import android.graphics.Path;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.rendering.PageDrawer;
import com.tom_roush.pdfbox.rendering.PageDrawerParameters;
import com.tom_roush.pdfbox.util.Matrix;
import com.tom_roush.pdfbox.util.Vector;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /** Android runs every renderer under one lock; pdfbox's shared font caches want the same. */
    static final Object LOCK = new Object();

    @RealObject private PdfRenderer real;
    private ParcelFileDescriptor input;
    PDDocument document;
    PDFRenderer drawer;
    boolean pageOpen;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) throw new NullPointerException("input cannot be null");
        synchronized (LOCK) {
            if (!PDFBoxResourceLoader.isReady()) PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
            try {
                document = PDDocument.load(readAll(input));
            } catch (InvalidPasswordException e) {
                throw new SecurityException("password required or incorrect password");
            } catch (IOException | RuntimeException e) {
                throw new IOException("file not in PDF format or corrupted", e);
            }
            drawer = new PDFRenderer(document) {
                @Override protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
                    return new GlyphCopyingDrawer(parameters);
                }
            };
        }
        this.input = input;
    }

    /** Positional reads through the caller's descriptor; the stream is left open, as closing it would close the descriptor. */
    private static byte[] readAll(ParcelFileDescriptor input) throws IOException {
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        long size = channel.size();
        if (size > Integer.MAX_VALUE) throw new IOException("file too large");
        ByteBuffer buffer = ByteBuffer.allocate((int) size);
        while (buffer.hasRemaining() && channel.read(buffer, buffer.position()) > 0) { }
        return buffer.array();
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (pageOpen) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        pageOpen = true;
        return page;
    }

    /** Like Android, the renderer owns the descriptor once constructed and closes it here. */
    @Implementation
    protected void close() {
        // Unlike Android, which throws IllegalStateException while a page is still open, this
        // closes the document anyway and leaves pageOpen set.
        throwIfClosed();
        synchronized (LOCK) {
            try { document.close(); } catch (IOException ignored) { }
        }
        document = null;
        drawer = null;
        try { input.close(); } catch (IOException ignored) { }
        input = null;
    }

    /**
     * Nothing happens when the renderer is collected, whereas Android's finalizer warns about and
     * closes a renderer left open.
     */
    @Implementation
    protected void finalize() { }

    /**
     * pdfbox-android's PageDrawer transforms the cached outline of a Type 1 or CFF glyph in place
     * (its issues #526/#561), so each later use of that glyph lands off the page. Here every font's
     * Glyph2D hands out copies.
     */
    private static final class GlyphCopyingDrawer extends PageDrawer {
        GlyphCopyingDrawer(PageDrawerParameters parameters) throws IOException { super(parameters); }

        @Override
        protected void showFontGlyph(Matrix matrix, PDFont font, int code, Vector displacement) throws IOException {
            Map<PDFont, Object> glyphs = ReflectionHelpers.getField(this, "fontGlyph2D");
            if (!glyphs.containsKey(font)) {
                Object glyph2D = ReflectionHelpers.callInstanceMethod(PageDrawer.class, this, "createGlyph2D",
                        ClassParameter.from(PDFont.class, font));
                Class<?> type = glyph2D.getClass().getInterfaces()[0];
                glyphs.put(font, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                    method.setAccessible(true);
                    try {
                        Object result = method.invoke(glyph2D, args);
                        return result instanceof Path ? new Path((Path) result) : result;
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
            }
            super.showFontGlyph(matrix, font, code, displacement);
        }
    }

    void throwIfClosed() {
        if (document == null) throw new IllegalStateException("Document already closed");
    }
}
