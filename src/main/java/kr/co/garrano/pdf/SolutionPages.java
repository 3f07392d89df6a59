/*
 * Keeps the page order of a document made of source pages and added solution pages, using stable
 * ids: 0 to sources − 1 for source pages and sources + i for the solution stored at anchors[i].
 * The constructor checks the anchors and an optional order of active solution ids, then builds
 * ordered, mapping display position to id, and positions, mapping id to display position or −1 for
 * a removed solution. Every field is final: append, remove, restore and move each build a new
 * anchors/order pair and return a fresh instance. json() and orderJson() give those two arrays for
 * saving.
 */
package kr.co.garrano.pdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

/**
 * Source pages interleaved with zero or more solution pages, each solution placed
 * after the source page it is anchored to. Solutions can be reordered only among
 * those sharing the same anchor. Solution ids are stable and append-only, so a
 * removed solution can be restored without changing any other page's identity.
 */
final class SolutionPages {
    /**
     * Caps source pages plus every stored solution id, removed ones included, since storageCount()
     * counts all anchors.
     */
    static final int MAX_PAGES = 10000;

    private final int sources;
    private final int[] anchors;
    /**
     * 1-based rank of each solution among those sharing its anchor, in id order, so moving a
     * solution leaves every rank unchanged and removing or restoring one changes no other rank.
     */
    private final int[] ranks;
    private final int[] ordered;
    private final int[] positions;
    /**
     * Active solution ids in display order, grouped by non-decreasing anchor; stored ids absent
     * from it are removed.
     */
    private final int[] activeSolutions;
    private final boolean notebook;

    SolutionPages(int sourcePageCount, JSONArray solutionAnchors) throws IOException {
        this(sourcePageCount, solutionAnchors, null);
    }

    SolutionPages(int sourcePageCount, JSONArray solutionAnchors,
                  JSONArray solutionOrder) throws IOException {
        this(sourcePageCount, solutionAnchors, solutionOrder, false);
    }

    SolutionPages(int sourcePageCount, JSONArray solutionAnchors,
                  JSONArray solutionOrder, boolean notebook) throws IOException {
        this.notebook = notebook;
        int solutions = solutionAnchors == null ? 0 : solutionAnchors.length();
        // Written as a subtraction so the sum cannot overflow: with 9,990 source pages at most 10
        // solutions are accepted.
        if (sourcePageCount < 1 || sourcePageCount > MAX_PAGES
                || solutions > MAX_PAGES - sourcePageCount) {
            throw new IOException("교재와 풀이 쪽을 합해 최대 10,000쪽까지 보관할 수 있어요.");
        }
        sources = sourcePageCount;
        anchors = new int[solutions];
        ranks = new int[solutions];
        positions = new int[sources + solutions];
        Arrays.fill(positions, -1);

        int[] countPerAnchor = new int[sources];
        for (int i = 0; i < solutions; i++) {
            int anchor = integer(solutionAnchors.opt(i));
            if (anchor < 0 || anchor >= sources) {
                throw new IOException("풀이가 연결된 교재 쪽이 없습니다.");
            }
            anchors[i] = anchor;
            // Ranks count up per anchor: anchors [1, 0, 1] give ranks [1, 1, 2].
            ranks[i] = ++countPerAnchor[anchor];
        }
        ArrayList<Integer> active = new ArrayList<>();
        if (solutionOrder == null) {
            // With no saved order, a counting sort groups solutions by anchor and keeps id order
            // within each: for 2 sources and anchors [1, 0, 1], start is [0, 1] and order becomes
            // [3, 2, 4].
            int[] start = new int[sources];
            int next = 0;
            for (int anchor = 0; anchor < sources; anchor++) {
                start[anchor] = next;
                next += countPerAnchor[anchor];
            }
            int[] order = new int[solutions];
            for (int solution = 0; solution < solutions; solution++) {
                int anchor = anchors[solution];
                order[start[anchor]++] = sources + solution;
            }
            for (int id : order) {
                active.add(id);
            }
        } else {
            int previousAnchor = -1;
            boolean[] seen = new boolean[solutions];
            for (int i = 0; i < solutionOrder.length(); i++) {
                int id = integer(solutionOrder.opt(i));
                // Each listed id must be a solution and appear once; ids left out count as
                // removed. storageCount() works here because anchors is already assigned.
                if (id < sources || id >= storageCount() || seen[id - sources]) {
                    throw new IOException("풀이 쪽 순서가 올바르지 않습니다.");
                }
                seen[id - sources] = true;
                int anchor = anchors[id - sources];
                // Anchors must not decrease along the order, which the interleaving loop below
                // relies on.
                if (anchor < previousAnchor) {
                    throw new IOException("풀이 쪽은 연결된 교재 쪽 뒤에 있어야 합니다.");
                }
                previousAnchor = anchor;
                active.add(id);
            }
        }
        activeSolutions = new int[active.size()];
        for (int i = 0; i < active.size(); i++) {
            activeSolutions[i] = active.get(i);
        }
        ordered = new int[sources + activeSolutions.length];
        // Writes each source page followed by the active solutions anchored to it; the order [3,
        // 2, 4] above gives [0, 3, 1, 2, 4].
        for (int source = 0, next = 0, solution = 0; source < sources; source++) {
            ordered[next] = source;
            positions[source] = next++;
            while (solution < activeSolutions.length
                    && anchor(activeSolutions[solution]) == source) {
                int id = activeSolutions[solution++];
                ordered[next] = id;
                positions[id] = next++;
            }
        }
    }

