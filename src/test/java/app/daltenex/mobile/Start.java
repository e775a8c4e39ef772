/*
 * The start: launches the app under Robolectric as Android does, then plays the page and the device
 * from standard input, a line at a time (README lists the lines), and prints what the bridge sends
 * to the page and what changes on the device.
 */
package app.daltenex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.util.ReflectionHelpers;

public class Start extends Device {
  private String state = "";

  public static void main(String[] args) {
    Result result = new JUnitCore().run(Start.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    Map<String, ?> plugins = ReflectionHelpers.getField(activity.getBridge(), "plugins");
    System.out.println("plugins: " + plugins.keySet());
    System.out.println("page: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    report();
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
      } catch (Exception ignored) {
        // End of input is taken as quit below.
      }
      lines.add("quit");
    });
    reader.setDaemon(true);
    reader.start();
    for (String line; !"quit".equals(line = lines.poll(50, TimeUnit.MILLISECONDS)); ) {
      if (line != null && !line.isEmpty()) {
        try {
          act(line);
        } catch (Exception error) {
          System.out.println("! " + error);
        }
      }
      report();
    }
    quit();
    report();
  }

  private void act(String line) throws Exception {
    String[] words = line.split(" ");
    switch (words[0]) {
      case "back" -> back();
      case "answer" -> answer(words[1]);
      case "rotate" -> rotate();
      case "pause" -> controller.pause();
      case "resume" -> controller.resume();
      case "allow-installs" -> allowInstalls();
      case "return" -> finishStarted("ok".equals(words[1]));
      case "get" -> {
        HttpURLConnection player = get("GET", words[1], words.length > 2 ? words[2] : null);
        int status = player.getResponseCode();
        InputStream body = status < 400 ? player.getInputStream() : player.getErrorStream();
        StringBuilder shown = new StringBuilder("player: " + status);
        for (String key : new String[] {"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"}) {
          if (player.getHeaderField(key) != null) shown.append(", ").append(key).append(": ").append(player.getHeaderField(key));
        }
        System.out.println(shown + ", " + (body == null ? 0 : body.readAllBytes().length) + " bytes");
      }
      default -> {
        // A page message: its reply is awaited a moment, so that a script of lines keeps its order.
        post(line);
        reply(new JSONObject(line).optString("callbackId"), 5000);
      }
    }
  }

  @Override
  protected void received(JSONObject reply) {
    System.out.println("page <- " + reply);
    super.received(reply);
  }

  /** Prints the replies and events that reached the page, then what changed on the device. */
  private void report() throws Exception {
    pump();
    for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
      // A chooser is shown with the intent that it offers.
      Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class), shown = inner == null ? intent : inner;
      System.out.println("started: " + intent.getAction() + (inner == null ? "" : " of " + inner.getAction()) + " type=" +
        shown.getType() + " data=" + shown.getData() + " flags=" + intent.getFlags());
    }
    String now = "task in back: " + shadowOf(activity).isTaskMovedToBack() + ", volume keys stream: " +
      activity.getVolumeControlStream() + ", system bars hidden: " + systemBarsHidden();
    if (!now.equals(state)) System.out.println(state = now);
  }
}
