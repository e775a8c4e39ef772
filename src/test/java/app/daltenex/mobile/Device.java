/*
 * The device and the page around MainActivity under Robolectric, shared by the tests and the start.
 * It fills the host's gaps (a WebView provider and its service worker controller), launches the app
 * as Android does, posts the page's messages to the bridge's "androidBridge" interface and keeps
 * every script that the bridge evaluates in the web view.
 */
package app.daltenex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Page.class, Device.NoServiceWorkers.class})
public abstract class Device {
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  private int callbacks;
  private int read;

  @Before
  public void launch() {
    Page.scripts.clear();
    Page.question = null;
    PackageInfo provider = new PackageInfo();
    provider.packageName = "com.google.android.webview";
    provider.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(provider);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  /** Posts a page message as the page does and returns its callback id. */
  protected String post(String plugin, String method, String options) throws Exception {
    String id = String.valueOf(++callbacks);
    JSONObject message = new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
      .put("methodName", method).put("options", new JSONObject(options));
    ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return id;
  }

  /** Calls a plugin method and waits up to 20 seconds for its reply. */
  protected JSONObject call(String plugin, String method, String options) throws Exception {
    return reply(post(plugin, method, options));
  }

  /** The next reply to the given callback id that the bridge sent to the page. */
  protected JSONObject reply(String id) throws Exception {
    long deadline = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < deadline) {
      for (JSONObject reply : replies()) {
        if (id.equals(reply.optString("callbackId"))) return reply;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no reply to " + id);
  }

  /** Runs the main looper and returns the replies and events that came since the last look. */
  protected List<JSONObject> replies() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    List<JSONObject> replies = new ArrayList<>();
    for (; read < Page.scripts.size(); read++) {
      String script = Page.scripts.get(read);
      if (script.startsWith("window.Capacitor.fromNative(")) replies.add(new JSONObject(script.substring(28, script.length() - 1)));
    }
    return replies;
  }

  /** The page's answer to the pending query of the app, such as the back button's. */
  protected void answer(String value) {
    ValueCallback<String> question = Page.question;
    Page.question = null;
    if (question != null) question.onReceiveValue(value);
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
