/*
 * Writes an empty one-page PDF to a temporary file in the app cache and returns it; if any step
 * fails after the file exists, the file is deleted.
 */
package kr.co.garrano.pdf;

import android.content.Context;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

final class NotebookFactory {
  private NotebookFactory() {}

  static File create(Context context, String title, String template) throws IOException {
    if (!NotePaper.valid(template)) throw new IOException("노트 양식을 골라 주세요.");
    File output = File.createTempFile("beomnote-", ".pdf", context.getCacheDir());
    boolean committed = false;
    try (PDDocument document = new PDDocument()) {
      // 595 by 842 points is A4 size in PDF units.
      document.addPage(new PDPage(new PDRectangle(595f, 842f)));
      try (FileOutputStream stream = new FileOutputStream(output)) {
        // The wrapper turns close into flush, so if save closes the stream it is given, the file
        // stream stays open for the sync below.
        document.save(
            new FilterOutputStream(stream) {
              @Override
              public void close() throws IOException {
                flush();
              }
            });
        stream.flush();
        // Forces the written bytes to storage before the file is handed back.
        stream.getFD().sync();
      }
      committed = true;
      return output;
    } finally {
      // committed is set only after the sync succeeds, so any exception removes the partial file.
      if (!committed) output.delete();
    }
  }
}
