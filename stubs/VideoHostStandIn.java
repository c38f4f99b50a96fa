/*
 * Stand-in for the video host's server behind https://videohost.example, and for the release host
 * https://app-downloads.example, on this machine. It is an HTTPS server on 127.0.0.1:443 (the
 * build's hosts file points both names here, and its trust store holds this server's certificate)
 * that keeps upload jobs per login, serves a folder of thumbnails, and answers the release record it
 * is given. A Bearer token's payload "sub" names its login; its signature is not checked.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VideoHostStandIn {
  /** The folder whose files are listed by /api/thumbnails and served under /thumbnails/. */
  public final File thumbnails;
  /** The record that https://app-downloads.example/api/app-release answers; null answers 404. */
  public volatile String release;
  /** How many times the release record was asked for. */
  public final AtomicInteger releaseRequests = new AtomicInteger();
  private final Map<String, Job> jobs = new ConcurrentHashMap<>();
  private final AtomicInteger ids = new AtomicInteger();
  private final HttpsServer server;

  private static final class Job {
    final String owner;
    final long size;
    String status = "uploading";
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    Job(String owner, long size) { this.owner = owner; this.size = size; }
  }

  private static final class Refusal extends Exception {
    final int status;

    Refusal(int status) { this.status = status; }
  }

  /** Listens at once, with the key store named by the system property standin.keystore. */
  public VideoHostStandIn(File thumbnails) throws Exception {
    this.thumbnails = thumbnails;
    char[] password = "changeit".toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(System.getProperty("standin.keystore"))) { keyStore.load(input, password); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::handle);
    server.start();
  }

  public void stop() { server.stop(0); }

  /** The job's status, or null for an unknown id. */
  public String status(String id) {
    Job job = jobs.get(id);
    if (job == null) return null;
    synchronized (job) { return job.status; }
  }

  /** The bytes received for the job so far. */
  public byte[] received(String id) {
    Job job = jobs.get(id);
    synchronized (job) { return job.bytes.toByteArray(); }
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    String type = "application/json";
    byte[] answer;
    try {
      byte[] body = exchange.getRequestBody().readAllBytes();
      String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
      String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
      if (host.startsWith("app-downloads.example")) {
        if (!path.equals("/api/app-release") || release == null) throw new Refusal(404);
        releaseRequests.incrementAndGet();
        answer = release.getBytes(StandardCharsets.UTF_8);
      } else if (path.startsWith("/thumbnails/") && method.equals("GET")) {
        owner(exchange);
        File file = new File(thumbnails, path.substring("/thumbnails/".length()));
        if (!file.isFile() || !file.getParentFile().equals(thumbnails)) throw new Refusal(404);
        answer = Files.readAllBytes(file.toPath());
        type = "image/jpeg";
      } else {
        answer = api(owner(exchange), method, path, exchange.getRequestURI().getQuery(), body).toString().getBytes(StandardCharsets.UTF_8);
      }
    } catch (Refusal refusal) {
      status = refusal.status;
      answer = "{}".getBytes(StandardCharsets.UTF_8);
    } catch (Exception error) {
      status = 400;
      answer = "{}".getBytes(StandardCharsets.UTF_8);
    }
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, answer.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(answer); }
  }

  private JSONObject api(String owner, String method, String path, String query, byte[] body) throws Exception {
    if (path.equals("/api/thumbnails") && method.equals("GET")) {
      JSONArray paths = new JSONArray();
      String[] names = thumbnails.list();
      Arrays.sort(names);
      for (String name : names) paths.put("/thumbnails/" + name);
      return new JSONObject().put("paths", paths);
    }
    if (path.equals("/api/upload-jobs") && method.equals("POST")) {
      JSONObject spec = new JSONObject(new String(body, StandardCharsets.UTF_8));
      String id = "job" + ids.incrementAndGet();
      jobs.put(id, new Job(owner, spec.getLong("size")));
      return new JSONObject().put("id", id).put("status", "uploading").put("offset", 0);
    }
    String[] parts = path.split("/");
    if (parts.length < 4 || !path.startsWith("/api/upload-jobs/")) throw new Refusal(404);
    Job job = jobs.get(parts[3]);
    if (job == null || !job.owner.equals(owner)) throw new Refusal(404);
    String action = parts.length > 4 ? parts[4] : "";
    synchronized (job) {
      if (action.equals("chunk") && method.equals("PUT")) {
        long offset = Long.parseLong(query.substring("offset=".length()));
        if (!job.status.equals("uploading") || offset != job.bytes.size() || offset + body.length > job.size) throw new Refusal(409);
        job.bytes.write(body);
      } else if (action.equals("finish") && method.equals("POST")) {
        if (!job.status.equals("uploading") || job.bytes.size() != job.size) throw new Refusal(409);
        job.status = "processing";
      } else if (action.isEmpty() && method.equals("DELETE")) {
        job.status = "cancelled";
      } else if (!action.isEmpty() || !method.equals("GET")) {
        throw new Refusal(404);
      }
      return new JSONObject().put("status", job.status).put("offset", job.bytes.size());
    }
  }

  /** The login of the request's Bearer token; 401 without one, or when its "exp" has passed. */
  private static String owner(HttpExchange exchange) throws Refusal {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    try {
      String[] parts = header.substring("Bearer ".length()).split("\\.");
      JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
      String sub = claims.optString("sub");
      if (!sub.isEmpty() && (!claims.has("exp") || claims.getLong("exp") > System.currentTimeMillis() / 1000)) return sub;
    } catch (Exception malformed) {}
    throw new Refusal(401);
  }
}
