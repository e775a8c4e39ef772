/*
 * Stand-ins, on this machine, for the two servers that the app talks to and that can't be had here:
 * the update server (https://app-updates.example and the development source on port 4317) and the
 * streaming backend (https://streaming-backend.example/native/v1). The hosts file stubs/hosts maps
 * the names to 127.0.0.1, where one HTTPS server on port 443 answers with the key target/stubs.p12,
 * and one HTTP server answers on port 4317. Each request is printed as "stand-in: ...".
 */
package app.daltenex.mobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts both servers once, on the first call to start, and routes every request through answer,
 * which turns a thrown exception into a 500 text reply, prints the method, URI and status, and
 * closes the exchange. The backend lets anyone read status and the catalogue (sorted by title,
 * then sliced by offset and limit) and mint a guest token that lasts an hour; any other path needs
 * an unexpired token sent as "Bearer", and a session is found only by the token that created it,
 * which is removed from what is sent back. The stream honours one byte range, with 206 or 416, and
 * every HEAD reply gets Content-Length but no body.
 */
final class StandIns {
  static final Path APK = Path.of("target/update.apk");
  static final Path MEDIA = Path.of("stubs/media.mp4");
  private static final Pattern SESSION = Pattern.compile("/native/v1/sessions/([a-f0-9]{48})(/stream)?");
  private static final Pattern RANGE = Pattern.compile("bytes=([0-9]*)-([0-9]*)");
  /** Guest token to its expiry time, and session id to the session with the token that owns it. */
  static final Map<String, Long> guests = new ConcurrentHashMap<>();
  static final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
  /** The stand-ins' key, alias "stubs": it serves HTTPS and signs the update APK. */
  static KeyStore keys;
  private static HttpsServer https;
  private static HttpServer http;

  private StandIns() {}

