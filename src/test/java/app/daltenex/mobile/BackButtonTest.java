/*
 * Checks how a back press is handed to the page: the app evaluates a daltenexBack script with a
 * callback, and the page's answer decides whether the task moves to the back.
 */
package app.daltenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class BackButtonTest extends Device {
  @Test
  public void thePageKeepsTheAppByAnsweringTrue() {
    back();
    answer("true");
    assertFalse(shadowOf(activity).isTaskMovedToBack());
  }

  @Test
  public void anyOtherAnswerMovesTheTaskToTheBack() {
    back();
    answer("false");
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test
  public void aPressWhileThePageIsAskedIsIgnored() {
    back();
    back();
    // The press during the pending question evaluates no second daltenexBack script.
    assertEquals(1, Page.scripts.stream().filter(script -> script.contains("daltenexBack")).count());
    answer("true");
    assertFalse(shadowOf(activity).isTaskMovedToBack());
  }
}
