/*
 * HTTPS calls to the trusted origin for one upload or cache run. Each request carries the page's
 * Bearer token, follows no redirect and times out; a status outside 2xx throws ApiError.
 * disconnect() aborts the request in flight from another thread.
 */
package com.britenia.starter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class TransferHttp {
  private static final String ORIGIN = "https://videohost.example";
  private volatile HttpsURLConnection connection;

  public static final class ApiError extends IOException {
    public final int status;

    public ApiError(int status) {
      super("Server answered " + status);
      this.status = status;
    }
  }

  /**
   * The id when it is safe in a URL path, the same pattern as the download path's.
   */
  public static String safeId(String id) throws IOException {
    if (id == null || !id.matches("[A-Za-z0-9_-]{1,80}")) throw new IOException("Invalid server upload id");
    return id;
  }

  public JSONObject json(String path, String method, String token, JSONObject body) throws IOException, JSONException {
    byte[] data = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
    return parse(request(path, method, token, "application/json", data, data == null ? 0 : data.length));
  }

  public JSONObject chunk(String remoteId, long offset, String token, byte[] bytes, int length) throws IOException, JSONException {
    return parse(request("/api/upload-jobs/" + safeId(remoteId) + "/chunk?offset=" + offset, "PUT", token,
        "application/octet-stream", bytes, length));
  }

  /**
   * The body of a GET on the origin, such as a thumbnail.
   */
  public byte[] bytes(String path, String token) throws IOException {
    return request(path, "GET", token, null, null, 0);
  }

  public void disconnect() {
    HttpsURLConnection current = connection;
    if (current != null) current.disconnect();
  }

  private static JSONObject parse(byte[] body) throws JSONException {
    return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
  }

  private byte[] request(String path, String method, String token, String type, byte[] body, int length) throws IOException {
    HttpsURLConnection current = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
    connection = current;
    try {
      current.setInstanceFollowRedirects(false);
      current.setConnectTimeout(15_000);
      current.setReadTimeout(60_000);
      current.setRequestMethod(method);
      current.setRequestProperty("Authorization", "Bearer " + token);
      if (body != null) {
        current.setDoOutput(true);
        current.setRequestProperty("Content-Type", type);
        current.setFixedLengthStreamingMode(length);
        try (OutputStream output = current.getOutputStream()) { output.write(body, 0, length); }
      }
      int status = current.getResponseCode();
      if (status < 200 || status > 299) throw new ApiError(status);
      try (InputStream input = current.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
        return output.toByteArray();
      }
    } finally {
      current.disconnect();
      connection = null;
    }
  }
}
