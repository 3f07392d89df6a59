/*
 * Keeps a viewport state for each page of each document, plus three global view flags, in
 * SharedPreferences. Writes are debounced onto one daemon thread. put records a value in an
 * access-ordered cache and a pending map. write later moves the pending map into inFlight and
 * commits it with one editor; on failure it puts back entries that were not superseded. Reads
 * check the cache, then pending, then inFlight, before the stored preferences, so an unsaved value
 * is visible at once. flush forces the pending batch and waits for it; close stops new puts,
 * flushes and shuts the worker down.
 */
package kr.co.garrano.pdf;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

final class ReaderPreferences implements AutoCloseable {
    static final String STORE = "beomnote-reader-view-v1";
    private static final String VIEW = "v1:";
    private static final String READ = "g1:read";
    private static final String FOCUS = "g1:focus";
    private static final String LOCK = "g1:zoom-lock";
    /**
     * Document ids are 64 lowercase hex characters, optionally followed by -restored- and 32 more
     * hex characters; any other id gets no key.
     */
    private static final Pattern ID = Pattern.compile("[0-9a-f]{64}(?:-restored-[0-9a-f]{32})?");
    private static final long DEBOUNCE_MS = 300L;
    private static final int QUEUE_LIMIT = 512;
    private static final int CACHE_LIMIT = 128;
    private final SharedPreferences prefs;
    private final Object gate = new Object();
    /**
     * Access-ordered, so the eviction in put drops the least recently read or written key once the
     * size exceeds CACHE_LIMIT.
     */
    private final LinkedHashMap<String, String> cache =
            new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Insertion-ordered map of values not yet handed to write; a repeated key keeps its first
     * position and takes the newest value.
     */
    private final LinkedHashMap<String, String> pending = new LinkedHashMap<>();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "beomnote-reading-state");
        t.setDaemon(true);
        return t;
    });
    private ScheduledFuture<?> scheduled;
    /**
     * Holds the batch being committed, so read still sees those values after they leave pending
     * and before they reach prefs.
     */
    private Map<String, String> inFlight = Collections.emptyMap();
    private IOException failure;
    private boolean working;
    private boolean closing;
    private boolean closed;

    ReaderPreferences(SharedPreferences prefs) {
        if (prefs == null) throw new IllegalArgumentException("Reading preferences missing");
        this.prefs = prefs;
    }

    private static boolean validDocument(String id) {
        return id != null && ID.matcher(id).matches();
    }

    /**
     * Yields null for an invalid id or a page outside 0 to MAX_PAGES-1, and callers treat null as
     * rejection; for example, page 3 of a valid id gives v1: then the id, a colon and 3.
     */
    private static String key(String id, int page) {
        if (!validDocument(id) || page < 0 || page >= SolutionPages.MAX_PAGES)
            return null;
        return VIEW + id + ":" + page;
    }

    /**
     * A missing value and a preference read error both come back as an empty string, which decode
     * turns into null and the flag getters into false. Values found only in prefs are not added to
     * the cache.
     */
    private String read(String key) {
        synchronized (gate) {
            String v = cache.get(key);
            if (v == null) v = pending.get(key);
            if (v == null) v = inFlight.get(key);
            if (v != null) return v;
            try {
                return prefs.getString(key, "");
            } catch (RuntimeException ignored) {
                return "";
            }
        }
    }

    private boolean put(String key, String value) {
        if (key == null) return false;
        synchronized (gate) {
            // close까지의 값만 받아야 마지막 합법 상태가 영구 저장 상태와 일치한다.
            if (closing || closed) return false;
            // An unchanged value is accepted without queuing, but after a failed write even an
            // equal value is queued so that a retry gets scheduled.
            if (value.equals(read(key)) && failure == null) return true;
            // A new key is refused once 512 distinct keys are waiting; updating a key that is
            // already waiting is still allowed.
            if (!pending.containsKey(key) && pending.size() >= QUEUE_LIMIT)
                return false;
            cache.put(key, value);
            while (cache.size() > CACHE_LIMIT) {
                var iterator = cache.keySet().iterator();
                iterator.next();
                iterator.remove();
            }
            pending.put(key, value);
            failure = null;
            // Each accepted put restarts the 300 ms timer, so a burst of changes produces one
            // write after the last of them.
            if (scheduled != null) scheduled.cancel(false);
            scheduled = worker.schedule(this::write, DEBOUNCE_MS, TimeUnit.MILLISECONDS);
            return true;
        }
    }

    boolean capture(String id, int page, float[] state) {
        String key = key(id, page);
        if (key == null || !validViewport(state)) return false;
        return put(key, encode(state));
    }

    float[] viewport(String id, int page) {
        String key = key(id, page);
        return key == null ? null : decode(read(key));
    }

    /**
     * Flags are stored as 1 or 0; anything else, including a missing value, reads as false.
     */
    boolean readOnly() { return "1".equals(read(READ)); }
    boolean focus() { return "1".equals(read(FOCUS)); }
    boolean zoomLocked() { return "1".equals(read(LOCK)); }
    boolean setReadOnly(boolean enabled) {
        return put(READ, enabled ? "1" : "0");
    }
    boolean setFocus(boolean enabled) {
        return put(FOCUS, enabled ? "1" : "0");
    }
    boolean setZoomLocked(boolean enabled) {
        return put(LOCK, enabled ? "1" : "0");
    }

    /**
     * Requires four finite floats: the first an integer from 0 to 2, the second in (0, 5] and at
     * least 0.25 when the first is 2, and the other two in [-4, 5]. For example, {2, 0.2, 0, 0} is
     * rejected.
     */
    private static boolean validViewport(float[] s) {
        if (s == null || s.length != 4) return false;
        for (float value : s) {
            if (Float.isNaN(value) || Float.isInfinite(value)) return false;
        }
        return s[0] == (int) s[0] && s[0] >= 0 && s[0] <= 2
                && s[1] > 0 && s[1] <= 5
                && (s[0] != 2 || s[1] >= 0.25f)
                && s[2] >= -4 && s[2] <= 5
                && s[3] >= -4 && s[3] <= 5;
    }

    private static String encode(float[] s) {
        // Prefixed with format tag 1; for example, {1, 1.5, 0, -2} becomes 1|1|1.5|0.0|-2.0.
        return "1|" + (int) s[0] + "|" + s[1] + "|" + s[2] + "|" + s[3];
    }

    private static float[] decode(String raw) {
        try {
            // The -1 limit keeps trailing empty fields, so 1|1|1.5|0.0| has five parts and fails
            // in parseFloat instead of passing the length check. An empty stored value gives one
            // part and returns null.
            String[] p = raw.split("\\|", -1);
            if (p.length != 5 || !"1".equals(p[0])) return null;
            float[] state = {Float.parseFloat(p[1]), Float.parseFloat(p[2]),
                    Float.parseFloat(p[3]), Float.parseFloat(p[4])};
            return validViewport(state) ? state : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Runs on the worker thread. It takes the whole pending map as one batch under the lock,
     * commits it without holding the lock so put and read are not blocked, then records the
     * outcome and wakes flush waiters.
     */
    private void write() {
        LinkedHashMap<String, String> batch;
        synchronized (gate) {
            scheduled = null;
            // A run with nothing queued still notifies, because flush waits for scheduled to
            // become null.
            if (pending.isEmpty()) {
                gate.notifyAll();
                return;
            }
            batch = new LinkedHashMap<>(pending);
            pending.clear();
            inFlight = batch;
            working = true;
        }
        IOException fault = null;
        try {
            SharedPreferences.Editor editor = prefs.edit();
            for (var entry : batch.entrySet())
                editor.putString(entry.getKey(), entry.getValue());
            if (!editor.commit()) {
                throw new IOException("읽던 위치와 보기 설정을 저장하지 못했습니다.");
            }
        } catch (Throwable t) {
            // SP는 Error를 던질 수 있다. 결과를 전달하지 않으면 close/flush가 영구 대기한다.
            fault = t instanceof IOException
                    ? (IOException) t
                    : new IOException("읽던 위치와 보기 설정을 저장하지 못했습니다.", t);
        }
        synchronized (gate) {
            if (fault != null) {
                for (var entry : batch.entrySet()) {
                    // Values put during the failed commit are newer, so only keys that were not
                    // queued again are restored for the next attempt.
                    if (!pending.containsKey(entry.getKey()))
                        pending.put(entry.getKey(), entry.getValue());
                }
                failure = fault;
            } else {
                failure = null;
            }
            inFlight = Collections.emptyMap();
            working = false;
            gate.notifyAll();
        }
    }

    /**
     * Cancels the debounce timer, waits out any running batch, then schedules the pending values
     * at once. It waits until no write is running or scheduled and rethrows the last write
     * failure. After close it only reports the stored failure.
     */
    void flush() throws IOException {
        synchronized (gate) {
            if (closed) {
                if (failure != null) throw failure;
                return;
            }
            if (scheduled != null) {
                scheduled.cancel(false);
                scheduled = null;
            }
            // Waiting here first keeps a running batch from overlapping with the immediate one
            // scheduled below.
            while (working) {
                try {
                    gate.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("읽던 위치 저장 대기가 중단됐습니다.", e);
                }
            }
            if (!pending.isEmpty()) {
                failure = null;
                scheduled = worker.schedule(this::write, 0, TimeUnit.MILLISECONDS);
            }
            while (working || scheduled != null) {
                try {
                    gate.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("읽던 위치 저장 대기가 중단됐습니다.", e);
                }
            }
            if (failure != null) throw failure;
        }
    }

    /**
     * Sets closing first so put rejects further values, then flushes, gives the worker five
     * seconds to stop and marks the object closed. All steps run, and the first error met is
     * thrown at the end.
     */
    @Override
    public void close() throws IOException {
        synchronized (gate) {
            if (closed) return;
            closing = true;
        }
        IOException error = null;
        try {
            flush();
        } catch (IOException e) {
            error = e;
        }
        worker.shutdown();
        try {
            if (!worker.awaitTermination(5, TimeUnit.SECONDS)) {
                worker.shutdownNow();
                if (error == null) {
                    error = new IOException("읽던 위치 저장 작업을 종료하지 못했습니다.");
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            worker.shutdownNow();
            if (error == null) {
                error = new IOException("읽던 위치 저장 종료 대기가 중단됐습니다.", interrupted);
            }
        }
        synchronized (gate) {
            closed = true;
            gate.notifyAll();
        }
        if (error != null) throw error;
    }

    /**
     * Returns one document's stored entries keyed by page text, keeping only in-range canonical
     * page numbers whose value decodes. For example, :007 or :+7 both parse to 7 but differ from
     * 7, so they are skipped. An invalid id yields an empty map.
     */
    static Map<String, String> exportDocument(SharedPreferences prefs, String id) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        if (!validDocument(id)) return values;
        String prefix = VIEW + id + ":";
        for (var entry : prefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith(prefix)
                    || !(entry.getValue() instanceof String)) continue;
            String page = entry.getKey().substring(prefix.length());
            try {
                int index = Integer.parseInt(page);
                if (!String.valueOf(index).equals(page)
                        || key(id, index) == null) continue;
                String raw = (String) entry.getValue();
                if (decode(raw) != null) values.put(page, raw);
            } catch (NumberFormatException ignored) {
            }
        }
        return values;
    }

    static boolean importDocument(SharedPreferences prefs, String id,
                                  Map<String, String> values) {
        // Rejects an invalid id, a null map or more than 10000 entries outright. Entries with a
        // non-canonical or out-of-range page or an undecodable value are skipped silently, and the
        // rest are written by one commit whose result is returned.
        if (!validDocument(id) || values == null
                || values.size() > 10000) return false;
        // 기존 줄이 일부만 보존되는 혼합 복원을 막기 위해 계산은 모두 끝낸 뒤 한 번 동기화 저장한다.
        SharedPreferences.Editor editor = prefs.edit();
        for (var entry : values.entrySet()) {
            try {
                int page = Integer.parseInt(entry.getKey());
                String key = key(id, page);
                if (key == null || !String.valueOf(page).equals(entry.getKey())
                        || decode(entry.getValue()) == null) continue;
                editor.putString(key, entry.getValue());
            } catch (NumberFormatException ignored) {
            }
        }
        return editor.commit();
    }
}
