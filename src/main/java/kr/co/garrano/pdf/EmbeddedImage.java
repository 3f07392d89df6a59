/*
 * Turns an image note's PNG bytes into one NO_WRAP Base64 line and back. On the way back it checks
 * that the bytes start with the PNG signature. It also validates a whole image item from the ink
 * JSON: its data, size, corner and pixel counts. Each failure is an IOException with its own
 * message, and decode is the first check, so bad data is refused before any geometry is read.
 */
package kr.co.garrano.pdf;

import android.util.Base64;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The text form of an image note's PNG: one line of Base64 under the item's "image" key, so the
 * same bytes always give the same text.
 */
final class EmbeddedImage {
    /** 512 KiB of PNG data, as ImageNote.MAX_ENCODED. */
    private static final int MAX_PNG = 524_288;
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private EmbeddedImage() {}

    /**
     * NO_WRAP keeps the text on one line, and decode reads with the same flag, so the round trip
     * gives the same bytes back.
     */
    static String encode(byte[] png) {
        return Base64.encodeToString(png, Base64.NO_WRAP);
    }

    /** Gives the PNG bytes back; text that is not Base64 PNG data fails. */
    static byte[] decode(String encoded) throws IOException {
        byte[] png;
        try {
            // A null string and text that Base64 cannot parse both end as null here, so they share
            // the single message below.
            png = encoded == null ? null : Base64.decode(encoded, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            png = null;
        }
        // An array shorter than the signature cannot match it; for example, the Base64 of four
        // bytes fails here and never reaches the byte comparison.
        if (png == null || png.length < PNG_SIGNATURE.length)
            throw new IOException("그림 데이터가 올바르지 않습니다.");
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (png[i] != PNG_SIGNATURE[i]) throw new IOException("그림 데이터가 PNG가 아닙니다.");
        }
        return png;
    }

    /**
     * An image item has PNG data of at most 512 KiB, a size in (0, 1] of the page, its corner as
     * the first point, lies within the page (with the 0.000001 tolerance used for text boxes) and
     * has whole pixel sizes of at least 1.
     */
    static void validateItem(JSONObject item) throws IOException {
        if (decode(item.optString("image", null)).length > MAX_PNG)
            throw new IOException("그림이 너무 큽니다. 512 KiB 이하로 넣어 주세요.");
        double width = item.optDouble("imageW", Double.NaN);
        double height = item.optDouble("imageH", Double.NaN);
        // The ranges are negated so that NaN fails too: a missing key or a value such as "wide"
        // makes optDouble give NaN, and every comparison with NaN is false.
        if (!(width > 0 && width <= 1) || !(height > 0 && height <= 1))
            throw new IOException("그림 크기가 올바르지 않습니다.");
        JSONArray points = item.optJSONArray("points");
        JSONArray corner = points == null ? null : points.optJSONArray(0);
        double x = corner == null ? Double.NaN : corner.optDouble(0, Double.NaN);
        double y = corner == null ? Double.NaN : corner.optDouble(1, Double.NaN);
        // The right and bottom edges get the 0.000001 slack. For example, x 0.6 with width 0.5
        // reaches 1.1 and fails, and a missing corner leaves NaN, which also fails.
        if (!(x >= 0 && y >= 0 && x + width <= 1.000001 && y + height <= 1.000001))
            throw new IOException("그림 위치가 쪽을 벗어났습니다.");
        Object pixelsW = item.opt("imagePixelsW"), pixelsH = item.opt("imagePixelsH");
        if (!wholeAtLeastOne(pixelsW) || !wholeAtLeastOne(pixelsH))
            throw new IOException("그림 픽셀 크기가 올바르지 않습니다.");
    }

    private static boolean wholeAtLeastOne(Object value) {
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        // Only a Number passes, so the string "2" fails. The upper bound keeps the value within
        // int range, and rint rejects fractions such as 2.5.
        return number >= 1 && number <= Integer.MAX_VALUE && number == Math.rint(number);
    }
}
