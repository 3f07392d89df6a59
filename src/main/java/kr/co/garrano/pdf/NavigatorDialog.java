/*
 * Builds and runs a page-navigation dialog for a document whose pages are grouped as source pages
 * plus added solution or note pages. It lets the user jump to a page, filter the list, bookmark
 * pages, manage or restore added pages, and pick pages to submit. NavigatorPages supplies the page
 * sets, the current selection and the filtering, NavigatorPreviews loads the row thumbnails, and
 * results go back through the Actions callback. Every change to the mode, the category, the
 * selection or the bookmarks ends in refresh(), which rebuilds the filtered page array that the
 * list adapter reads and updates every tab and button label. state() and the Bundle constructor
 * argument carry the filter, the selection and the scroll position across recreation.
 */
package kr.co.garrano.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

final class NavigatorDialog {
    /**
     * ARGB colours used for text and chip backgrounds. INK here is a colour and is unrelated to
     * the NavigatorPages.INK filter mode.
     */
    static final int INK = 0xFF203337, MUTED = 0xFF506766, GREEN = 0xFF126C61, PALE = 0xFFE4F2ED;
    /**
     * Callbacks into the host. manageSolution defaults to a no-op. If writeBookmarks throws,
     * saveMark keeps the previous bookmarks and shows an error instead.
     */
    interface Actions { void go(int page); void search(); void addSolution(); default void manageSolution(int page, String action) {} void submit(int[] pages); void closed(); void writeBookmarks(JSONObject marks) throws Exception; }

    private final Activity activity; private final Dialog dialog; private final Actions actions;
    private final NavigatorPages pages; private final NavigatorPreviews previews; private final Adapter adapter = new Adapter();
    /**
     * current is the page open in the reader. It marks its row, sets the first scroll position and
     * prefills the jump-to-page input.
     */
    private final int current; private final TextView all, annotated, solutions, bookmarks, subtitle, empty, add, trash, scope, range, selectAction, cancelSelect;
    private final ListView list;
    /**
     * mode is one of the NavigatorPages filters. category -1 means every bookmark kind, and 0 to 2
     * index NavigatorBookmarks.NAMES, used only when mode is MARKS.
     */
    private int mode, category = -1;
    private boolean selecting;
    /**
     * Page numbers shown in the list, in row order. The adapter reads only this array, so it is
     * replaced on every refresh().
     */
    private int[] filtered = new int[0];
    /**
     * Bookmarks keyed by the page number as a string. saveMark replaces the whole object, and only
     * after writeBookmarks succeeds.
     */
    private JSONObject marks;

    /**
     * Convenience overload that passes an empty overrides object to NavigatorPreviews.
     */
    NavigatorDialog(Activity a, String title, File f, int current, SolutionPages p, JSONObject s, JSONObject m, boolean selecting, Bundle state, Actions actions) {
        this(a, title, f, current, p, s, m, selecting, state, new JSONObject(), actions);
    }

    /**
     * Wraps a fixed JSON object as the note page source for callers that have no live source.
     */
    NavigatorDialog(Activity a, String title, File f, int current, SolutionPages p, JSONObject s, JSONObject m, boolean selecting, Bundle state, JSONObject overrides, Actions actions) {
        this(a, title, f, current, p, NotePageSource.fixed(s), m, selecting, state, overrides, actions);
    }

