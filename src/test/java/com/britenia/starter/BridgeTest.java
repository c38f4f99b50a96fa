/*
 * Robolectric tests of MainActivity's bridge to the page, run through PageDriver: they post
 * messages on the page's message port, call the WebView's client callbacks, press back, send
 * broadcasts and drive the activity lifecycle. Each test asserts what the app sends back, what it
 * starts, and the orientation and visibility it sets. The update tests set the installed package's
 * version and signer, have VideoHostStandIn serve a release description, and then step the main
 * looper and the page's JavaScript callbacks until a dialog is shown or the check ends without
 * one.
 */
package com.britenia.starter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;

import java.security.MessageDigest;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

public class BridgeTest extends PageDriver {
  /**
   * Starts as a non-null array, so the assertNull after a cancelled chooser proves the callback
   * really answered null.
   */
  Uri[] answered = { Uri.EMPTY };

  JSONObject fullscreen(boolean enabled, String mode) throws Exception {
    return post(new JSONObject().put("nativeAction", "setFullscreen").put("requestId", "f").put("enabled", enabled).put("mode", mode));
  }

  @Test public void pageChannelIsReplacedOnEveryPage() throws Exception {
    RoboWebMessagePort page = finishPage();
    page.postMessage(new WebMessage("{\"nativeAction\":\"capabilities\"}"));
    assertEquals(1, page.getReceivedMessages().size());
    // Starting a new page closes the first port pair, so the second message on the old port gets
    // no reply and the count stays 1.
    shadowOf(web).getWebViewClient().onPageStarted(web, "https://videohost.example/next", null);
    assertTrue(shadowOf(web).getCreatedPorts().get(0)[0].isClosed());
    page.postMessage(new WebMessage("{\"nativeAction\":\"capabilities\"}"));
    assertEquals(1, page.getReceivedMessages().size());
  }

  @Test public void downloadEnqueuesAnAuthenticatedRequest() throws Exception {
    post(new JSONObject().put("download", "abc").put("token", "t.1"));
    post(new JSONObject().put("download", "abc").put("token", "t.1").put("webm", true));
    // a/b is refused as an id, so only the first two posts reach DownloadManager; the webm flag
    // picks the .webm file name.
    post(new JSONObject().put("download", "a/b").put("token", "t.1"));
    ShadowDownloadManager downloads = shadowOf(context.getSystemService(DownloadManager.class));
    assertEquals(2, downloads.getRequestCount());
    ShadowDownloadManager.ShadowRequest mp4 = shadowOf(downloads.getRequest(0)), webm = shadowOf(downloads.getRequest(1));
    assertEquals("https://videohost.example/api/videos/abc/download", mp4.getUri().toString());
    assertTrue(mp4.getRequestHeaders().contains(new Pair<>("Authorization", "Bearer t.1")));
    assertTrue(mp4.getDestination().getPath().endsWith("/abc.mp4"));
    assertTrue(webm.getDestination().getPath().endsWith("/abc.webm"));
  }

  @Test public void capabilitiesAndPageFullscreen() throws Exception {
    JSONObject capabilities = post(new JSONObject().put("nativeAction", "capabilities").put("requestId", "c7"));
    assertEquals("c7", capabilities.getString("requestId"));
    JSONObject flags = capabilities.getJSONObject("result");
    assertTrue(flags.getBoolean("nativeUploadV1") && flags.getBoolean("thumbnailWarmV1") && flags.getBoolean("fullscreenV1"));

    assertTrue(fullscreen(true, "landscape").getJSONObject("result").getBoolean("enabled"));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    assertFalse(fullscreen(false, "landscape").getJSONObject("result").getBoolean("enabled"));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    // An unknown mode answers ok false instead of a result.
    assertFalse(fullscreen(true, "sideways").getBoolean("ok"));
  }

  @Test public void customViewAndBack() throws Exception {
    View video = new View(activity);
    boolean[] hidden = { false };
    // The custom view goes on top of root at MATCH_PARENT (-1), the WebView is hidden, and
    // landscape is forced; back calls the hide callback and undoes all three.
    shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
    assertEquals(video, root.getChildAt(root.getChildCount() - 1));
    assertEquals(-1, video.getLayoutParams().width);
    assertEquals(View.INVISIBLE, web.getVisibility());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    activity.onBackPressed();
    assertTrue(hidden[0]);
    assertEquals(-1, root.indexOfChild(video));
    assertEquals(View.VISIBLE, web.getVisibility());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

    fullscreen(true, "portrait");
    shadowOf(web).setCanGoBack(true);
    // With page fullscreen on, the first back press only leaves fullscreen, the second goes back
    // in history and pauses media through JavaScript, and the third, with no history left,
    // finishes the activity.
    activity.onBackPressed();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    assertEquals(0, shadowOf(web).getGoBackInvocations());
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("pause()"));
    shadowOf(web).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test public void fileChooserAnswersThePageOnEveryPath() {
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    chrome.onShowFileChooser(web, value -> answered = value, chooser("image/*"));
    Intent images = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, images.getAction());
    // Images use GET_CONTENT, and a cancelled result answers the page with null.
    shadowOf(activity).receiveResult(images, Activity.RESULT_CANCELED, null);
    assertNull(answered);

