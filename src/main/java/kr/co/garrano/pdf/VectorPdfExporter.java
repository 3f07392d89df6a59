/*
 * Builds a full export by reading one source Uri twice: PDFBox edits and saves the document, while
 * Android's PdfRenderer supplies the page count and each page's drawn size. Output positions come
 * from SolutionPages. Source pages are reused in place, solution pages are inserted new, and every
 * page gets optional paper and then its ink through PdfAnswerInk. The result is saved to a cache
 * file and reloaded to confirm the page count, and only then copied to the output. A failure
 * before that copy leaves the output untouched, and the cache file is deleted in every case.
 */
package kr.co.garrano.pdf;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.common.PDPageLabels;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full export that keeps the source pages as they are, so their text stays searchable, and adds
 * ink as vector lines. It is the twin of PdfExporter.exportSelected, which flattens pages instead.
 */
final class VectorPdfExporter {
    private VectorPdfExporter() {}

    static void export(Context context, Uri source, Uri output, JSONObject pageInk, SolutionPages solutions,
                       JSONObject notes, PdfExporter.Progress progress) throws Exception {
        // Output is opened with "wt", which truncates. Writing onto the source would destroy the
        // pages before they are read.
        if (source == null || output == null || source.equals(output)) throw new IOException("원본과 다른 파일로 저장해 주세요.");
        // As in exportSelected, the output is touched only after the cache file has been checked.
        File built = File.createTempFile("answer-vector-", ".pdf", context.getCacheDir());
        try {
            // PDFBox on Android needs its resources initialised from the application context
            // before any document is loaded.
            PDFBoxResourceLoader.init(context.getApplicationContext());
            ContentResolver resolver = context.getContentResolver();
            int count;
            // Two handles to the same source are opened: the descriptor feeds PdfRenderer and the
            // stream feeds PDFBox. Both close together when this block ends.
            try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(source, "r");
                 InputStream input = resolver.openInputStream(source)) {
                if (descriptor == null || input == null) throw new IOException("원본 PDF를 열 수 없습니다.");
                PDDocument loaded;
                try {
                    // Temp-file-only memory keeps a large document's buffers out of the heap, with
                    // the scratch files placed in the cache directory.
                    loaded = PDDocument.load(input, MemoryUsageSetting.setupTempFileOnly().setTempDir(context.getCacheDir()));
                } catch (InvalidPasswordException e) {
                    throw new IOException("암호화된 PDF는 원문을 유지해 내보낼 수 없습니다.");
                }
                try (PDDocument document = loaded) {
                    // Rewriting would drop the encryption and break signatures. These are checked
                    // before PdfRenderer, which throws on a password-protected file.
                    if (document.isEncrypted()) throw new IOException("암호화된 PDF는 원문을 유지해 내보낼 수 없습니다.");
                    if (!document.getSignatureDictionaries().isEmpty()) throw new IOException("전자서명된 PDF는 원문을 유지해 내보낼 수 없습니다.");
                    try (PdfRenderer renderer = new PdfRenderer(descriptor)) {
                        // forSource sizes the output plan from the renderer's page count. PDFBox
                        // must report the same count, because output positions are mapped back to
                        // source pages through it.
                        SolutionPages prepared = PdfExporter.forSource(solutions, renderer.getPageCount());
                        if (document.getNumberOfPages() != prepared.sourceCount()) throw new IOException("원본 PDF의 쪽 수를 확인하지 못했습니다.");
                        count = prepared.count();
                        PdfExporter.validateInk(pageInk, prepared);
                        // The source's own labels are read before pages are inserted, so each
                        // index still names a source page.
                        PDPageLabels sourceLabels = document.getDocumentCatalog().getPageLabels();
                        // Stays null when the source has no page labels, and is passed on to
                        // pageLabels as null.
                        String[] prefixes = sourceLabels == null ? null : sourceLabels.getLabelsByPageIndices();
                        for (int index = 0; index < count; index++) {
                            // pageIndex is the plan's page id at this output position. It is also
                            // the key of that page's ink in pageInk.
                            int pageIndex = prepared.at(index);
                            JSONArray ink = pageInk == null ? null : pageInk.optJSONArray(String.valueOf(pageIndex));
                            // The renderer gives the size the screen drew the page at. Solution
                            // pages borrow their anchor page's size.
                            try (PdfRenderer.Page sourcePage = renderer.openPage(prepared.anchor(pageIndex))) {
                                int width = sourcePage.getWidth(), height = sourcePage.getHeight();
                                // A page the renderer reports as empty could neither size a new
                                // page nor place ink, so the export stops here.
                                if (width < 1 || height < 1) throw new IOException("페이지 크기가 올바르지 않습니다.");
                                PDPage pdfPage;
                                if (prepared.isSolution(pageIndex)) {
                                    // Pages before this one are already in output order, so the
                                    // new page goes right after the previous one. Rotation, crop
                                    // box and resources are set so none is inherited from the tree.
                                    pdfPage = new PDPage(new PDRectangle(width, height));
                                    // An explicit rotation of 0 and a crop box equal to the media
                                    // box keep the new page in the same unrotated frame its ink is
                                    // drawn in.
                                    pdfPage.setRotation(0);
                                    pdfPage.setCropBox(new PDRectangle(width, height));
                                    pdfPage.setResources(new PDResources());
                                    document.getPages().insertAfter(pdfPage, document.getPage(index - 1));
                                } else {
                                    // Source pages keep their order, so this index is the source
                                    // page itself. Its annotations would cover the added ink.
                                    pdfPage = document.getPage(index);
                                    // The annotation check runs only when this page has ink to
                                    // add, so source pages without ink pass through even when they
                                    // carry annotations.
                                    if (ink != null && ink.length() > 0 && !pdfPage.getAnnotations().isEmpty())
                                        throw new IOException(prepared.label(pageIndex) + "에 기존 PDF 주석이 있어 필기를 더할 수 없습니다.");
                                }
                                // Solution pages always get paper, and source pages get it only
                                // when notes sets "notebook". Because && binds before ||, a null
                                // notes skips only the notebook test.
                                if (prepared.isSolution(pageIndex) || notes != null && notes.optBoolean("notebook", false))
                                    PdfAnswerInk.paper(document, pdfPage, width, height,
                                        NotePaper.template(notes, pageIndex));
                                // Called for every page; when pageInk has no entry for the page,
                                // null is passed.
                                PdfAnswerInk.append(document, pdfPage, width, height, ink);
                            }
                            // Progress counts output pages, from 1 up to count.
                            if (progress != null) progress.onProgress(index + 1, count);
                        }
                        // Labels are applied after every insertion, so they follow the final page
                        // order, using the prefixes read from the source before insertion.
                        PdfExporter.pageLabels(document, prepared, null, prefixes);
                        // Saving to the cache file means neither the source nor the output has
                        // been written yet.
                        document.save(built);
                    }
                }
            }
            // Reloading the saved file confirms it parses and holds every page before it is
            // copied out.
            try (PDDocument saved = PDDocument.load(built,
                MemoryUsageSetting.setupTempFileOnly().setTempDir(context.getCacheDir()))) {
                // count is the planned output total, so a mismatch means the saved file does not
                // hold exactly the planned pages.
                if (saved.getNumberOfPages() != count) throw new IOException("내보낼 페이지 수를 확인하지 못했습니다.");
            }
            try (InputStream input = new FileInputStream(built);
                OutputStream writer = context.getContentResolver().openOutputStream(output, "wt")) {
                if (writer == null) throw new IOException("내보낼 파일을 열 수 없습니다.");
                // The file is copied in 64 KiB chunks; this is the first and only write to the
                // output.
                byte[] buffer = new byte[65536]; int read;
                while ((read = input.read(buffer)) != -1) writer.write(buffer, 0, read);
                writer.flush();
            }
        } finally { built.delete(); }
    }
}
