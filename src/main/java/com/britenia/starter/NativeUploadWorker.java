/*
 * Runs one background upload described by the TransferStore record named by the "localId" input.
 * It first checks that the record still belongs to this work run and that the chosen file is
 * unchanged. It then moves to the foreground with a notification and creates the remote upload job
 * once. Sending is handed to ResumableTransfer.run through an anonymous Remote that maps query,
 * send and finish onto TransferHttp calls. Progress and the outcome are written back to the store,
 * each failure kind becomes a stored state plus a success, failure or retry result, and the shared
 * TransferHttp is disconnected both in finally and in onStopped.
 */
package com.britenia.starter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;

import androidx.work.ForegroundInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public final class NativeUploadWorker extends Worker {
  private final TransferHttp http = new TransferHttp();
  /**
   * Key of this upload's record in TransferStore, taken from the work input data.
   */
  private final String localId;

  public NativeUploadWorker(Context context, WorkerParameters parameters) {
    super(context, parameters);
    localId = parameters.getInputData().getString("localId");
  }

  @Override
  public Result doWork() {
    TransferStore store = new TransferStore(getApplicationContext());
    try {
      JSONObject record = store.get(localId);
      // A missing or cancelled record ends the work with no retry; a record already marked
      // "file_sent" reports success, so a rerun after completion sends nothing.
      if (record == null || record.optString("state").equals("cancelled")) return Result.failure();
      if (record.optString("state").equals("file_sent")) return Result.success();
      // The stored workId must equal this run's id, so a run whose record was taken over by
      // another work request gives up instead of uploading alongside it.
      if (!record.has("token") || !record.optString("workId").equals(getId().toString())) return Result.failure();
      String token = record.getString("token");
      Uri uri = Uri.parse(record.getString("uri"));
      JSONObject spec = record.getJSONObject("spec");
      long length = spec.getLong("size");
      JSONObject current;
      try {
        // Any exception while reading the current metadata is treated as the file being
        // unreachable.
        current = NativeTransfers.metadata(getApplicationContext(), uri);
      } catch (Exception missing) {
        store.update(localId, "needs_file", "Original file unavailable; select it again"); return Result.failure();
      }
      long modified = spec.optLong("modified");
      long currentModified = current.optLong("modified");
      // A size mismatch always blocks; modified times are compared only when both are positive, so
      // spec modified 1000 with current 0 still passes.
      if (current.getLong("size") != length || (modified > 0 && currentModified > 0 && modified != currentModified)) {
        store.update(localId, "needs_file", "Original file changed; select it again"); return Result.failure();
      }
      // Blocks until the foreground notification is in place before any network call; the
      // notification starts from the stored offset.
      setForegroundAsync(foreground(record.optLong("offset"), length)).get();
      store.update(localId, "uploading", "");
      // The remote job is created only when no serverId is stored; the new id is copied into the
      // local record so the read below finds it on both paths, and if the store refuses it or the
      // work was stopped, the run fails before sending.
      if (!record.has("serverId")) {
        JSONObject created = http.json("/api/upload-jobs", "POST", token, spec);
        String remoteId = TransferHttp.safeId(created.getString("id"));
        if (isStopped() || !store.serverId(localId, getId().toString(), remoteId)) return Result.failure();
        record.put("serverId", remoteId);
      }
      String remoteId = record.getString("serverId");
      // Single-element array so the anonymous observer can update the time of the last progress
      // write.
      long[] lastProgress = new long[] { 0 };
      // Every error from TransferHttp goes through io, so non-IO exceptions reach run as
      // IOException with the cause attached.
      ResumableTransfer.Remote remote = new ResumableTransfer.Remote() {
        public ResumableTransfer.State query() throws IOException { try {
          JSONObject state = http.json("/api/upload-jobs/" + remoteId, "GET", token, null);
          return new ResumableTransfer.State(state.getString("status"), state.getLong("offset"));
        } catch (Exception e) { throw io(e); } }
        public long send(long offset, byte[] data, int count) throws IOException { try {
          return http.chunk(remoteId, offset, token, data, count).getLong("offset");
        } catch (Exception e) { throw io(e); } }
        public void finish() throws IOException { try { http.json("/api/upload-jobs/" + remoteId + "/finish", "POST", token, new JSONObject()); }
        catch (Exception e) { throw io(e); } }
      };
      // Chunk shrinks with each retry attempt, down to 8 KiB
      int chunkSize = Math.max(8192, 262144 >> Math.min(5, getRunAttemptCount()));
      // Chunk size by attempt count: 0 gives 262144, 2 gives 65536, 5 or more gives 8192; openAt
      // reopens the file positioned at whatever offset the server reports.
      ResumableTransfer.run(length, chunkSize, offset -> openAt(getApplicationContext(), uri, offset), remote, new ResumableTransfer.Observer() {
        public boolean stopped() { return isStopped(); }
        public void progress(long offset) {
          long now = System.currentTimeMillis();
          // Progress writes are throttled to about one per second, but the final offset equal to
          // length always passes.
          if (now - lastProgress[0] < 1000 && offset < length) return;
          lastProgress[0] = System.currentTimeMillis();
          // The notification is refreshed only when store.progress returns true; exceptions are
          // swallowed so a failed progress write never aborts the transfer.
          try { if (store.progress(localId, getId().toString(), offset)) setForegroundAsync(foreground(offset, length)); }
          catch (Exception ignore) {}
        }
      });
      // Reached only after run returned, meaning finish was called or the server already held the
      // whole file.
      store.completed(localId, getId().toString(), length);
      NativeTransfers.releaseIfUnused(getApplicationContext(), uri);
      return Result.success();
    } catch (TransferHttp.ApiError error) {
      try {
        // 401/403 need a new sign-in, 507 and unlisted statuses fail permanently, and 408, 409,
        // 429 and any 5xx are the only ones returning retry; all other branches fall through to
        // failure.
        if (error.status == 401 || error.status == 403) store.update(localId, "needs_login", "Sign in again to resume");
        else if (error.status == 507) store.update(localId, "failed", "VPS storage is full; free space before resuming");
        else if (error.status == 408 || error.status == 409 || error.status == 429 || error.status >= 500) {
          store.update(localId, "waiting_network", "Will retry when allowed");
          return Result.retry();
        }
        else store.update(localId, "failed", "Server rejected upload (" + error.status + ")");
      } catch (Exception ignore) {}
      return Result.failure();
    } catch (ResumableTransfer.PermanentFailure error) {
      // The PermanentFailure message from run becomes the stored error text.
      try { store.update(localId, "failed", error.getMessage()); } catch (Exception ignore) {}
      return Result.failure();
    } catch (FileNotFoundException error) {
      try { store.update(localId, "needs_file", "Original file unavailable; select it again"); } catch (Exception ignore) {}
      return Result.failure();
    } catch (SecurityException error) {
      try { store.update(localId, "needs_file", "Select the original file again"); } catch (Exception ignore) {}
      return Result.failure();
    } catch (Exception ignored) {
      // Any other exception is treated as transient; the state is not overwritten when stopped,
      // leaving that to onStopped.
      try { if (!isStopped()) store.update(localId, "waiting_network", "Waiting for connection; progress retained"); } catch (Exception ignore) {}
      return Result.retry();
    } finally { http.disconnect(); }
  }

  @Override public void onStopped() {
    // Disconnecting aborts a request that may be blocking doWork.
    http.disconnect();
    try {
      TransferStore store = new TransferStore(getApplicationContext());
      JSONObject record = store.get(localId);
      // Only rewrites the state when this run still owns the record and it is still uploading, so
      // cancelled or finished records keep their state.
      if (record != null && record.optString("workId").equals(getId().toString()) && record.optString("state").equals("uploading"))
        store.update(localId, "waiting_network", "Paused by Android or user; open upload list to resume");
    } catch (Exception ignore) {}
  }

  /**
   * The Pause action cancels this work request through WorkManager; on API 29 and later the
   * foreground info carries the data-sync service type.
   */
  private ForegroundInfo foreground(long offset, long size) {
    Context context = getApplicationContext();
    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
      .createNotificationChannel(new NotificationChannel("mmvp_upload", "MMVP uploads", NotificationManager.IMPORTANCE_LOW));
    PendingIntent open = PendingIntent.getActivity(context, 0,
      new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new Notification.Builder(context, "mmvp_upload")
      .setSmallIcon(android.R.drawable.stat_sys_upload)
      .setContentTitle("MMVP video upload")
      .setContentText("Sending video file · continues in background")
      .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true).setProgress(100, size > 0 ? (int) (offset * 100 / size) : 0, size <= 0)
      .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause,
        "Pause", WorkManager.getInstance(context).createCancelPendingIntent(getId())).build()).build();
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
      ? new ForegroundInfo(3101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
      : new ForegroundInfo(3101, notification);
  }

  /**
   * IOExceptions pass through unchanged; anything else is wrapped with the original as cause.
   */
  private static IOException io(Exception error) { return error instanceof IOException ? (IOException) error
    : new IOException("Upload protocol error", error); }

  /**
   * skip may return 0 without end of stream, so one byte is read to tell the two apart: skip
   * returning 0 then read giving a byte advances skipped by 1. The stream is closed on failure and
   * owned by the caller on success.
   */
  private static InputStream openAt(Context context, Uri uri, long offset) throws IOException {
    InputStream input = context.getContentResolver().openInputStream(uri);
    if (input == null) throw new IOException("Select the original file again");
    long skipped = 0;
    try { while (skipped < offset) {
      long count = input.skip(offset - skipped);
      if (count <= 0) {
        if (input.read() < 0) throw new IOException("Source ended early");
        count = 1;
      }
      skipped += count;
    } } catch (IOException error) { input.close(); throw error; }
    return input;
  }
}
