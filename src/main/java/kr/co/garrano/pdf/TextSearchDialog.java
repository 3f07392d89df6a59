/*
 * Runs a modal search over a PDF's text layer and lists the matching pages, jumping to a page when
 * a row is tapped. The query is checked on the main thread, then DocumentTextSearch.run scans the
 * file on a shared background thread and reports each page to a local listener. The listener hands
 * hits back to the main thread in batches. A counter, job, goes up on every cancel, and each
 * search captures its value as a token, so main-thread posts from an older or closed search are
 * dropped. search reads the input, adapter and dialog that show creates.
 */
package kr.co.garrano.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class TextSearchDialog {
    interface Jump { void to(int page); }
    /**
     * Zero core threads, at most one thread and an unbounded queue, so only one search runs at a
     * time across every dialog and later ones wait. The thread exits after 12 idle seconds, and as
     * a daemon it does not keep the process alive.
     */
    private static final ThreadPoolExecutor WORK = new ThreadPoolExecutor(0, 1, 12, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), r -> {
                Thread t = new Thread(r, "PDF text search");
                t.setDaemon(true);
                return t;
            });
    private final Activity activity;
    private final DocumentTextSearch book;
    private final File source;
    private final int total;
    private final Jump jump;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Parallel to the adapter rows: row i opens pageIds.get(i). Both are appended in the same post
     * and cleared together in search.
     */
    private final ArrayList<Integer> pageIds = new ArrayList<>();
    private EditText input;
    private TextView status;
    private ArrayAdapter<String> adapter;
    private AlertDialog dialog;
    private Future<?> work;
    /**
     * Generation counter that every cancel increments. Posts compare it with their captured token.
     */
    private int job;

    TextSearchDialog(Activity activity, DocumentTextSearch book, File source, int total, Jump jump) {
        this.activity = activity; this.book = book; this.source = source; this.total = total; this.jump = jump;
    }

    /**
     * Converts dp to pixels using the display density; at density 2.0, dp(16) is 32.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    void show() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), 0, dp(16), 0);
        LinearLayout searchRow = new LinearLayout(activity);
        input = new EditText(activity);
        input.setHint("작품명이나 구절 입력");
        input.setSingleLine(true);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchRow.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button find = new Button(activity);
        find.setText("찾기");
        searchRow.addView(find);
        root.addView(searchRow);
        status = new TextView(activity);
        status.setTextColor(BeomStyle.MUTED_SEARCH);
        status.setText("글자층이 있는 PDF의 원문을 찾습니다. 손글씨와 스캔 이미지는 제외돼요.");
        root.addView(status);
        ListView results = new ListView(activity);
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>());
        results.setAdapter(adapter);
        root.addView(results, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dp(Math.max(96, Math.min(320, activity.getResources().getConfiguration().screenHeightDp / 3)))));
        dialog = new AlertDialog.Builder(activity).setTitle("교재 본문 검색")
                .setView(root).setNegativeButton("닫기", null).create();
        // Any dismissal, whether the close button, back or a result tap, stops the running search.
        dialog.setOnDismissListener(d -> cancel());
        find.setOnClickListener(v -> search());
        input.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) { search(); return true; }
            return false;
        });
        results.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= pageIds.size()) return;
            int page = pageIds.get(position);
            // Dismissing first cancels the search before the jump moves the reader.
            dialog.dismiss();
            jump.to(page);
        });
        dialog.show();
        // Reopening reruns the last query kept on book, with the cursor placed at its end.
        if (!book.lastQuery.isEmpty()) {
            input.setText(book.lastQuery);
            input.setSelection(input.length());
            search();
        }
    }

    void close() {
        if (dialog != null) dialog.dismiss();
        // Also covers a dialog that show never created, where no dismiss listener exists.
        cancel();
    }

    private void cancel() {
        // Bumping job invalidates pending posts even from a task that already finished or ignores
        // interruption.
        job++;
        if (work != null) {
            // cancel(true) interrupts a running worker, and purge drops a cancelled task still
            // waiting in the queue.
            work.cancel(true);
            work = null;
            WORK.purge();
        }
    }

    private void search() {
        String query = input.getText().toString();
        // A query whose key is empty is rejected, and the earlier results stay untouched.
        if (DocumentTextSearch.queryKey(query).isEmpty()) {
            input.setError("검색어를 입력해 주세요.");
            return;
        }
        book.lastQuery = query;
        // The cancel comes before reading job, so the token belongs to this search alone.
        cancel();
        int token = job;
        pageIds.clear();
        adapter.clear();
        status.setText("원문을 확인하는 중…");
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
        work = WORK.submit(() -> {
            ArrayList<Integer> foundIds = new ArrayList<>();
            ArrayList<String> foundLabels = new ArrayList<>();
            class Batch implements DocumentTextSearch.Listener {
                private int seen;
                private int hits;
                private boolean any;
                private boolean cut;
                private long sent;
                @Override public void page(int pageId, String label, boolean hasText, boolean limited) {
                    // seen is the one-based number of the latest page. pageId 4 makes seen 5 and a
                    // label starting "5쪽".
                    seen = pageId + 1;
                    any |= hasText;
                    cut |= limited;
                    if (label != null) {
                        foundIds.add(pageId);
                        foundLabels.add(seen + "쪽   " + label);
                        hits++;
                    }
                    // Sends at most once per 180 ms. Because sent starts at 0, the first page
                    // flushes at once.
                    if (SystemClock.uptimeMillis() - sent >= 180) flush(false);
                }

                private void flush(boolean finished) {
                    // Copying and then clearing hands the main thread its own lists while the
                    // worker keeps filling the originals.
                    ArrayList<Integer> idsBatch = new ArrayList<>(foundIds);
                    ArrayList<String> labelsBatch = new ArrayList<>(foundLabels);
                    foundIds.clear();
                    foundLabels.clear();
                    // When finished, the message picks between hits found, text with no match, and
                    // no text layer at all, adding a note if any page was cut. Otherwise it shows
                    // progress, such as "12 / 40쪽 검색 중".
                    String message = finished
                            ? (hits > 0 ? "찾은 쪽 " + hits + "개 · 눌러서 이동" : any
                            ? "일치하는 원문이 없어요." : "검색할 글자층을 찾지 못했어요. 스캔한 PDF일 수 있습니다.")
                            + (cut ? " · 일부 긴 쪽은 앞부분만 검색" : "")
                            : seen + " / " + total + "쪽 검색 중 · 찾은 쪽 " + hits + "개";
                    sent = SystemClock.uptimeMillis();
                    main.post(() -> {
                        // Results of a superseded or closed search are dropped.
                        if (job != token || !dialog.isShowing()) return;
                        pageIds.addAll(idsBatch);
                        if (!labelsBatch.isEmpty()) adapter.addAll(labelsBatch);
                        status.setText(message);
                    });
                }
            }
            Batch listener = new Batch();
            try {
                book.run(activity.getApplicationContext(), source, query, listener);
                // The last flush sends the remaining hits and the final status.
                listener.flush(true);
            } catch (CancellationException ignored) {
            } catch (Exception | OutOfMemoryError error) {
                main.post(() -> {
                    if (job != token || !dialog.isShowing()) return;
                    status.setText("검색을 완료하지 못했어요. " + (error.getMessage() == null
                            ? "다른 PDF에서 다시 시도해 주세요." : error.getMessage()));
                });
            }
        });
    }
}
