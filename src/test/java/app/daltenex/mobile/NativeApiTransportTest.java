/*
 * Unit-tests NativeApiTransport without Android, through its constructor that takes a connection
 * factory and a clock. backend builds HttpURLConnections that answer from the answers map and log
 * each method and path in requested; a path missing from the map throws SocketTimeoutException.
 * The clock reads the now field, so tests move time by changing it. Refusals come as ApiException,
 * whose status the status helper returns, and the proxy tests speak raw HTTP to the port named in
 * connect's base.
 */
package app.daltenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** The rules under NativeApi's jobs, through the transport's second constructor: a backend that answers from a map. */
public class NativeApiTransportTest {
  private static final String RELEASE = "64a1f0c2b7e94d3a5c8e1f22";
  /**
   * 48 hex digits, the form of a session id that /play returns.
   */
  private static final String SESSION = "ab".repeat(24);
  /**
   * A guest answer with a 64-character hex token and an expiresAt in clock milliseconds, filled in
   * by String.format.
   */
  private static final String GUEST = "{\"token\":\"" + "c".repeat(64) + "\",\"expiresAt\":%d}";
  /**
   * Milliseconds read by the transport through the clock; tests move it forward to reach a token's
   * expiry.
   */
  private long now = 1000;
  /** Path to {status, content type, body}; a path with no answer times out. */
  private final Map<String, String[]> answers = new HashMap<>();
  /**
   * Each request as "METHOD path", so tests can count calls or prove that none was sent.
   */
  private final List<String> requested = new ArrayList<>();
  private final NativeApiTransport transport = new NativeApiTransport(this::backend, () -> now);

  private HttpURLConnection backend(URL url) {
    return new HttpURLConnection(url) {
      @Override
      public int getResponseCode() throws IOException {
        // The request is logged before the lookup, so a request that times out is still counted.
        requested.add(method + " " + url.getPath());
        if (!answers.containsKey(url.getPath())) throw new SocketTimeoutException();
        return Integer.parseInt(answers.get(url.getPath())[0]);
      }

      @Override
      public String getContentType() {
        return answers.get(url.getPath())[1];
      }

      @Override
      public InputStream getInputStream() {
        return new ByteArrayInputStream(answers.get(url.getPath())[2].getBytes(StandardCharsets.UTF_8));
      }

      @Override
      public OutputStream getOutputStream() {
        // Request bodies are discarded; only the method and path matter to these tests.
        return OutputStream.nullOutputStream();
      }

      @Override
      public void connect() {}

      @Override
      public void disconnect() {}

      @Override
      public boolean usingProxy() {
        return false;
      }
    };
  }

  private void answer(String path, int status, String body) {
    // Keys carry the transport's PREFIX, as the paths the transport requests do. Every answer made
    // here is typed application/json.
    answers.put(NativeApiTransport.PREFIX + path, new String[] {String.valueOf(status), "application/json", body});
  }

  private static int status(ThrowingRunnable call) {
    // Fails the test unless the call throws ApiException, then returns the status it carries.
    return assertThrows(NativeApiTransport.ApiException.class, call).status;
  }

  /**
   * Leaves the transport with a guest token valid for one hour and SESSION started, for tests that
   * need a live session.
   */
  private void guestAndSession() throws Exception {
    answer("/guests", 200, String.format(GUEST, now + 3_600_000));
    answer("/play", 200, "{\"id\":\"" + SESSION + "\"}");
    transport.start(RELEASE);
  }

  @Test
  public void listedStatusesPassAndOthersBecome502() {
    // 429 is on the list of statuses that pass through unchanged.
    answer("/status", 429, "{}");
    assertEquals(429, status(transport::serverStatus));
    // 500 is not on the list, so it becomes 502; so does a 200 whose body is HTML instead of JSON.
    answer("/status", 500, "{}");
    assertEquals(502, status(transport::serverStatus));
    answers.put(NativeApiTransport.PREFIX + "/status", new String[] {"200", "text/html", "<p>up</p>"});
    assertEquals(502, status(transport::serverStatus));
    // A catalogue limit of 101 is refused with 400.
    assertEquals(400, status(() -> transport.catalogue(0, 101)));
  }

