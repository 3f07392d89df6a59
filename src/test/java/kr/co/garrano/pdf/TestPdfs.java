/*
 * Writes a PDF with the requested page count to the given file and returns that file, so tests can
 * render known colours; every page after the first gets page 2's red upper half.
 */
package kr.co.garrano.pdf;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import java.io.File;
import java.io.IOException;
import org.robolectric.RuntimeEnvironment;

/** Small PDFs made with PDFBox: page 1 has its lower half blue, page 2 its upper half red. */
final class TestPdfs {
    static final int BLUE = 0xff0000ff, RED = 0xffff0000;

    private TestPdfs() {}

    static File make(File file, int pages) throws IOException {
        // pdfbox-android needs the application context before it can load fonts such as Helvetica.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage(new PDRectangle(300, 400));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.setNonStrokingColor(i == 0 ? 0 : 255, 0, i == 0 ? 255 : 0);
                    // PDF coordinates start at the bottom left, so y 0 fills the lower half and y
                    // 200 the upper half of the 400-point page.
                    content.addRect(0, i == 0 ? 0 : 200, 300, 200);
                    content.fill();
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA_BOLD, 24);
                    // The label sits in the unfilled half: y 300 on page 1, y 100 on every later
                    // page.
                    content.newLineAtOffset(40, i == 0 ? 300 : 100);
                    content.showText("Page " + (i + 1));
                    content.endText();
                }
            }
            document.save(file);
        }
        return file;
    }
}
