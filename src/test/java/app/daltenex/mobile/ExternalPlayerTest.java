/*
 * Calls the ExternalPlayer plugin's open through the bridge and checks what is started. An http or
 * https URL is wrapped in a chooser around a video VIEW intent; another scheme or a missing url is
 * refused with the invalid-address message and starts nothing.
 */
package app.daltenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;

public class ExternalPlayerTest extends Device {
  @Test
  public void anHttpsAddressOpensAChooserOfVideoPlayers() throws Exception {
    assertTrue(call("ExternalPlayer", "open", "{\"url\":\"https://media.example/film.mp4\"}").getBoolean("success"));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("video/*", view.getType());
    assertEquals(Uri.parse("https://media.example/film.mp4"), view.getData());
  }

  @Test
  public void anotherSchemeOrNoAddressIsRefused() throws Exception {
    for (String options : new String[] {"{\"url\":\"file:///sdcard/film.mp4\"}", "{}"}) {
      JSONObject reply = call("ExternalPlayer", "open", options);
      assertFalse(reply.getBoolean("success"));
      assertEquals("Недопустимый адрес видео", reply.getJSONObject("error").getString("message"));
    }
    // Neither refused call started any activity.
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void withoutAnyPlayerAppTheCallIsRefused() throws Exception {
    // checkActivities(true) makes starting an intent that no installed activity resolves fail, as
    // on a device with no video player.
    shadowOf(activity.getApplication()).checkActivities(true);
    JSONObject reply = call("ExternalPlayer", "open", "{\"url\":\"http://media.example/film.mp4\"}");
    assertEquals("Установите видеоплеер, например VLC", reply.getJSONObject("error").getString("message"));
  }
}
