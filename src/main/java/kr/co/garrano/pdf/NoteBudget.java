/*
 * Keeps per-page item and point counts plus running sums over all pages, so one edited page can be
 * rechecked against the combined totals of every other page without revalidating the rest. from
 * builds the counts from a stored page map; check measures a page's new contribution without
 * changing any state, and saved then commits it in place of the page's old counts. include runs
 * check and then saved, so a page that fails validation leaves the sums untouched. forget takes a
 * page's counts back out of the sums.
 */
package kr.co.garrano.pdf;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Incremental note validation with page-scoped before/after baselines. */
final class NoteBudget {
  /**
   * Per-page contribution as {items, points}; the two running sums always equal the totals of
   * these arrays.
   */
  private final Map<Integer, long[]> pages = new HashMap<>();
  private long items;
  private long points;

  private NoteBudget() {}

  static NoteBudget empty() {
    return new NoteBudget();
  }

  void include(int pageNumber, JSONArray page) throws Exception {
    saved(pageNumber, check(pageNumber, page));
  }

  void forget(int pageNumber) {
    long[] previous = pages.remove(Integer.valueOf(pageNumber));
    if (previous != null) {
      items -= previous[0];
      points -= previous[1];
    }
  }

  static NoteBudget from(JSONObject source) throws Exception {
    if (source == null) throw new IOException("저장된 필기 목록이 없습니다.");
    NoteBudget budget = new NoteBudget();
    Iterator<String> keys = source.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      int pageNumber;
      try {
        pageNumber = Integer.parseInt(key);
      } catch (NumberFormatException exception) {
        throw new IOException("필기 쪽 번호가 올바르지 않습니다.", exception);
      }
      // The round-trip test rejects keys that parse but are not canonical, such as "01" or "+3",
      // so each page has exactly one key.
      if (pageNumber < 0 || pageNumber >= SolutionPages.MAX_PAGES || !String.valueOf(pageNumber).equals(key)) {
        throw new IOException("필기 쪽 번호가 올바르지 않습니다.");
      }
      // The array is seeded with the sums so far and read back after validateItems; the page's
      // share is the growth, e.g. 10 items before and 14 after stores 4.
      long[] totals = new long[] { budget.items, budget.points };
      BackupEngine.validateItems(source.getJSONArray(key), totals);
      budget.pages.put(pageNumber, new long[] { totals[0] - budget.items, totals[1] - budget.points });
      budget.items = totals[0];
      budget.points = totals[1];
    }
    return budget;
  }

  long[] check(int pageNumber, JSONArray page) throws Exception {
    long[] previous = pages.get(pageNumber);
    // The page's own stored counts are removed from the base so the new version is measured
    // against the other pages only, e.g. 20 items in total with 5 on this page gives a base of 15.
    long baseItems = items - (previous == null ? 0 : previous[0]);
    long basePoints = points - (previous == null ? 0 : previous[1]);
    long[] totals = new long[] { baseItems, basePoints };
    try {
      BackupEngine.validateItems(page, totals);
    } catch (IOException exception) {
      throw new IOException(
          exception.getMessage()
              + " 방금 바꾼 필기는 아직 저장되지 않았습니다. 되돌리기로 방금 추가한 필기를 줄인 뒤 다시 저장해 주세요.",
          exception);
    }
    // The returned delta is what saved expects; nothing is stored until saved is called with it.
    return new long[] { totals[0] - baseItems, totals[1] - basePoints };
  }

  /**
   * The page's previous delta is subtracted before the new one is added, so saving the same page
   * twice does not count it twice.
   */
  void saved(int pageNumber, long[] delta) {
    long[] previous = pages.put(pageNumber, delta);
    items += delta[0] - (previous == null ? 0 : previous[0]);
    points += delta[1] - (previous == null ? 0 : previous[1]);
  }
}
