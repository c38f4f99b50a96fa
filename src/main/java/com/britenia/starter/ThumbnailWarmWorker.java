/*
 * Warms the app's thumbnail cache in the background. configure stores the page's choice where
 * TransferStore.cacheSettings reads it and schedules or cancels the periodic run; a run lists the
 * account's thumbnails on the trusted origin and keeps each one's bytes in the cache folder, under a
 * name derived from its path, where MainActivity serves them. It fetches nothing while MainActivity
 * is in the foreground, so warming never competes with the page.
 */
package com.britenia.starter;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ThumbnailWarmWorker extends Worker {
  private static final String WORK = "mmvp_thumbnail_warm";

  public ThumbnailWarmWorker(Context context, WorkerParameters parameters) {
    super(context, parameters);
  }

  public static void configure(Context context, boolean enabled, String token) throws Exception {
    new TransferStore(context).cacheSettings(new JSONObject().put("enabled", enabled).put("token", token));
    WorkManager work = WorkManager.getInstance(context);
    if (enabled) {
      work.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE,
          new PeriodicWorkRequest.Builder(ThumbnailWarmWorker.class, 6, TimeUnit.HOURS)
              .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build());
      return;
    }
    work.cancelUniqueWork(WORK);
    File[] files = folder(context).listFiles();
    if (files != null) for (File file : files) file.delete();
  }

  /**
   * The cached file for a request path, or null.
   */
  public static File cached(Context context, String path) {
    if (path == null) return null;
    File file = new File(folder(context), name(path));
    return file.isFile() ? file : null;
  }

  @Override
  public Result doWork() {
    Context context = getApplicationContext();
    if (context.getSharedPreferences("mmvp_runtime", Context.MODE_PRIVATE).getBoolean("foreground", false)) return Result.success();
    JSONObject settings = new TransferStore(context).cacheSettings();
    if (settings == null || !settings.optBoolean("enabled") || settings.optString("token").isEmpty()) return Result.success();
    String token = settings.optString("token");
    TransferHttp http = new TransferHttp();
    try {
      JSONArray paths = http.json("/api/thumbnails", "GET", token, null).getJSONArray("paths");
      File folder = folder(context);
      folder.mkdirs();
      for (int i = 0; i < paths.length() && !isStopped(); i++) {
        String path = paths.getString(i);
        // Only paths keep the request on the trusted origin.
        if (!path.startsWith("/")) continue;
        File file = new File(folder, name(path)), part = new File(folder, file.getName() + ".part");
        try (FileOutputStream output = new FileOutputStream(part)) { output.write(http.bytes(path, token)); }
        if (!part.renameTo(file)) throw new IOException("Cache not writable");
      }
      return Result.success();
    } catch (TransferHttp.ApiError error) {
      return error.status >= 500 ? Result.retry() : Result.failure();
    } catch (IOException error) {
      return Result.retry();
    } catch (Exception error) {
      return Result.failure();
    }
  }

  private static File folder(Context context) {
    return new File(context.getCacheDir(), "mmvp_thumbnails");
  }

  private static String name(String path) {
    try {
      StringBuilder name = new StringBuilder();
      for (byte value : MessageDigest.getInstance("SHA-256").digest(path.getBytes(StandardCharsets.UTF_8)))
        name.append(String.format("%02x", value & 0xff));
      return name.toString();
    } catch (Exception unavailable) {
      throw new IllegalStateException(unavailable);
    }
  }
}
