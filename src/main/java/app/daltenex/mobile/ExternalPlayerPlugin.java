/*
 * Lets the page open a video URL in another app: open checks the scheme and launches a system
 * chooser among video handlers.
 */
package app.daltenex.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Hands an http(s) video address to an external player app.
@CapacitorPlugin(name = "ExternalPlayer")
public class ExternalPlayerPlugin extends Plugin {
  @PluginMethod
  public void open(PluginCall call) {
    Uri uri = Uri.parse(call.getString("url", ""));
    // Any other scheme, including one from an empty url, is rejected before an intent is built.
    if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) { call.reject("Недопустимый адрес видео"); return; }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, "video/*");
      getActivity().startActivity(Intent.createChooser(intent, "Открыть видео в плеере"));
      // Resolves once the chooser starts; which player is picked, if any, is not reported.
      call.resolve();
    } catch (ActivityNotFoundException error) {
      call.reject("Установите видеоплеер, например VLC");
    }
  }
}