  static synchronized void start() throws Exception {
    if (https != null) return;
    keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("target/stubs.p12")) {
      keys.load(in, "stubpass".toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, "stubpass".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    https.createContext("/downloads/", exchange -> answer(exchange, StandIns::updates));
    https.createContext("/native/v1/", exchange -> answer(exchange, StandIns::backend));
    https.setExecutor(Executors.newCachedThreadPool());
    https.start();
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 4317), 16);
    http.createContext("/download/android", exchange -> answer(exchange, StandIns::updates));
    http.setExecutor(Executors.newCachedThreadPool());
    http.start();
  }

  static synchronized void stop() {
    if (https == null) return;
    https.stop(0);
    http.stop(0);
    https = null;
  }

  private interface Route {
    int handle(HttpExchange exchange) throws Exception;
  }

  private static void answer(HttpExchange exchange, Route route) throws IOException {
    int status;
    try {
      status = route.handle(exchange);
    } catch (Exception error) {
      status = send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8), null);
    }
    System.out.println("stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
    exchange.close();
  }

  /** The release manifest, with the APK's real size and SHA-256, and the APK itself. */
  private static int updates(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath();
    byte[] apk = Files.readAllBytes(APK);
    if (path.equals("/downloads/android-release.json")) {
      JSONObject manifest = new JSONObject(Files.readString(Path.of("stubs/android-release.json")));
      return send(exchange, 200, manifest.put("size", apk.length).put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk))));
    }
    if (path.equals("/download/android") || path.matches("/downloads/android/[^/]+\\.apk")) {
      return send(exchange, 200, "application/vnd.android.package-archive", apk, null);
    }
    return send(exchange, 404, new JSONObject().put("error", "not found"));
  }

  private static int backend(HttpExchange exchange) throws Exception {
    String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
    Map<String, String> query = new HashMap<>();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    for (String piece : rawQuery == null ? new String[0] : rawQuery.split("&")) query.put(piece.split("=", 2)[0], piece.split("=", 2)[1]);
    if (method.equals("GET") && path.equals("/native/v1/status")) {
      return send(exchange, 200, new JSONObject().put("status", "up").put("sessions", sessions.size()));
    }
    if (method.equals("GET") && path.equals("/native/v1/catalog")) {
      List<JSONObject> items = catalogue();
      items.sort(Comparator.comparing(item -> item.optString("title")));
      int offset = Integer.parseInt(query.getOrDefault("offset", "0")), limit = Integer.parseInt(query.getOrDefault("limit", "100"));
      JSONArray page = new JSONArray();
      for (int i = offset; i < Math.min(items.size(), offset + limit); i++) page.put(items.get(i));
      return send(exchange, 200, new JSONObject().put("items", page).put("total", items.size()).put("offset", offset).put("limit", limit));
    }
    if (method.equals("POST") && path.equals("/native/v1/guests")) {
      String token = random(32);
      long expiresAt = System.currentTimeMillis() + 3_600_000L;
      guests.put(token, expiresAt);
      return send(exchange, 200, new JSONObject().put("token", token).put("expiresAt", expiresAt));
    }
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
    if (guests.getOrDefault(token, 0L) <= System.currentTimeMillis()) return send(exchange, 401, new JSONObject().put("error", "unauthorized"));
    if (method.equals("POST") && path.equals("/native/v1/play")) {
      String releaseId = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).optString("releaseId");
      if (catalogue().stream().noneMatch(item -> item.optString("id").equals(releaseId))) return send(exchange, 404, new JSONObject().put("error", "unknown release"));
      JSONObject session = new JSONObject().put("id", random(24)).put("releaseId", releaseId).put("state", "playing").put("files", 1);
      sessions.put(session.getString("id"), new JSONObject(session.toString()).put("token", token));
      return send(exchange, 200, session);
    }
    Matcher route = SESSION.matcher(path);
    JSONObject session = route.matches() ? sessions.get(route.group(1)) : null;
    if (session == null || !session.getString("token").equals(token)) return send(exchange, 404, new JSONObject().put("error", "unknown session"));
    JSONObject view = new JSONObject(session.toString());
    view.remove("token");
    if (route.group(2) == null && method.equals("GET")) return send(exchange, 200, view);
    if (route.group(2) == null && method.equals("DELETE")) {
      sessions.remove(route.group(1));
      return send(exchange, 200, new JSONObject().put("id", route.group(1)).put("stopped", true));
    }
    if (route.group(2) != null && (method.equals("GET") || method.equals("HEAD")) && "0".equals(query.get("file"))) return stream(exchange, query);
    return send(exchange, 404, new JSONObject().put("error", "not found"));
  }

  /** The session's one media file, whole, as a Range asks, or described for inspect=1. */
  private static int stream(HttpExchange exchange, Map<String, String> query) throws Exception {
    byte[] media = Files.readAllBytes(MEDIA);
    if ("1".equals(query.get("inspect"))) {
      return send(exchange, 200, new JSONObject().put("file", 0).put("name", MEDIA.getFileName().toString()).put("type", "video/mp4").put("size", media.length));
    }
    String range = exchange.getRequestHeaders().getFirst("Range");
    if (range == null) return send(exchange, 200, "video/mp4", media, null);
    Matcher bytes = RANGE.matcher(range);
    if (!bytes.matches() || bytes.group(1).isEmpty() && bytes.group(2).isEmpty()) return send(exchange, 416, new JSONObject().put("error", "bad range"));
    long first, last = media.length - 1L;
    if (bytes.group(1).isEmpty()) {
      first = Math.max(0, media.length - Long.parseLong(bytes.group(2)));
    } else {
      first = Long.parseLong(bytes.group(1));
      if (!bytes.group(2).isEmpty()) last = Math.min(last, Long.parseLong(bytes.group(2)));
    }
    if (first > last) return send(exchange, 416, new JSONObject().put("error", "bad range"));
    byte[] part = Arrays.copyOfRange(media, (int) first, (int) last + 1);
    return send(exchange, 206, "video/mp4", part, "bytes " + first + "-" + last + "/" + media.length);
  }

  private static List<JSONObject> catalogue() throws Exception {
    JSONArray items = new JSONArray(Files.readString(Path.of("stubs/catalogue.json")));
    List<JSONObject> list = new ArrayList<>();
    for (int i = 0; i < items.length(); i++) list.add(items.getJSONObject(i));
    return list;
  }

  /** Lowercase hex of that many random bytes. */
  private static String random(int size) {
    byte[] random = new byte[size];
    new SecureRandom().nextBytes(random);
    return hex(random);
  }

  private static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    for (byte value : bytes) text.append(String.format("%02x", value & 0xff));
    return text.toString();
  }

  private static int send(HttpExchange exchange, int status, JSONObject body) throws IOException {
    return send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8), null);
  }

  private static int send(HttpExchange exchange, int status, String type, byte[] body, String contentRange) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
    if (contentRange != null) exchange.getResponseHeaders().set("Content-Range", contentRange);
    boolean head = exchange.getRequestMethod().equals("HEAD");
    if (head) exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
    exchange.sendResponseHeaders(status, head ? -1 : body.length);
    if (!head) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
    return status;
  }
}