    chrome.onShowFileChooser(web, value -> answered = value, chooser("video/mp4"));
    Intent videos = shadowOf(activity).getNextStartedActivityForResult().intent;
    // Videos use OPEN_DOCUMENT and offer both mp4 and webm, although the page asked only for mp4.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, videos.getAction());
    assertArrayEquals(new String[] { "video/mp4", "video/webm" }, videos.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    Uri picked = Uri.parse("content://com.britenia.test.videos/v.mp4");
    shadowOf(activity).receiveResult(videos, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[] { picked }, answered);
  }

  @Test public void noisyAudioAndLifecyclePausePlayback() {
    activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("MMVPPlayerAudio.pauseAll('android')"));
    // The foreground flag is true while resumed and false after pause; ThumbnailWarmWorker.doWork
    // reads it before fetching anything.
    assertTrue(context.getSharedPreferences("mmvp_runtime", 0).getBoolean("foreground", false));
    controller.pause();
    assertFalse(context.getSharedPreferences("mmvp_runtime", 0).getBoolean("foreground", true));
    controller.resume();
    assertTrue(context.getSharedPreferences("mmvp_runtime", 0).getBoolean("foreground", false));
  }

  /** Runs the update check 8 s after resume with the page idle; returns the dialog it shows, if any. */
  AlertDialog updateDialog(byte[] releaseSigner, long versionCode, long minimumSupported) throws Exception {
    // The installed build is version 5 and signed with these bytes; a release signer with the same
    // bytes hashes to the same certificate_sha256.
    Signature installed = new Signature(new byte[] { 48, 1, 2, 3 });
    PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
    info.setLongVersionCode(5);
    info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
    shadowOf(info.signingInfo).setSignatures(new Signature[] { installed });
    StringBuilder sha = new StringBuilder();
    // The release's certificate is given as uppercase hex of SHA-256 over the signer bytes.
    for (byte value : MessageDigest.getInstance("SHA-256").digest(releaseSigner)) sha.append(String.format("%02X", value));
    startHost();
    host.release = new JSONObject().put("package_name", "com.britenia.media").put("version_name", "2.0").put("version_code", versionCode)
        .put("min_sdk", 26).put("certificate_sha256", sha).put("minimum_supported_code", minimumSupported)
        .put("bytes", 15_728_640).put("notes", "Faster uploads").toString();

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    ValueCallback<String> pageState = shadowOf(web).getLastEvaluatedJavascriptCallback();
    // The first JavaScript callback asks for the page's state; answering false lets the check go
    // on.
    pageState.onReceiveValue("false");
    // Waits until the mmvp-update-check thread has ended.
    await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("mmvp-update-check")));
    shadowOf(Looper.getMainLooper()).idle();
    // If no new JavaScript was run, no update was offered and null is returned; otherwise the page
    // is asked again before the dialog is shown.
    if (shadowOf(web).getLastEvaluatedJavascriptCallback() == pageState) return null;
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test public void newerSignedReleaseOffersAnOptionalUpdate() throws Exception {
    // Release 6 is newer than the installed 5, and the minimum of 1 is at or below 5, so the
    // dialog can be cancelled.
    AlertDialog dialog = updateDialog(new byte[] { 48, 1, 2, 3 }, 6, 1);
    assertTrue(dialog.isShowing());
    assertTrue(((ShadowDialog) Shadow.extract(dialog)).isCancelable());
    // 15,728,640 bytes is 15 × 1,048,576, shown as 15.0 MiB.
    assertTrue(((ShadowAlertDialog) Shadow.extract(dialog)).getMessage().toString().contains("15.0 MiB"));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://app-downloads.example/download", shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test public void releaseAboveTheMinimumSupportedCodeForcesTheUpdate() throws Exception {
    // A minimum supported code of 7 is above the installed 5, so the dialog cannot be cancelled.
    AlertDialog dialog = updateDialog(new byte[] { 48, 1, 2, 3 }, 8, 7);
    assertTrue(dialog.isShowing());
    assertFalse(((ShadowDialog) Shadow.extract(dialog)).isCancelable());
  }

  @Test public void releaseSignedByAnotherCertificateOffersNothing() throws Exception {
    // A different signer gives a different hash, so no dialog is shown even though the release was
    // fetched once.
    assertNull(updateDialog(new byte[] { 48, 9, 9, 9 }, 6, 1));
    assertEquals(1, host.releaseRequests.get());
  }
}
