/*
 * Produces a PDF with ink for sharing, plus the chooser intent that sends it. create exports the
 * source through PdfExporter into a .part file in the SharedPdfProvider directory and checks its
 * size. It then renames the file to a random-token .pdf and returns a content URI holding the
 * token and a display name. chooser wraps that URI in an ACTION_SEND intent with a read grant.
 */
package kr.co.garrano.pdf;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

final class DirectPdfShare {
    private DirectPdfShare() {}

    /**
     * Shortcut that passes true for selectedOnly, so this form always goes through exportSelected.
     */
    static Uri create(Context context, File source, JSONObject pageInk,
                      int[] selected, SolutionPages pages, JSONObject notes,
                      String notebookName, PdfExporter.Progress progress)
            throws Exception {
        return create(context, source, pageInk, selected, pages, notes,
                notebookName, true, progress);
    }

    static Uri create(Context context, File source, JSONObject pageInk,
                      int[] selected, SolutionPages pages, JSONObject notes,
                      String notebookName, boolean selectedOnly,
                      PdfExporter.Progress progress)
            throws Exception {
        if (source == null || !source.isFile() || pages == null) {
            throw new IOException("보낼 PDF를 확인할 수 없습니다.");
        }
        File directory = SharedPdfProvider.directory(context);
        if (!directory.isDirectory() && !directory.mkdirs()
                && !directory.isDirectory()) {
            throw new IOException("공유 PDF를 만들 공간이 없습니다.");
        }
        SharedPdfProvider.prune(directory);
        String token = UUID.randomUUID().toString();
        File temporary = new File(directory, token + ".part");
        File output = new File(directory, token + ".pdf");
        try {
            // Only a null selection with selectedOnly false exports every page; any other pairing
            // calls exportSelected with selected as given.
            if (selected == null && !selectedOnly) {
                PdfExporter.export(context, Uri.fromFile(source),
                        Uri.fromFile(temporary), pageInk, pages, notes, progress);
            } else {
                PdfExporter.exportSelected(context, Uri.fromFile(source),
                        Uri.fromFile(temporary), pageInk, selected, pages, notes,
                        progress);
            }
            // An empty result fails, and a result over 268435456 bytes (256 MiB) is refused before
            // it gets a shareable name.
            if (temporary.length() == 0L) {
                throw new IOException("공유 PDF를 만들지 못했습니다.");
            }
            if (temporary.length() > 268435456L) {
                throw new IOException("공유 PDF가 256 MiB를 넘습니다. "
                        + "쪽을 나누거나 파일로 저장해 주세요.");
            }
            if (!temporary.renameTo(output)) {
                throw new IOException("공유 PDF를 저장하지 못했습니다.");
            }
            SharedPdfProvider.prune(directory, output);
            // The name drops a trailing .pdf, turns control and reserved file-name characters into
            // spaces and is cut to 100 chars. With three selected pages, "기하.pdf" gives
            // "기하_제출_3쪽.pdf", and with a null selection it gives "기하_필기.pdf".
            String base = notebookName == null ? "범노트"
                    : notebookName.replaceFirst("(?i)\\.pdf$", "")
                    .replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", " ").trim();
            if (base.isEmpty()) base = "범노트";
            if (base.length() > 100) base = base.substring(0, 100);
            String displayName = base + (selected == null
                    ? "_필기" : "_제출_" + selected.length + "쪽") + ".pdf";
            return new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(SharedPdfProvider.AUTHORITY)
                    .appendPath("p").appendPath(token)
                    .appendPath(displayName)
                    .build();
        } finally {
            // Always runs; after a successful rename the .part file is already gone, so this only
            // clears what a failed export leaves behind.
            temporary.delete();
        }
    }

    /**
     * Puts the URI in EXTRA_STREAM and in ClipData on both intents, each with the read grant flag,
     * so the picked app can read the PDF.
     */
    static Intent chooser(Uri uri) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ClipData clip = ClipData.newRawUri("필기한 PDF", uri);
        send.setClipData(clip);
        Intent chooser = Intent.createChooser(send, "필기한 PDF 보내기");
        chooser.setClipData(clip);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return chooser;
    }
}
