/*
 * Drives a resumable upload independent of Android: it asks the remote for status and offset,
 * opens the source at that offset, sends chunks each confirmed by the server, reports progress and
 * then calls finish. Conditions needing user action raise PermanentFailure; other IOExceptions are
 * left for the caller to retry.
 */
package com.britenia.starter;

import java.io.IOException;
import java.io.InputStream;

/** Small state machine used by the Android worker. Dependencies are injected so
 * resume and failure decisions do not depend on Android. */
public final class ResumableTransfer {
  public interface Source { InputStream open(long offset) throws IOException; }

  public static final class State {
    public final String status;
    public final long offset;

    public State(String status, long offset) {
      this.status = status;
      this.offset = offset;
    }
  }

  public interface Remote {
    State query() throws IOException;

    /**
     * Sends a copied byte range and returns the offset confirmed by the server.
     */
    long send(long offset, byte[] bytes, int count) throws IOException;

    void finish() throws IOException;
  }

  public interface Observer {
    boolean stopped();

    void progress(long offset);
  }

  public static final class PermanentFailure extends IOException {
    public PermanentFailure(String message) { super(message); }
  }

  /**
   * Statuses meaning the server already holds the whole file; run then returns without sending or
   * calling finish.
   */
  public static boolean accepted(String status) {
    return status.equals("queued") || status.equals("processing") || status.equals("archive_queued")
      || status.equals("archiving") || status.equals("archive_pending") || status.equals("done");
  }

  public static void run(long size, int maxChunk, Source source, Remote remote, Observer observer)
      throws IOException {
    State initial = remote.query();
    if (accepted(initial.status)) return;
    if (!initial.status.equals("uploading")) throw new PermanentFailure("Upload requires attention: " + initial.status);
    long offset = initial.offset;
    // An offset equal to size is allowed: the loop is skipped and only finish runs.
    if (offset < 0 || offset > size) throw new PermanentFailure("Invalid server upload position");
    observer.progress(offset);
    try (InputStream input = source.open(offset)) {
      byte[] bytes = new byte[maxChunk];
      while (offset < size) {
        if (observer.stopped()) throw new IOException("Upload stopped");
        // Example: size 1000, maxChunk 256, offset 768 gives requested 232.
        int requested = (int) Math.min(maxChunk, size - offset);
        int count = 0;
        while (count < requested) {
          int read = input.read(bytes, count, requested - count);
          if (read < 0) throw new PermanentFailure("Source file changed or ended early");
          // A zero-length read is followed by a single-byte read so the loop always advances or
          // detects end of stream.
          if (read == 0) {
            int value = input.read();
            if (value < 0) throw new PermanentFailure("Source file changed or ended early");
            bytes[count++] = (byte) value;
          } else count += read;
        }
        long confirmed = remote.send(offset, bytes, count);
        // The server must confirm exactly offset plus count; any other value is a plain
        // IOException so the caller retries and re-queries the position.
        if (confirmed != offset + count) throw new IOException("Unexpected confirmed upload position");
        offset = confirmed;
        observer.progress(offset);
      }
    }
    // Checked again so a stopped run never finalises the upload.
    if (observer.stopped()) throw new IOException("Upload stopped");
    remote.finish();
  }

  private ResumableTransfer() {}
}