    NavigatorDialog(Activity a, String title, File f, int current, SolutionPages p, NotePageSource source, JSONObject m, boolean selecting, Bundle state, JSONObject overrides, Actions actions) {
        activity = a; this.current = current; this.actions = actions; marks = m; pages = new NavigatorPages(p, source);
        previews = new NavigatorPreviews(f, source, p, overrides); this.selecting = selecting;
        // When the dialog opens straight into selection mode and some pages have ink, it starts on
        // the annotated filter. Otherwise it starts on the full list.
        mode = selecting && !pages.ink.isEmpty() ? NavigatorPages.INK : NavigatorPages.ALL;
        if (state != null) {
            this.selecting = state.getBoolean("selecting", this.selecting); mode = state.getInt("filter", mode);
            category = state.getInt("category", -1);
            // A restored SOLUTIONS filter is dropped when there are no extra pages, because the
            // solutions tab is hidden then (see the visibility rule below).
            if (mode < 0 || mode > 3 || (mode == NavigatorPages.SOLUTIONS && p.sourceCount() == p.count())) mode = NavigatorPages.ALL;
            // Out-of-range categories from a stale bundle fall back to "all bookmarks" so that
            // NAMES[category] in refresh() stays in bounds.
            if (category < -1 || category > 2) category = -1;
            int[] restored = state.getIntArray("selected");
            // Restored selections are kept only for pages the book still contains, so pages
            // removed since the save are dropped.
            if (restored != null) for (int page : restored) if (p.contains(page)) pages.selected.set(page);
        }
        dialog = new Dialog(a); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(5), dp(12), dp(5)); root.setBackgroundColor(0xFFFFFFFF);
        LinearLayout top = row(); root.addView(top, lp(-1, -2));
        LinearLayout titles = new LinearLayout(a); titles.setOrientation(LinearLayout.VERTICAL);
        top.addView(titles, new LinearLayout.LayoutParams(0, -2, 1f));
        titles.addView(text(p.isNotebook() ? "노트 쪽 탐색" : "쪽 탐색", 20, INK, true));
        TextView name = text(title, 12, MUTED, false); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
        titles.addView(name);
        top.addView(button("본문 검색", () -> { dialog.dismiss(); actions.search(); }));
        top.addView(button("닫기", () -> dialog.dismiss()));

        LinearLayout tabs = scrollRow(root);
        all = button("전체", () -> setFilter(NavigatorPages.ALL, -1)); tabs.addView(all);
        annotated = button("필기한 쪽", () -> setFilter(NavigatorPages.INK, -1)); tabs.addView(annotated);
        solutions = button(p.isNotebook() ? "추가한 쪽" : "풀이 쪽", () -> setFilter(NavigatorPages.SOLUTIONS, -1)); tabs.addView(solutions);
        // The solutions tab appears only when the book has pages beyond its source pages. For
        // example, 120 source pages and 123 total shows it, with a count of 3.
        solutions.setVisibility(p.count() > p.sourceCount() ? View.VISIBLE : View.GONE);
        // The first tap switches to the bookmark filter. A tap while already on it opens the
        // category picker instead.
        bookmarks = button("책갈피", () -> { if (mode != NavigatorPages.MARKS) setFilter(NavigatorPages.MARKS, -1); else bookmarkFilter(); });
        tabs.addView(bookmarks);
        subtitle = text("", 12, MUTED, false); subtitle.setPadding(dp(5), dp(2), 0, dp(4));
        root.addView(subtitle, lp(-1, -2));

