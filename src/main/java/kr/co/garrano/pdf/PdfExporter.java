/*
 * Builds a new PDF from a source PDF plus saved ink. The three `export` overloads hand everything
 * to `VectorPdfExporter`. `exportSelected` instead renders each chosen page with Android's
 * `PdfRenderer` into a bitmap and draws it into a PDFBox document. It adds paper templates and ink
 * strokes on top, sets page labels and saves to a cache temp file. That file is then reloaded to
 * confirm its page count and copied to the output URI. `forSource` must run first, because
 * `checked`, `validateInk` and `pageLabels` all take the `SolutionPages` it returns.
 */
package kr.co.garrano.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDPageLabelRange;
import com.tom_roush.pdfbox.pdmodel.common.PDPageLabels;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;

import org.json.JSONObject;

public final class PdfExporter {
    /**
     * Called after each exported page with `done` from 1 up to `total`, the number of selected
     * pages.
     */
    public interface Progress { void onProgress(int done, int total); }
    private PdfExporter() {}

    public static void export(Context context, Uri source, Uri output, JSONObject pageInk, Progress progress) throws Exception {
        export(context, source, output, pageInk, null, progress);
    }

    public static void export(Context context, Uri source, Uri output, JSONObject pageInk, SolutionPages solutions, Progress progress) throws Exception {
        export(context, source, output, pageInk, solutions, null, progress);
    }

    public static void export(Context context, Uri source, Uri output, JSONObject pageInk, SolutionPages solutions, JSONObject notes, Progress progress) throws Exception {
        VectorPdfExporter.export(context, source, output, pageInk, solutions, notes, progress);
    }

    /**
     * A null `solutions` becomes `new SolutionPages(sources, null)`. A non-null one must have been
     * built for the same number of source pages as the opened PDF, so anchors recorded for a
     * different file are rejected.
     */
    static SolutionPages forSource(SolutionPages solutions, int sources) throws IOException {
        if (solutions == null) return new SolutionPages(sources, null);
        if (solutions.sourceCount() != sources) throw new IOException("PDF 쪽 구성이 달라졌습니다. 교재를 다시 열어 주세요.");
        return solutions;
    }

    /**
     * Wraps the ink in a notes-shaped object with page 0 and the solution anchors and order, so
     * `BackupEngine.validateNotes` can check it against the source page count. Null ink is checked
     * as an empty object.
     */
    static void validateInk(JSONObject pageInk, SolutionPages solutions) throws Exception {
        BackupEngine.validateNotes(new JSONObject()
            .put("page", 0)
            .put("pages", pageInk == null ? new JSONObject() : pageInk)
            .put("solutionAnchors", solutions.json())
            .put("solutionOrder", solutions.orderJson()), solutions.sourceCount());
    }

    /**
     * Same checks as below, for a source with no solution data.
     */
    static int[] checked(int[] selection, int pages) throws IOException {
        return checked(selection, forSource(null, pages));
    }

    /**
     * A null selection means every page in `solutions.at` order. Otherwise the selection must be
     * non-empty, no longer than `count()`, and hold only contained, non-repeated page ids. The
     * result follows `solutions.at` order, not selection order: with order [0,5,1] and selection
     * {1,5}, the result is [5,1].
     */
    static int[] checked(int[] selection, SolutionPages solutions) throws IOException {
        if (solutions == null) throw new IOException("열린 교재가 없습니다.");
        int total = solutions.count();
        if (selection != null && (selection.length == 0 || selection.length > total))
            throw new IOException("제출할 쪽을 다시 선택해 주세요.");
        // Indexed by page id, not by position, which is why it is sized by `storageCount()`.
        BitSet seen = new BitSet(solutions.storageCount());
        if (selection != null) {
            for (int page : selection) {
                if (!solutions.contains(page) || seen.get(page)) throw new IOException("제출할 쪽이 올바르지 않습니다.");
                seen.set(page);
            }
        }
        int[] selected = new int[selection == null ? total : selection.length];
        int count = 0;
        for (int i = 0; i < total; i++) {
            int page = solutions.at(i);
            if (selection == null || seen.get(page)) selected[count++] = page;
        }
        return selected;
    }

    /**
     * Returns without labels when there are no pages beyond the source pages and the document is
     * not a notebook. Otherwise each label range starts at output index `i`. Solution and notebook
     * pages get `label(source)` as a prefix. Source pages get `prefixes[source]` or, by default,
     * decimal numbers starting at `source + 1`.
     */
    static void pageLabels(PDDocument document, SolutionPages solutions, int[] pages, String[] prefixes) {
        if (solutions.count() == solutions.sourceCount() && !solutions.isNotebook()) return;
        PDPageLabels labels = new PDPageLabels(document);
        // -2 can never equal `source - 1` for a page id of 0 or more, so the first page always
        // opens a range.
        int previousSource = -2;
        for (int i = 0; i < (pages == null ? solutions.count() : pages.length); i++) {
            int source = pages == null ? solutions.at(i) : pages[i];
            boolean solution = solutions.isSolution(source);
            // Consecutive source pages continue the previous numbering range.
            if (!solutions.isNotebook() && !solution && prefixes == null && previousSource == source - 1) { previousSource = source; continue; }
            PDPageLabelRange range = new PDPageLabelRange();
            if (solution || solutions.isNotebook()) range.setPrefix(solutions.label(source));
            else if (prefixes != null) range.setPrefix(prefixes[source]);
            else { range.setStyle("D"); range.setStart(source + 1); }
            labels.setLabelItem(i, range);
            // Resetting after a solution page forces the next source page to open its own range.
            // For pages [0,1,S,2]: index 0 starts at 1, index 1 continues, index 2 gets S's
            // prefix, and index 3 restarts at 3.
            previousSource = solution ? -2 : source;
        }
        document.getDocumentCatalog().setPageLabels(labels);
    }

