/*
 * Supplies note arrays by page number; fixed wraps a JSON object keyed by page-number strings and
 * reads from it on every call.
 */
package kr.co.garrano.pdf;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

interface NotePageSource {
  JSONArray page(int pageNumber) throws Exception;
  Set<Integer> annotatedPages();

  static NotePageSource fixed(JSONObject pages) {
    return new NotePageSource() {
      @Override
      public JSONArray page(int pageNumber) {
        // A missing or non-array entry yields a new empty array, so callers never receive null.
        JSONArray page = pages.optJSONArray(String.valueOf(pageNumber));
        return page == null ? new JSONArray() : page;
      }

      @Override
      public Set<Integer> annotatedPages() {
        Set<Integer> result = new HashSet<>();
        Iterator<String> keys = pages.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          JSONArray page = pages.optJSONArray(key);
          // Only non-empty arrays mark a page as annotated; pages whose array is empty are left
          // out.
          if (page != null && page.length() > 0) {
            try {
              result.add(Integer.parseInt(key));
            } catch (NumberFormatException ignored) {
              // Keys that are not page numbers are skipped.
            }
          }
        }
        return result;
      }
    };
  }
}