    private static int integer(Object raw) throws IOException {
        // Only Integer and Long pass; a Double such as 1.0, a string or null is rejected rather
        // than truncated.
        if (!(raw instanceof Integer) && !(raw instanceof Long)) {
            throw new IOException("풀이 쪽 연결 정보가 올바르지 않습니다.");
        }
        long value = ((Number) raw).longValue();
        // Only sign and int range are checked here; callers check the value against the page
        // counts.
        if (value < 0 || value > Integer.MAX_VALUE) {
            throw new IOException("풀이 쪽 번호가 올바르지 않습니다.");
        }
        return (int) value;
    }

    int sourceCount() {
        return sources;
    }

    boolean isNotebook() {
        return notebook;
    }

    int count() {
        return ordered.length;
    }

    int storageCount() {
        return sources + anchors.length;
    }

    boolean exists(int stablePage) {
        return stablePage >= 0 && stablePage < storageCount();
    }

    boolean contains(int stablePage) {
        return exists(stablePage) && positions[stablePage] >= 0;
    }

    boolean isSolution(int stablePage) {
        return stablePage >= sources && stablePage < storageCount();
    }

    int position(int stablePage) {
        return contains(stablePage) ? positions[stablePage] : -1;
    }

    int at(int position) {
        return position < 0 || position >= count() ? -1 : ordered[position];
    }

    /** Source page a solution is anchored to, the page itself for a source page, or -1. */
    int anchor(int stablePage) {
        if (!exists(stablePage)) {
            return -1;
        }
        return isSolution(stablePage) ? anchors[stablePage - sources] : stablePage;
    }

    String label(int stablePage) {
        if (!exists(stablePage)) {
            return "";
        }
        // Notebook pages are labeled by their 1-based display position, and removed ones by their
        // 1-based stable id.
        if (notebook) {
            return contains(stablePage) ? "노트 " + (position(stablePage) + 1) + "쪽"
                    : "삭제한 노트 쪽 " + (stablePage + 1);
        }
        // anchor(stablePage) + 1 is added as a number before concatenation, so a solution on
        // anchor 2 with rank 1 shows page 3 and rank 1.
        return isSolution(stablePage)
                ? anchor(stablePage) + 1 + "쪽 풀이 " + ranks[stablePage - sources]
                : (stablePage + 1) + "쪽";
    }

    JSONArray json() {
        JSONArray values = new JSONArray();
        // Covers every stored solution, removed ones included, at index id − sources.
        for (int anchor : anchors) {
            values.put(anchor);
        }
        return values;
    }

    /** Current order of non-deleted solution pages only. */
    JSONArray orderJson() {
        JSONArray values = new JSONArray();
        for (int id : activeSolutions) {
            values.put(id);
        }
        return values;
    }