    public static void exportFlattened(Context context, Uri source, Uri output, JSONObject pageInk, Progress progress) throws Exception {
        exportSelected(context, source, output, pageInk, null, progress);
    }

    public static void exportSelected(Context context, Uri source, Uri output, JSONObject pageInk, int[] selection, Progress progress) throws Exception {
        exportSelected(context, source, output, pageInk, selection, null, progress);
    }

    public static void exportSelected(Context context, Uri source, Uri output, JSONObject pageInk, int[] selection, SolutionPages solutions, Progress progress) throws Exception {
        exportSelected(context, source, output, pageInk, selection, solutions, null, progress);
    }

    public static void exportSelected(Context context, Uri source, Uri output, JSONObject pageInk, int[] selection, SolutionPages solutions, JSONObject notes, Progress progress) throws Exception {
        // Writing to the same URI that is being read is refused.
        if (source == null || output == null || source.equals(output)) throw new IOException("원본과 다른 파일로 저장해 주세요.");
        // All output is built here first and removed in the `finally`, whatever the outcome.
        File rendered = File.createTempFile("answer-share-", ".pdf", context.getCacheDir());
        try {
            // PDFBox on Android needs its resource loader initialised before any document is
            // created.
            PDFBoxResourceLoader.init(context.getApplicationContext());
            int count;
            try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(source, "r")) {
                if (descriptor == null) throw new IOException("원본 PDF를 열 수 없습니다.");
                try (PdfRenderer renderer = new PdfRenderer(descriptor);
                     PDDocument document = new PDDocument(MemoryUsageSetting.setupTempFileOnly()
                         .setTempDir(context.getCacheDir()))) {
                    // This is called with the renderer's page count, which rejects solution data
                    // made for another PDF before anything is drawn.
                    SolutionPages prepared = forSource(solutions, renderer.getPageCount());
                    int[] pages = checked(selection, prepared);
                    count = pages.length;
                    validateInk(pageInk, prepared);
                    for (int index = 0; index < pages.length; index++) {
                        int pageIndex = pages[index];
                        // Pages are opened through `anchor`, so a solution page takes its size
                        // from the source page it is tied to.
                        try (PdfRenderer.Page sourcePage = renderer.openPage(prepared.anchor(pageIndex))) {
                            int width = sourcePage.getWidth(), height = sourcePage.getHeight();
                            // A size below 1 would break the page box and the scale below.
                            if (width < 1 || height < 1) throw new IOException("페이지 크기가 올바르지 않습니다.");
                            PDPage pdfPage = new PDPage(new PDRectangle(width, height));
                            document.addPage(pdfPage);
                            // Solution pages get no raster image, only paper and ink.
                            if (!prepared.isSolution(pageIndex)) {
                                // The scale is the smallest of 2x, a 2400 px longest side and a
                                // 2.5 million pixel budget. A 612×792 page gives 3.03, about 2.27
                                // and 2.0, so 2.0 wins and the bitmap is 1224×1584.
                                double scale = Math.min(2.0, Math.min(2400.0 / Math.max(width, height),
                                    Math.sqrt(2_500_000.0 / ((double) width * height))));
                                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.round(width * scale)),
                                    Math.max(1, (int) Math.round(height * scale)), Bitmap.Config.ARGB_8888);
                                try {
                                    // The page is rendered over an opaque white fill, after which
                                    // the bitmap is marked as having no alpha.
                                    bitmap.eraseColor(0xffffffff);
                                    sourcePage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                                    bitmap.setHasAlpha(false);
                                    try (PDPageContentStream stream = new PDPageContentStream(document, pdfPage)) {
                                        // The image is stretched to the page size in points, so
                                        // the scale changes only resolution, not layout.
                                        stream.drawImage(LosslessFactory.createFromImage(document, bitmap), 0, 0, width, height);
                                    }
                                } finally { bitmap.recycle(); }
                            }
                            // `&&` binds tighter than `||`: paper is drawn for every solution
                            // page, and for every page when the notes set `notebook`.
                            if (prepared.isSolution(pageIndex) || notes != null && notes.optBoolean("notebook", false))
                                PdfAnswerInk.paper(document, pdfPage, width, height,
                                    NotePaper.template(notes, pageIndex));
                            // Ink strokes are looked up by the page id written as a string.
                            if (pageInk != null) PdfAnswerInk.append(document, pdfPage, width, height,
                                pageInk.optJSONArray(String.valueOf(pageIndex)));
                        }
                        if (progress != null) progress.onProgress(index + 1, count);
                    }
                    // With null prefixes, source pages get plain decimal labels.
                    pageLabels(document, prepared, pages, null);
                    document.save(rendered);
                }
            }
            // Reloading the saved file confirms it parses and holds exactly the selected page
            // count before anything reaches the output.
            try (PDDocument saved = PDDocument.load(rendered,
                MemoryUsageSetting.setupTempFileOnly().setTempDir(context.getCacheDir()))) {
                if (saved.getNumberOfPages() != count) throw new IOException("제출할 페이지 수를 확인하지 못했습니다.");
            }
            try (InputStream input = new FileInputStream(rendered);
                OutputStream writer = context.getContentResolver().openOutputStream(output, "wt")) {
                if (writer == null) throw new IOException("내보낼 파일을 열 수 없습니다.");
                byte[] buffer = new byte[65536]; int read;
                while ((read = input.read(buffer)) != -1) writer.write(buffer, 0, read);
                writer.flush();
            }
        } finally { rendered.delete(); }
    }
}
