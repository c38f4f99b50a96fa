/*
 * Robolectric tests of MainActivity's shell around the page: the first load of the origin with the
 * failure panel hidden and the notification permission requested, the navigation guard and its
 * failure panel with retry, and payment links that open outside the app only after a user gesture.
 */
package com.britenia.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;

public class ShellTest extends PageDriver {
  private View failure() {
    // The failure panel is root's LinearLayout child; without one the test fails.
    for (int i = 0; i < root.getChildCount(); i++) if (root.getChildAt(i) instanceof LinearLayout) return root.getChildAt(i);
    throw new AssertionError("no failure panel");
  }

  /** The README's start: the app from its launcher intent, with the stand-in server listening. */
  @Test public void launchLoadsTheOriginWithThePanelHidden() throws Exception {
    startHost();
    assertEquals("https://videohost.example/", shadowOf(web).getLastLoadedUrl());
    assertEquals(View.GONE, failure().getVisibility());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
  }

  @Test public void navigationGuardKeepsTheOriginAndRetryReloads() {
    WebViewClient client = shadowOf(web).getWebViewClient();
    // A host in mixed case and an explicit port 443 still count as the origin and load in the view
    // (false); port 8443, plain http and another host are taken over (true).
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://VideoHost.example:443/watch?v=1", true, true)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://videohost.example:8443/", true, true)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("http://videohost.example/", true, false)));
    assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/"));

    // A page starting off the origin shows the panel, and its second child, the retry button,
    // hides it again.
    client.onPageStarted(web, "https://other.example/", null);
    assertEquals(View.VISIBLE, failure().getVisibility());
    ((Button) ((LinearLayout) failure()).getChildAt(1)).performClick();
    assertEquals(View.GONE, failure().getVisibility());

    // A 404 on a subresource leaves the panel hidden; a 404 on the main frame shows it, and retry
    // loads the origin root rather than the failed URL.
    client.onReceivedHttpError(web, request("https://videohost.example/x.png", false, false), new WebResourceResponse("text/html", null, 404, "Not Found", null, null));
    assertEquals(View.GONE, failure().getVisibility());
    web.loadUrl("https://videohost.example/missing");
    client.onReceivedHttpError(web, request("https://videohost.example/missing", true, false), new WebResourceResponse("text/html", null, 404, "Not Found", null, null));
    assertEquals(View.VISIBLE, failure().getVisibility());
    ((Button) ((LinearLayout) failure()).getChildAt(1)).performClick();
    assertEquals(View.GONE, failure().getVisibility());
    assertEquals("https://videohost.example/", shadowOf(web).getLastLoadedUrl());
  }

  @Test public void paymentLinkOpensOutsideOnlyWithAGesture() {
    WebViewClient client = shadowOf(web).getWebViewClient();
    shadowOf(activity).clearNextStartedActivities();
    // An invoice path with a slash is refused even with a gesture, and a valid one without a
    // gesture opens nothing; only a valid path with a gesture starts a browsable VIEW intent.
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://t.me/invoice/a/b", true, true)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://t.me/invoice/ab_1", true, false)));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://t.me/invoice/ab_1", true, true)));
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://t.me/invoice/ab_1", opened.getDataString());
    assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
  }
}
