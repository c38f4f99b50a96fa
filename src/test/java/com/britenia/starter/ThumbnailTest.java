/*
 * Checks that turning thumbnail warming on through the page's configureCache action enqueues the
 * unique work "mmvp_thumbnail_warm", and that once it has run, the WebViewClient answers thumbnail
 * requests for the trusted origin with the warmed bytes. warm() enables the setting, marks the
 * work's constraints met and waits for the finished run to be rescheduled. intercept() then asks
 * the WebViewClient directly. The tests cover serving and the per-login cache flag, emptying and
 * cancelling on turn-off or logout, and skipping the fetch while the activity is in the
 * foreground.
 */
package com.britenia.starter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class ThumbnailTest extends PageDriver {
  /**
   * The two contents differ in both bytes and length (3 and 4), so serving one file under the
   * other's name fails the array comparison.
   */
  final byte[] first = { 1, 2, 3 }, second = { 4, 5, 6, 7 };

  WorkInfo warming() throws Exception {
    // get(0) only works once configureCache has enabled warming; before that the unique work has
    // no WorkInfo.
    return WorkManager.getInstance(context).getWorkInfosForUniqueWork("mmvp_thumbnail_warm").get().get(0);
  }

  /** Turns warming on as the page does and lets one scheduled run go through. */
  void warm() throws Exception {
    assertTrue(post(action("configureCache", alice).put("enabled", true)).getBoolean("ok"));
    WorkInfo before = warming();
    // The test driver runs the enqueued work only after its constraints are marked met.
    WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(before.getId());
    // Once run, the work waits for its next period.
    await(() -> {
      WorkInfo now = warming();
      // The wait ends only after a run has rescheduled: with the earlier run at T, the next time
      // must be past T + 3,600,000 ms. A plain ENQUEUED check would already hold before the run.
      return now.getState() == WorkInfo.State.ENQUEUED && now.getNextScheduleTimeMillis() != Long.MAX_VALUE
          && now.getNextScheduleTimeMillis() > before.getNextScheduleTimeMillis() + 3_600_000L;
    });
  }

  /** What the WebView gets for a GET of that path on the trusted origin. */
  WebResourceResponse intercept(String path) {
    // A null result means nothing is served for that path, and the tests rely on it.
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("https://videohost.example" + path, false, false));
  }

  void serveTwoThumbnails() throws Exception {
    startHost();
    Files.write(new File(host.thumbnails, "a.jpg").toPath(), first);
    Files.write(new File(host.thumbnails, "b.jpg").toPath(), second);
    // Pausing puts the activity in the background; noFetchWhileTheAppIsInTheForeground resumes it
    // to show warming skips the fetch then.
    controller.pause();
  }

  @Test public void warmedThumbnailsAreServedFromTheCache() throws Exception {
    serveTwoThumbnails();
    warm();
    WebResourceResponse response = intercept("/thumbnails/b.jpg");
    assertEquals("image/jpeg", response.getMimeType());
    assertArrayEquals(second, response.getData().readAllBytes());
    assertArrayEquals(first, intercept("/thumbnails/a.jpg").getData().readAllBytes());
    // c.jpg was never written, so no response is expected.
    assertNull(intercept("/thumbnails/c.jpg"));
    assertTrue(post(action("uploadStatus", alice)).getJSONObject("result").getBoolean("cacheEnabled"));
    // The cache flag belongs to the login that set it, so bob sees false.
    assertFalse(post(action("uploadStatus", bob)).getJSONObject("result").getBoolean("cacheEnabled"));
  }

  @Test public void turningWarmingOffOrLoggingOutLeavesNothingServed() throws Exception {
    serveTwoThumbnails();
    warm();
    assertTrue(post(action("configureCache", alice).put("enabled", false)).getBoolean("ok"));
    assertNull(intercept("/thumbnails/a.jpg"));
    await(() -> warming().getState() == WorkInfo.State.CANCELLED);

    // Warming is enabled and run again so that logout is tested against a filled cache.
    warm();
    assertTrue(post(action("logout", alice)).getBoolean("ok"));
    assertNull(intercept("/thumbnails/a.jpg"));
    await(() -> warming().getState() == WorkInfo.State.CANCELLED);
  }

  @Test public void noFetchWhileTheAppIsInTheForeground() throws Exception {
    serveTwoThumbnails();
    controller.resume();
    warm();
    assertNull(intercept("/thumbnails/a.jpg"));
  }
}
