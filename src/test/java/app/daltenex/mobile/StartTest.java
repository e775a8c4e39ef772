/*
 * Checks that each of the four plugin names resolves to a plugin on the activity's bridge, then
 * calls AppUpdates info and expects success with version code 1, name 1.0 and direct install on.
 */
package app.daltenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends Device {
  @Test
  public void launchRegistersThePluginsAndAnswersThePage() throws Exception {
    for (String plugin : new String[] {"ExternalPlayer", "AppUpdates", "PlayerScreen", "NativeApi"}) {
      // The plugin name is the failure message, so a missing plugin is named in the report.
      assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
    }
    JSONObject reply = call("AppUpdates", "info", "{}");
    assertTrue(reply.toString(), reply.getBoolean("success"));
    JSONObject info = reply.getJSONObject("data");
    assertEquals(1, info.getInt("versionCode"));
    assertEquals("1.0", info.getString("versionName"));
    assertTrue(info.getBoolean("directInstall"));
  }
}
