package com.britenia.starter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.FrameLayout;

import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.util.ReflectionHelpers;

import stubs.VideoHostStandIn;

/** Launches MainActivity from the manifest's launcher intent and plays its page's side. */
@RunWith(RobolectricTestRunner.class)
public abstract class PageDriver {
  static final String alice = token("alice", 0), bob = token("bob", 0);
  @Rule public TemporaryFolder temp = new TemporaryFolder();
  final Context context = RuntimeEnvironment.getApplication();
  ActivityController<MainActivity> controller;
  MainActivity activity;
  FrameLayout root;
  WebView web;
  VideoHostStandIn host;

  @Before public void launch() throws Exception {
    answerFileChoosers();
    // The upload worker waits for its foreground notification, which WorkManager's synchronous test
    // executors would only run after it: the executors stay WorkManager's own.
    WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().build(),
        WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
    Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    controller = Robolectric.buildActivity(MainActivity.class, start).setup();
    activity = controller.get();
    root = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    web = (WebView) root.getChildAt(0);
  }

  /**
   * The host's part of WebView that FileChooserParams.parseResult reaches, which Robolectric lacks:
   * a chooser's OK result with data answers its uri, anything else null.
   */
  static void answerFileChoosers() {
    ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
    Object statics = Proxy.newProxyInstance(loader, new Class<?>[] { WebViewFactoryProvider.Statics.class },
        (proxy, method, args) -> !method.getName().equals("parseFileChooserResult") ? null
            : (int) args[0] == Activity.RESULT_OK && args[1] != null && ((Intent) args[1]).getData() != null
                ? new Uri[] { ((Intent) args[1]).getData() } : null);
    ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(loader,
        new Class<?>[] { WebViewFactoryProvider.class }, (proxy, method, args) -> method.getName().equals("getStatics") ? statics : null));
  }

  @After public void stopHost() {
    if (host != null) host.stop();
  }

  void startHost() throws Exception {
    host = new VideoHostStandIn(temp.newFolder("thumbnails"));
  }

  /** The page finishes loading the view's current URL; returns the channel's page port. */
  RoboWebMessagePort finishPage() {
    shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    List<RoboWebMessagePort[]> ports = shadowOf(web).getCreatedPorts();
    return ports.get(ports.size() - 1)[1];
  }

  /** Posts a message as the page does and returns the app's reply, or null when none came. */
  JSONObject post(JSONObject message) throws Exception {
    RoboWebMessagePort port = finishPage();
    port.postMessage(new WebMessage(message.toString()));
    List<String> replies = port.getReceivedMessages();
    return replies.isEmpty() ? null : new JSONObject(replies.get(replies.size() - 1));
  }

  JSONObject action(String name, String token) throws Exception {
    return new JSONObject().put("nativeAction", name).put("requestId", "r1").put("token", token);
  }

  /** A JWT-shaped token of the login sub, expiring at exp seconds (0: no expiry). */
  static String token(String sub, long exp) {
    String claims = "{\"sub\":\"" + sub + "\"" + (exp > 0 ? ",\"exp\":" + exp : "") + "}";
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    return "eyJhbGciOiJIUzI1NiJ9." + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
  }

  /** Runs the main looper until the condition holds, 10 s at most, as the app's threads work. */
  static void await(Callable<Boolean> condition) throws Exception {
    boolean met = condition.call();
    for (int i = 0; i < 500 && !met; i++, met = condition.call()) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue(met);
  }

  static WebChromeClient.FileChooserParams chooser(String type) {
    return new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[] { type }; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(type); }
    };
  }

  static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return gesture; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
