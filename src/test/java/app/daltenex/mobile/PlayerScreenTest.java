/*
 * Drives the PlayerScreen plugin through the page bridge and Robolectric's activity controller.
 * getOrientation reports the current orientation, and an orientationChanged listener gets a reply
 * only when the orientation really changes. setPlaybackActive lets the volume keys control the
 * media stream only while the activity is resumed and restores the earlier stream otherwise.
 * setImmersive hides or shows the system bars.
 */
package app.daltenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;

import org.junit.Test;

public class PlayerScreenTest extends Device {
  @Test
  public void orientationIsReportedAndOnlyARealChangeIsAnEvent() throws Exception {
    assertEquals("portrait", call("PlayerScreen", "getOrientation", "{}").getJSONObject("data").getString("orientation"));
    // The listener's callback id stays open, and each event arrives as another reply to that id.
    String listener = post("PlayerScreen", "addListener", "{\"eventName\":\"orientationChanged\"}");
    rotate();
    assertEquals("landscape", reply(listener, 5000).getJSONObject("data").getString("orientation"));
    // A configuration change that keeps the orientation sends no event within 200 ms.
    controller.configurationChange();
    assertNull(reply(listener, 200));
    assertEquals("landscape", call("PlayerScreen", "getOrientation", "{}").getJSONObject("data").getString("orientation"));
  }

  @Test
  public void volumeKeysFollowTheMediaStreamWhilePlaybackIsActiveAndResumed() throws Exception {
    int before = activity.getVolumeControlStream();
    call("PlayerScreen", "setPlaybackActive", "{\"active\":true}");
    assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
    // Pausing gives back the earlier stream; resuming takes the media stream again while playback
    // is still active.
    controller.pause();
    assertEquals(before, activity.getVolumeControlStream());
    controller.resume();
    assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
    // Stopping after pause also keeps the earlier stream.
    controller.pause().stop();
    assertEquals(before, activity.getVolumeControlStream());
    controller.start().resume();
    // Destroying after a full start-and-resume cycle still leaves the original stream in place.
    controller.pause().stop().destroy();
    assertEquals(before, activity.getVolumeControlStream());
  }

  @Test
  public void aSecondActivationKeepsTheEarlierStreamAndInactiveRestoresIt() throws Exception {
    int before = activity.getVolumeControlStream();
    call("PlayerScreen", "setPlaybackActive", "{\"active\":true}");
    // The second activation does not record the media stream as the earlier one.
    call("PlayerScreen", "setPlaybackActive", "{\"active\":true}");
    // Options without active count as inactive and restore the stream from before the first
    // activation.
    call("PlayerScreen", "setPlaybackActive", "{}");
    assertEquals(before, activity.getVolumeControlStream());
  }

  @Test
  public void immersiveHidesAndShowsTheSystemBars() throws Exception {
    call("PlayerScreen", "setImmersive", "{\"enabled\":true}");
    assertTrue(systemBarsHidden());
    call("PlayerScreen", "setImmersive", "{\"enabled\":false}");
    assertFalse(systemBarsHidden());
  }
}
