/*
 * Checks a remote release endpoint for a newer build of this app and, if it finds one, shows a
 * dialog that sends the user to a download page. resume() and pause() drive a main-thread Handler
 * that runs checkNow() after a delay. Each check asks the caller's busy flag and the WebView's
 * page state, then fetches JSON metadata on a worker thread. offer() then validates the metadata
 * against the installed package's version and signing certificate before it shows the dialog. The
 * fields resumed, working and lastAttempt are shared state, and they are only read or written on
 * the main thread.
 */
package com.britenia.starter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdateChecker {
    private static final String ORIGIN = "https://app-downloads.example";

    private final Activity activity;
    private final WebView web;
    private final BooleanSupplier busy;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = this::checkNow;
    /**
     * Tracks whether the activity is between resume() and pause(). Every delayed or asynchronous
     * step checks it again before acting.
     */
    private boolean resumed;
    /**
     * True from the start of the worker thread until its result is posted back, so checks cannot
     * overlap.
     */
    private boolean working;
    /**
     * Used with the 15-minute throttle in checkNow(). offer() resets it to 0 when it defers, so
     * the retry is not throttled.
     */
    private long lastAttempt;
    private AlertDialog dialog;

    AppUpdateChecker(Activity activity, WebView web, BooleanSupplier busy) {
        this.activity = activity;
        this.web = web;
        this.busy = busy;
    }

    void resume() {
        resumed = true;
        // Removing any pending callback first means that calling resume() twice still queues only
        // one check, 8 seconds out.
        handler.removeCallbacks(check);
        handler.postDelayed(check, 8_000);
    }

    void pause() {
        resumed = false;
        handler.removeCallbacks(check);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Retries in 60 seconds, but only while resumed, so nothing is rescheduled after pause().
     */
    private void later() {
        if (resumed) {
            handler.removeCallbacks(check);
            handler.postDelayed(check, 60_000);
        }
    }

    private void checkNow() {
        if (!resumed || working || activity.isFinishing()
                || !activity.getPackageName().equals("com.britenia.media")) {
            return;
        }
        // An exception from the busy supplier is treated the same as being busy.
        try {
            if (busy.getAsBoolean()) {
                later();
                return;
            }
        } catch (Exception err) {
            later();
            return;
        }
        // Skips if the last attempt was less than 900,000 ms ago. It returns without rescheduling,
        // so the next check comes from a later resume().
        if (System.currentTimeMillis() - lastAttempt < 15 * 60 * 1000) return;
        // Evaluates to "true" while the page is hidden, a dialog is open or media is playing.
        web.evaluateJavascript("(document.visibilityState!=='visible'||!!document.querySelector('dialog[open]')||Array.from(document.querySelectorAll('video,audio')).some(v=>!v.paused&&!v.ended))",
                (value) -> {
            // evaluateJavascript returns the JSON-encoded result, so a JS false arrives as the
            // string "false". Anything else, including "true" or null, defers the check.
            if (!resumed || !"false".equals(value)) {
                later();
                return;
            }
            working = true;
            lastAttempt = System.currentTimeMillis();
            new Thread(() -> {
                JSONObject update = null;
                try {
                    HttpsURLConnection connection = (HttpsURLConnection)
                            new URL(ORIGIN + "/api/app-release").openConnection();
                    try {
                        // Redirects are not followed, so a 3xx reply is not 200 and yields no
                        // update.
                        connection.setInstanceFollowRedirects(false);
                        connection.setConnectTimeout(10_000);
                        connection.setReadTimeout(10_000);
                        connection.setRequestProperty("Cache-Control", "no-cache");
                        if (connection.getResponseCode() == 200) {
                            try (InputStream input = connection.getInputStream();
                                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                                byte[] buffer = new byte[4096];
                                int count;
                                while ((count = input.read(buffer)) != -1) {
                                    // Caps the body at 65,536 bytes. For example, with 63,000
                                    // bytes buffered, a 4,096-byte read throws, and the catch
                                    // below leaves update null.
                                    if (output.size() + count > 65_536) throw new Exception("Metadata too large");
                                    output.write(buffer, 0, count);
                                }
                                update = new JSONObject(output.toString("UTF-8"));
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception ignored) {}
                final JSONObject result = update;
                // Posting to the main looper keeps working, offer() and the dialog on the UI
                // thread.
                handler.post(() -> {
                    working = false;
                    if (result != null) offer(result);
                });
            }, "mmvp-update-check").start();
        });
    }

    private void offer(JSONObject update) {
        if (!resumed || activity.isFinishing()) return;
        try {
            try {
                if (busy.getAsBoolean()) {
                    lastAttempt = 0;
                    later();
                    return;
                }
            } catch (Exception ignored) { return; }
            PackageInfo local = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES
                            : PackageManager.GET_SIGNATURES);
            long localCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? local.getLongVersionCode() : local.versionCode;
            // A missing package_name, version_code or min_sdk throws a JSONException, which the
            // outer catch absorbs, so no dialog appears.
            if (!activity.getPackageName().equals(update.getString("package_name"))
                    || update.getLong("version_code") <= localCode
                    || update.getInt("min_sdk") > Build.VERSION.SDK_INT) return;
            Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? local.signingInfo.getApkContentsSigners() : local.signatures;
            boolean signed = false;
            // A match on any one signer is enough. Each digest is rendered as lowercase hex and
            // compared case-insensitively.
            for (Signature signature : signatures) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                StringBuilder builder = new StringBuilder();
                for (byte value : digest) builder.append(String.format(Locale.US, "%02x", value & 0xff));
                signed = signed || builder.toString().equalsIgnoreCase(update.getString("certificate_sha256"));
            }
            if (!signed) return;
            // Example: installed code 5 with minimum_supported_code 7 gives a forced update. The
            // default of 1 never forces one for codes of 1 or more.
            boolean forced = localCode < update.optLong("minimum_supported_code", 1L);
            web.evaluateJavascript("(document.visibilityState!=='visible'||!!document.querySelector('dialog[open]')||Array.from(document.querySelectorAll('video,audio')).some(v=>!v.paused&&!v.ended))",
                    (value) -> {
                // Page state is checked again because it may have changed during the network call.
                if (!resumed || !"false".equals(value)) {
                    lastAttempt = 0;
                    later();
                    return;
                }
                try {
                    if (busy.getAsBoolean()) {
                        lastAttempt = 0;
                        later();
                        return;
                    }
                } catch (Exception ignored) { return; }
                String note = update.optString("notes", "");
                // Example: 15,728,640 bytes formats as "15.0 MiB". A missing "bytes" field gives
                // 0.0.
                String size = String.format(Locale.US, "%.1f MiB", update.optLong("bytes") / 1_048_576.0);
                dialog = new AlertDialog.Builder(activity)
                        .setTitle(forced ? "Update လုပ်ရန်လိုအပ်ပါသည်" : "MMVP Update အသစ်ရှိပါသည်")
                        .setMessage("MMVP " + update.optString("version_name") + " · " + size + "\n\n"
                                + note + "\n\nတရားဝင် website မှ APK ကိုယူပြီး ကိုယ်တိုင် Install လုပ်ပေးပါ။")
                        .setCancelable(!forced)
                        .setPositiveButton("Download / Update", (dialogInterface, button) -> {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(ORIGIN + "/download")));
                            } catch (Exception ignored) {}
                            if (forced) activity.finish();
                        })
                        .setNegativeButton(forced ? "App ပိတ်ရန်" : "နောက်မှ", (dialogInterface, button) -> {
                            if (forced) activity.finish();
                        })
                        .create();
                dialog.show();
            });
        } catch (Exception ignored) {}
    }
}
