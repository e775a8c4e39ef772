/*
 * Runs the NativeApi plugin against the StandIns backend through the page bridge. request forwards
 * an operation and its options and replies with the backend's data or an error code. connect opens
 * the loopback proxy and returns its base, and the proxy serves ranges of a started session's
 * media. StandIns.sessions shows which sessions the backend still holds.
 */
package app.daltenex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class NativeApiTest extends Device {
  /**
   * A 24-hex-digit release id; NativeApiTransportTest shows that a non-hex id is refused with 400.
   */
  private static final String RELEASE = "64a1f0c2b7e94d3a5c8e1f22";

  private JSONObject request(String options) throws Exception {
    return call("NativeApi", "request", options);
  }

  private String connect() throws Exception {
    return call("NativeApi", "connect", "{}").getJSONObject("data").getString("base");
  }

  private String start() throws Exception {
    return request("{\"operation\":\"start\",\"releaseId\":\"" + RELEASE + "\"}").getJSONObject("data").getString("id");
  }

  @Test
  public void connectReturnsTheLoopbackBase() throws Exception {
    String base = connect();
    // The base is loopback on some port, followed by a 64-hex-digit path segment that a proxied
    // request must start with.
    assertTrue(base, base.matches("http://127\\.0\\.0\\.1:[0-9]+/[0-9a-f]{64}"));
  }

  @Test
  public void requestsReachTheBackendWithTheirStatusMapping() throws Exception {
    String session = start();
    assertEquals(RELEASE, request("{\"operation\":\"status\",\"id\":\"" + session + "\"}").getJSONObject("data").getString("releaseId"));
    // A second start while the first session is live is refused with code 409 and a matching
    // message.
    JSONObject again = request("{\"operation\":\"start\",\"releaseId\":\"" + RELEASE + "\"}").getJSONObject("error");
    assertEquals("409", again.getString("code"));
    assertTrue(again.getString("message").startsWith("Предыдущий запуск ещё не завершён."));
    assertTrue(request("{\"operation\":\"stop\",\"id\":\"" + session + "\"}").getJSONObject("data").getBoolean("stopped"));
    // stop removes the session from the backend's map.
    assertFalse(StandIns.sessions.containsKey(session));
    JSONObject page = request("{\"operation\":\"catalogue\",\"offset\":1,\"limit\":2}").getJSONObject("data");
    assertEquals("Bright Meadow", page.getJSONArray("items").getJSONObject(0).getString("title"));
    assertEquals(2, page.getJSONArray("items").length());
    assertEquals("up", request("{\"operation\":\"serverStatus\"}").getJSONObject("data").getString("status"));
    // rewind is answered with an error of code 503.
    assertEquals("503", request("{\"operation\":\"rewind\"}").getJSONObject("error").getString("code"));
  }

  @Test
  public void theProxyStreamsTheAskedBytesOfTheSession() throws Exception {
    String base = connect();
    String url = base + "/stream/" + start() + "?file=0";
    // bytes=100-1099 is inclusive, 1000 bytes, so the body must equal media[100, 1100) and
    // Content-Range must give the whole length.
    HttpURLConnection player = get("GET", url, "bytes=100-1099");
    assertEquals(206, player.getResponseCode());
    byte[] media = Files.readAllBytes(StandIns.MEDIA);
    assertEquals("bytes 100-1099/" + media.length, player.getHeaderField("Content-Range"));
    assertArrayEquals(Arrays.copyOfRange(media, 100, 1100), player.getInputStream().readAllBytes());
    // HEAD gets 200 with the media type and an empty body.
    HttpURLConnection head = get("HEAD", url, null);
    assertEquals(200, head.getResponseCode());
    assertEquals("video/mp4", head.getContentType());
    assertEquals(0, head.getInputStream().readAllBytes().length);
  }

  @Test
  public void destroyCutsTheStreamsAndStopsTheSession() throws Exception {
    String base = connect();
    String session = start();
    // quit destroys the activity and waits for NativeApi's close. After that the session is gone
    // and the proxy port refuses connections.
    quit();
    assertFalse(StandIns.sessions.containsKey(session));
    assertThrows(ConnectException.class, () -> get("GET", base + "/stream/" + session + "?file=0", null).getResponseCode());
  }
}