        FrameLayout listArea = new FrameLayout(a); root.addView(listArea, new LinearLayout.LayoutParams(-1, 0, 1));
        list = new ListView(a); list.setDivider(new ColorDrawable(BeomStyle.LIST_DIVIDER));
        list.setDividerHeight(dp(1)); list.setAdapter(adapter);
        // Detaches a thumbnail from a row that the ListView recycles, so a late preview cannot
        // land on a row now showing another page.
        list.setRecyclerListener(v -> {
            if (v.getTag() instanceof Holder) previews.unbind(((Holder) v.getTag()).image);
        });
        listArea.addView(list, new FrameLayout.LayoutParams(-1, -1));
        empty = text("", 15, MUTED, false); empty.setGravity(Gravity.CENTER); empty.setPadding(dp(16), 0, dp(16), 0);
        listArea.addView(empty, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout actionTabs = scrollRow(root);
        add = button(p.isNotebook() ? "노트 쪽 추가" : "풀이 쪽 추가", () -> { dialog.dismiss(); actions.addSolution(); });
        // anchor() gives the 0-based source page the current page belongs to, so +1 turns it into
        // the page number the user sees.
        add.setContentDescription(p.isNotebook() ? "노트에 새 쪽 추가" : (p.anchor(current) + 1) + "쪽에 풀이 쪽 추가");
        actionTabs.addView(add);
        trash = button(p.isNotebook() ? "노트 쪽 휴지통" : "풀이 휴지통", this::showDeleted); actionTabs.addView(trash);
        // In selection mode this toggles the whole visible list: if every listed page is selected
        // it deselects them, otherwise it selects them all. Outside selection mode it opens
        // jump-to-page.
        scope = button("", () -> { if (this.selecting) { boolean all = allVisibleSelected(); for (int page : filtered) pages.selected.set(page, !all); refresh(false); } else numberEntry(false); });
        actionTabs.addView(scope);
        range = button("범위 추가", () -> numberEntry(true)); actionTabs.addView(range);
        // The first tap only enters selection mode. Later taps submit, and only when something is
        // selected; pages.selection() is read before dismissing.
        selectAction = button("", () -> { if (!this.selecting) { this.selecting = true; refresh(false); } else if (!pages.selected.isEmpty()) { int[] result = pages.selection(); dialog.dismiss(); actions.submit(result); } });
        actionTabs.addView(selectAction);
        // Leaving selection mode also clears the selection, so a later selection starts empty.
        cancelSelect = button("선택 취소", () -> { this.selecting = false; pages.selected.clear(); refresh(false); });
        actionTabs.addView(cancelSelect);

        // Thumbnail resources are released before the host is told that the navigator closed.
        dialog.setContentView(root); dialog.setOnDismissListener(d -> { previews.close(); actions.closed(); });
        refresh(false);
        // A restored scroll position wins. Without one, the list scrolls to the current page's
        // row, unless it opened in selection mode.
        if (state != null) list.setSelectionFromTop(Math.max(0, state.getInt("row", 0)), state.getInt("offset", 0));
        else if (!this.selecting) for (int i = 0; i < filtered.length; i++) if (filtered[i] == current) { list.setSelection(i); break; }
    }

