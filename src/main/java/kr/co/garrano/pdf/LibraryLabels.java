/*
 * Wraps library entries with a pin flag and a subject label stored in SharedPreferences under
 * "pin:<id>" and "subject:<id>". Search keys are folded once per item and refreshed when a subject
 * changes. filter keeps items whose name or subject contains every query word and orders pinned
 * items first; the four-argument form also filters by subject and sorts by recency or Korean
 * collation.
 */
package kr.co.garrano.pdf;

import android.content.SharedPreferences;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeSet;

/** Pin and subject labels for library documents, kept in preferences. */
final class LibraryLabels {
    static final String STORE = "study_library_labels_v1";
    static final int SORT_RECENT = 0;
    static final int SORT_NAME = 1;

    static final class Item {
        final DocumentLibrary.Entry entry;
        boolean pinned;
        String subject;
        final String searchName;
        /**
         * Folded form of subject, kept in step with subject by the subject method so searches see
         * the change immediately.
         */
        String searchSubject;

        Item(DocumentLibrary.Entry item, boolean starred, String tag) {
            entry = item; pinned = starred; subject = tag;
            searchName = fold(item.name);
            searchSubject = fold(tag);
        }

        /**
         * Restored copies show the last six characters of the id, which differ between copies;
         * other documents show the first six.
         */
        String ident() {
            return (entry.id.indexOf("-restored-") >= 0 ? "복원 " : "자료 ")
                    + (entry.id.indexOf("-restored-") >= 0
                    ? entry.id.substring(entry.id.length() - 6) : entry.id.substring(0, 6));
        }
    }

    private final SharedPreferences prefs;
    private final ArrayList<Item> base = new ArrayList<>();

    LibraryLabels(SharedPreferences preferences, ArrayList<DocumentLibrary.Entry> entries) {
        prefs = preferences;
        for (DocumentLibrary.Entry entry : entries) {
            base.add(new Item(entry, "1".equals(prefs.getString("pin:" + entry.id, "")),
                    prefs.getString("subject:" + entry.id, "")));
        }
    }

    /**
     * NFC keeps composed and decomposed Hangul equal in contains checks; null folds to "".
     */
    static String fold(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFC)
                .toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Control characters become spaces, and the cut to 32 code points never splits a surrogate
     * pair.
     */
    private static String subjectName(String value) {
        String clean = value == null ? "" : value.trim().replaceAll("[\\p{Cntrl}]", " ").trim();
        if (clean.codePointCount(0, clean.length()) > 32)
            clean = clean.substring(0, clean.offsetByCodePoints(0, 32));
        return clean;
    }

    boolean pin(Item item) {
        boolean next = !item.pinned;
        // commit is synchronous; the item changes only if the write succeeded, so memory and
        // storage stay in step.
        if (!prefs.edit().putString("pin:" + item.entry.id, next ? "1" : "").commit()) return false;
        item.pinned = next;
        return true;
    }

    /**
     * Stores the cleaned value, so an empty or control-only input clears the subject.
     */
    boolean subject(Item item, String value) {
        String clean = subjectName(value);
        if (!prefs.edit().putString("subject:" + item.entry.id, clean).commit()) return false;
        item.subject = clean;
        item.searchSubject = fold(clean);
        return true;
    }

    static void forget(SharedPreferences preferences, String id) {
        if (DocumentLibrary.isDocumentId(id))
            preferences.edit().remove("pin:" + id).remove("subject:" + id).apply();
    }

    ArrayList<Item> filter(String query, boolean pinnedOnly) {
        String needle = fold(query);
        // An empty query gives no words, so every item matches; "math  note" needs both "math" and
        // "note" in the name or the subject.
        String[] parts = needle.isEmpty() ? new String[0] : needle.split("\\s+");
        ArrayList<Item> pinnedItems = new ArrayList<>();
        ArrayList<Item> normal = new ArrayList<>();
        for (Item item : base) {
            if (!pinnedOnly || item.pinned) {
                boolean matched = true;
                for (String part : parts) if (!item.searchName.contains(part)
                        && !item.searchSubject.contains(part)) { matched = false; break; }
                if (matched) {
                    (item.pinned ? pinnedItems : normal).add(item);
                }
            }
        }
        pinnedItems.addAll(normal);
        return pinnedItems;
    }

    /**
     * A null subject disables subject filtering; "" keeps only items without a subject. Ties fall
     * back to the id so the order is stable.
     */
    ArrayList<Item> filter(String query, boolean pinnedOnly, String subject,
                           final int sort) {
        ArrayList<Item> filtered = filter(query, pinnedOnly);
        if (subject != null) {
            for (int i = filtered.size() - 1; i >= 0; i--) {
                if (!subject.equals(filtered.get(i).subject)) filtered.remove(i);
            }
        }
        final Collator collator = Collator.getInstance(Locale.KOREAN);
        Collections.sort(filtered, new Comparator<Item>() {
            @Override public int compare(Item first, Item second) {
                if (first.pinned != second.pinned) return first.pinned ? -1 : 1;
                if (sort == SORT_RECENT) {
                    int recent = Long.compare(second.entry.lastUsedMillis, first.entry.lastUsedMillis);
                    if (recent != 0) return recent;
                }
                int name = collator.compare(first.entry.name, second.entry.name);
                return name != 0 ? name : first.entry.id.compareTo(second.entry.id);
            }
        });
        return filtered;
    }

    ArrayList<String> subjects() {
        // Collator ordering also merges strings it treats as equal, and "" appears when any item
        // has no subject.
        TreeSet<String> found = new TreeSet<>(Collator.getInstance(Locale.KOREAN));
        for (Item item : base) found.add(item.subject);
        return new ArrayList<>(found);
    }
}
