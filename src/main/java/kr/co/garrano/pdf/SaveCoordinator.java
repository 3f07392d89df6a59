/*
 * Saves ink strokes for each page in order on one daemon thread and reports each outcome. submit
 * assigns an increasing sequence number and queues a ticket; at most two distinct pages wait at
 * once, and a new submit for a waiting page replaces that page's ticket. run takes tickets in
 * queue order, calls the Writer, then updates saved, failed and the durable sequence under the
 * lock before posting the result through the callback executor. latest marks the newest ticket for
 * each page, so stale results neither set nor clear that page's failure. flush waits for the queue
 * to drain, and close also ends the thread.
 */
package kr.co.garrano.pdf;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;

/** 필기 저장 순서를 보장한다. */
final class SaveCoordinator implements AutoCloseable {
    private static final int MAX_PENDING_PAGES = 2;

    interface Writer {
        void write(int page, JSONArray strokes, long sequence) throws Exception;
    }

    interface Listener {
        void completed(Ticket ticket, IOException failure);
    }

    /**
     * latest, saved and failed compare tickets by reference, not by sequence, so each submit's
     * ticket object is its identity.
     */
    static final class Ticket {
        final int page;
        final long sequence;
        final long seq;
        // 저장이 끝나거나 같은 쪽의 새 요청으로 교체되면 비운다.
        private JSONArray strokes;

        Ticket(int page, long sequence, JSONArray strokes) {
            this.page = page;
            this.sequence = sequence;
            this.seq = sequence;
            this.strokes = strokes;
        }
    }

    private final Object lock = new Object();
    private final LinkedHashMap<Integer, Ticket> pending = new LinkedHashMap<>();
    private final HashMap<Integer, Ticket> latest = new HashMap<>();
    private final HashMap<Integer, Ticket> saved = new HashMap<>();
    private final HashMap<Integer, Failure> failed = new HashMap<>();
    private final Executor callback;
    private final Listener listener;
    private final Writer writer;
    private final Thread thread;
    private long assigned;
    private long durable;
    private boolean working;
    private boolean closing;
    private boolean closed;

    private static final class Failure {
        final Ticket ticket;
        final IOException error;

        Failure(Ticket ticket, IOException error) {
            this.ticket = ticket;
            this.error = error;
        }
    }

