/*
 * Drives video uploads from file pick to server: a ContentProvider serves generated files from a
 * temporary folder, pick() answers the page's file chooser with a content Uri, and startUpload
 * posts the page's action. Its reply id names the unique work "mmvp_upload_<id>". run() lets that
 * work go and waits for either a finished state or a re-enqueued retry, and job() reads the job
 * back through uploadStatus for a given token. The tests cover a full chunked send, refusals of
 * bad requests, the mapping of failures to job states, per-login pause, resume and cancel, and
 * logout cleanup.
 */
package com.britenia.starter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

public class UploadTest extends PageDriver {
  /**
   * Set by the chooser callback in pick(), so a test can check which Uris the page received.
   */
  Uri[] answered;

  /** Serves the video files of one folder as a document provider does. */
  public static final class VideoProvider extends ContentProvider {
    /**
     * Static because Robolectric builds the provider from its class and the instance cannot be
     * handed the folder.
     */
    static File folder;

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) {
      // The last path segment is the file name, so each Uri made by video() maps back to its file.
      File file = new File(folder, uri.getLastPathSegment());
      // Name, size and last-modified come from the file as it is now, so rewriting a file changes
      // what a later query reports.
      MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED });
      cursor.addRow(new Object[] { file.getName(), file.length(), file.lastModified() });
      return cursor;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /**
     * Every Uri is reported as video/mp4, and writes through insert, delete and update do nothing.
     */
    @Override public String getType(Uri uri) { return "video/mp4"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
  }

  /** A video file of that size and duration, as the provider offers it. */
  Uri video(String name, int size, long durationMs) throws Exception {
    // The folder is created and the provider registered on first use. A folder that no longer
    // exists also gets a fresh folder and registration.
    if (VideoProvider.folder == null || !VideoProvider.folder.exists()) {
      VideoProvider.folder = temp.newFolder("videos");
      Robolectric.setupContentProvider(VideoProvider.class, "com.britenia.test.videos");
    }
    byte[] bytes = new byte[size];
    // Seeding with the size gives equal sizes equal bytes, so rewriting h.mp4 at 1200 bytes
    // changes both its length and its content.
    new Random(size).nextBytes(bytes);
    Files.write(new File(VideoProvider.folder, name).toPath(), bytes);
    Uri uri = Uri.parse("content://com.britenia.test.videos/" + name);
    // The shadow retriever reports this duration for the Uri, and that is how the duration of a
    // video is set.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
    return uri;
  }

  /** Picks the video through the page's file chooser, as the user does. */
  void pick(Uri uri) {
    // The callback stores the chosen Uris in answered, and the chooser then starts an activity for
    // a result.
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> answered = value, chooser("video/mp4"));
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    // A RESULT_OK reply whose data is the Uri stands for the user choosing that file.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
  }

  JSONObject startUpload(Uri uri, String token, long size, String kind) throws Exception {
    pick(uri);
    // The declared size travels in the spec separately from the file, so a test can make it
    // disagree with the file's real length.
    return post(action("startUpload", token).put("spec", new JSONObject().put("size", size).put("title", "clip")
        .put("fields", new JSONObject().put("kind", kind))));
  }

  WorkInfo work(String localId) throws Exception {
    // get(0) assumes startUpload has already enqueued this id's work.
    return WorkManager.getInstance(context).getWorkInfosForUniqueWork("mmvp_upload_" + localId).get().get(0);
  }

  /** Lets the upload's work run now, as WorkManager does once a network is there, and waits for its outcome. */
  WorkInfo run(String localId) throws Exception {
    WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work(localId).getId());
    // && binds tighter than ||, so the wait ends on any finished state, or on ENQUEUED after at
    // least one attempt (a retry). Without the attempt count, the initial ENQUEUED state would end
    // the wait at once.
    await(() -> work(localId).getState().isFinished() || work(localId).getState() == WorkInfo.State.ENQUEUED && work(localId).getRunAttemptCount() > 0);
    return work(localId);
  }

  JSONObject job(String token, String localId) throws Exception {
    JSONArray jobs = post(action("uploadStatus", token)).getJSONObject("result").getJSONArray("jobs");
    // Returns null when the token's login does not list the id, which is how the test shows that
    // bob cannot see alice's job.
    for (int i = 0; i < jobs.length(); i++) if (jobs.getJSONObject(i).getString("id").equals(localId)) return jobs.getJSONObject(i);
    return null;
  }

  @Test public void uploadSendsTheFileInConfirmedChunks() throws Exception {
    startHost();
    Uri uri = video("a.mp4", 600_000, 60_000);
    JSONObject reply = startUpload(uri, alice, 600_000, "short");
    assertTrue(reply.toString(), reply.getBoolean("ok"));
    assertEquals(uri, answered[0]);
    String id = reply.getJSONObject("result").getString("id");
    assertEquals(WorkInfo.State.SUCCEEDED, run(id).getState());
    // The first job on a freshly started host is job1, and "processing" shows that the finish step
    // was accepted after all the chunks.
    assertEquals("processing", host.status("job1"));
    assertArrayEquals(Files.readAllBytes(new File(VideoProvider.folder, "a.mp4").toPath()), host.received("job1"));
    JSONObject job = job(alice, id);
    assertEquals("file_sent", job.getString("state"));
    // The offset equals the full 600,000 bytes.
    assertEquals(600_000, job.getLong("offset"));
    // Status entries must expose neither the token nor the Uri.
    assertFalse(job.has("token") || job.has("uri"));
    assertEquals(null, job(bob, id));
  }

  @Test public void startUploadRefusesWhatItCannotSend() throws Exception {
    // No host is started, so these refusals need no server. The file is 1000 bytes long and
    // 300,001 ms in duration.
    Uri uri = video("b.mp4", 1000, 300_001);
    // The declared 999 bytes do not match the file's 1000.
    assertFalse(startUpload(uri, alice, 999, "long").getBoolean("ok"));
    // Between this call and the next, only the kind changes: with this duration, short is refused
    // and long is accepted.
    assertFalse(startUpload(uri, alice, 1000, "short").getBoolean("ok"));
    assertTrue(startUpload(uri, alice, 1000, "long").getBoolean("ok"));
    // b.mp4's upload is still running, so a second one is refused.
    JSONObject second = startUpload(video("c.mp4", 1000, 1000), alice, 1000, "short");
    assertFalse(second.getBoolean("ok"));
    assertTrue(second.getString("error").contains("already running"));
  }

  @Test public void workerMapsServerAndNetworkFailures() throws Exception {
    startHost();
    // A token whose exp lies 60 s in the past ends the work FAILED with state needs_login.
    String expired = startedUpload(video("d.mp4", 1000, 1000), token("alice", System.currentTimeMillis() / 1000 - 60));
    assertEquals(WorkInfo.State.FAILED, run(expired).getState());
    assertEquals("needs_login", job(alice, expired).getString("state"));

    String changed = startedUpload(video("h.mp4", 1000, 1000), alice);
    // Rewriting the picked file after the start gives needs_file.
    video("h.mp4", 1200, 1000);
    assertEquals(WorkInfo.State.FAILED, run(changed).getState());
    assertEquals("needs_file", job(alice, changed).getString("state"));

    // With the server stopped, the work is retried: it is ENQUEUED after exactly one attempt, and
    // the job waits for the network.
    host.stop();
    host = null;
    String offline = startedUpload(video("e.mp4", 1000, 1000), alice);
    WorkInfo info = run(offline);
    assertEquals(WorkInfo.State.ENQUEUED, info.getState());
    assertEquals(1, info.getRunAttemptCount());
    assertEquals("waiting_network", job(alice, offline).getString("state"));
  }

  String startedUpload(Uri uri, String token) throws Exception {
    JSONObject reply = startUpload(uri, token, 1000, "short");
    assertTrue(reply.toString(), reply.getBoolean("ok"));
    return reply.getJSONObject("result").getString("id");
  }

  @Test public void pauseResumeAndCancelOneUpload() throws Exception {
    startHost();
    String id = startedUpload(video("f.mp4", 1000, 1000), alice);
    assertTrue(post(action("pause", alice).put("id", id)).getBoolean("ok"));
    assertEquals("paused", job(alice, id).getString("state"));
    await(() -> work(id).getState() == WorkInfo.State.CANCELLED);

    // A token for the same login that expires in an hour lets the paused job resume.
    String renewed = token("alice", System.currentTimeMillis() / 1000 + 3600);
    assertTrue(post(action("resume", renewed).put("id", id)).getBoolean("ok"));
    assertEquals(WorkInfo.State.SUCCEEDED, run(id).getState());
    assertEquals("file_sent", job(alice, id).getString("state"));

    // bob cannot cancel alice's job, but a token for alice can.
    assertFalse(post(action("cancel", bob).put("id", id)).getBoolean("ok"));
    assertTrue(post(action("cancel", renewed).put("id", id)).getBoolean("ok"));
    assertEquals("cancelled", job(alice, id).getString("state"));
    // The host hears of the cancel asynchronously, so the test waits for it.
    await(() -> "cancelled".equals(host.status("job1")));
  }

  @Test public void logoutCancelsTheAccountsUploads() throws Exception {
    String mine = startedUpload(video("g.mp4", 1000, 1000), alice);
    assertTrue(post(action("logout", alice)).getBoolean("ok"));
    assertEquals("cancelled", job(alice, mine).getString("state"));
    // The stored record keeps no token after logout.
    assertFalse(new TransferStore(context).get(mine).has("token"));
    await(() -> work(mine).getState() == WorkInfo.State.CANCELLED);
    // Logout also releases every persisted Uri permission.
    assertTrue(context.getContentResolver().getPersistedUriPermissions().isEmpty());
  }
}
