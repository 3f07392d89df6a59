/*
 * Turns an image picked by Uri into a JSON drawing item that embeds a PNG copy placed on the page
 * in fractional coordinates. The bytes are read into memory under a size cap, decoded with
 * power-of-two subsampling, and rotated or flipped according to the JPEG EXIF orientation. The
 * result is re-encoded as PNG and shrunk until the encoding fits a byte limit. The final bitmap's
 * pixel size sets the item's on-page width and height and the stored pixel dimensions.
 */
package kr.co.garrano.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class ImageNote {
    /**
     * Largest accepted source file, 24 MiB.
     */
    private static final int MAX_SOURCE = 25_165_824;
    /**
     * Largest PNG encoding stored in the item, 512 KiB.
     */
    private static final int MAX_ENCODED = 524_288;

    private ImageNote() {}

    private static int orientation(Context context, byte[] encoded) {
        // Only data starting with the JPEG marker bytes FF D8 is examined; anything else is
        // treated as unrotated.
        if (encoded.length < 2 || (encoded[0] & 0xff) != 0xff
                || (encoded[1] & 0xff) != 0xd8) return ExifInterface.ORIENTATION_NORMAL;
        File temp = null;
        try {
            // The EXIF reader here is built from a file path, so the bytes go to a temp file that
            // is deleted in finally.
            temp = File.createTempFile("image-orientation-", ".jpg",
                    context.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(encoded);
            }
            return new ExifInterface(temp.getAbsolutePath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) {
            return ExifInterface.ORIENTATION_NORMAL;
        } finally {
            if (temp != null) temp.delete();
        }
    }

    static JSONObject fromUri(Context context, Uri uri, float defaultX,
            float defaultY, float aspectRatio) throws Exception {
        byte[] source;
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if (in == null) throw new IOException("그림 파일을 열 수 없어요.");
            byte[] chunk = new byte[16 * 1024];
            for (int read; (read = in.read(chunk)) != -1; ) {
                // The limit is checked before writing, so reading stops at the first chunk that
                // would pass 24 MiB.
                if (out.size() + read > MAX_SOURCE)
                    throw new IOException("그림 파일은 24 MiB 이하로 골라 주세요.");
                out.write(chunk, 0, read);
            }
            source = out.toByteArray();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1)
            throw new IOException("지원하지 않는 그림 파일입니다.");
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        // Doubles the sample size until the decoded image has at most 1.6 million pixels and no
        // side over 1600; e.g. 4000x3000 goes to 2000x1500 (3M pixels) and then 1000x750.
        while ((long) Math.max(1, bounds.outWidth / opts.inSampleSize)
                * Math.max(1, bounds.outHeight / opts.inSampleSize) > 1_600_000L
                || Math.max(bounds.outWidth, bounds.outHeight) / opts.inSampleSize
                > 1600) {
            opts.inSampleSize *= 2;
        }
        Bitmap image = BitmapFactory.decodeByteArray(source, 0, source.length, opts);
        if (image == null) throw new IOException("그림 파일을 읽지 못했어요.");
        try {
            int exif = orientation(context, source);
            Matrix transform = new Matrix();
            switch (exif) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    transform.setRotate(90f);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    transform.setScale(-1f, 1f);
                    transform.postRotate(270f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    transform.setRotate(180f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    transform.setRotate(270f);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    transform.setScale(-1f, 1f);
                    transform.postRotate(90f);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    transform.setScale(-1f, 1f);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    transform.setScale(1f, -1f);
                    break;
                default:
                    break;
            }
            // Orientation codes from FLIP_HORIZONTAL to ROTATE_270 are the ones the switch turns
            // into a transform; normal and undefined orientations keep the decoded bitmap.
            if (exif >= ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                    && exif <= ExifInterface.ORIENTATION_ROTATE_270) {
                Bitmap oriented = Bitmap.createBitmap(image, 0, 0,
                        image.getWidth(), image.getHeight(), transform, true);
                // createBitmap can return the same bitmap, which must not be recycled while still
                // in use.
                if (oriented != image) {
                    image.recycle();
                    image = oriented;
                }
            }
            byte[] scaled = null;
            // Up to nine PNG encodings; after each one that is too large, both sides shrink to
            // 75%, unless a side is already under 64 px.
            for (int attempt = 0; attempt < 9; attempt++) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                if (!image.compress(Bitmap.CompressFormat.PNG, 100, png)) {
                    throw new IOException("그림을 저장하지 못했어요.");
                }
                scaled = png.toByteArray();
                if (scaled.length <= MAX_ENCODED) break;
                if (image.getWidth() < 64 || image.getHeight() < 64) break;
                Bitmap shrunk = Bitmap.createScaledBitmap(image,
                        Math.max(1, Math.round(image.getWidth() * .75f)),
                        Math.max(1, Math.round(image.getHeight() * .75f)), true);
                image.recycle();
                image = shrunk;
            }
            // Raised when shrinking stopped at the size floor or the attempts ran out and the last
            // encoding is still too large.
            if (scaled == null || scaled.length > MAX_ENCODED)
                throw new IOException("그림을 줄여도 저장할 수 없습니다.");

            // Height over width of the page, defaulting to 1.414 when the caller gives none.
            float pageAspect = aspectRatio > 0f ? aspectRatio : 1.414f;
            float width = .55f;
            // Fractions of page width and page height, so the image's pixel ratio is divided by
            // the page aspect; e.g. 800x600 on 1.414 gives 0.55 by about 0.292.
            float height = width * image.getHeight() / image.getWidth() / pageAspect;
            // Tall images are capped at 0.55 of the page height and keep their ratio; e.g.
            // 600x1200 gives height 0.778 before the cap, so width becomes about 0.389.
            if (height > width) {
                width = .55f / height * .55f;
                height = .55f;
            }
            // Clamps the position so the whole image stays on the page.
            float x = Math.max(0f, Math.min(1f - width, defaultX));
            float y = Math.max(0f, Math.min(1f - height, defaultY));
            JSONObject item = new JSONObject()
                    .put("color", Color.BLACK)
                    .put("width", .004)
                    .put("points", new JSONArray().put(new JSONArray().put(x).put(y)))
                    .put("image", EmbeddedImage.encode(scaled))
                    .put("imageW", width)
                    .put("imageH", height)
                    .put("imagePixelsW", image.getWidth())
                    .put("imagePixelsH", image.getHeight());
            EmbeddedImage.validateItem(item);
            return item;
        } finally {
            // Recycles only the last bitmap; each earlier one was recycled when it was replaced.
            image.recycle();
        }
    }
}