  @Test
  public void theGuestTokenMustBeHexAndExpireWithinADay() throws Exception {
    // Three bad guests: a token that is not hex, an expiresAt equal to now, and one 86,400,001 ms
    // ahead, one past a day of 86,400,000 ms.
    for (String guest : new String[] {"{\"token\":\"XYZ\",\"expiresAt\":5000}", String.format(GUEST, now), String.format(GUEST, now + 86_400_001)}) {
      answer("/guests", 200, guest);
      assertEquals(guest, 502, status(() -> transport.start(RELEASE)));
    }
    guestAndSession();
    // The token from guestAndSession expires at now + 3,600,000, so moving now by exactly that
    // makes the next start fetch a new guest.
    now += 3_600_000;
    answer("/guests", 200, String.format(GUEST, now + 60_000));
    transport.start(RELEASE);
    // Five guest POSTs: one for each of the three refused guests, one for guestAndSession and one
    // renewal.
    assertEquals(5, requested.stream().filter(request -> request.equals("POST " + NativeApiTransport.PREFIX + "/guests")).count());
  }

  @Test
  public void anUnknownStartOutcomeRefusesLaterStartsButARefusalDoesNot() throws Exception {
    answer("/guests", 200, String.format(GUEST, now + 3_600_000));
    // A non-hex release id is refused with 400, and this refusal does not block later starts.
    assertEquals(400, status(() -> transport.start("release")));
    // /play has no answer, so start times out and the transport cannot know whether a session was
    // started.
    assertThrows(SocketTimeoutException.class, () -> transport.start(RELEASE));
    answer("/play", 200, "{\"id\":\"" + SESSION + "\"}");
    // Even with /play answering now, this transport refuses with 409 after the unknown outcome.
    assertEquals(409, status(() -> transport.start(RELEASE)));
    // A fresh transport on the same backend shows that a clear 404 refusal from /play leaves later
    // starts allowed.
    NativeApiTransport other = new NativeApiTransport(this::backend, () -> now);
    answer("/play", 404, "{}");
    assertEquals(404, status(() -> other.start(RELEASE)));
    answer("/play", 200, "{\"id\":\"" + SESSION + "\"}");
    assertEquals(SESSION, other.start(RELEASE).getString("id"));
  }

  @Test
  public void onlyTheStartedSessionIsReachedAndStopNeedsConfirmation() throws Exception {
    // Before any start, asking for the status of SESSION gives 404.
    assertEquals(404, status(() -> transport.status(SESSION)));
    guestAndSession();
    int sent = requested.size();
    assertEquals(404, status(() -> transport.status("cd".repeat(24))));
    assertEquals(404, status(() -> transport.stop(SESSION.toUpperCase())));
    // A different id, or SESSION in upper case, is refused with 404 without any request: the count
    // is unchanged.
    assertEquals(sent, requested.size());
    answer("/sessions/" + SESSION, 200, "{\"id\":\"" + SESSION + "\",\"stopped\":false}");
    // A 200 whose body says stopped false is not a confirmation, so stop fails with 502.
    assertEquals(502, status(() -> transport.stop(SESSION)));
    // The failed stop leaves the session reachable.
    assertEquals(SESSION, transport.status(SESSION).getString("id"));
  }

  @Test
  public void streamTargetsFollowTheQueryRules() throws Exception {
    String route = "/stream/" + SESSION;
    // The stream route maps to the backend's sessions/<id>/stream path, with the query passed on
    // as it is.
    assertEquals(NativeApiTransport.PREFIX + "/sessions/" + SESSION + "/stream?file=3&inspect=1", NativeApiTransport.streamTarget(route, "file=3&inspect=1"));
    // These values pass without an exception; file=100001 below is refused.
    NativeApiTransport.streamTarget(route, "file=100000&audio=aac&video=h264&start=604800");
    // Each query is refused with 400. The cases are a missing or empty query, a trailing &, a
    // repeated key, a leading zero, a file over 100000, inspect with audio, video or start without
    // the other parameters seen above, a fractional start, an unknown key and 500 extra &.
    for (String query : new String[] {null, "", "file=3&", "file=3&file=4", "file=012", "file=100001", "file=1&inspect=1&audio=aac",
        "file=1&video=h264", "file=1&start=1.5", "file=1&audio=aac&start=1.2345", "file=1&x=1", "file=1&audio=aac" + "&".repeat(500)}) {
      assertEquals(query, 400, status(() -> NativeApiTransport.streamTarget(route, query)));
    }
    // A session id one digit too long gives 404, not 400.
    assertEquals(404, status(() -> NativeApiTransport.streamTarget("/stream/" + SESSION + "0", "file=1")));
  }

