/*
 * Drives the AppUpdates plugin through the page bridge that Device sets up. check returns the
 * manifest served by StandIns, and download validates that manifest, fetches the APK, asks for the
 * unknown-sources permission and then opens the system installer. Each test takes a fresh manifest
 * from check and changes one field to reach one refusal. download is a long call: its callback id
 * comes from post, and its reply is read later, after the test has finished the screens the plugin
 * started, in the order the plugin starts them.
 */
package app.daltenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class AppUpdatesTest extends Device {
  /**
   * Returns only the data object of the check reply. A refusal has no data, so getJSONObject
   * throws there instead.
   */
  private JSONObject manifest() throws Exception {
    return call("AppUpdates", "check", "{}").getJSONObject("data");
  }

  private String error(JSONObject reply) throws Exception {
    return reply.getJSONObject("error").getString("message");
  }

  @Test
  public void checkHandsTheServersManifestToThePage() throws Exception {
    JSONObject manifest = manifest();
    assertEquals(2, manifest.getInt("versionCode"));
    assertEquals("1.1", manifest.getString("versionName"));
    assertEquals("http://127.0.0.1:4317/download/android", manifest.getString("url"));
    // Only the form of the hash is checked: 64 lowercase hex digits, the 32 bytes of a SHA-256
    // digest.
    assertTrue(manifest.getString("sha256").matches("[0-9a-f]{64}"));
    // The advertised size must equal the byte length of the APK file that StandIns serves.
    assertEquals(Files.size(StandIns.APK), manifest.getLong("size"));
  }

  @Test
  public void downloadEndsInTheSystemInstallerOnceInstallsAreAllowed() throws Exception {
    // post is used instead of call because the reply only arrives after the installer screen
    // closes.
    String download = post("AppUpdates", "download", manifest().toString());
    // Installs are not allowed yet, so the first screen started is the unknown-sources settings
    // for this package.
    Intent settings = started();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:app.daltenex.mobile", settings.getDataString());
    // A second download while the first one waits is refused at once with the busy message.
    assertEquals("Обновление уже загружается", error(call("AppUpdates", "download", manifest().toString())));
    // The permission must be granted before the settings screen returns. Finishing that screen
    // with ok then lets the plugin go on to the installer.
    allowInstalls();
    finishStarted(true);
    Intent installer = started();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    // The APK is shared through the app's file provider with a read grant, not as a file path.
    assertEquals("content://app.daltenex.mobile.fileprovider/updates/Daltenex.apk", installer.getDataString());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // There is still no reply within 100 ms while the installer is open.
    assertNull(reply(download, 100));
    // Closing the installer, even with cancel, releases the download reply, which reports
    // installerOpened true.
    finishStarted(false);
    assertTrue(reply(download, 5000).getJSONObject("data").getBoolean("installerOpened"));
  }

  @Test
  public void withoutThePermissionTheInstallIsRefusedAndTheNextDownloadAccepted() throws Exception {
    String download = post("AppUpdates", "download", manifest().toString());
    started();
    // The settings screen finishes with ok but the permission was never granted, so the download
    // fails with the not-allowed message.
    finishStarted(true);
    assertTrue(error(reply(download, 5000)).startsWith("Установка не разрешена."));
    // That failure frees the busy state, so the next download reaches the settings screen again.
    post("AppUpdates", "download", manifest().toString());
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().getAction());
  }

  /**
   * Polls for up to 20 s, idling the main looper before each try, because a screen may be started
   * only after work that ends later than the call.
   */
  private Intent started() throws Exception {
    long deadline = System.currentTimeMillis() + 20000;
    for (Intent intent; System.currentTimeMillis() < deadline; Thread.sleep(10)) {
      pump();
      if ((intent = shadowOf(activity).getNextStartedActivity()) != null) return intent;
    }
    throw new AssertionError("no activity started");
  }

  @Test
  public void checkIsRefusedWithoutAGoodAnswer() throws Exception {
    // With the server stopped, check gets no good answer; finally starts it again even when the
    // assertion fails.
    StandIns.stop();
    try {
      assertEquals("Не удалось проверить обновление", error(call("AppUpdates", "check", "{}")));
    } finally {
      StandIns.start();
    }
  }

  @Test
  public void addressesOtherThanTheTwoSourcesAreRefused() throws Exception {
    JSONObject manifest = manifest();
    // Each URL differs from an accepted source in one part: scheme, host, port, path, user info,
    // query, fragment or version. The empty string is refused too.
    for (String url : new String[] {"https://127.0.0.1:4317/download/android", "http://127.0.0.2:4317/download/android",
        "http://127.0.0.1:4318/download/android", "http://127.0.0.1:4317/download/android.apk", "http://user@127.0.0.1:4317/download/android",
        "http://127.0.0.1:4317/download/android?v=2", "http://127.0.0.1:4317/download/android#apk", "http://app-updates.example/downloads/android/Daltenex-1.1.0.apk",
        "https://app-updates.example:443/downloads/android/Daltenex-1.1.0.apk", "https://app-updates.example/downloads/android/Daltenex-1.1.apk", ""}) {
      assertEquals(url, "Недопустимый адрес обновления", error(call("AppUpdates", "download", manifest.put("url", url).toString())));
    }
  }

  @Test
  public void manifestFieldsOutOfRangeAreRefused() throws Exception {
    // Each entry is a one-key JSON object whose key replaces the manifest's. They give a short
    // hash, a zero size, a size of 104857601 (100 × 1024 × 1024 + 1, one byte over 100 MiB) and a
    // version code of zero.
    for (String field : new String[] {"{\"sha256\":\"abc\"}", "{\"size\":0}", "{\"size\":104857601}", "{\"versionCode\":0}"}) {
      JSONObject manifest = manifest(), change = new JSONObject(field);
      String key = change.keys().next();
      manifest.put(key, change.get(key));
      assertEquals(field, "Некорректный манифест обновления", error(call("AppUpdates", "download", manifest.toString())));
    }
  }

  @Test
  public void aFileOfAnotherSizeOrHashIsDeletedAndFreesTheNextDownload() throws Exception {
    File apk = new File(activity.getCacheDir(), "updates/Daltenex.apk");
    for (String field : new String[] {"size", "sha256"}) {
      JSONObject manifest = manifest();
      String sha256 = manifest.getString("sha256");
      // For size, the manifest claims one byte more. For sha256, only the first hex digit changes:
      // "0…" becomes "1…" and any other first digit becomes "0".
      manifest.put(field, field.equals("size") ? (Object) (manifest.getInt("size") + 1) : (sha256.startsWith("0") ? "1" : "0") + sha256.substring(1));
      assertEquals("Файл повреждён или версия на сервере изменилась. Повторите проверку обновлений", error(call("AppUpdates", "download", manifest.toString())));
      // A file that fails the check is deleted from the updates cache folder.
      assertFalse(apk.exists());
    }
    // After both failures the download is free again, and a valid manifest goes through to the
    // settings screen.
    post("AppUpdates", "download", manifest().toString());
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().getAction());
  }

  @Test
  public void anotherVersionOrAnotherSignerIsRefused() throws Exception {
    String refused = "APK не подходит: версия, приложение или подпись отличаются";
    // A versionCode of 3 does not match the downloaded APK's version, so the package check refuses
    // it.
    assertEquals(refused, error(call("AppUpdates", "download", manifest().put("versionCode", 3).toString())));
    // Giving the installed app another signature makes the APK's signer differ from it.
    signWith(new Signature("308201"));
    assertEquals(refused, error(call("AppUpdates", "download", manifest().toString())));
  }
}
