/*
 * The device and the page around MainActivity under Robolectric, shared by the tests and the start.
 * It fills the host's gaps (a WebView provider and its service worker controller), launches the app
 * as Android does, posts the page's messages to the bridge's "androidBridge" interface and keeps
 * every script that the bridge evaluates in the web view.
 */
package app.daltenex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.view.WindowInsets;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.MessageHandler;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Page.class, Device.NoServiceWorkers.class, Device.HeapApkSource.class})
public abstract class Device {
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  private int callbacks;
  private int read;
  private final List<JSONObject> unclaimed = new ArrayList<>();

  @Before
  public void launch() throws Exception {
    Page.scripts.clear();
    Page.question = null;
    PackageInfo provider = new PackageInfo();
    provider.packageName = "com.google.android.webview";
    provider.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(provider);
    StandIns.start();
    // The installed app is signed with the stand-ins' key, as the update APK that they serve is.
    signWith(new Signature(StandIns.keys.getCertificate("stubs").getEncoded()));
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  protected void signWith(Signature signature) {
    PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
    shadowOf(packages).getInternalMutablePackageInfo("app.daltenex.mobile").signatures = new Signature[] {signature};
  }

  /** Posts a page message as the page does and returns its callback id. */
  protected String post(String plugin, String method, String options) throws Exception {
    String id = String.valueOf(++callbacks);
    post(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
      .put("methodName", method).put("options", new JSONObject(options)).toString());
    return id;
  }

  protected void post(String message) {
    ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(message);
  }

  /** Calls a plugin method and returns its reply. */
  protected JSONObject call(String plugin, String method, String options) throws Exception {
    String id = post(plugin, method, options);
    JSONObject reply = reply(id, 20000);
    if (reply == null) throw new AssertionError("no reply to " + plugin + "." + method);
    return reply;
  }

  /** The next reply to the callback id that the bridge sends to the page within the time, or null. */
  protected JSONObject reply(String id, long millis) throws Exception {
    long deadline = System.currentTimeMillis() + millis;
    do {
      pump();
      for (JSONObject reply : unclaimed) {
        if (id.equals(reply.optString("callbackId"))) {
          unclaimed.remove(reply);
          return reply;
        }
      }
      Thread.sleep(10);
    } while (System.currentTimeMillis() < deadline);
    return null;
  }

  /** Runs the main looper and takes the replies and events that the bridge sent to the page. */
  protected void pump() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    for (; read < Page.scripts.size(); read++) {
      String script = Page.scripts.get(read);
      if (script.startsWith("window.Capacitor.fromNative(")) received(new JSONObject(script.substring(28, script.length() - 1)));
    }
  }

  protected void received(JSONObject reply) {
    unclaimed.add(reply);
  }

  /** The page's answer to the pending query of the app, such as the back button's. */
  protected void answer(String value) {
    ValueCallback<String> question = Page.question;
    Page.question = null;
    if (question != null) question.onReceiveValue(value);
  }

  /** The system back press. */
  protected void back() {
    activity.getOnBackPressedDispatcher().onBackPressed();
  }

  /** Turns the device to the other orientation. */
  protected void rotate() {
    boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
    controller.configurationChange();
  }

  /** The screen that the app started for a result finishes with ok or cancel. */
  protected void finishStarted(boolean ok) {
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(request, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
  }

  /** The user allows installs from this app. */
  protected void allowInstalls() {
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
  }

  /** The web view's player fetching a URL, such as the loopback proxy's stream. */
  protected HttpURLConnection get(String method, String url, String range) throws Exception {
    HttpURLConnection player = (HttpURLConnection) new URL(url).openConnection();
    player.setRequestMethod(method);
    if (range != null) player.setRequestProperty("Range", range);
    return player;
  }

  /** The activity is destroyed; NativeApi's close, queued on its worker, is waited for. */
  protected void quit() throws Exception {
    ExecutorService worker = ReflectionHelpers.getField(activity.getBridge().getPlugin("NativeApi").getInstance(), "worker");
    if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) controller.pause();
    controller.stop().destroy();
    worker.awaitTermination(20, TimeUnit.SECONDS);
  }

  protected boolean systemBarsHidden() {
    int bars = WindowInsets.Type.systemBars();
    return (activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars) != bars;
  }

  /** The page's side of the web view: every evaluated script, and the one query awaiting an answer. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();
    static ValueCallback<String> question;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      super.evaluateJavascript(script, callback);
      scripts.add(script);
      if (callback != null) question = callback;
    }
  }

  /** Feeds the APK signature digester from a heap buffer: the real source maps memory that the JVM refuses. */
  @Implements(className = "android.util.apk.MemoryMappedFileDataSource")
  public static class HeapApkSource {
    @RealObject private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws Exception {
      ByteBuffer buffer = ByteBuffer.allocate(size);
      long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
      FileChannel file = new FileInputStream(ReflectionHelpers.<FileDescriptor>getField(real, "mFd")).getChannel();
      while (buffer.hasRemaining() && file.read(buffer, start + buffer.position()) >= 0) {}
      buffer.flip();
      ReflectionHelpers.callInstanceMethod(digester, "consume", ReflectionHelpers.ClassParameter.from(ByteBuffer.class, buffer));
    }
  }

  /** No WebView provider runs under Robolectric: a controller that does nothing. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