    /**
     * start becomes both the last assigned and the durable sequence, so the first submit gets
     * start+1; the worker thread starts here and waits for submissions.
     */
    SaveCoordinator(long start, Executor callback, Listener listener, Writer writer)
            throws IOException {
        if (start < 0 || writer == null) {
            throw new IOException("필기 저장 순서가 올바르지 않습니다.");
        }
        durable = start;
        assigned = start;
        this.callback = callback;
        this.listener = listener;
        this.writer = writer;
        thread = new Thread(this::run, "beomnote-save");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Saves through NoteStore.savePage. The null checks run after the worker thread has started,
     * so on bad arguments the coordinator is closed before the exception is thrown.
     */
    SaveCoordinator(File root, String id, NoteBudget budget, long start, Executor callback,
                    Listener listener) throws IOException {
        this(start, callback, listener, (page, strokes, sequence) ->
                NoteStore.savePage(root, id, page, strokes, sequence, budget));
        if (root == null || id == null || budget == null) {
            try { close(); } catch (IOException ignored) { }
            throw new IOException("필기 저장 위치를 확인할 수 없습니다.");
        }
    }

    Ticket submit(int page, JSONArray strokes) throws IOException {
        synchronized (lock) {
            if (closing || closed) {
                throw new IOException("자료 저장이 끝나고 있습니다. 다시 열어 주세요.");
            }
            if (page < 0 || page >= SolutionPages.MAX_PAGES || strokes == null) {
                throw new IOException("저장할 필기 쪽을 확인할 수 없습니다.");
            }
            if (assigned == Long.MAX_VALUE) {
                throw new IOException("필기 저장 순서가 너무 큽니다. 백업 후 복원해 주세요.");
            }
            // 같은 쪽은 대기 중인 요청을 교체하고, 다른 쪽은 정해진 개수까지만 대기시킨다.
            if (!pending.containsKey(page) && pending.size() >= MAX_PENDING_PAGES) {
                throw new IOException("앞의 필기를 저장하고 있습니다. 잠시 후 다시 시도해 주세요.");
            }
            // For example, with start 10 the first ticket gets 11. Replacing an existing key keeps
            // the page's original slot in the insertion-ordered queue, so the page is not moved
            // behind other pages.
            Ticket ticket = new Ticket(page, ++assigned, strokes);
            latest.put(page, ticket);
            Ticket replaced = pending.put(page, ticket);
            // The replaced ticket never reaches the writer, so its strokes are released here.
            if (replaced != null) replaced.strokes = null;
            failed.remove(page);
            lock.notifyAll();
            return ticket;
        }
    }

    boolean isLatest(Ticket ticket) {
        synchronized (lock) {
            return ticket != null && latest.get(ticket.page) == ticket;
        }
    }

    /**
     * True only while this ticket is still the newest for its page and was also the last one
     * written successfully for that page.
     */
    boolean isSaved(Ticket ticket) {
        synchronized (lock) {
            return ticket != null && latest.get(ticket.page) == ticket
                    && saved.get(ticket.page) == ticket;
        }
    }

    long lastSequence() { synchronized (lock) { return assigned; } }
    long lastDurableSequence() { synchronized (lock) { return durable; } }
    /**
     * Also true while a ticket is being written, even when the queue is already empty.
     */
    boolean hasPending() { synchronized (lock) { return working || !pending.isEmpty(); } }

    /**
     * Converts any Throwable to IOException. OutOfMemoryError gets a fixed message; other errors
     * keep their own message, or a default when it is null or empty, with the cause attached.
     */
    private static IOException failure(Throwable error) {
        if (error instanceof IOException) return (IOException) error;
        String message = error instanceof OutOfMemoryError
                ? "필기를 저장할 메모리가 부족합니다. 다른 앱을 닫은 뒤 다시 저장해 주세요."
                : error.getMessage();
        return new IOException(message == null || message.isEmpty()
                ? "필기를 저장하지 못했습니다." : message, error);
    }

    private void run() {
        for (;;) {
            Ticket ticket;
            IOException failure;
            synchronized (lock) {
                // Interrupts are ignored, so only closing or a new ticket ends the wait; the
                // thread exits only once closing is set and the queue is empty, so queued tickets
                // are written first.
                while (pending.isEmpty() && !closing) {
                    try { lock.wait(); } catch (InterruptedException ignored) { }
                }
                if (pending.isEmpty() && closing) {
                    closed = true;
                    lock.notifyAll();
                    return;
                }
                Map.Entry<Integer, Ticket> first = pending.entrySet().iterator().next();
                ticket = first.getValue();
                pending.remove(first.getKey());
                working = true;
                failure = null;
            }

            try {
                writer.write(ticket.page, ticket.strokes, ticket.sequence);
            } catch (Throwable error) {
                // Error도 실패로 전달해야 working이 풀리고 flush가 끝난다.
                failure = failure(error);
            } finally {
                ticket.strokes = null;
            }

            synchronized (lock) {
                if (failure == null) {
                    saved.put(ticket.page, ticket);
                    // Queue order is not sequence order: a replaced page keeps its slot, so page A
                    // at 13 can be written before page B at 12, and max keeps durable at 13.
                    durable = Math.max(durable, ticket.sequence);
                }
                // 이전 실패가 더 새로운 성공 저장 뒤에 나중에 도착할 수 있다. 쪽별 최신 표식으로 막는다.
                if (latest.get(ticket.page) == ticket) {
                    if (failure == null) failed.remove(ticket.page);
                    else failed.put(ticket.page, new Failure(ticket, failure));
                }
                working = false;
                lock.notifyAll();
            }
            post(ticket, failure);
        }
    }

    /**
     * Without a callback or listener nothing is posted. The posted task checks closed when it
     * runs, so results arriving after close never reach the listener.
     */
    private void post(Ticket ticket, IOException failure) {
        if (callback == null || listener == null) return;
        try {
            callback.execute(() -> {
                synchronized (lock) { if (closed) return; }
                listener.completed(ticket, failure);
            });
        } catch (RuntimeException ignored) {
            // callback executor가 먼저 종료됐을 수 있다. 결과는 failed 상태에 남는다.
        }
    }

    /**
     * Waits until the queue is empty and no write is running, then throws the stored error of a
     * page whose failed ticket is still its latest. When several pages failed, HashMap order
     * decides which error is thrown.
     */
    void flush() throws IOException {
        synchronized (lock) {
            while (working || !pending.isEmpty()) {
                try { lock.wait(); } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("필기 저장 대기가 중단됐습니다.", e);
                }
            }
            for (Failure failure : failed.values()) {
                if (latest.get(failure.ticket.page) == failure.ticket) throw failure.error;
            }
        }
    }

    /**
     * Marks closing so submit refuses new work and the worker exits after draining. It then waits
     * through flush and joins the thread unless called from it. A flush error takes precedence
     * over a join interruption.
     */
    @Override
    public void close() throws IOException {
        synchronized (lock) {
            if (closed) return;
            closing = true;
            lock.notifyAll();
        }
        IOException failure = null;
        try { flush(); } catch (IOException e) { failure = e; }
        try {
            if (Thread.currentThread() != thread) thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            if (failure == null) {
                failure = new IOException("저장 작업 종료를 기다리지 못했습니다.", e);
            }
        }
        if (failure != null) throw failure;
    }
}
