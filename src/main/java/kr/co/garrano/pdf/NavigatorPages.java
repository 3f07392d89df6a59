/*
 * Tracks which pages carry ink and which the user has selected, and builds page lists in the
 * book's storage order. Both BitSets are indexed by the page number returned from book.at, not by
 * storage position. filtered and selection walk storage positions 0 to count-1 through book.at, so
 * their results follow that order. addRange parses a typed range string and merges it into the
 * selection only once the whole string has parsed.
 */
package kr.co.garrano.pdf;

import java.util.Arrays;
import java.util.BitSet;

import org.json.JSONObject;

final class NavigatorPages {

    static final int ALL = 0;
    static final int INK = 1;
    static final int MARKS = 2;
    static final int SOLUTIONS = 3;

    final SolutionPages book;
    final int count;
    final BitSet ink = new BitSet();
    final BitSet selected = new BitSet();

    NavigatorPages(SolutionPages book, NotePageSource pages) {
        this.book = book;
        count = book.count();
        // Annotated pages the book doesn't contain are dropped.
        for (int page : pages.annotatedPages()) if (book.contains(page)) ink.set(page);
    }

    NavigatorPages(SolutionPages book, JSONObject pages) {
        this(book, NotePageSource.fixed(pages));
    }

    /**
     * With MARKS, a category of -1 keeps every bookmarked page; any other value keeps only pages
     * whose bookmark carries that category's key. ALL keeps every page.
     */
    int[] filtered(int filter, int category, JSONObject bookmarks) {
        int[] result = new int[count];
        int out = 0;
        for (int storage = 0; storage < count; storage++) {
            int page = book.at(storage);
            if (filter == INK && !ink.get(page)) continue;
            if (filter == SOLUTIONS && !book.isSolution(page)) continue;
            if (filter == MARKS) {
                JSONObject mark = bookmarks.optJSONObject(String.valueOf(page));
                if (mark == null || (category >= 0 &&
                        !NavigatorBookmarks.KEYS[category].equals(mark.optString("category")))) continue;
            }
            result[out++] = page;
        }
        // The array was sized for every page, so it is trimmed to the number actually kept.
        return Arrays.copyOf(result, out);
    }

    int[] selection() {
        int[] result = new int[selected.cardinality()];
        int out = 0;
        for (int storage = 0; storage < count; storage++) {
            int page = book.at(storage);
            if (selected.get(page)) result[out++] = page;
        }
        return Arrays.copyOf(result, out);
    }

    /**
     * Takes comma-separated items, each a 1-based page or two pages joined by '-', '~' or an en
     * dash. For a non-notebook, "2-4,7" sets pages 1, 2, 3 and 6. For a notebook, positions are
     * mapped through book.at first.
     */
    void addRange(String text) {
        BitSet next = new BitSet();
        // All parts are collected in a separate set, so an invalid part throws before the
        // selection changes.
        if (text == null || text.trim().isEmpty()) throw new IllegalArgumentException();
        // The -1 limit keeps empty parts, so "1,,3" or a trailing comma fails in number().
        for (String part : text.trim().split(",", -1)) {
            String[] bounds = part.trim().split("[-~–]", -1);
            if (bounds.length > 2) throw new IllegalArgumentException();
            int first = number(bounds[0]), last = bounds.length == 1 ? first : number(bounds[1]);
            // Notebooks are limited by their own page count and other books by their source count.
            int limit = book.isNotebook() ? book.count() : book.sourceCount();
            if (first < 1 || last < first || last > limit) throw new IllegalArgumentException();
            if (book.isNotebook()) {
                for (int page = first - 1; page < last; page++) next.set(book.at(page));
            } else {
                next.set(first - 1, last);
            }
        }
        selected.or(next);
    }

    private static int number(String value) {
        value = value.trim();
        // At most five digits, so parseInt can't overflow.
        if (!value.matches("[0-9]{1,5}")) throw new IllegalArgumentException();
        return Integer.parseInt(value);
    }
}