    void show() {
        dialog.show();
        // The width is capped at 760dp. For example, at density 2 the cap is 1520px, so a
        // 1200px-wide window gives 1200 and a 2000px window gives 1520.
        int width = Math.min(activity.getWindow().getDecorView().getWidth(), dp(760));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
            // A width of 0 means the host window has not been measured yet, so the dialog falls
            // back to MATCH_PARENT (-1).
            window.setLayout(width > 0 ? width : -1, -1);
        }
    }
    void dismiss() { dialog.dismiss(); }
    boolean showing() { return dialog.isShowing(); }

    Bundle state() {
        Bundle state = new Bundle(); state.putBoolean("selecting", selecting); state.putInt("filter", mode); state.putInt("category", category);
        state.putIntArray("selected", pages.selection()); state.putInt("row", list.getFirstVisiblePosition());
        // The offset is stored only when a row is attached. On restore, a missing offset reads as
        // 0.
        View first = list.getChildAt(0); if (first != null) state.putInt("offset", first.getTop());
        return state;
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, dp(12) = 33.
     */
    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private LinearLayout.LayoutParams lp(int width, int height) {
        // Negative sizes are the LayoutParams constants MATCH_PARENT (-1) and WRAP_CONTENT (-2).
        // They pass through unchanged, and only non-negative sizes are scaled to dp.
        return new LinearLayout.LayoutParams(width >= 0 ? dp(width) : width, height >= 0 ? dp(height) : height);
    }
    private LinearLayout row() { LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); return row; }
    private LinearLayout scrollRow(LinearLayout root) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity); scroll.setHorizontalScrollBarEnabled(true);
        LinearLayout row = row(); scroll.addView(row); root.addView(scroll, lp(-1, -2)); return row;
    }
    private TextView text(String value, float size, int color, boolean bold) {
        TextView view = new TextView(activity); view.setText(value); view.setTextSize(size); view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view;
    }
    private void chip(View view, int color) {
        GradientDrawable background = new GradientDrawable(); background.setColor(color); background.setCornerRadius(dp(10));
        // Rounded background with a ripple in GREEN's colour at low alpha. The mask is null, so
        // the ripple is bounded by the content drawable.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x25126C61), background, null));
    }
    private TextView button(String label, Runnable action) {
        TextView view = text(label, 14, GREEN, true); view.setGravity(Gravity.CENTER); view.setMinHeight(dp(BeomStyle.TOUCH_TARGET_DP)); view.setMinWidth(dp(BeomStyle.TOUCH_TARGET_DP));
        view.setPadding(dp(10), 0, dp(10), 0); view.setFocusable(true); chip(view, Color.TRANSPARENT);
        view.setOnClickListener(v -> action.run()); return view;
    }
    /**
     * Marks the active filter tab by both its selected state and a pale fill.
     */
    private void tab(TextView view, boolean selected) { view.setSelected(selected); chip(view, selected ? PALE : Color.TRANSPARENT); }
    private void setFilter(int nextMode, int nextCategory) { mode = nextMode; category = nextCategory; refresh(true); }
    private void bookmarkFilter() {
        String[] labels = {"모든 책갈피", "중요", "질문", "오답"};
        // Row 0 is "all bookmarks", so a row index maps to category = which - 1 and the checked
        // row is category + 1. For example, category 1 checks row 2.
        new AlertDialog.Builder(activity).setTitle("책갈피 종류")
            .setSingleChoiceItems(labels, category + 1, (dialog, which) -> { setFilter(NavigatorPages.MARKS, which - 1); dialog.dismiss(); })
            .setNegativeButton("닫기", null).show();
    }
    private boolean allVisibleSelected() {
        // An empty list never counts as fully selected, so the scope button offers "select all"
        // when nothing is listed.
        if (filtered.length == 0) return false;
        for (int page : filtered) if (!pages.selected.get(page)) return false;
        return true;
    }

    private void refresh(boolean top) {
        // The filtered list is rebuilt first because the bookmark count, the scope label and the
        // empty message below all depend on it.
        filtered = pages.filtered(mode, category, marks);
        int visibleMarked = 0;
        Iterator<String> fields = marks.keys();
        while (fields.hasNext()) {
            // Counts bookmarks whose key is an integer page that the book still contains. For
            // example, keys "3", "7" and "x" with only page 3 present count as 1. Non-numeric keys
            // are skipped.
            try { if (pages.book.contains(Integer.parseInt(fields.next()))) visibleMarked++; } catch (NumberFormatException ignored) {}
        }
        all.setText("전체 " + pages.count); solutions.setText((pages.book.isNotebook() ? "추가한 쪽 " : "풀이 쪽 ") + (pages.count - pages.book.sourceCount()));
        annotated.setText("필기한 쪽 " + pages.ink.cardinality());
        String markLabel = mode == NavigatorPages.MARKS && category >= 0 ? NavigatorBookmarks.NAMES[category] : "책갈피";
        // With a specific bookmark category shown, the tab shows that category's name and the
        // listed count. Otherwise it shows "bookmarks" with the count of every valid bookmark.
        bookmarks.setText(markLabel + " " + (category >= 0 && mode == NavigatorPages.MARKS ? filtered.length : visibleMarked) + " ▾");
        tab(all, mode == NavigatorPages.ALL); tab(annotated, mode == NavigatorPages.INK); tab(solutions, mode == NavigatorPages.SOLUTIONS); tab(bookmarks, mode == NavigatorPages.MARKS);
        int selectedCount = pages.selected.cardinality();
        scope.setText(selecting ? (allVisibleSelected() ? "목록 선택 해제" : "이 목록 모두 선택") : "쪽 번호로 이동");
        trash.setText((pages.book.isNotebook() ? "노트 쪽 휴지통 " : "풀이 휴지통 ") + pages.book.deleted().length);
        // The trash button appears only outside selection mode and only when deleted pages exist.
        trash.setVisibility(!selecting && pages.book.deleted().length > 0 ? View.VISIBLE : View.GONE);
        add.setVisibility(selecting ? View.GONE : View.VISIBLE); range.setVisibility(selecting ? View.VISIBLE : View.GONE);
        cancelSelect.setVisibility(selecting ? View.VISIBLE : View.GONE);
        selectAction.setText(selecting ? selectedCount + "쪽 제출" : "제출할 쪽 선택"); chip(selectAction, GREEN);
        // The submit button is disabled and faded while selecting with nothing chosen. Before
        // selection starts it stays enabled so that it can start selection.
        selectAction.setTextColor(Color.WHITE); selectAction.setEnabled(!selecting || selectedCount > 0);
        selectAction.setAlpha(selectAction.isEnabled() ? 1f : .45f);
        subtitle.setText(selecting ? (pages.book.isNotebook() ? "선택한 노트 쪽만 화면 순서로 제출합니다." : "선택한 쪽만 교재·풀이 순서로 제출합니다.") : "쪽을 누르면 이동 · 별표를 누르면 책갈피");
        empty.setText(mode == NavigatorPages.INK ? "아직 필기한 쪽이 없어요."
            : mode == NavigatorPages.SOLUTIONS ? (pages.book.isNotebook() ? "추가한 쪽이 없습니다. 노트 쪽 휴지통에서 복구하거나 새로 추가하세요." : "활성 풀이 쪽이 없습니다. 풀이 휴지통에서 복구하거나 새로 추가하세요.")
            : "표시할 책갈피가 없어요. 전체 목록에서 별표를 누르세요.");
        empty.setVisibility(filtered.length == 0 ? View.VISIBLE : View.GONE);
        // Jumps back to the first row only when refresh(true) came from a filter change and the
        // new list is non-empty.
        adapter.notifyDataSetChanged(); if (top && filtered.length > 0) list.setSelection(0);
    }

    private void showDeleted() {
        // The deleted pages are captured once, so the index the user taps maps to the same page
        // that was labelled.
        final int[] deleted = pages.book.deleted(); String[] labels = new String[deleted.length];
        for (int i = 0; i < deleted.length; i++) labels[i] = pages.book.label(deleted[i]);
        // Restoring needs a second confirmation. After confirmation, the navigator is dismissed
        // and the host handles the restore.
        new AlertDialog.Builder(activity).setTitle(pages.book.isNotebook() ? "노트 쪽 복구" : "풀이 쪽 복구").setItems(labels, (d, i) -> {
            int page = deleted[i];
            new AlertDialog.Builder(activity).setTitle(pages.book.label(page) + "을 복구할까요?")
                .setMessage(pages.book.isNotebook() ? "쪽과 필기가 노트 뒤에 다시 추가됩니다." : "쪽과 필기가 연결된 교재 뒤로 돌아옵니다.")
                .setNegativeButton("취소", null).setPositiveButton("복구", (dialog, which) -> { this.dialog.dismiss(); actions.manageSolution(page, "restore"); }).show();
        }).setNegativeButton("닫기", null).show();
    }

    private void manageSheet(int page) {
        ArrayList<String> labels = new ArrayList<>(); ArrayList<String> actionsList = new ArrayList<>();
        // labels and actionsList are filled in step so that the tapped row index picks the
        // matching action. Move options appear only when canMove allows them, and delete is always
        // offered.
        if (pages.book.canMove(page, -1)) {
            labels.add(pages.book.isNotebook() ? "이전 쪽 앞으로" : "같은 교재의 이전 풀이 앞으로");
            actionsList.add("up");
        }
        if (pages.book.canMove(page, 1)) {
            labels.add(pages.book.isNotebook() ? "다음 쪽 뒤로" : "같은 교재의 다음 풀이 뒤로");
            actionsList.add("down");
        }
        labels.add(pages.book.isNotebook() ? "노트 쪽 휴지통으로" : "풀이 휴지통으로"); actionsList.add("delete");
        new AlertDialog.Builder(activity).setTitle(pages.book.label(page) + " 관리")
            .setItems(labels.toArray(new String[0]), (d, i) -> {
                String action = actionsList.get(i);
                if ("delete".equals(action)) {
                    new AlertDialog.Builder(activity).setTitle(pages.book.isNotebook() ? "이 노트 쪽을 휴지통으로 옮길까요?" : "이 풀이 쪽을 휴지통으로 옮길까요?")
                        .setMessage(pages.book.isNotebook() ? "쪽과 필기는 휴지통에서 다시 복구할 수 있습니다. 제출 PDF에는 포함되지 않습니다." : "교재 원문은 바뀌지 않으며, 풀이 쪽과 필기는 휴지통에서 다시 복구할 수 있습니다. 제출 PDF에는 포함되지 않습니다.")
                        .setNegativeButton("취소", null).setPositiveButton("휴지통으로", (dialog, which) -> { this.dialog.dismiss(); actions.manageSolution(page, action); }).show();
                } else {
                    // dialog here is the navigator field, not the item list, so moving a page
                    // closes the navigator before the host reorders it.
                    dialog.dismiss();
                    actions.manageSolution(page, action);
                }
            }).setNegativeButton("닫기", null).show();
    }

    private void numberEntry(boolean addRange) {
        EditText input = new EditText(activity); input.setSingleLine(true);
        // Range entry needs commas and dashes, so it uses text input. Jumping accepts digits only.
        input.setInputType(addRange ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER);
        // Book page numbers count only source pages, while notebook numbers count every page.
        // Solution pages therefore cannot be reached by number in a book.
        boolean notebook = pages.book.isNotebook(); int count = notebook ? pages.count : pages.book.sourceCount();
        if (addRange) input.setHint("예: 3, 7-9, 14");
        else { int pageNumber = notebook ? pages.book.position(current) : pages.book.anchor(current); input.setText(String.valueOf(pageNumber + 1)); input.selectAll(); }
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(addRange ? "제출할 쪽 범위 추가" : "쪽 번호로 이동")
            .setMessage((notebook ? "노트 1–" : "교재 1–") + count + "쪽" + (addRange ? " · 쉼표나 범위(예: 7–9)를 입력하세요." : "") + (!notebook && pages.count > pages.book.sourceCount() ? "\n풀이 쪽은 목록에서 직접 선택하세요." : ""))
            .setView(input).setNegativeButton("취소", null).setPositiveButton(addRange ? "선택에 추가" : "이동", null).create();
        // The positive button's listener is replaced after the dialog shows, so a click no longer
        // closes the dialog automatically. It closes only when the input is accepted, and stays
        // open with an error otherwise.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                String value = input.getText().toString().trim();
                if (addRange) { pages.addRange(value); refresh(false); dialog.dismiss(); }
                else {
                    // A non-numeric entry throws NumberFormatException, a subclass of
                    // IllegalArgumentException, so the same catch reports it.
                    int typed = Integer.parseInt(value);
                    // For example, with 120 source pages, 0 or 121 is rejected and 15 is accepted.
                    if (typed < 1 || typed > count) throw new IllegalArgumentException();
                    // A book's typed number maps straight to 0-based page typed - 1. A notebook
                    // maps the screen position through at() to its page id.
                    dialog.dismiss(); this.dialog.dismiss(); actions.go(notebook ? pages.book.at(typed - 1) : typed - 1);
                }
            } catch (IllegalArgumentException error) {
                input.setError("1부터 " + count + "까지의 올바른 " + (addRange ? "쪽 또는 범위" : "쪽 번호") + "를 입력하세요.");
            }
        }));
        dialog.show();
    }

    private void changeMark(int page) {
        JSONObject old = marks.optJSONObject(String.valueOf(page));
        // A page without a bookmark defaults to the first category.
        int oldCategory = old == null ? 0 : NavigatorBookmarks.category(old.optString("category"));
        LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(4), dp(16), 0);
        RadioGroup group = new RadioGroup(activity); group.setOrientation(RadioGroup.HORIZONTAL);
        int[] radioIds = new int[3];
        for (int i = 0; i < radioIds.length; i++) {
            RadioButton button = new RadioButton(activity); button.setText(NavigatorBookmarks.NAMES[i]);
            button.setMinHeight(dp(BeomStyle.TOUCH_TARGET_DP)); button.setId(View.generateViewId()); radioIds[i] = button.getId();
            group.addView(button);
        }
        // Math.max keeps a negative category from the stored entry from indexing outside radioIds.
        content.addView(group); group.check(radioIds[Math.max(0, oldCategory)]);
        EditText memo = new EditText(activity); memo.setSingleLine(true); memo.setHint("짧은 메모 (선택)");
        // The memo is capped at 80 characters.
        memo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        if (old != null) memo.setText(old.optString("label"));
        content.addView(memo);
        ScrollView scroll = new ScrollView(activity); scroll.addView(content);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(pages.book.label(page) + " 책갈피")
            .setView(scroll).setNegativeButton("취소", null).setPositiveButton("저장", null);
        // The remove option exists only when the page already has a bookmark.
        if (old != null) builder.setNeutralButton("책갈피 해제", null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(shown -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                int selectedCategory = 0;
                // Maps the checked radio id back to its category index. If no radio is checked, it
                // stays 0.
                for (int i = 0; i < radioIds.length; i++) if (radioIds[i] == group.getCheckedRadioButtonId()) selectedCategory = i;
                saveMark(dialog, page, selectedCategory, memo.getText().toString());
            });
            // Removal is a save with category -1 and an empty memo.
            if (old != null) dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v ->
                saveMark(dialog, page, -1, ""));
        });
        dialog.show();
    }

    private void saveMark(AlertDialog dialog, int page, int category, String memo) {
        try {
            JSONObject next = NavigatorBookmarks.changed(marks, page, category, memo);
            // The file is written before marks is replaced. If writing throws, the in-memory
            // bookmarks and the open editor stay as they were.
            actions.writeBookmarks(next); marks = next; dialog.dismiss(); refresh(false);
        } catch (Exception error) {
            new AlertDialog.Builder(activity).setTitle("책갈피 저장 실패")
                .setMessage("기존 책갈피는 그대로입니다. 저장 공간을 확인해 주세요.")
                .setPositiveButton("확인", null).show();
        }
    }

    /**
     * Views for one list row. The row tags itself with the holder so that recycled rows can find
     * their widgets again.
     */
    private class Holder {
        final LinearLayout row = row(); final CheckBox box; final ImageView image;
        final TextView label, meta, mark, manage;
        Holder() {
            row.setMinimumHeight(dp(70)); row.setPadding(dp(3), dp(4), 0, dp(4));
            // The checkbox only displays state. Taps go to the row listener, and accessibility
            // reads the row's own description.
            box = new CheckBox(activity); box.setClickable(false); box.setFocusable(false); box.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(box, lp(36, 48)); image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); image.setBackgroundColor(BeomStyle.THUMBNAIL_SURFACE);
            row.addView(image, lp(51, 64));
            LinearLayout labels = new LinearLayout(activity); labels.setOrientation(LinearLayout.VERTICAL);
            labels.setPadding(dp(12), 0, dp(5), 0); label = text("", 16, INK, true);
            meta = text("", 12, MUTED, false); meta.setMaxLines(2); meta.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(label); labels.addView(meta); row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
            // These listeners are placeholders that getView replaces with page-specific ones on
            // every bind.
            mark = button("", () -> {}); mark.setTextSize(23); row.addView(mark, lp(48, -2));
            manage = button("⋮", () -> {}); manage.setTextSize(23); row.addView(manage, lp(48, -2));
            row.setTag(this);
        }
    }

    /**
     * Serves the filtered array to the ListView and rebinds every listener per page, because a
     * recycled row may previously have shown another page.
     */
    private class Adapter extends BaseAdapter {
        public int getCount() { return filtered.length; }
        public Object getItem(int index) { return filtered[index]; }
        public long getItemId(int index) { return filtered[index]; }
        /**
         * Page numbers serve as item ids, so ids stay stable across refreshes.
         */
        public boolean hasStableIds() { return true; }
        public View getView(int index, View old, ViewGroup parent) {
            // A null old view means a fresh row. Otherwise the holder stored in the row's tag is
            // reused.
            Holder holder = old == null ? new Holder() : (Holder) old.getTag();
            int page = filtered[index]; JSONObject entry = marks.optJSONObject(String.valueOf(page));
            holder.label.setText(pages.book.label(page) + (page == current ? "  ·  현재 쪽" : ""));
            String detail = pages.ink.get(page) ? "필기 있음" : "";
            if (entry != null) {
                int mark = NavigatorBookmarks.category(entry.optString("category"));
                String memo = entry.optString("label", "");
                // Joins the ink note and the bookmark's category name and memo with a dot
                // separator. A page with no ink but a memo starts with the category name.
                detail += (detail.length() == 0 ? "" : "  ·  ") + NavigatorBookmarks.NAMES[mark] + (memo.isEmpty() ? "" : "  " + memo);
            }
            holder.meta.setText(detail); holder.meta.setVisibility(detail.isEmpty() ? View.GONE : View.VISIBLE);
            boolean selected = selecting && pages.selected.get(page);
            holder.box.setVisibility(selecting ? View.VISIBLE : View.GONE); holder.box.setChecked(selected);
            holder.mark.setText(entry == null ? "☆" : "★");
            holder.mark.setContentDescription(pages.book.label(page) + " 책갈피 " + (entry == null ? "추가" : "수정"));
            holder.mark.setOnClickListener(v -> changeMark(page));
            // Move and delete apply only to solution pages, and only outside selection mode. The
            // long-press handler follows the same rule.
            boolean managed = !selecting && pages.book.isSolution(page);
            holder.manage.setVisibility(managed ? View.VISIBLE : View.GONE);
            holder.manage.setContentDescription(pages.book.label(page) + " 순서·삭제 관리");
            holder.manage.setOnClickListener(v -> manageSheet(page));
            holder.row.setOnLongClickListener(!selecting && pages.book.isSolution(page) ? view -> { manageSheet(page); return true; } : null);
            holder.row.setFocusable(true);
            holder.row.setContentDescription(pages.book.label(page) + " " + detail + (selecting ? (selected ? ", 선택됨" : ", 선택 안 됨") : ", 눌러 이동"));
            chip(holder.row, selected ? BeomStyle.SELECTED_ROW : Color.WHITE);
            // In selection mode a tap flips this page and refreshes the counts. Otherwise it
            // closes the navigator and jumps to the page.
            holder.row.setOnClickListener(v -> { if (selecting) { pages.selected.flip(page); refresh(false); } else { dialog.dismiss(); actions.go(page); } });
            // Binding starts the preview for this page. The recycler listener unbinds it when the
            // row is recycled.
            previews.bind(holder.image, page);
            return holder.row;
        }
    }
}
