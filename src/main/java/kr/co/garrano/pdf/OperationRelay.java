/*
 * Records operations between begin and complete, queues each finished outcome in completion order,
 * and notifies a single attached listener. Every attach issues a fresh owner number; peek,
 * acknowledge and poll serve only the current owner, so a replaced or detached listener cannot
 * consume results. All state is guarded by one lock, while listener callbacks run after it is
 * released. snapshot and restore carry the queued outcomes and the id counter through JSON;
 * running operations are not saved.
 */
package kr.co.garrano.pdf;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Tracks running operations and retains, snapshots, and restores their outcomes. */
final class OperationRelay {
  interface Listener {
    void onReady(long owner);
  }

  /**
   * Immutable record of a finished operation: kind and document come from begin, the other fields
   * from complete.
   */
  static final class Outcome {
    public final long id;
    public final String kind;
    public final String document;
    public final String uri;
    public final String message;
    public final String error;

    private Outcome(long id, String kind, String document, String uri, String message, String error) {
      this.id = id;
      this.kind = kind;
      this.document = document;
      this.uri = uri;
      this.message = message;
      this.error = error;
    }

    /**
     * Only a non-empty error string counts; null or empty means the outcome is not an error.
     */
    public boolean isError() {
      return error != null && !error.isEmpty();
    }
  }

  private static final class Started {
    final String kind;
    final String document;

    Started(String kind, String document) {
      this.kind = kind;
      this.document = document;
    }
  }

  /**
   * Built while the lock is held and sent after it is released, so the listener's code never runs
   * under the lock.
   */
  private static final class Notice {
    final WeakReference<Listener> listener;
    final long owner;

    Notice(WeakReference<Listener> listener, long owner) {
      this.listener = listener;
      this.owner = owner;
    }

    /**
     * A listener that has been collected or cleared by detach is skipped silently.
     */
    void send() {
      Listener current = listener.get();
      if (current != null) {
        try {
          current.onReady(owner);
        } catch (RuntimeException ignored) {
          // A failing listener must not affect the retained outcomes.
        }
      }
    }
  }

  private final Object gate = new Object();
  private final HashMap<Long, Started> running = new HashMap<>();
  private final ArrayDeque<Outcome> outcomes = new ArrayDeque<>();
  /**
   * Never null; detach clears the referent instead of replacing the field.
   */
  private WeakReference<Listener> listener = new WeakReference<>(null);
  private long nextId;
  private long nextOwner;
  /**
   * Zero means nobody is attached; owners start at 1, so zero is never issued.
   */
  private long attachedOwner;

  /** A nonzero owner is valid only while its current listener remains attached. */
  long attach(Listener current) {
    if (current == null) {
      throw new IllegalArgumentException("A current operation listener is required");
    }
    Notice notice;
    long owner;
    synchronized (gate) {
      if (nextOwner == Long.MAX_VALUE) {
        throw new IllegalStateException("Operation owner sequence exhausted");
      }
      // Each attach supersedes the previous owner, which becomes stale even without a detach.
      owner = ++nextOwner;
      attachedOwner = owner;
      listener = new WeakReference<>(current);
      // Outcomes that queued while nobody was attached trigger an immediate notice for the new
      // listener.
      notice = outcomes.isEmpty() ? null : noticeLocked();
    }
    if (notice != null) {
      notice.send();
    }
    return owner;
  }

  /** Ownerless or stale callers cannot clear another listener. */
  void detach(long owner) {
    synchronized (gate) {
      // Zero is refused explicitly because attachedOwner is zero while detached, and zero equal to
      // zero would otherwise pass.
      if (owner != 0 && owner == attachedOwner) {
        attachedOwner = 0;
        // Notices already captured share this reference, so clearing it also silences any that
        // have not been sent yet.
        listener.clear();
      }
    }
  }

  long begin(String kind, String document) {
    if (kind == null || kind.isEmpty()) {
      throw new IllegalArgumentException("An operation kind is required");
    }
    synchronized (gate) {
      if (nextId == Long.MAX_VALUE) {
        throw new IllegalStateException("Operation sequence exhausted");
      }
      long id = ++nextId;
      running.put(id, new Started(kind, document));
      return id;
    }
  }

  boolean complete(long id, String uri, String message, String error) {
    Notice notice;
    synchronized (gate) {
      Started started = running.remove(Long.valueOf(id));
      // Unknown or already completed ids return false, so a repeated complete cannot queue a
      // duplicate outcome.
      if (started == null) return false;
      outcomes.addLast(new Outcome(id, started.kind, started.document, uri, message, error));
      notice = noticeLocked();
    }
    // Without an attached owner the notice is null and the outcome waits for the next attach.
    if (notice != null) notice.send();
    return true;
  }

