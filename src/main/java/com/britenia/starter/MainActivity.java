/*
 * Hosts one WebView held to a single HTTPS origin and bridges that page to native features. Every
 * navigation, intercepted request and channel message is checked by comparing originOf with
 * trustedOrigin, and an off-origin main-frame load brings up a failure panel with a retry button.
 * After each allowed page finishes, a fresh WebMessage channel is posted to it. The native end of
 * that channel enqueues authenticated downloads, or routes nativeAction requests to the transfer,
 * cache and fullscreen helpers and replies on the same port. Fullscreen state is shared by the
 * HTML5 custom view, the setFullscreen message, back handling and page changes.
 */
package com.britenia.starter;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Compared as an exact string with originOf output, so it must stay in that normalized form:
   * lowercase host, no trailing slash, no default port.
   */
  private static final String trustedOrigin = "https://videohost.example";
  /**
   * Request code that ties onActivityResult back to the pending file chooser callback.
   */
  private static final int FILE_REQUEST = 220;
  private WebView web;
  private FrameLayout root;
  private LinearLayout failure;
  private View fullscreen;
  private WebChromeClient.CustomViewCallback fullscreenCallback;
  /**
   * Pending page callback from onShowFileChooser; every path answers it (null on cancel,
   * replacement, failure or destroy) and then clears it.
   */
  private ValueCallback<Uri[]> fileCallback;
  private boolean receiverRegistered = false, choosingUploadVideo = false;
  /**
   * Video document picked for upload whose read permission was persisted; NativeTransfers.start
   * reads it on the next startUpload message, and it is reset to null when a new video chooser
   * opens or the permission cannot be kept.
   */
  private Uri selectedUploadUri;
  private AppUpdateChecker updates;
  /**
   * Native end of the current page's channel; it is replaced on every attach and closed on every
   * page start, so a message from an older port fails the identity check in onMessage.
   */
  private WebMessagePort downloadPort;
  /**
   * Pauses web playback when audio output is about to become noisy, such as headphones being
   * unplugged.
   */
  private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) pauseWebPlayback();
    }
  };

  /**
   * Normalizes a URI to its HTTPS origin string. For example, an upper-case host with port 443
   * becomes the lowercase host with no port, while port 8443 keeps a ":8443" suffix.
   */
  private static String originOf(Uri uri) {
    // Accept only HTTPS URIs with a plain host and no userinfo; anything else yields null.
    if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
        || uri.getHost().isEmpty() || uri.getUserInfo() != null) return null;
    String host = uri.getHost().toLowerCase(Locale.ROOT);
    // Rejects hosts with any character outside lowercase letters, digits, dots and hyphens, and
    // hosts with an empty label between two dots.
    if (!host.matches("[a-z0-9.-]+") || host.contains("..")) return null;
    int port = uri.getPort();
    // -1 means the URI has no port; 0, values below -1 and values above 65535 are rejected.
    if (port < -1 || port > 65535 || port == 0) return null;
    // 443 is dropped so explicit and implicit default ports produce the same origin string.
    return "https://" + host + (port == -1 || port == 443 ? "" : ":" + port);
  }
  private boolean allowed(Uri uri) {
    return trustedOrigin.equals(originOf(uri));
  }
  /**
   * Returns true to cancel the WebView load. Allowed-origin URIs load in place. Everything else is
   * blocked, and only a user-gesture navigation to the t.me origin with a payment-shaped path is
   * also handed to an external app.
   */
  private boolean routeNavigation(Uri uri, boolean userInitiated) {
    if (allowed(uri)) return false;
    if (userInitiated && "https://t.me".equals(originOf(uri))) {
      String path = uri.getPath();
      // One segment: either "$" followed by [A-Za-z0-9_-] characters, or "invoice/" followed by
      // them; "/invoice/ab_1" matches, while "/invoice/a/b" and "/" do not.
      if (path != null && path.matches("/(?:\\$|invoice/)[A-Za-z0-9_-]+")) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // BROWSABLE limits resolution to activities that accept links opened from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try { startActivity(intent); }
        catch (ActivityNotFoundException e) { Toast.makeText(this, "Install Telegram or a browser to pay.", Toast.LENGTH_LONG).show(); }
      }
    }
    return true;
  }
  /**
   * Saved orientation and cutout mode are captured only on the transition into fullscreen, so
   * repeated enable calls do not overwrite the originals with fullscreen values.
   */
  private boolean immersiveFullscreen = false;
  private int orientationBeforeFullscreen = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
  private int cutoutBeforeFullscreen = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;

  /**
   * Hides or shows the system bars to match immersiveFullscreen. It uses the insets controller
   * with swipe-to-reveal on API 30+ and sticky immersive flags below that, then re-requests insets
   * so the root listener recomputes padding.
   */
  private void applyFullscreenBars() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        if (immersiveFullscreen) controller.hide(WindowInsets.Type.systemBars());
        else controller.show(WindowInsets.Type.systemBars());
      }
    } else {
      getWindow().getDecorView().setSystemUiVisibility(immersiveFullscreen
          ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          : View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
    if (root != null) {
      // Clears padding at once rather than waiting for the insets pass requested below.
      if (immersiveFullscreen) root.setPadding(0, 0, 0, 0);
      getWindow().getDecorView().requestApplyInsets();
    }
  }
  /**
   * Enabling forces short-edge cutout layout and an orientation. Disabling restores the saved
   * orientation and cutout only when the state actually changes, so repeated disables leave them
   * alone. The bars are reapplied on every call.
   */
  private void setWindowFullscreen(boolean enabled, String orientation) {
    if (enabled && !immersiveFullscreen) {
      orientationBeforeFullscreen = getRequestedOrientation();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        cutoutBeforeFullscreen = getWindow().getAttributes().layoutInDisplayCutoutMode;
    }
    // Must be computed before the flag is overwritten on the next line.
    boolean changed = immersiveFullscreen != enabled;
    immersiveFullscreen = enabled;
    if (enabled) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(attrs);
      }
      // "landscape" gives sensor landscape; any other mode string, including "portrait", locks
      // portrait.
      setRequestedOrientation("landscape".equals(orientation) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
          : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else if (changed) {
      setRequestedOrientation(orientationBeforeFullscreen);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.layoutInDisplayCutoutMode = cutoutBeforeFullscreen;
        getWindow().setAttributes(attrs);
      }
    }
    applyFullscreenBars();
  }
  /**
   * The bars can reappear while focus is elsewhere, for example under a dialog; reapplying when
   * focus returns hides them again.
   */
  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus && immersiveFullscreen) applyFullscreenBars();
  }
  private void resetDownloadChannel() {
    if (downloadPort != null) { downloadPort.close(); downloadPort = null; }
  }
  /**
   * Creates a two-port channel, keeps port 0 for native handling and posts port 1 to the page,
   * tagged MMVP_DOWNLOAD_V1. The post is targeted at trustedOrigin, so only a page from that
   * origin receives the port.
   */
  private void attachDownloadChannel(WebView view) {
    resetDownloadChannel();
    WebMessagePort[] ports = view.createWebMessageChannel();
    downloadPort = ports[0];
    downloadPort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
      @Override public void onMessage(WebMessagePort port, WebMessage message) {
        // Drops messages from a superseded port, and any that arrive after the view has moved off
        // the allowed origin.
        if (downloadPort != port || !allowed(Uri.parse(view.getUrl()))) return;
        try {
          // Caps the payload at 65536 characters before JSON parsing.
          if (message.getData() == null || message.getData().length() > 65536) return;
          JSONObject envelope = new JSONObject(message.getData());
          // Messages carrying nativeAction are request/response calls answered on the same port;
          // download messages get no reply.
          if (envelope.has("nativeAction")) { handleTransferMessage(port, envelope); return; }
          if (!envelope.has("download")) return;
          String id = envelope.getString("download"), token = envelope.getString("token");
          // Restrict both values to characters that are safe in the URL path and header.
          if (!id.matches("[A-Za-z0-9_-]{1,80}") || !token.matches("[A-Za-z0-9_.-]{1,512}")) return;
          DownloadManager.Request request = new DownloadManager.Request(
              Uri.parse("https://videohost.example/api/videos/" + id + "/download"));
          request.addRequestHeader("Authorization", "Bearer " + token);
          request.setTitle("MMVP video"); request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
          // Saved in the app's external files Downloads directory as the validated id plus ".webm"
          // when webm is true, otherwise ".mp4"; for example "abc" with no webm flag becomes
          // "abc.mp4".
          request.setDestinationInExternalFilesDir(MainActivity.this, Environment.DIRECTORY_DOWNLOADS,
              id + (envelope.optBoolean("webm") ? ".webm" : ".mp4"));
          getSystemService(DownloadManager.class).enqueue(request);
        } catch (org.json.JSONException | RuntimeException ignored) {
          Toast.makeText(MainActivity.this, "MMVP request could not be completed.", Toast.LENGTH_SHORT).show();
        }
      }
    });
    view.postWebMessage(new WebMessage("MMVP_DOWNLOAD_V1", new WebMessagePort[] { ports[1] }), Uri.parse(trustedOrigin));
  }
  /**
   * Always posts exactly one JSON reply that echoes requestId (empty when absent), with ok true
   * and a result object, or ok false and an error string. The capabilities and setFullscreen
   * actions need no token. Every other action first requires a token matching the same pattern the
   * download path uses.
   */
  private void handleTransferMessage(WebMessagePort port, JSONObject envelope) {
    JSONObject response = new JSONObject();
    try {
      response.put("requestId", envelope.optString("requestId"));
      String action = envelope.getString("nativeAction");
      JSONObject result = new JSONObject();
      if (action.equals("capabilities")) {
        result.put("nativeUploadV1", true).put("thumbnailWarmV1", true).put("fullscreenV1", true);
      } else if (action.equals("setFullscreen")) {
        String mode = envelope.optString("mode", "portrait");
        // An unknown mode throws, which turns into an ok:false reply.
        if (!mode.equals("portrait") && !mode.equals("landscape")) throw new Exception("Invalid fullscreen mode");
        setWindowFullscreen(envelope.getBoolean("enabled"), mode);
        // Reports the flag as it stands after the call rather than echoing the request.
        result.put("enabled", immersiveFullscreen);
      } else {
        String token = envelope.getString("token");
        if (!token.matches("[A-Za-z0-9_.-]{1,512}")) throw new Exception("Sign in again");
        TransferStore store = new TransferStore(this);
        if (action.equals("startUpload")) {
          result.put("id", NativeTransfers.start(this, selectedUploadUri, token, envelope.getJSONObject("spec")));
        } else if (action.equals("uploadStatus")) {
          // Lists jobs only for the account TransferStore.account derives from this token.
          result.put("jobs", store.jobs(TransferStore.account(token)));
          JSONObject settings = store.cacheSettings();
          // True only when stored settings exist, are enabled and hold exactly this token.
          result.put("cacheEnabled", settings != null && settings.optBoolean("enabled") && token.equals(settings.optString("token")));
        } else if (action.equals("pause") || action.equals("resume") || action.equals("cancel")) {
          NativeTransfers.action(this, envelope.getString("id"), token, action);
        } else if (action.equals("configureCache")) {
          ThumbnailWarmWorker.configure(this, envelope.getBoolean("enabled"), token);
        } else if (action.equals("logout")) {
          NativeTransfers.logout(this, token);
        } else throw new Exception("Unsupported transfer action");
      }
      response.put("ok", true).put("result", result);
    } catch (Exception e) {
      // Exception text is appended to a fixed prefix; if even that put fails, the reply still goes
      // out with whatever fields were set.
      try { response.put("ok", false).put("error", "Native upload unavailable: " + e.getMessage()); } catch (org.json.JSONException ignored) { }
    }
    // A runtime failure while posting is swallowed, so the reply is dropped instead of crashing
    // the activity.
    try { port.postMessage(new WebMessage(response.toString())); } catch (RuntimeException ignored) { }
  }

  /**
   * Prefers the page's MMVPPlayerAudio.pauseAll hook, called with 'android', and falls back to
   * pausing every video element. It is a no-op before the WebView exists or after destroy.
   */
  private void pauseWebPlayback() {
    if (web == null) return;
    String script = "if(window.MMVPPlayerAudio){window.MMVPPlayerAudio.pauseAll('android')}"
        + "else{document.querySelectorAll('video').forEach(function(v){v.pause()})}";
    web.evaluateJavascript(script, null);
  }

  /**
   * Builds root with the WebView and then the failure panel, so the panel is on top. It loads the
   * origin's root page only after setContentView.
   */
  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    resetDownloadChannel();
    root = new FrameLayout(this); root.setBackgroundColor(0xFF0F1713);
    // On API 30+, pads root by the system bar and cutout insets, or by zero in fullscreen, and
    // then consumes those insets so the WebView does not apply them again. Below API 30 insets
    // pass through unchanged.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        int types = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
        Insets inset = insets.getInsets(types);
        if (immersiveFullscreen) view.setPadding(0, 0, 0, 0);
        else view.setPadding(inset.left, inset.top, inset.right, inset.bottom);
        return new WindowInsets.Builder(insets).setInsets(types, Insets.NONE).build();
      }
      return insets;
    });
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
      requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 221);
    web = new WebView(this);
    WebSettings settings = web.getSettings();
    // JavaScript and DOM storage are on. File and content access, mixed content and script-opened
    // windows are off.
    settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setSupportMultipleWindows(false);
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Serves a GET on the allowed origin from the thumbnail cache when ThumbnailWarmWorker has
        // a file for its path. It returns a JPEG with max-age=0 so the WebView does not keep its
        // own copy. Returning null lets the request go to the network.
        if (!request.getMethod().equals("GET") || !allowed(request.getUrl())) return null;
        java.io.File file = ThumbnailWarmWorker.cached(MainActivity.this, request.getUrl().getPath());
        if (file == null) return null;
        try { return new WebResourceResponse("image/jpeg", null, 200, "OK",
            Collections.singletonMap("Cache-Control", "private, max-age=0"), new java.io.FileInputStream(file)); }
        catch (IOException e) { return null; }
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Only main-frame navigations are routed; hasGesture decides whether a payment link may
        // leave the app.
        return request.isForMainFrame() && routeNavigation(request.getUrl(), request.hasGesture());
      }
      @SuppressWarnings("deprecation")
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Legacy overload: blocks any URL off the allowed origin, without the payment-link
        // routing.
        return !allowed(Uri.parse(url));
      }
      @Override public void onReceivedError(WebView view, WebResourceRequest request,
          android.webkit.WebResourceError error) { if (request.isForMainFrame()) showFailure(); }
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
          WebResourceResponse response) {
        // Only main-document failures with status 400 or above show the panel; subresource errors
        // are ignored.
        if (request.isForMainFrame() && response.getStatusCode() >= 400) showFailure();
      }
      @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
        // Closing the old port at every page start keeps a new page from inheriting the previous
        // page's channel.
        resetDownloadChannel();
        // An off-origin page start is stopped, covered by the failure panel and muted.
        if (!allowed(Uri.parse(url))) { view.stopLoading(); showFailure(); pauseWebPlayback(); }
      }
      @Override public void onPageFinished(WebView view, String url) {
        // Matching view.getUrl() skips a finish event for a page that has already been replaced.
        if (allowed(Uri.parse(url)) && url.equals(view.getUrl())) attachDownloadChannel(view);
        // Otherwise leave fullscreen so its geometry is not carried into another page.
        else if (immersiveFullscreen) setWindowFullscreen(false, "portrait");
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view at a time; a second request is dismissed immediately.
        if (fullscreen != null) { callback.onCustomViewHidden(); return; }
        fullscreen = view; fullscreenCallback = callback; setWindowFullscreen(true, "landscape");
        // The WebView is hidden and the custom view fills root above it.
        web.setVisibility(View.INVISIBLE); root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      }
      @Override public void onHideCustomView() { closeFullscreen(); }
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // The page waits on each callback, so any earlier one is answered with null before it is
        // replaced.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;
        choosingUploadVideo = false;
        // Any accept type starting with "video/" switches to the upload picker.
        for (String type : params.getAcceptTypes()) if (type != null && type.startsWith("video/")) choosingUploadVideo = true;
        try {
          Intent intent = params.createIntent();
          if (choosingUploadVideo) {
            selectedUploadUri = null;
            // OPEN_DOCUMENT restricted to mp4 and webm lets onActivityResult take a persistable
            // read grant on the chosen video.
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("video/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "video/mp4", "video/webm" })
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
          }
          startActivityForResult(intent, FILE_REQUEST);
          return true;
        } catch (Exception error) { fileCallback.onReceiveValue(null); fileCallback = null; return true; }
      }
    });
    root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    failure = new LinearLayout(this); failure.setOrientation(LinearLayout.VERTICAL); failure.setGravity(Gravity.CENTER);
    failure.setBackgroundColor(0xFF0F1713);
    TextView text = new TextView(this); text.setText("MMVP \u1000\u102d\u102f \u1001\u103b\u102d\u1010\u103a\u1006\u1000\u103a\u101c\u102d\u102f\u1037\u1019\u101b\u101e\u1031\u1038\u1015\u102b\u104b"); text.setTextColor(Color.WHITE);
    Button retry = new Button(this); retry.setText("\u1015\u103c\u1014\u103a\u1001\u103b\u102d\u1010\u103a\u101b\u1014\u103a");
    // Retry hides the panel and reloads the origin root through connect.
    retry.setOnClickListener(v -> connect());
    failure.addView(text); failure.addView(retry);
    root.addView(failure, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root); connect();
  }
  private void connect() { failure.setVisibility(View.GONE); web.loadUrl(trustedOrigin + "/"); }
  /**
   * bringToFront keeps the panel above the WebView and any fullscreen custom view.
   */
  private void showFailure() { failure.setVisibility(View.VISIBLE); failure.bringToFront(); }
  /**
   * Clears fullscreen and fullscreenCallback before invoking the callback, so a reentrant
   * onHideCustomView finds fullscreen null and returns. Window state is restored last.
   */
  private void closeFullscreen() {
    if (fullscreen == null) return;
    root.removeView(fullscreen); fullscreen = null;
    WebChromeClient.CustomViewCallback callback = fullscreenCallback; fullscreenCallback = null;
    if (web != null) web.setVisibility(View.VISIBLE); callback.onCustomViewHidden();
    setWindowFullscreen(false, "portrait");
  }
  @Override protected void onStart() {
    super.onStart();
    // The flag prevents double registration; the receiver is registered in onStart and
    // unregistered in onStop, so it listens only while the activity is visible.
    if (!receiverRegistered) {
      IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(noisyReceiver, filter, RECEIVER_NOT_EXPORTED);
      } else {
        registerReceiver(noisyReceiver, filter);
      }
      receiverRegistered = true;
    }
  }
  @Override protected void onResume() {
    super.onResume();
    // Foreground flag in the "mmvp_runtime" preferences: set true here and false in onPause.
    getSharedPreferences("mmvp_runtime", MODE_PRIVATE).edit().putBoolean("foreground", true).apply();
    if (web != null) web.onResume();
    // The update checker is created once. Its busy check reports busy during fullscreen or an
    // active transfer, and also when the transfer state cannot be read.
    if (updates == null && web != null) updates = new AppUpdateChecker(this, web, () -> {
      // Busy while fullscreen or a transfer is active; assume busy if the state cannot be read.
      try {
        return immersiveFullscreen || new TransferStore(this).active();
      } catch (Exception ignored) {
        return true;
      }
    });
    if (updates != null) updates.resume();
  }
  @Override protected void onPause() {
    // The update checker is paused here and resumed in onResume.
    if (updates != null) updates.pause();
    getSharedPreferences("mmvp_runtime", MODE_PRIVATE).edit().putBoolean("foreground", false).apply();
    // The pause script is queued before the WebView itself is paused.
    pauseWebPlayback();
    if (web != null) web.onPause();
    super.onPause();
  }
  @Override protected void onStop() {
    pauseWebPlayback();
    if (receiverRegistered) { unregisterReceiver(noisyReceiver); receiverRegistered = false; }
    super.onStop();
  }
  @Override protected void onDestroy() {
    // Releases the channel and fullscreen view and answers any pending chooser with null before
    // the WebView is destroyed.
    resetDownloadChannel(); closeFullscreen(); if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; }
    if (web != null) { web.stopLoading(); web.destroy(); web = null; }
    super.onDestroy();
  }
  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    if (code == FILE_REQUEST && fileCallback != null) {
      // Only a successful video pick tries to persist read access; a SecurityException clears
      // selectedUploadUri and shows a toast.
      if (choosingUploadVideo && result == Activity.RESULT_OK && data != null && data.getData() != null) {
        try { getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
          selectedUploadUri = data.getData(); }
        catch (SecurityException ignored) { selectedUploadUri = null;
          Toast.makeText(this, "Choose a local video with persistent read access.", Toast.LENGTH_LONG).show(); }
      }
      // parseResult returns null on cancel; the page is answered either way and the callback is
      // cleared.
      fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
      fileCallback = null;
    }
  }

  /**
   * Back first closes a custom view, then leaves page-driven full-window mode, then goes back in
   * WebView history. Only with no history left does it fall through to the default behaviour.
   */
  @Override public void onBackPressed() {
    if (fullscreen != null) {
      closeFullscreen();
      return;
    }
    if (immersiveFullscreen) {
      // Leave full-window mode and let the page drop its full-window classes.
      setWindowFullscreen(false, "portrait");
      // Removes the page's full-window classes and calls syncFullscreenButtons when the page
      // defines it, so the page's controls match the restored window.
      web.evaluateJavascript("document.querySelectorAll('.video-full-window').forEach(function(f){"
          + "f.classList.remove('video-full-window','watch-landscape')});"
          + "if(window.syncFullscreenButtons)syncFullscreenButtons();", null);
      return;
    }
    // Playback is paused before navigating back or leaving the activity.
    pauseWebPlayback();
    if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
  }
}
