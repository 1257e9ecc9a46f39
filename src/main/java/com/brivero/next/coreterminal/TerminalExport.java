/*
 * Runs terminal history exports on one daemon worker thread, and lets only one job be unfinished
 * at a time. start checks the state under the object lock, records a new Job as current, asks the
 * session for a snapshot future and queues run. run waits for the snapshot while polling for
 * cancellation, writes it to a temporary file in the cache directory and syncs it, then hands that
 * file to a Destination to publish. Job is the state shared across threads: the worker writes
 * progress, stats, failure and done into volatile fields, callers poll those fields, and callers
 * cancel the job through it. close blocks new starts and cancels the job that is running.
 */
package com.brivero.next.coreterminal;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/** Runs history exports one at a time on a single background worker. */
public final class TerminalExport implements AutoCloseable {
  @FunctionalInterface
  public interface Destination {
    /**
     * Receives the synced staged file and returns the location that is stored in job.location. run
     * deletes the staged file as soon as publish returns or throws, so publish must finish using
     * the file before then.
     */
    String publish(File staged, Job job) throws IOException;
  }

  @FunctionalInterface
  public interface Destinations {
    /**
     * Consulted only when start was given a null destination, and only after the file has been
     * fully written.
     */
    Destination resolve(HistoryExport.Request request) throws IOException;
  }

  public static final class Job implements HistoryExport.Progress {
    public volatile long completedRows;
    public volatile long totalRows;
    public volatile boolean done;
    public volatile boolean publishing;
    public volatile String location;
    public volatile HistoryExport.Stats stats;
    public volatile HistoryExport.Failure failure;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * The 30-minute limit is counted from when the job is created, not from when the worker picks
     * it up.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(30);
    /**
     * Long.MAX_VALUE means no lease limit until renewLease sets a nanoTime bound.
     */
    private volatile long lease = Long.MAX_VALUE;

    public void cancel() { cancelled.set(true); }

    void renewLease(long until) { lease = until; }

    @Override
    public void check() throws HistoryExport.Failure {
      if (cancelled.get() || Thread.currentThread().isInterrupted()
          || System.nanoTime() > deadline || System.nanoTime() > lease) {
        throw new HistoryExport.Failure("CANCELLED", 1);
      }
    }

    @Override
    public void rows(long completed, long total) {
      completedRows = completed;
      totalRows = total;
    }
  }

  private final File cache;
  private final Supplier<TerminalSession> sessions;
  private final Destinations destinations;
  private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
    var thread = new Thread(runnable, "Brivero-export");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Volatile so that current() can read it without taking the lock.
   */
  private volatile Job current;
  /**
   * Guarded by the object lock, because start and close are both synchronized.
   */
  private boolean closed;

  public TerminalExport(File cache, Supplier<TerminalSession> sessions, Destinations destinations) {
    this.cache = cache;
    this.sessions = sessions;
    this.destinations = destinations;
  }

  public Job current() { return current; }

  public synchronized Job start(HistoryExport.Request request, Destination destination)
      throws HistoryExport.Failure {
    return start(sessions.get(), request, destination);
  }

  public synchronized Job start(TerminalSession source, HistoryExport.Request request,
      Destination destination) throws HistoryExport.Failure {
    if (closed) throw new HistoryExport.Failure("APP_NOT_RUNNING", 5);
    // A job that is done is simply replaced, and only an unfinished one blocks a new start.
    if (current != null && !current.done) throw new HistoryExport.Failure("BUSY", 4);
    if (source == null) throw new HistoryExport.Failure("SOURCE_CHANGED", 1);
    var job = new Job();
    current = job;
    var snapshot = source.exportSnapshot();
    // The snapshot future is requested on the calling thread, before the job is queued to the
    // worker.
    worker.execute(() -> run(job, snapshot, request, destination));
    return job;
  }

  private void run(Job job, CompletableFuture<HistoryExport.Snapshot> snapshotFuture,
      HistoryExport.Request request, Destination destination) {
    File staged = null;
    try {
      HistoryExport.Snapshot snapshot;
      // Each wait lasts at most 100 ms, so check runs between waits. An ExecutionException from
      // get falls through to the catch below.
      while (true) {
        job.check();
        try {
          snapshot = snapshotFuture.get(100, TimeUnit.MILLISECONDS);
          break;
        } catch (TimeoutException ignored) {
          // Keep polling so cancellation is noticed while the snapshot is pending.
        }
      }
      // The directory is created only when it is missing, and a failure to create it is reported
      // as EXPORT_FAILED.
      if (!cache.isDirectory() && !cache.mkdirs()) throw new IOException("export cache");
      staged = File.createTempFile("history-", ".txt", cache);
      // Close and sync the temporary file before the destination becomes visible.
      try (var output = new FileOutputStream(staged); var buffered = new BufferedOutputStream(output, 32768)) {
        job.stats = HistoryExport.write(snapshot, request, buffered, job);
        buffered.flush();
        output.getFD().sync();
      }
      // Checking again here means a cancel that arrives during the last rows stops the job before
      // anything is published.
      job.check();
      // Lets the UI switch from the row counts to the publishing message.
      job.publishing = true;
      var resolved = destination == null ? destinations.resolve(request) : destination;
      job.location = resolved.publish(staged, job);
    } catch (Exception error) {
      // An ExecutionException is unwrapped so that a Failure or permission error thrown while
      // building the snapshot is classified by its own type.
      var cause = error instanceof ExecutionException ? error.getCause() : error;
      boolean denied = cause instanceof SecurityException
          || cause instanceof AccessDeniedException;
      // For example, an AccessDeniedException from publish becomes PERMISSION_REQUIRED, a failed
      // mkdirs becomes EXPORT_FAILED, and a CANCELLED Failure from check is kept unchanged.
      job.failure = cause instanceof HistoryExport.Failure ? (HistoryExport.Failure) cause
          : new HistoryExport.Failure(denied ? "PERMISSION_REQUIRED" : "EXPORT_FAILED",
              denied ? 3 : 1);
      // Restores the interrupt flag that was cleared when get threw.
      if (error instanceof InterruptedException) Thread.currentThread().interrupt();
    } catch (OutOfMemoryError memory) {
      job.failure = new HistoryExport.Failure("EXPORT_FAILED", 1);
    } finally {
      // This stops a snapshot that is still pending when the job ends early, and has no effect on
      // a future that has already completed.
      snapshotFuture.cancel(false);
      if (staged != null) {
        // The staged copy is removed whether the job succeeded or failed, and any error while
        // deleting it is ignored.
        try { Files.deleteIfExists(staged.toPath()); } catch (IOException ignored) {}
      }
      // done is written last, so a reader that sees it as true also sees the failure or location
      // written before it.
      job.done = true;
    }
  }

  @Override
  public synchronized void close() {
    // After this, start throws APP_NOT_RUNNING. shutdown lets the queued task run on, and the
    // cancelled job stops at its next check.
    closed = true;
    if (current != null && !current.done) current.cancel();
    worker.shutdown();
  }
}
