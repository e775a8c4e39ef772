/*
 * Hosts the Capacitor bridge, registers the app's native plugins and routes the system back button
 * to the web page. When the page does not handle the press, the app goes to the background.
 */
package app.daltenex.mobile;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registration comes before super.onCreate, where the bridge is built with the registered
    // plugins.
    registerPlugin(ExternalPlayerPlugin.class);
    registerPlugin(AppUpdatesPlugin.class);
    registerPlugin(PlayerScreenPlugin.class);
    registerPlugin(NativeApiPlugin.class);
    super.onCreate(savedInstanceState);
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      private boolean pending;
      @Override
      public void handleOnBackPressed() {
        // Ignore presses while the previous one is still being handled by the page.
        if (pending) return;
        // Before the web view exists the press cannot be passed on, so the task is backgrounded
        // instead of finishing the activity.
        if (getBridge() == null || getBridge().getWebView() == null) {
          moveTaskToBack(true);
          return;
        }
        pending = true;
        // The result arrives as the JSON text of the expression, so a page handler returning true
        // yields "true". Anything else, including a missing handler, backgrounds the task.
        getBridge().getWebView().evaluateJavascript("Boolean(window.daltenexBack && window.daltenexBack())", value -> {
          pending = false;
          if (!"true".equals(value)) moveTaskToBack(true);
        });
      }
    });
  }
}
