/*
 * Shows the document library as a full-window dialog: a searchable, sortable list of stored PDFs
 * with a pinned-only toggle, subject chips and a multi-select mode for backup. The constructor
 * reads the entries, the saved sort preference and an optional saved Bundle, builds every view,
 * then calls refresh. Every control change calls refresh, which rebuilds the subject chips,
 * recomputes `visible` through `labels.filter` and notifies the `Rows` adapter. `Rows` binds each
 * row's buttons back to this class's dialogs, and user choices leave through the `Actions`
 * callbacks. `show()` must run after construction, `state()` captures what the Bundle constructor
 * restores, and `dismiss()` releases the cover loader.
 */
package kr.co.garrano.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

final class LibraryBrowser {
    /**
     * Upper bound on selected documents, enforced both when restoring saved ids and in toggle; the
     * toast text in toggle repeats the number 100, so the two must change together.
     */
    private static final int MAX_BACKUP = 100;
    private final Activity activity;
    private final LibraryLabels labels;
    private final Actions actions;
    private final LibraryCovers covers;
    private final Rows rows = new Rows();
    /**
     * Number of entries sharing each display name, counted once in the constructor; any count
     * above 1 makes getView append `item.ident()` so same-named rows can be told apart.
     */
    private final HashMap<String,Integer> duplicates = new HashMap<>();
    /**
     * Entry ids chosen for backup; a HashSet keeps no order, so submitBackup reorders the ids by
     * the library's sort before handing them off.
     */
    private final HashSet<String> selected = new HashSet<>();

    private final LinearLayout body;
    private final EditText query;
    private final Button filter;
    private final Button sort;
    private final Button select;
    private final LinearLayout subjects;
    private final TextView count;
    private final ListView list;
    private final LinearLayout selectionBar;
    private final Button clearSelection;
    private final Button backup;

    private final boolean narrow;
    /**
     * Entry count at construction, used as the denominator of the "n / total" status text.
     */
    private final int total;
    private final SharedPreferences preferences;
    private int sortMode;
    private boolean pinnedOnly;
    private boolean selecting;
    private String subjectFilter;
    private AlertDialog dialog;
    /**
     * Replaced wholesale on every refresh; the adapter reads positions straight from this list.
     */
    private ArrayList<LibraryLabels.Item> visible = new ArrayList<>();
    /**
     * The subject list the chip row was last built from, so chips are only recreated when the set
     * of subjects actually changes.
     */
    private ArrayList<String> displayedSubjects;

    /**
     * Callbacks for the host. The last four have defaults: trash falls back to manage(), and the
     * rest do nothing.
     */
    interface Actions {
        void open(String id);
        void pick();
        void manage();
        default void trashBin() {}
        default void trash(String id) { manage(); }
        default void backup(String[] ids) {}
        default void rename(String id, String name) {}
        default void duplicate(String id, String name) {}
    }

    /**
     * Builds the browser with no saved state, so it starts from the stored sort preference and an
     * empty query.
     */
    LibraryBrowser(Activity activity, ArrayList<DocumentLibrary.Entry> entries,
                   Actions actions) {
        this(activity, entries, actions, null);
    }