  private Notice noticeLocked() {
    return attachedOwner == 0 ? null : new Notice(listener, attachedOwner);
  }

  /** Returns the oldest outcome if the caller is the attached owner. */
  Outcome peek(long owner) {
    synchronized (gate) {
      // The outcome stays queued; acknowledge removes it once the caller has handled it.
      return owner != 0 && owner == attachedOwner ? outcomes.peekFirst() : null;
    }
  }

  /** Removes the oldest outcome only if it is the one the caller names. */
  boolean acknowledge(long owner, long id) {
    synchronized (gate) {
      Outcome head = owner == 0 || owner != attachedOwner ? null : outcomes.peekFirst();
      // Matching the id keeps a late acknowledge from removing a newer head, e.g. once poll has
      // taken id 4, acknowledging 4 leaves id 5 in place.
      if (head == null || head.id != id) return false;
      outcomes.removeFirst();
      return true;
    }
  }

  /**
   * Removes the head in one step; a stale owner gets null even when outcomes are queued.
   */
  Outcome poll(long owner) {
    synchronized (gate) {
      return owner != 0 && owner == attachedOwner ? outcomes.pollFirst() : null;
    }
  }

  int activeCount() {
    synchronized (gate) {
      return running.size();
    }
  }

  int pendingCount() {
    synchronized (gate) {
      return outcomes.size();
    }
  }

  boolean hasPending() {
    synchronized (gate) {
      return !outcomes.isEmpty();
    }
  }

  /**
   * Only finished outcomes are written; complete on a restored relay returns false for ids that
   * were still running.
   */
  String snapshot() {
    synchronized (gate) {
      try {
        JSONArray pending = new JSONArray();
        for (Outcome outcome : outcomes) {
          JSONObject item =
              new JSONObject()
                  .put("id", outcome.id)
                  .put("kind", outcome.kind);
          putNullable(item, "document", outcome.document);
          putNullable(item, "uri", outcome.uri);
          putNullable(item, "message", outcome.message);
          putNullable(item, "error", outcome.error);
          pending.put(item);
        }
        // nextId is stored so a restored relay keeps issuing ids above every saved outcome.
        return new JSONObject()
            .put("format", 1)
            .put("nextId", nextId)
            .put("outcomes", pending)
            .toString();
      } catch (JSONException exception) {
        throw new IllegalStateException("Cannot snapshot operation results", exception);
      }
    }
  }

  private static void putNullable(JSONObject object, String name, String value)
      throws JSONException {
    // Nulls are written as JSON null rather than omitted, because restore reads each key with get
    // and fails when one is missing.
    object.put(name, value == null ? JSONObject.NULL : value);
  }

  static OperationRelay restore(String snapshot) throws IOException {
    OperationRelay relay = new OperationRelay();
    // A null or empty snapshot gives an empty relay rather than an error.
    if (snapshot == null || snapshot.isEmpty()) {
      return relay;
    }
    try {
      JSONObject stored = new JSONObject(snapshot);
      if (stored.getInt("format") != 1) {
        throw new IOException("Unsupported operation result snapshot");
      }
      long nextId = stored.getLong("nextId");
      if (nextId < 0) {
        throw new IOException("Invalid operation sequence");
      }
      JSONArray pending = stored.getJSONArray("outcomes");
      HashSet<Long> identifiers = new HashSet<>();
      for (int i = 0; i < pending.length(); i++) {
        JSONObject item = pending.getJSONObject(i);
        long id = item.getLong("id");
        String kind = item.getString("kind");
        // Ids must be positive, unique and at most nextId, so ids later issued by begin cannot
        // collide; with nextId 7 only ids 1 to 7 are accepted.
        if (id <= 0 || id > nextId || !identifiers.add(id) || kind.isEmpty()) {
          throw new IOException("Invalid operation result");
        }
        relay.outcomes.addLast(
            new Outcome(
                id,
                kind,
                nullable(item, "document"),
                nullable(item, "uri"),
                nullable(item, "message"),
                nullable(item, "error")));
      }
      relay.nextId = nextId;
      return relay;
    } catch (JSONException | ClassCastException exception) {
      throw new IOException("Cannot restore operation results", exception);
    }
  }

  /**
   * Accepts only JSON null or a string; numbers and booleans throw instead of being turned into
   * text.
   */
  private static String nullable(JSONObject object, String name) throws JSONException {
    Object value = object.get(name);
    if (value == JSONObject.NULL) {
      return null;
    }
    if (!(value instanceof String)) {
      throw new JSONException("Invalid operation result text");
    }
    return (String) value;
  }
}
