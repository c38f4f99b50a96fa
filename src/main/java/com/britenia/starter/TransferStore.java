/*
 * Keeps one JSON record per upload, keyed by its local id, in the app's private preferences, and
 * the thumbnail-cache settings beside them. Every read-modify-write holds one lock and commits at
 * once, so the upload worker's thread and the main thread can use it together.
 */
package com.britenia.starter;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TransferStore {
  /**
   * One static lock for every instance, so stores built separately on the worker's thread and the
   * main thread still serialize their read-modify-writes; get and records read without it.
   */
  private static final Object lock = new Object();
  /**
   * Each upload is stored under RECORD plus its local id, which records() strips off again; CACHE
   * lies outside that prefix, so the settings never appear as a record.
   */
  private static final String RECORD = "upload_", CACHE = "cache_settings";
  private final SharedPreferences prefs;

  public TransferStore(Context context) {
    // The application context is used, so a store made from an activity does not hold on to that
    // activity.
    prefs = context.getApplicationContext().getSharedPreferences("mmvp_transfers", Context.MODE_PRIVATE);
  }

  /**
   * The login a JWT-shaped token belongs to: its payload's "sub", which stays the same when that
   * login's token is renewed.
   */
  public static String account(String token) throws Exception {
    // A null token throws here, before the try; every later failure becomes the same Sign in again
    // exception.
    String[] parts = token.split("\\.");
    try {
      // A token with no second part, a payload that is not Base64 or JSON, or an empty or absent
      // sub all fall through to the throw; a payload of {"sub":"alice"} returns alice.
      String sub = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).optString("sub");
      if (!sub.isEmpty()) return sub;
    } catch (Exception ignored) {}
    throw new Exception("Sign in again");
  }

  public JSONObject get(String id) {
    String value = prefs.getString(RECORD + id, null);
    // A value that is not JSON reads as absent, so one corrupt record cannot break records() or
    // jobs.
    try { return value == null ? null : new JSONObject(value); }
    catch (Exception corrupt) { return null; }
  }

  public void put(String id, JSONObject record) {
    // commit rather than apply, so the write has finished before the lock is released.
    synchronized (lock) { prefs.edit().putString(RECORD + id, record.toString()).commit(); }
  }

  public void update(String id, String state, String detail) throws Exception {
    // The lock spans get and put, so a concurrent progress or completed cannot land between them
    // and be overwritten; put takes the same lock again, which a reentrant monitor allows.
    synchronized (lock) {
      JSONObject record = get(id);
      if (record != null) put(id, record.put("state", state).put("detail", detail));
    }
  }

  /**
   * A null id equals no key, so any record in queued, uploading or waiting_network counts.
   */
  public boolean active() { return activeOther(null); }

  public boolean activeOther(String id) {
    for (Map.Entry<String, JSONObject> entry : records().entrySet()) {
      String state = entry.getValue().optString("state");
      if (!entry.getKey().equals(id) && (state.equals("queued") || state.equals("uploading") || state.equals("waiting_network"))) return true;
    }
    return false;
  }

  /**
   * The owner's uploads as the page sees them: never the token or the uri.
   */
  public JSONArray jobs(String owner) throws Exception {
    JSONArray jobs = new JSONArray();
    for (Map.Entry<String, JSONObject> entry : records().entrySet()) {
      JSONObject record = entry.getValue();
      // A null owner throws here, and a record without a spec object makes getJSONObject throw for
      // the whole list.
      if (!owner.equals(record.optString("owner"))) continue;
      jobs.put(new JSONObject().put("id", entry.getKey()).put("state", record.optString("state"))
          .put("detail", record.optString("detail")).put("offset", record.optLong("offset"))
          .put("size", record.getJSONObject("spec").optLong("size")));
    }
    return jobs;
  }

  public JSONObject cacheSettings() {
    // Null when no settings were ever written or they do not parse; ThumbnailWarmWorker.doWork
    // treats both as disabled.
    try { return prefs.contains(CACHE) ? new JSONObject(prefs.getString(CACHE, "{}")) : null; }
    catch (Exception corrupt) { return null; }
  }

  void cacheSettings(JSONObject settings) {
    synchronized (lock) { prefs.edit().putString(CACHE, settings.toString()).commit(); }
  }

  /**
   * Returns false when the record is gone or another work run's workId now owns it.
   */
  public boolean serverId(String id, String workId, String serverId) throws Exception {
    synchronized (lock) {
      JSONObject record = owned(id, workId);
      if (record == null) return false;
      put(id, record.put("serverId", serverId));
      return true;
    }
  }

  public boolean progress(String id, String workId, long offset) throws Exception {
    synchronized (lock) {
      JSONObject record = owned(id, workId);
      // Offsets are only kept while the state is uploading, so after update moves the record
      // elsewhere the caller gets false.
      if (record == null || !record.optString("state").equals("uploading")) return false;
      put(id, record.put("offset", offset));
      return true;
    }
  }

  public void completed(String id, String workId, long size) throws Exception {
    synchronized (lock) {
      JSONObject record = owned(id, workId);
      // The offset is set to the full size and detail is cleared.
      if (record != null) put(id, record.put("state", "file_sent").put("detail", "").put("offset", size));
    }
  }

  public boolean uriInUse(String uri) {
    for (JSONObject record : records().values()) {
      String state = record.optString("state");
      // Every state except cancelled and file_sent holds the uri, failed ones included; a null uri
      // throws.
      if (uri.equals(record.optString("uri")) && !state.equals("cancelled") && !state.equals("file_sent")) return true;
    }
    return false;
  }

  /**
   * The record while the given work run still owns it, else null.
   */
  private JSONObject owned(String id, String workId) {
    JSONObject record = get(id);
    return record != null && record.optString("workId").equals(workId) ? record : null;
  }

  private Map<String, JSONObject> records() {
    // TreeMap orders records by id as strings, so jobs lists "10" before "9".
    Map<String, JSONObject> records = new TreeMap<>();
    for (String key : prefs.getAll().keySet()) {
      if (!key.startsWith(RECORD)) continue;
      String id = key.substring(RECORD.length());
      JSONObject record = get(id);
      if (record != null) records.put(id, record);
    }
    return records;
  }
}