    /**
     * Restores filter, selection, sort, query and scroll position from `saved` when it is
     * non-null; otherwise starts from defaults.
     */
    LibraryBrowser(Activity activity, ArrayList<DocumentLibrary.Entry> entries,
            Actions actions, Bundle saved) {
        this.activity = activity; this.actions = actions; total = entries.size();
        narrow = this.activity.getResources().getConfiguration().screenWidthDp < 600;
        preferences = this.activity.getSharedPreferences(LibraryLabels.STORE, Activity.MODE_PRIVATE);
        labels = new LibraryLabels(preferences, entries);
        // Any stored value other than "name", including the "recent" default, selects recent
        // order.
        sortMode = "name".equals(preferences.getString("librarySort", "recent")) ? LibraryLabels.SORT_NAME : LibraryLabels.SORT_RECENT;
        if (saved != null) {
            pinnedOnly = saved.getBoolean("pinned");
            selecting = saved.getBoolean("selecting");
            subjectFilter = saved.getString("subject");
            // The saved int is normalized, so any value other than SORT_NAME falls back to
            // SORT_RECENT rather than passing through unchecked.
            sortMode = saved.getInt("sort", sortMode) == LibraryLabels.SORT_NAME ? LibraryLabels.SORT_NAME : LibraryLabels.SORT_RECENT;
            String[] savedSelected = saved.getStringArray("selected");
            // Keeps only saved ids that still match an entry, stopping at MAX_BACKUP; for example,
            // three saved ids with one document since removed restore as two selections.
            if (savedSelected != null) for (String id : savedSelected) {
                if (selected.size() == MAX_BACKUP) break;
                for (DocumentLibrary.Entry e : entries)
                    if (e.id.equals(id)) { selected.add(id); break; }
            }
        }
        covers = new LibraryCovers(this.activity,
                new File(this.activity.getFilesDir(), "documents"));
        for (DocumentLibrary.Entry e : entries) {
            Integer n = duplicates.get(e.name);
            duplicates.put(e.name, n == null ? 1 : n + 1);
        }
        body = new LinearLayout(this.activity); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(narrow ? 10 : 22), dp(4), dp(narrow ? 10 : 22), 0);
        // Focusable in touch mode so show() can give focus to the body, which keeps the search
        // field from taking initial focus and raising the keyboard.
        body.setBackgroundColor(BeomStyle.BACKGROUND); body.setFocusableInTouchMode(true);

        LinearLayout head = new LinearLayout(this.activity);
        head.setGravity(Gravity.CENTER_VERTICAL); body.addView(head, new LinearLayout.LayoutParams(-1,-2));
        query = new EditText(this.activity); query.setSingleLine(true);
        query.setHint("제목·과목 검색"); query.setContentDescription("자료 제목 또는 과목 검색");
        query.setMaxLines(1);
        query.setFilters(new InputFilter[] { new InputFilter.LengthFilter(180) });
        query.setMinHeight(dp(BeomStyle.TOUCH_TARGET_DP));
        head.addView(query, new LinearLayout.LayoutParams(0, -2, 1));
        filter = button("☆ 고정만");
        // Toggling the pinned filter changes which rows exist, so refresh resets the scroll to the
        // top.
        filter.setOnClickListener(v -> { pinnedOnly = !pinnedOnly; refresh(true); });
        head.addView(filter);

        LinearLayout tools = new LinearLayout(this.activity); tools.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(tools, new LinearLayout.LayoutParams(-1,-2));
        sort = button("최근 순 ▾"); sort.setOnClickListener(v -> chooseSort());
        tools.addView(sort); tools.addView(new View(this.activity), new LinearLayout.LayoutParams(0,1,1));
        select = button("자료 선택"); select.setOnClickListener(v -> {
            // Leaving selection mode drops all chosen ids, so re-entering always starts empty.
            selecting = !selecting; if (!selecting) selected.clear(); refresh(false);
        });
        tools.addView(select);

        HorizontalScrollView scroller = new HorizontalScrollView(this.activity);
        scroller.setHorizontalScrollBarEnabled(false);
        subjects = new LinearLayout(this.activity); subjects.setGravity(Gravity.CENTER_VERTICAL);
        scroller.addView(subjects, new FrameLayout.LayoutParams(-2,-2));
        body.addView(scroller, new LinearLayout.LayoutParams(-1,-2));
        count = text(12, BeomStyle.MUTED_STATUS, false); count.setPadding(dp(5),dp(5),0,dp(7));
        body.addView(count, new LinearLayout.LayoutParams(-1,-2));

