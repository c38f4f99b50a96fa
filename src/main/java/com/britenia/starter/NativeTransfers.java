/*
 * Checks a picked video and schedules its background upload through WorkManager. It keeps one
 * record per upload in TransferStore, and the pause, resume, cancel and logout paths read and
 * rewrite that record. start checks the token, that no other upload is active, the file size and
 * the duration, then takes a persistent read grant and passes a new record to enqueue. action and
 * logout save a record's new state before cancelling its unique work. releaseIfUnused drops the
 * read grant once no stored record uses that URI. start and action are synchronized so no two
 * starts or resumes can both pass the active check.
 */
package com.britenia.starter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeTransfers {
  /**
   * Reads size, name and last-modified time from the provider's first row and accepts only content
   * URIs. A missing or non-positive size is rejected because start compares this size with spec. A
   * missing name becomes "video.mp4" and a missing modified time becomes 0.
   */
  public static JSONObject metadata(Context context, Uri source) throws Exception {
    if (source == null || !"content".equals(source.getScheme())) throw new Exception("Select a video from device storage");
    try (Cursor cursor = context.getContentResolver().query(source, null, null, null, null)) {
      if (cursor == null || !cursor.moveToFirst()) throw new Exception("Video file unavailable");
      int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
      int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
      int modifiedIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
      long size = sizeIndex >= 0 && !cursor.isNull(sizeIndex) ? cursor.getLong(sizeIndex) : -1;
      if (size <= 0) throw new Exception("Choose a local video with a known file size");
      return new JSONObject()
        .put("size", size)
        .put("name", nameIndex >= 0 ? cursor.getString(nameIndex) : "video.mp4")
        .put("modified", modifiedIndex >= 0 && !cursor.isNull(modifiedIndex) ? cursor.getLong(modifiedIndex) : 0L);
    }
  }

  /**
   * The worker receives only localId, so the record is stored with the new work id before
   * scheduling. REPLACE lets a resume of the same localId supersede any earlier request. The
   * account tag lets logout cancel all of one owner's work. Waiting on getResult surfaces a
   * scheduling failure, which marks the record failed and then rethrows.
   */
  private static void enqueue(Context context, String localId, JSONObject record) throws Exception {
    OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(NativeUploadWorker.class)
      .setInputData(new Data.Builder().putString("localId", localId).build())
      .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
      .addTag("mmvp_upload")
      .addTag("account_" + record.getString("owner")).build();
    record.put("workId", work.getId().toString()).put("state", "queued").put("userPaused", false);
    new TransferStore(context).put(localId, record);
    try {
      WorkManager.getInstance(context).enqueueUniqueWork("mmvp_upload_" + localId, ExistingWorkPolicy.REPLACE, work).getResult().get();
    } catch (Exception error) {
      new TransferStore(context).update(localId, "failed", "Could not schedule upload; retry from the upload list");
      throw error;
    }
  }

  public static synchronized String start(Context context, Uri source, String token, JSONObject spec) throws Exception {
    if (!token.matches("[A-Za-z0-9_.-]{1,512}")) throw new Exception("Sign in again");
    TransferStore store = new TransferStore(context);
    if (store.active()) throw new Exception("An upload is already running; pause or finish it first");
    JSONObject meta = metadata(context, source);
    if (meta.getLong("size") != spec.getLong("size")) throw new Exception("Select the same original file again");
    String kind = spec.getJSONObject("fields").getString("kind");
    // The "short" kind is capped at 400,000,000 bytes, and every other kind at 2,000,000,000
    // bytes.
    long sizeLimit = kind.equals("short") ? 400_000_000L : 2_000_000_000L;
    if (meta.getLong("size") > sizeLimit) throw new Exception(kind.equals("long") ? "Video exceeds 2 GB and cannot be uploaded" : "Short video exceeds 400 MB");
    long durationMs;
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(context, source);
      String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      if (value == null) throw new Exception("Cannot verify video duration; choose another file");
      // The duration is a string in milliseconds, and parseLong throws if it is not numeric. The
      // finally block releases the retriever on every path.
      durationMs = Long.parseLong(value);
    } finally {
      retriever.release();
    }
    if (durationMs <= 0) throw new Exception("Cannot verify video duration");
    // 3 * 60 * 60 * 1000 = 10,800,000 ms for long videos. Short videos are capped at 300,000 ms,
    // which is 5 minutes.
    if (kind.equals("long") && durationMs > 3L * 60 * 60 * 1000) throw new Exception("Video exceeds 3 hours and cannot be uploaded");
    if (kind.equals("short") && durationMs > 300_000L) throw new Exception("Short video exceeds 5 minutes");
    // Stored as fractional seconds, so 90,500 ms becomes 90.5.
    spec.put("duration_seconds", durationMs / 1000.0);
    spec.put("modified", meta.getLong("modified"));
    // The persistable grant keeps the URI readable for queued work beyond the current session.
    // releaseIfUnused gives it back.
    context.getContentResolver().takePersistableUriPermission(source, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    String localId = UUID.randomUUID().toString();
    JSONObject record = new JSONObject()
      .put("uri", source.toString())
      .put("token", token)
      .put("owner", TransferStore.account(token))
      .put("spec", spec)
      .put("state", "queued")
      .put("offset", 0);
    enqueue(context, localId, record);
    return localId;
  }

  public static synchronized void action(Context context, String id, String token, String action) throws Exception {
    TransferStore store = new TransferStore(context);
    JSONObject record = store.get(id);
    // A missing record gets the same message as a record owned by another account.
    if (record == null || !TransferStore.account(token).equals(record.optString("owner"))) throw new Exception("Upload belongs to another login");
    if (action.equals("resume")) {
      // A resume stores the caller's current token and re-enqueues under the same id. enqueue
      // resets state to queued and userPaused to false, and the stored offset is kept.
      if (store.activeOther(id)) throw new Exception("Another upload is still active");
      record.put("token", token);
      enqueue(context, id, record);
      return;
    }
    // Any action other than resume or cancel is treated as pause. The record is saved before the
    // work is cancelled.
    record.put("userPaused", true).put("state", action.equals("cancel") ? "cancelled" : "paused").put("detail", action.equals("cancel") ? "Cancelled" : "Paused");
    store.put(id, record);
    WorkManager.getInstance(context).cancelUniqueWork("mmvp_upload_" + id);
    // Only cancel gives up the read grant, so a paused upload can still read its file on resume.
    if (action.equals("cancel")) releaseIfUnused(context, Uri.parse(record.getString("uri")));
    // Tell the server about the cancellation in the background; failures are ignored.
    if (action.equals("cancel") && record.has("serverId")) new Thread(() -> {
      try {
        new TransferHttp().json("/api/upload-jobs/" + TransferHttp.safeId(record.getString("serverId")), "DELETE", token, null);
      } catch (Exception ignored) {}
    }, "mmvp-cancel").start();
  }

  /**
   * Cancels all work tagged with this owner. It strips the token from each of the owner's records,
   * marks them cancelled and releases their URIs. Finally it turns off thumbnail warming.
   */
  public static void logout(Context context, String token) throws Exception {
    TransferStore store = new TransferStore(context);
    String owner = TransferStore.account(token);
    WorkManager.getInstance(context).cancelAllWorkByTag("account_" + owner);
    JSONArray jobs = store.jobs(owner);
    for (int i = 0; i < jobs.length(); i++) {
      String id = jobs.getJSONObject(i).getString("id");
      JSONObject record = store.get(id);
      record.remove("token");
      record.put("state", "cancelled");
      store.put(id, record);
      releaseIfUnused(context, Uri.parse(record.getString("uri")));
    }
    ThumbnailWarmWorker.configure(context, false, "");
  }

  /**
   * Any error is swallowed, for example when no grant is held for the URI.
   */
  public static void releaseIfUnused(Context context, Uri source) {
    try {
      if (!new TransferStore(context).uriInUse(source.toString())) {
        context.getContentResolver().releasePersistableUriPermission(source, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
    } catch (Exception ignored) {}
  }

  /**
   * Only static methods are used, so no instance is ever created.
   */
  private NativeTransfers() {}
}
