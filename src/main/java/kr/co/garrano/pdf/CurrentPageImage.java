/*
 * Turns one page of a PDF file into a shareable PNG and builds the chooser intent for sending it.
 * create renders the page, or plain white paper, into a size-capped bitmap and draws the paper
 * style and any ink on top. It then writes a .part file and renames it to a random-token .png in
 * the PageImageProvider directory. It returns a content URI that carries that token and a cleaned
 * display name, and chooser wraps that URI in an ACTION_SEND intent that grants read access.
 */
package kr.co.garrano.pdf;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;

final class CurrentPageImage {
    private CurrentPageImage() {}

    /**
     * Shortcut that passes "blank" as the paper style.
     */
    static Uri create(Context context, File pdf, int page, boolean paperOnly,
                      JSONArray ink, String fileName, String pageLabel)
            throws IOException {
        return create(context, pdf, page, paperOnly, ink, fileName, pageLabel, "blank");
    }

    static Uri create(Context context, File pdf, int page, boolean paperOnly,
                      JSONArray ink, String fileName, String pageLabel,
                      String paperStyle)
            throws IOException {
        if (pdf == null || !pdf.isFile()) {
            throw new IOException("교재 원본을 찾을 수 없어요.");
        }
        File directory = PageImageProvider.directory(context);
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("이미지를 저장할 공간을 열 수 없어요.");
        }
        PageImageProvider.prune(directory);
        String token = UUID.randomUUID().toString();
        File partial = new File(directory, token + ".part");
        File output = new File(directory, token + ".png");
        Bitmap bitmap = null;
        try {
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                    pdf, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
                // An out-of-range page yields a null resource, which try-with-resources skips when
                // closing, so the null check below reports it as a missing page.
                try (PdfRenderer.Page current = page >= 0 && page < renderer.getPageCount()
                        ? renderer.openPage(page) : null) {
                    if (current == null) {
                        throw new IOException("이미지로 보낼 쪽을 찾을 수 없어요.");
                    }
                    int width = current.getWidth();
                    int height = current.getHeight();
                    if (width < 1 || height < 1) {
                        throw new IOException("쪽 크기를 확인할 수 없어요.");
                    }
                    // Scale is capped at 3x, at 2560 px on the long side and at about 3.2 million
                    // pixels; for a 612x792 page the pixel cap wins at about 2.569, giving a
                    // 1572x2035 bitmap.
                    double scale = Math.min(3.0, Math.min(
                            2560.0 / Math.max(width, height),
                            Math.sqrt(3_200_000.0 / ((double) width * height))));
                    int outputWidth = Math.max(1, (int) Math.round(width * scale));
                    int outputHeight = Math.max(1, (int) Math.round(height * scale));
                    bitmap = Bitmap.createBitmap(
                            outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
                    // The white fill gives the paper-only image a page background and sits under
                    // whatever render draws.
                    bitmap.eraseColor(Color.WHITE);
                    if (!paperOnly) {
                        current.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    }
                    Canvas canvas = new Canvas(bitmap);
                    NotePaper.draw(canvas, outputWidth, outputHeight, paperStyle);
                    if (ink != null && ink.length() > 0) {
                        // Ink is drawn at its own page size and scaled onto the output bitmap.
                        float inkScale = Math.min(2f, Math.min(
                                2000f / Math.max(width, height),
                                1800f / Math.min(width, height)));
                        // For the same 612x792 page the ink factor is capped at 2, so ink is laid
                        // out on a 1224x1584 canvas and then scaled by about 1.284 each way onto
                        // the 1572x2035 bitmap.
                        int inkWidth = Math.max(1, Math.round(width * inkScale));
                        int inkHeight = Math.max(1, Math.round(height * inkScale));
                        Canvas inkCanvas = new Canvas(bitmap);
                        inkCanvas.scale((float) outputWidth / inkWidth, (float) outputHeight / inkHeight);
                        InkView.drawInk(inkCanvas, inkWidth, inkHeight, ink);
                    }
                    // Marks the bitmap as opaque before it is encoded.
                    bitmap.setHasAlpha(false);
                }
            }
            try (FileOutputStream raw = new FileOutputStream(partial);
                 BufferedOutputStream out = new BufferedOutputStream(raw)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("쪽 이미지를 만들지 못했어요.");
                }
                out.flush();
            }
            // The .png name is only given after a non-empty write and a successful rename, so the
            // returned URI does not point at a half-written file.
            if (partial.length() <= 0L || !partial.renameTo(output)) {
                throw new IOException("쪽 이미지를 저장하지 못했어요.");
            }
            // Drops a trailing .pdf in any letter case; for "수학.PDF" and page label "p. 12" the
            // name becomes "수학_p. 12.png".
            String displayName = (fileName == null ? "" : fileName).replaceFirst("(?i)\\.pdf$", "");
            displayName = part(displayName, "범노트", 65)
                    + "_" + part(pageLabel, "현재 쪽", 36) + ".png";
            return new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(PageImageProvider.AUTHORITY)
                    .appendPath("p").appendPath(token).appendPath(displayName)
                    .build();
        } finally {
            // Cleanup runs on success and failure alike: the bitmap is released and any leftover
            // .part file is removed.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (partial.exists()) partial.delete();
        }
    }

    /**
     * Makes one file-name piece: control characters and \ / : * ? " < > | become spaces, runs of
     * whitespace shrink to one space, and the result is trimmed. Null, empty, "." or ".." give the
     * fallback, and longer text is cut to max code points so no surrogate pair is split; for
     * example, "a/b" becomes "a b".
     */
    private static String part(String value, String fallback, int max) {
        if (value == null) return fallback;
        String result = value.replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", " ")
                .replaceAll("\\s+", " ").trim();
        if (result.isEmpty() || result.equals(".") || result.equals("..")) return fallback;
        return result.codePointCount(0, result.length()) > max
                ? result.substring(0, result.offsetByCodePoints(0, max))
                : result;
    }

    /**
     * The URI goes both in EXTRA_STREAM and in ClipData on the send intent and on the chooser,
     * each with the read grant flag, so the chosen app can open the image.
     */
    static Intent chooser(Uri uri) {
        ClipData clip = ClipData.newRawUri("필기한 쪽 이미지", uri);
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setClipData(clip);
        Intent chooser = Intent.createChooser(share, "이 쪽 이미지 보내기");
        chooser.setClipData(clip);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return chooser;
    }
}