    int[] deleted() {
        // Ascending ids of removed solutions; the array size is the number of stored solutions
        // missing from activeSolutions.
        int[] result = new int[anchors.length - activeSolutions.length];
        int next = 0;
        for (int id = sources; id < storageCount(); id++) {
            if (!contains(id)) {
                result[next++] = id;
            }
        }
        return result;
    }

    SolutionPages append(int afterPage) throws IOException {
        if (afterPage < 0 || afterPage >= sources) {
            throw new IOException("풀이 쪽을 추가할 교재 위치가 없습니다.");
        }
        // Removed solutions keep their ids, so they count toward the limit.
        if (storageCount() == MAX_PAGES) {
            throw new IOException("보관된 풀이 쪽을 포함해 최대 10,000쪽까지 추가할 수 있어요.");
        }
        JSONArray updated = new JSONArray();
        boolean inserted = false;
        // The new id, storageCount(), goes before the first active solution anchored past
        // afterPage, so it ends up last among afterPage's solutions: active [3, 2, 4] anchored to
        // 0, 1, 1 with afterPage 0 becomes [3, 5, 2, 4].
        for (int id : activeSolutions) {
            if (!inserted && anchor(id) > afterPage) {
                updated.put(storageCount());
                inserted = true;
            }
            updated.put(id);
        }
        if (!inserted) {
            updated.put(storageCount());
        }
        // The new anchor is appended last, so its index equals the new id minus sources.
        return new SolutionPages(sources, json().put(afterPage), updated, notebook);
    }

    SolutionPages remove(int solutionStable) throws IOException {
        requireSolution(solutionStable);
        if (!contains(solutionStable)) {
            // Already removed: the same instance is returned.
            return this;
        }
        JSONArray remaining = new JSONArray();
        for (int id : activeSolutions) {
            if (id != solutionStable) {
                remaining.put(id);
            }
        }
        // Anchors stay as they were and only the order drops the id, which is what lets restore
        // bring it back.
        return new SolutionPages(sources, json(), remaining, notebook);
    }

    /** Re-inserts a removed solution after the active solutions of its anchor page. */
    SolutionPages restore(int solutionStable) throws IOException {
        requireSolution(solutionStable);
        if (contains(solutionStable)) {
            return this;
        }
        JSONArray active = new JSONArray();
        boolean inserted = false;
        for (int id : activeSolutions) {
            // Same placement rule as append, using the restored id's own anchor.
            if (!inserted && anchor(id) > anchor(solutionStable)) {
                active.put(solutionStable);
                inserted = true;
            }
            active.put(id);
        }
        if (!inserted) {
            active.put(solutionStable);
        }
        return new SolutionPages(sources, json(), active, notebook);
    }

    boolean canMove(int solutionStable, int direction) {
        int position = position(solutionStable);
        // Only the sign of direction counts here; for a removed page the position is −1, and the
        // neighbor found then is −1 or source page 0, which fails the solution check.
        int neighbor = at(position + (direction < 0 ? -1 : 1));
        return isSolution(solutionStable) && contains(solutionStable)
                && isSolution(neighbor) && anchor(neighbor) == anchor(solutionStable);
    }

    SolutionPages move(int solutionStable, int direction) throws IOException {
        requireSolution(solutionStable);
        if (direction != -1 && direction != 1) {
            throw new IOException("풀이 쪽 이동 방향이 올바르지 않습니다.");
        }
        if (!canMove(solutionStable, direction)) {
            throw new IOException("같은 교재 쪽에 연결된 풀이끼리 순서를 바꿀 수 있어요.");
        }
        // A same-anchor neighbor in display order is also adjacent in activeSolutions, since
        // source pages sit only between different anchors, so i + direction stays in range.
        int[] moved = activeSolutions.clone();
        for (int i = 0; i < moved.length; i++) {
            if (moved[i] == solutionStable) {
                int other = i + direction;
                moved[i] = moved[other];
                moved[other] = solutionStable;
                break;
            }
        }
        JSONArray updated = new JSONArray();
        for (int id : moved) {
            updated.put(id);
        }
        return new SolutionPages(sources, json(), updated, notebook);
    }

    private void requireSolution(int stablePage) throws IOException {
        // Rejects source page ids and any id outside storage.
        if (!isSolution(stablePage)) {
            throw new IOException("교재 원문은 풀이 쪽 관리로 바꿀 수 없습니다.");
        }
    }
}
