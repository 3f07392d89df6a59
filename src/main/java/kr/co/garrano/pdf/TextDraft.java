/*
 * Holds the editor state of one text block on a document page, copies it to and from a Bundle key
 * by key, and uses matches() to check whether restored state still fits the page and block it
 * belongs to.
 */
package kr.co.garrano.pdf;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

/** Editor state for a text block, saved to and restored from a Bundle. */
final class TextDraft {
    String document;
    int page;
    /**
     * −1 stands for a new block; 0 and up index an existing block in the page's JSON array.
     */
    int index;
    float x;
    float y;
    float boxWidth;
    /**
     * JSON text of the existing block when editing began; matches() compares it with the block's
     * current text.
     */
    String original;
    String text = "";
    int size;
    int color;
    int selectionStart;
    int selectionEnd;
    boolean previewOnly;
    boolean formatOpen;
    boolean sizeExplicit;

    Bundle save() {
        Bundle state = new Bundle();
        state.putString("document", document);
        state.putInt("page", page);
        state.putInt("index", index);
        state.putFloat("x", x);
        state.putFloat("y", y);
        state.putFloat("boxWidth", boxWidth);
        state.putString("original", original);
        state.putString("text", text);
        state.putInt("size", size);
        state.putInt("color", color);
        state.putInt("selectionStart", selectionStart);
        state.putInt("selectionEnd", selectionEnd);
        // Booleans are stored as 0 or 1 ints and read back as non-zero.
        state.putInt("previewOnly", previewOnly ? 1 : 0);
        state.putInt("formatOpen", formatOpen ? 1 : 0);
        state.putInt("sizeExplicit", sizeExplicit ? 1 : 0);
        return state;
    }

    static TextDraft load(Bundle state) {
        if (state == null) return null;
        TextDraft draft = new TextDraft();
        draft.document = state.getString("document");
        // Defaults for missing keys make matches() fail: index −2 and NaN coordinates are rejected
        // there, while size falls back to 1, which is in range.
        draft.page = state.getInt("page", -1);
        draft.index = state.getInt("index", -2);
        draft.x = state.getFloat("x", Float.NaN);
        draft.y = state.getFloat("y", Float.NaN);
        draft.boxWidth = state.getFloat("boxWidth", 0f);
        draft.original = state.getString("original");
        draft.text = state.getString("text", "");
        draft.size = state.getInt("size", 1);
        draft.color = state.getInt("color");
        // A missing selection collapses to the end of the text.
        draft.selectionStart = state.getInt("selectionStart", draft.text.length());
        draft.selectionEnd = state.getInt("selectionEnd", draft.selectionStart);
        draft.previewOnly = state.getInt("previewOnly", 0) != 0;
        draft.formatOpen = state.getInt("formatOpen", 0) != 0;
        draft.sizeExplicit = state.getInt("sizeExplicit", 0) != 0;
        return draft;
    }

    /**
     * Whether the draft refers to the given page with valid values and, for an
     * existing block, still matches that block's unchanged JSON.
     */
    boolean matches(String expectedDocument, int expectedPage, JSONArray pageText) {
        if (document == null || !document.equals(expectedDocument) || page != expectedPage
                || index < -1 || size < 0 || size > 2
                || Float.isNaN(x) || Float.isInfinite(x) || x < 0f || x > 1f
                || Float.isNaN(boxWidth) || Float.isInfinite(boxWidth)
                || boxWidth != 0f && (boxWidth < 0.03f || boxWidth > 1f)
                || Float.isNaN(y) || Float.isInfinite(y) || y < 0f || y > 1f
                || text == null) return false;
        // A new block has no stored JSON to compare, so the field checks suffice.
        if (index == -1) return true;
        JSONObject block = pageText == null ? null : pageText.optJSONObject(index);
        // Any change to the block since the draft was saved, or a block without a text key, makes
        // the draft stale.
        return block != null && block.has("text")
                && original != null && original.equals(block.toString());
    }
}
