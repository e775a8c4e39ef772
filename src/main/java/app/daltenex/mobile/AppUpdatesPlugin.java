/*
 * Checks for, downloads, verifies and launches installation of app updates for the Capacitor web
 * layer. check fetches a small JSON manifest on a background thread and hands it to the page.
 * download takes the URL, hash, size and version code from that manifest, streams the APK into the
 * cache and verifies it. requestInstall, installPermissionResult and openInstaller then walk
 * through the unknown-sources permission and the system installer. The downloading flag and
 * pendingApk are shared across these steps, and the flag is cleared on every failure path and when
 * the installer returns.
 */
package app.daltenex.mobile;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "AppUpdates")
public class AppUpdatesPlugin extends Plugin {
  /**
   * Held true from an accepted download call until a failure or the installer result, so a second
   * download is rejected instead of writing the same cache file twice.
   */
  private final AtomicBoolean downloading = new AtomicBoolean(false);
  /**
   * Set only after the downloaded APK passes every check; openInstaller reads it, possibly after a
   * trip through the settings screen.
   */
  private File pendingApk;

  @PluginMethod
  public void check(PluginCall call) {
    // Network I/O runs off the plugin thread, and the call is resolved or rejected from this
    // thread.
    new Thread(() -> {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL("https://app-updates.example/downloads/android-release.json").openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setUseCaches(false);
        // Any non-200 status, including a redirect that is not followed, ends in the generic
        // rejection below.
        if (connection.getResponseCode() != 200) throw new Exception();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream input = connection.getInputStream()) {
          int read;
          while ((read = input.read(buffer)) != -1) {
            // Caps the manifest at 16384 bytes: with 14000 bytes already buffered, a 4096-byte
            // read would make 18096, so the read aborts.
            if (stream.size() + read > 16384) throw new Exception();
            stream.write(buffer, 0, read);
          }
        }
        // Parsing the body as a JSON object throws on malformed text, which also lands in the
        // reject branch.
        call.resolve(new JSObject(stream.toString("UTF-8")));
      } catch (Exception error) {
        call.reject("Не удалось проверить обновление");
      } finally {
        if (connection != null) connection.disconnect();
      }
    }, "daltenex-update-check").start();
  }

  @PluginMethod
  public void info(PluginCall call) {
    try {
      PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      JSObject value = new JSObject();
      value.put("versionCode", info.versionCode);
      value.put("versionName", info.versionName);
      // Always true here, so the page can treat this build as one that installs updates itself.
      value.put("directInstall", true);
      call.resolve(value);
    } catch (Exception error) {
      call.reject("Не удалось определить версию приложения");
    }
  }

  @PluginMethod
  public void download(PluginCall call) {
    Uri uri = Uri.parse(call.getString("url", ""));
    // The development source must match scheme, host, port and path exactly. Its host is the
    // daltenex.devHost system property, 192.168.1.62 unless set.
    boolean development = "http".equals(uri.getScheme()) && System.getProperty("daltenex.devHost", "192.168.1.62").equals(uri.getHost()) && uri.getPort() == 4317 && "/download/android".equals(uri.getPath());
    String path = uri.getEncodedPath();
    // The release source needs https and no explicit port (-1). Its file name must hold three
    // dot-separated numbers of one to five digits, such as Daltenex-1.2.3.apk.
    boolean production = "https".equals(uri.getScheme()) &&
      "app-updates.example".equals(uri.getHost()) &&
      uri.getPort() == -1 &&
      path != null && path.matches("/downloads/android/Kinoport-[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}\\.apk");
    // User info, a query or a fragment is refused even when host and path pass, so the fetched URL
    // equals the checked one.
    if ((!development && !production) || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) {
      call.reject("Недопустимый адрес обновления");
      return;
    }
    String expectedSha256 = call.getString("sha256", "");
    int expectedSize = call.getInt("size", 0);
    int expectedVersionCode = call.getInt("versionCode", 0);
    // Size is limited to 100 * 1024 * 1024 = 104857600 bytes. A missing field defaults to an empty
    // string or 0 and so fails here.
    if (!expectedSha256.matches("[a-fA-F0-9]{64}") || expectedSize <= 0 || expectedSize > 100 * 1024 * 1024 || expectedVersionCode <= 0) {
      call.reject("Некорректный манифест обновления");
      return;
    }
    // Validation runs before the flag is taken, so rejected requests never need to clear it.
    if (!downloading.compareAndSet(false, true)) {
      call.reject("Обновление уже загружается");
      return;
    }
    new Thread(() -> {
      // Every download overwrites this one cache file, and a failure deletes it.
      File target = new File(getContext().getCacheDir(), "updates/Daltenex.apk");
      HttpURLConnection connection = null;
      try {
        target.getParentFile().mkdirs();
        // Redirects are not followed; only the checked address is fetched.
        connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setInstanceFollowRedirects(false);
        if (connection.getResponseCode() != 200) throw new Exception("Сервер не отдал обновление");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        int total = 0;
        // The three-minute limit covers the whole body but is only checked after each read
        // returns, alongside the 20-second per-read timeout.
        long deadline = System.currentTimeMillis() + 180000L;
        try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(target)) {
          byte[] buffer = new byte[32768];
          int read;
          while ((read = input.read(buffer)) != -1) {
            total += read;
            // Stopping as soon as total passes expectedSize keeps an oversized response from
            // filling storage.
            if (total > expectedSize || System.currentTimeMillis() > deadline) throw new Exception("Загрузка прервана: размер или время превышены");
            output.write(buffer, 0, read);
            digest.update(buffer, 0, read);
          }
        }
        StringBuilder actualSha256 = new StringBuilder();
        // Masking with 0xff turns a negative byte such as -1 into 255, written as "ff", giving 64
        // lowercase hex characters.
        for (byte value : digest.digest()) actualSha256.append(String.format("%02x", value & 0xff));
        // A short body passes the loop's check, so the exact size is compared here. Case is
        // ignored because the expected hash may be uppercase.
        if (total != expectedSize || !expectedSha256.equalsIgnoreCase(actualSha256.toString())) {
          throw new Exception("Файл повреждён или версия на сервере изменилась. Повторите проверку обновлений");
        }
        PackageManager packageManager = getContext().getPackageManager();
        // GET_SIGNATURES on both the installed package and the archive gives the signer arrays
        // compared below.
        PackageInfo currentPackage = packageManager.getPackageInfo(getContext().getPackageName(), PackageManager.GET_SIGNATURES);
        PackageInfo nextPackage = packageManager.getPackageArchiveInfo(target.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // Accept only the same package with the expected, higher version and identical signatures.
        if (nextPackage == null || !currentPackage.packageName.equals(nextPackage.packageName) ||
          nextPackage.versionCode != expectedVersionCode || expectedVersionCode <= currentPackage.versionCode ||
          currentPackage.signatures == null || nextPackage.signatures == null ||
          !Arrays.equals(currentPackage.signatures, nextPackage.signatures)) {
          throw new Exception("APK не подходит: версия, приложение или подпись отличаются");
        }
        // Kept for openInstaller. The flag stays set because the install flow is still running.
        pendingApk = target;
        // The install steps start activities, so they move to the UI thread, and the same call
        // travels with them.
        getActivity().runOnUiThread(() -> requestInstall(call));
      } catch (Exception error) {
        // Any failure removes the partial or rejected file and releases the flag before rejecting
        // with the message thrown above.
        target.delete();
        downloading.set(false);
        call.reject(error.getMessage() == null ? "Не удалось скачать обновление" : error.getMessage());
      } finally {
        if (connection != null) connection.disconnect();
      }
    }, "daltenex-update").start();
  }

  private void requestInstall(PluginCall call) {
    try {
      // From Android 8 on, installing needs the per-app unknown-sources permission. Without it the
      // user is sent to that settings page and the flow resumes in installPermissionResult.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
        Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName()));
        startActivityForResult(call, settings, "installPermissionResult");
        return;
      }
      openInstaller(call);
    } catch (Exception error) {
      downloading.set(false);
      call.reject("Не удалось открыть разрешение установки Android");
    }
  }

  @ActivityCallback
  private void installPermissionResult(PluginCall call, ActivityResult result) {
    // With no saved call there is nothing to answer, but the flag must still be released.
    if (call == null) {
      downloading.set(false);
      return;
    }
    // Returning from settings does not mean the permission was granted, so it is checked again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
      downloading.set(false);
      call.reject("Установка не разрешена. Разрешите установку из Кинопорта и повторите");
      return;
    }
    openInstaller(call);
  }

  private void openInstaller(PluginCall call) {
    try {
      // Guards against a missing or already removed cache file before a content URI is built.
      if (pendingApk == null || !pendingApk.isFile()) throw new Exception();
      // The authority is the package name plus .fileprovider, which must match the provider
      // declared for the app.
      Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", pendingApk);
      Intent install = new Intent(Intent.ACTION_VIEW);
      install.setDataAndType(uri, "application/vnd.android.package-archive");
      install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // The call stays pending until the installer activity returns.
      startActivityForResult(call, install, "installerResult");
    } catch (Exception error) {
      downloading.set(false);
      call.reject("Не удалось открыть установщик Android. Повторите обновление");
    }
  }

  @ActivityCallback
  private void installerResult(PluginCall call, ActivityResult result) {
    // Resolves with installerOpened whatever the result code, so the page learns only that the
    // installer was shown, not that installation finished.
    downloading.set(false);
    if (call != null) {
      JSObject value = new JSObject();
      value.put("installerOpened", true);
      call.resolve(value);
    }
  }
}