  @Test
  public void theProxyChecksTheRequestBeforeForwardingIt() throws Exception {
    String base = transport.connect(), host = base.substring(7, base.indexOf('/', 7)), secret = base.substring(base.indexOf('/', 7));
    String target = secret + "/stream/" + SESSION + "?file=0";
    // Before a session is started, a well-formed stream request gets 404.
    assertEquals("HTTP/1.1 404", proxy(base, "GET " + target + " HTTP/1.1", "Host: " + host));
    guestAndSession();
    // After start, these are refused: a method other than GET, HTTP/1.0, a Host other than the
    // base's exact host, a foreign Origin, a request body header, a repeated Range and a
    // multi-range.
    assertEquals("HTTP/1.1 400", proxy(base, "POST " + target + " HTTP/1.1", "Host: " + host));
    assertEquals("HTTP/1.1 400", proxy(base, "GET " + target + " HTTP/1.0", "Host: " + host));
    assertEquals("HTTP/1.1 403", proxy(base, "GET " + target + " HTTP/1.1", "Host: localhost"));
    assertEquals("HTTP/1.1 403", proxy(base, "GET " + target + " HTTP/1.1", "Host: " + host, "Origin: http://media.example"));
    assertEquals("HTTP/1.1 403", proxy(base, "GET " + target + " HTTP/1.1", "Host: " + host, "Content-Length: 0"));
    assertEquals("HTTP/1.1 400", proxy(base, "GET " + target + " HTTP/1.1", "Host: " + host, "Range: bytes=1-2", "range: bytes=1-2"));
    assertEquals("HTTP/1.1 400", proxy(base, "GET " + target + " HTTP/1.1", "Host: " + host, "Range: bytes=1-2,5-6"));
    // A wrong secret gets 404 even though the rest of the request is valid.
    assertEquals("HTTP/1.1 404", proxy(base, "GET /" + "0".repeat(64) + "/stream/" + SESSION + "?file=0 HTTP/1.1", "Host: " + host));
    // A stream request without a query gets 400.
    assertEquals("HTTP/1.1 400", proxy(base, "GET " + secret + "/stream/" + SESSION + " HTTP/1.1", "Host: " + host));
    answer("/sessions/" + SESSION + "/stream", 401, "{}");
    // An Origin on localhost passes, and a listed backend status such as 401 comes back unchanged.
    assertEquals("HTTP/1.1 401", proxy(base, "GET " + target + " HTTP/1.1", "Host: " + host, "Origin: http://localhost"));
    answer("/sessions/" + SESSION + "/stream", 500, "{}");
    // A 500 from the backend becomes 502 here as well.
    assertEquals("HTTP/1.1 502", proxy(base, "GET " + target + " HTTP/1.1", "Host: " + host));
    // Closes the proxy so its port is released.
    transport.close();
  }

  /** Sends the request's lines to the proxy and returns the status of its answer. */
  private static String proxy(String base, String... lines) throws IOException {
    // The port lies between the last colon and the first slash after the scheme.
    int port = Integer.parseInt(base.substring(base.lastIndexOf(':') + 1, base.indexOf('/', 7)));
    try (Socket socket = new Socket("127.0.0.1", port)) {
      socket.getOutputStream().write((String.join("\r\n", lines) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      // 12 bytes are exactly "HTTP/1.1 " and the three-digit status code.
      byte[] head = socket.getInputStream().readNBytes(12);
      return new String(head, StandardCharsets.US_ASCII);
    }
  }
}