        list = new ListView(this.activity); list.setAdapter(rows); list.setItemsCanFocus(true);
        list.setDividerHeight(dp(6)); list.setDivider(new ColorDrawable(BeomStyle.BACKGROUND));
        list.setClipToPadding(false); list.setPadding(0,0,0,dp(6));
        // Zero height with weight 1 lets the list take whatever vertical space the header rows and
        // selection bar leave.
        body.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));

        selectionBar = new LinearLayout(this.activity);
        selectionBar.setGravity(Gravity.CENTER_VERTICAL);
        selectionBar.setPadding(0, dp(5), 0, dp(5));
        selectionBar.setBackgroundColor(0xffffffff);
        clearSelection = button("선택 해제");
        clearSelection.setOnClickListener(v -> { selected.clear(); refresh(false); });
        selectionBar.addView(clearSelection);
        backup = button("선택한 자료 백업");
        backup.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        backup.setOnClickListener(v -> submitBackup());
        selectionBar.addView(backup, new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(selectionBar, new LinearLayout.LayoutParams(-1, -2));

        // Registered before the saved query is restored, so that setText fires a refresh; the
        // explicit refresh(false) afterwards still populates the list when there is no saved
        // state.
        query.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int start,int count,int after) {}
            public void onTextChanged(CharSequence s,int start,int before,int count) { refresh(true); }
            public void afterTextChanged(Editable s) {}
        });
        if (saved != null) query.setText(saved.getString("query", ""));
        refresh(false);
        if (saved != null) {
            // Posted so it runs after the list has laid out its rows. Position is clamped to both
            // ends: a saved position of 40 with 12 visible rows scrolls to row 11, and a negative
            // value becomes 0.
            int position = Math.max(0, saved.getInt("position", 0));
            int offset = saved.getInt("offset", 0);
            list.post(() -> {
                if (!visible.isEmpty()) list.setSelectionFromTop(
                        Math.min(position, visible.size() - 1), offset);
            });
        }
    }

    boolean showing() { return dialog != null && dialog.isShowing(); }
    /**
     * Closes the cover loader even when show() was never called and the dialog is still null.
     */
    void dismiss() { covers.close(); if (dialog != null) dialog.dismiss(); }
    /**
     * Keys written here must match those read by the Bundle constructor.
     */
    Bundle state() {
        Bundle out = new Bundle();
        out.putString("query", query.getText().toString());
        out.putBoolean("pinned", pinnedOnly); out.putBoolean("selecting", selecting);
        out.putInt("sort", sortMode); out.putString("subject", subjectFilter);
        out.putStringArray("selected", selected.toArray(new String[0]));
        out.putInt("position", list.getFirstVisiblePosition());
        // Pixel top of the first visible child, which is zero or negative when that row is partly
        // scrolled off; the constructor passes it back to setSelectionFromTop.
        out.putInt("offset", list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop());
        return out;
    }

    /**
     * Creates and displays the dialog; the body built by the constructor becomes its view, so this
     * should be called only once per instance.
     */
    void show() {
        dialog = new AlertDialog.Builder(activity).setTitle("자료 보관함").setView(body)
                .setPositiveButton("기기 PDF 열기", (d,w) -> actions.pick())
                .setNegativeButton("닫기", null)
                .setNeutralButton("휴지통", (d,w) -> actions.trashBin()).create();
        // Covers are closed on every dismissal path, including the dialog's own buttons; dismiss()
        // also closes them directly.
        dialog.setOnDismissListener(d -> covers.close());
        body.requestFocus(); dialog.show();
        Window w = dialog.getWindow();
        w.setBackgroundDrawable(new ColorDrawable(0xffffffff));
        // Clears the dim because the window is stretched to fill the screen, leaving nothing
        // visible behind it to dim.
        w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.setLayout(-1,-1); w.setStatusBarColor(BeomStyle.RAIL);
        w.setNavigationBarColor(0xffffffff);
        // Light status and navigation bar flags give dark system icons on the light bars; the
        // navigation flag exists only from API 26.
        int flags = w.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        w.getDecorView().setSystemUiVisibility(flags);
        // Keeps the keyboard hidden on open and resizes the window when it appears, so the list
        // shrinks instead of being covered.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Stretch the alert's own containers so the custom view fills the whole window.
        ViewGroup root = dialog.findViewById(android.R.id.content);
        // The alert's container views are looked up by framework id; each step is guarded so a
        // missing view leaves the default layout.
        if (root != null && root.getChildCount() > 0) {
            View alertRoot = root.getChildAt(0);
            ViewGroup.LayoutParams pa = alertRoot.getLayoutParams();
            pa.width = -1; pa.height = -1; alertRoot.setLayoutParams(pa);
        }
        FrameLayout custom = dialog.findViewById(android.R.id.custom);
        if (custom != null) {
            ViewGroup.LayoutParams cp = custom.getLayoutParams();
            cp.width = -1; cp.height = -1; custom.setLayoutParams(cp);
            View parent = (View) custom.getParent();
            ViewGroup.LayoutParams pp = parent.getLayoutParams();
            // The custom panel's parent gets zero height and weight 1 so it absorbs the space
            // between the title and the buttons.
            if (pp instanceof LinearLayout.LayoutParams) {
                pp.height = 0; ((LinearLayout.LayoutParams) pp).weight = 1f;
                parent.setLayoutParams(pp);
            }
            body.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        }
    }

    /**
     * Views for one list row, created once and reused through the row's tag.
     */
    private final class Holder {
        final LinearLayout row; final ImageView image; final TextView title;
        final TextView subtitle; final CheckBox check; final LinearLayout open;
        final LinearLayout actionsRow; final Button pin; final Button tag; final Button more;
        Holder() {
            row = new LinearLayout(activity); row.setOrientation(narrow ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(10), dp(9), dp(10), dp(9));
            row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x11167b70), surface(0xffffffff, 12), null));
            LinearLayout main = new LinearLayout(activity); main.setGravity(Gravity.CENTER_VERTICAL);
            // On narrow screens the row stacks the main area above the actions; on wide screens
            // the main area takes the leftover width beside them.
            row.addView(main, new LinearLayout.LayoutParams(narrow ? -1 : 0, -2, narrow ? 0 : 1));
            check = new CheckBox(activity); check.setButtonTintList(ColorStateList.valueOf(BeomStyle.ACCENT_STRONG));
            main.addView(check, new LinearLayout.LayoutParams(dp(BeomStyle.TOUCH_TARGET_DP), dp(BeomStyle.TOUCH_TARGET_DP)));
            open = new LinearLayout(activity); open.setOrientation(LinearLayout.HORIZONTAL);
            open.setGravity(Gravity.CENTER_VERTICAL); open.setPadding(dp(2), dp(2), dp(5), dp(2));
            open.setFocusable(true);
            open.setMinimumHeight(dp(106));
            main.addView(open, new LinearLayout.LayoutParams(0, -2, 1));
            FrameLayout imageFrame = new FrameLayout(activity);
            imageFrame.setBackground(surface(BeomStyle.THUMBNAIL_SURFACE, 6));
            TextView placeholder = text(15, BeomStyle.MUTED_LABEL, true); placeholder.setText("PDF");
            placeholder.setGravity(Gravity.CENTER);
            imageFrame.addView(placeholder, new FrameLayout.LayoutParams(-1,-1));
            image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            imageFrame.addView(image, new FrameLayout.LayoutParams(-1,-1));
            open.addView(imageFrame, new LinearLayout.LayoutParams(dp(narrow ? 72 : 84), dp(narrow ? 100 : 116)));
            LinearLayout labels = new LinearLayout(activity); labels.setOrientation(LinearLayout.VERTICAL);
            labels.setPadding(dp(12), 0, dp(4), 0);
            open.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
            title = text(15, BeomStyle.INK, true); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); labels.addView(title);
            subtitle = text(12, BeomStyle.MUTED_LABEL, false); subtitle.setMaxLines(4); labels.addView(subtitle);
            actionsRow = new LinearLayout(activity);
            actionsRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            row.addView(actionsRow, new LinearLayout.LayoutParams(narrow ? -1 : -2, -2));
            pin = button("☆"); pin.setTextSize(20); actionsRow.addView(pin, new LinearLayout.LayoutParams(dp(BeomStyle.TOUCH_TARGET_DP), -2));
            tag = button("과목"); actionsRow.addView(tag);
            more = button("⋮"); more.setTextSize(22); actionsRow.addView(more, new LinearLayout.LayoutParams(dp(BeomStyle.TOUCH_TARGET_DP), -2));
        }
    }

    /**
     * Adapter over `visible`. Item ids are plain positions, so they are not stable across
     * refreshes.
     */
    private final class Rows extends BaseAdapter {
        public int getCount() { return visible.size(); }
        public Object getItem(int position) { return visible.get(position); }
        public long getItemId(int position) { return position; }
        public View getView(int position, View reused, ViewGroup parent) {
            // A recycled row carries its Holder in its tag, so only new rows pay for view
            // construction.
            Holder h; if (reused == null) { h = new Holder(); h.row.setTag(h); }
            else h = (Holder) reused.getTag();
            LibraryLabels.Item item = visible.get(position);
            DocumentLibrary.Entry entry = item.entry; h.title.setText(entry.name);
            // Subtitle example: subject "국어", a 1.2 MB file, a known name and a duplicated name
            // give "국어 · 1.2 MB · " followed by the item's ident; an empty subject drops the
            // leading part.
            String detail = (item.subject.isEmpty() ? "" : item.subject + " · ")
                    + Formatter.formatShortFileSize(activity, entry.totalBytes())
                    + (entry.nameKnown ? "" : " · 원래 이름 확인 불가")
                    + (duplicates.get(entry.name) > 1 ? " · " + item.ident() : "");
            if (!entry.resumeLabel.isEmpty()) detail += "\n이어 읽기 " + entry.resumeLabel;
            // Last backup time is read per row from the archive preferences under "document:" plus
            // the id; 0 means never backed up, and the line is omitted.
            long backedAt = activity.getSharedPreferences(
                    LibraryArchive.STORE, Activity.MODE_PRIVATE)
                    .getLong("document:" + entry.id, 0L);
            if (backedAt > 0L) {
                detail += "\n마지막 백업 " + DateFormat.format("yyyy.MM.dd", backedAt);
            }
            h.subtitle.setText(detail);
            h.open.setContentDescription(entry.name + ", " + detail
                    + (selecting ? ", 선택" : ", 열기"));
            covers.bind(h.image, entry.id);
            // Selection mode shows the checkbox and hides the pin, subject and menu buttons, so
            // row actions cannot run while choosing documents.
            h.check.setVisibility(selecting ? View.VISIBLE : View.GONE);
            h.check.setChecked(selected.contains(entry.id));
            h.check.setContentDescription(entry.name + ", 백업 자료 선택");
            h.check.setOnClickListener(v -> toggle(entry.id));
            h.actionsRow.setVisibility(selecting ? View.GONE : View.VISIBLE);
            h.row.setSelected(selecting && selected.contains(entry.id));
            // The background is rebuilt on every bind so a recycled row does not keep the
            // highlight of the entry it showed before.
            h.row.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x11167b70),
                    surface(selecting && selected.contains(entry.id)
                            ? BeomStyle.SELECTED_ROW : 0xffffffff, 12), null));
            // In selection mode a tap toggles the entry; otherwise the library dialog closes
            // before the host opens the document.
            h.open.setOnClickListener(v -> {
                if (selecting) toggle(entry.id);
                else { dialog.dismiss(); actions.open(entry.id); }
            });
            h.row.setOnClickListener(v -> { if (selecting) toggle(entry.id); });
            h.pin.setText(item.pinned ? "★" : "☆");
            h.pin.setSelected(item.pinned);
            h.pin.setContentDescription(entry.name
                    + (item.pinned ? ", 고정 해제" : ", 위에 고정"));
            h.pin.setOnClickListener(v -> {
                // labels.pin reports a failed save with false; the list refreshes either way so
                // the star matches the stored state.
                if (!labels.pin(item))
                    Toast.makeText(activity, "고정 상태를 저장하지 못했어요",
                            Toast.LENGTH_SHORT).show();
                refresh(false);
            });
            h.tag.setContentDescription(entry.name + ", 과목 분류");
            h.tag.setOnClickListener(v -> subject(item));
            h.more.setContentDescription(entry.name + ", 이름 변경, 복제, 휴지통");
            h.more.setOnClickListener(v -> manage(item));
            // Long press mirrors the tap in selection mode and otherwise opens the per-document
            // menu; returning true consumes the event so no click follows.
            h.open.setOnLongClickListener(v -> {
                if (selecting) toggle(entry.id);
                else manage(item);
                return true;
            });
            return h.row;
        }
    }

    /**
     * The chosen index is stored directly as sortMode and sortMode preselects the index, so the
     * label order must match SORT_RECENT and SORT_NAME being 0 and 1.
     */
    private void chooseSort() {
        new AlertDialog.Builder(activity).setTitle("자료 정렬 · 고정 자료 우선")
                .setSingleChoiceItems(new String[] { "최근 공부한 순", "이름 순" }, sortMode, (d,w) -> {
                    sortMode = w; preferences.edit().putString("librarySort",
                            sortMode == LibraryLabels.SORT_NAME ? "name" : "recent").apply();
                    d.dismiss(); refresh(true);
                }).setNegativeButton("닫기", null).show();
    }

    /**
     * Rebuilds the subject chips only when the subject list changed, but updates every chip's
     * selected look on each call.
     */
    private void refreshSubjects() {
        ArrayList<String> active = labels.subjects();
        // A filter whose subject no longer exists, for example after its last document was
        // reclassified, is cleared so the list cannot stay empty with no matching chip.
        if (subjectFilter != null && !active.contains(subjectFilter)) subjectFilter = null;
        if (displayedSubjects == null || !displayedSubjects.equals(active)) {
            displayedSubjects = active;
            subjects.removeAllViews();
            // The "전체" chip's tag is a fresh Object that can never equal a subject string; the
            // loop below also treats index 0 separately.
            Button all = button("전체"); all.setTag(new Object());
            all.setOnClickListener(v -> { subjectFilter = null; refresh(true); });
            subjects.addView(all);
            for (String item : active) {
                // An empty subject is labelled "미분류" but keeps "" as its tag and as the filter
                // value it sets.
                Button button = button(item.isEmpty() ? "미분류" : item);
                button.setTag(item);
                button.setOnClickListener(v -> { subjectFilter = item; refresh(true); });
                subjects.addView(button);
            }
        }
        for (int i = 0; i < subjects.getChildCount(); i++) {
            View child = subjects.getChildAt(i);
            boolean activeChip = i == 0
                    ? subjectFilter == null
                    : subjectFilter != null && subjectFilter.equals(child.getTag());
            child.setSelected(activeChip);
            child.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22167b70),
                    surface(activeChip ? BeomStyle.SELECTED_TOOL : BeomStyle.BACKGROUND, 10), null));
            child.setContentDescription(((Button) child).getText()
                    + (activeChip ? ", 선택됨" : " 자료 보기"));
        }
    }

    /**
     * Central update after any state change; resetScroll is true only when the rows themselves
     * change, not for pin, selection or subject edits.
     */
    private void refresh(boolean resetScroll) {
        refreshSubjects();
        // Recomputed from the current query, pinned toggle, subject chip and sort, so every
        // control is reflected in one pass.
        visible = labels.filter(query.getText().toString(), pinnedOnly, subjectFilter, sortMode);
        filter.setText(pinnedOnly ? "✓ 고정만" : "☆ 고정만"); filter.setSelected(pinnedOnly);
        filter.setContentDescription(pinnedOnly
                ? "고정한 자료만 표시 중, 눌러 모두 보기" : "고정한 자료만 보기");
        sort.setText(sortMode == LibraryLabels.SORT_NAME ? "이름 순 ▾" : "최근 순 ▾");
        sort.setContentDescription("자료 정렬, " + (sortMode == LibraryLabels.SORT_NAME ? "이름 순" : "최근 공부한 순"));
        select.setText(selecting ? "선택 취소" : "자료 선택");
        selectionBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
        // The backup and clear buttons stay disabled until at least one document is chosen.
        backup.setText(selected.size() + "개 자료 백업");
        backup.setEnabled(!selected.isEmpty());
        clearSelection.setEnabled(!selected.isEmpty());
        // Example status: 7 of 20 documents matching while 3 are selected reads "7 / 20개 · 선택 3개".
        String status = visible.isEmpty() ? "맞는 자료가 없어요. 검색어나 필터를 확인하세요."
                : visible.size() + " / " + total + "개";
        status += selecting ? " · 선택 " + selected.size() + "개"
                : " · 고정과 과목은 이 기기에 저장";
        count.setText(status);
        rows.notifyDataSetChanged();
        if (resetScroll) list.setSelection(0);
    }

    /**
     * Adds or removes an id, refusing additions once MAX_BACKUP ids are held and telling the user
     * with a toast.
     */
    private void toggle(String id) {
        if (selected.contains(id)) selected.remove(id);
        else if (selected.size() < MAX_BACKUP) selected.add(id);
        else Toast.makeText(activity, "한 번에 최대 100개 자료를 선택할 수 있어요",
                Toast.LENGTH_SHORT).show();
        refresh(false);
    }

    /**
     * Orders ids by the full unfiltered list in the current sort, so selections hidden by the
     * search or filters are still included; the dialog closes before the host starts the backup.
     */
    private void submitBackup() {
        if (selected.isEmpty()) return;
        ArrayList<String> ordered = new ArrayList<>();
        for (LibraryLabels.Item item : labels.filter("", false, null, sortMode))
            if (selected.contains(item.entry.id)) ordered.add(item.entry.id);
        dialog.dismiss();
        actions.backup(ordered.toArray(new String[0]));
    }

    /**
     * Asks for a subject of at most 32 characters; per the dialog message an empty value clears
     * the classification, and a failed save shows a toast.
     */
    private void subject(LibraryLabels.Item item) {
        EditText edit = new EditText(activity); edit.setSingleLine(true);
        edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
        edit.setHint("예: 국어"); edit.setText(item.subject); edit.selectAll();
        new AlertDialog.Builder(activity).setTitle("과목 분류")
                .setMessage(item.entry.name + "\n비워 두면 분류를 해제합니다.").setView(edit)
                .setNegativeButton("취소", null).setPositiveButton("저장", (d,w) -> {
                    if (!labels.subject(item, edit.getText().toString()))
                        Toast.makeText(activity, "과목을 저장하지 못했어요",
                                Toast.LENGTH_SHORT).show();
                    refresh(false);
                }).show();
    }

    /**
     * Menu index 2 moves the document to the trash at once; index 0 asks for a new name and index
     * 1 for the copy's name.
     */
    private void manage(LibraryLabels.Item item) {
        DocumentLibrary.Entry entry = item.entry;
        new AlertDialog.Builder(activity).setTitle(entry.name)
                .setItems(new String[] { "이름 변경", "필기까지 별도 복제", "휴지통으로 이동" }, (d,w) -> {
                    if (w == 2) { dialog.dismiss(); actions.trash(entry.id); return; }
                    EditText edit = new EditText(activity); edit.setSingleLine(true);
                    edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(180) });
                    // Strips a trailing .pdf in any case, so "Notes.PDF" suggests "Notes 사본.pdf"
                    // for the copy.
                    String base = entry.name.replaceFirst("(?i)\\.pdf$", "");
                    edit.setText(w == 0 ? entry.name : base + " 사본.pdf");
                    edit.selectAll();
                    AlertDialog names = new AlertDialog.Builder(activity)
                            .setTitle(w == 0 ? "자료 이름 변경" : "독립된 사본 만들기")
                            .setMessage(w == 0
                                    ? "파일 내용과 필기는 그대로 두고 보관함의 이름을 바꿉니다."
                                    : "현재 필기·풀이 쪽을 함께 복제합니다. 사본에서 고쳐도 원래 자료는 바뀌지 않습니다.")
                            .setView(edit).setNegativeButton("취소", null)
                            .setPositiveButton(w == 0 ? "이름 변경" : "복제", null).create();
                    // The positive button gets its listener after the dialog is shown, replacing
                    // the default that always closes, so an empty or blank name shows an error and
                    // keeps the dialog open.
                    names.setOnShowListener(shown -> names.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setOnClickListener(view -> {
                                String value = edit.getText().toString().trim();
                                if (value.isEmpty()) {
                                    edit.setError("자료 이름을 입력해 주세요.");
                                    return;
                                }
                                // Both the name dialog and the library dialog close before the
                                // host renames or duplicates.
                                names.dismiss(); dialog.dismiss();
                                if (w == 0) actions.rename(entry.id, value);
                                else actions.duplicate(entry.id, value);
                            }));
                    names.show();
                }).setNegativeButton("닫기", null).show();
    }

    /**
     * Converts dp to pixels and rounds: at density 2.75, 10 dp becomes 27.5 and rounds to 28.
     */
    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    /**
     * Rounded solid background used for rows, chips and thumbnails.
     */
    private GradientDrawable surface(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(radius)); return drawable;
    }
    /**
     * Borderless text button sized to at least the touch target; the min width and height are each
     * set twice because TextView and View keep separate minimums.
     */
    private Button button(String value) {
        Button result = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        result.setText(value); result.setTextSize(13); result.setAllCaps(false);
        result.setTextColor(BeomStyle.ACCENT_TEXT); result.setMinWidth(dp(BeomStyle.TOUCH_TARGET_DP));
        result.setMinimumWidth(dp(BeomStyle.TOUCH_TARGET_DP)); result.setMinHeight(dp(BeomStyle.TOUCH_TARGET_DP));
        result.setMinimumHeight(dp(BeomStyle.TOUCH_TARGET_DP));
        result.setPadding(dp(9),0,dp(9),0); return result;
    }
    /**
     * Plain label with the given size and color, bold only when strong is true.
     */
    private TextView text(int size, int color, boolean strong) {
        TextView result = new TextView(activity); result.setTextSize(size); result.setTextColor(color);
        if (strong) result.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return result;
    }
}
