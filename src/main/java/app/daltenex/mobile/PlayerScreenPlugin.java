/*
 * Bridges the web player to Android screen and audio behaviour as a Capacitor plugin. Orientation
 * is reported on request and pushed as an orientationChanged event only when it really changes.
 * Immersive mode hides or shows the system bars. Playback state and lifecycle callbacks share
 * three flags that decide when volume keys follow the media stream and when the saved stream is
 * put back. All flag changes happen on the UI thread.
 */
package app.daltenex.mobile;

import android.content.res.Configuration;
import android.media.AudioManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PlayerScreen")
public class PlayerScreenPlugin extends Plugin {

    private boolean playbackActive;
    private boolean activityResumed;
    private boolean volumeStreamApplied;
    /**
     * Meaningful only while volumeStreamApplied is true; restoreVolumeStream checks that flag, so
     * this starting value is never applied.
     */
    private int previousVolumeStream = Integer.MIN_VALUE;
    private int lastConfigOrientation = Configuration.ORIENTATION_UNDEFINED;

    @Override
    public void load() {
        // Seeding from the current configuration means the first change event fires only if the
        // orientation differs from the one at load.
        lastConfigOrientation = getActivity().getResources().getConfiguration().orientation;
    }

    private static JSObject orientationData(int orientation) {
        JSObject data = new JSObject();
        // Any other value, such as ORIENTATION_UNDEFINED, is reported as unknown.
        String value = "unknown";
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            value = "landscape";
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            value = "portrait";
        }
        data.put("orientation", value);
        return data;
    }

    @PluginMethod
    public void getOrientation(PluginCall call) {
        getActivity().runOnUiThread(() ->
            call.resolve(orientationData(getActivity().getResources().getConfiguration().orientation)));
    }

    @Override
    protected void handleOnConfigurationChanged(Configuration newConfig) {
        int orientation = newConfig.orientation;
        // Configuration changes that keep the same orientation are dropped, so listeners see only
        // real switches.
        if (orientation == lastConfigOrientation) {
            return;
        }
        lastConfigOrientation = orientation;
        notifyListeners("orientationChanged", orientationData(orientation), false);
    }

    @PluginMethod
    public void setPlaybackActive(PluginCall call) {
        // The default of false and the null-tolerant equals both make a missing or null flag mean
        // inactive.
        boolean active = Boolean.TRUE.equals(call.getBoolean("active", false));

        getActivity().runOnUiThread(() -> {
            playbackActive = active;

            // The resume callback may have run before this plugin saw it, so the lifecycle is
            // queried; this only ever turns the flag on.
            if (!activityResumed) {
                activityResumed = getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
            }

            updateVolumeStream();
            call.resolve();
        });
    }

    // Hardware volume keys control the media stream only while playback is active and the activity is resumed.
    private void updateVolumeStream() {
        if (playbackActive && activityResumed) {
            // Without this guard, a second activation would save STREAM_MUSIC over the original,
            // and restoring would no longer undo anything.
            if (!volumeStreamApplied) {
                previousVolumeStream = getActivity().getVolumeControlStream();
                getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
                volumeStreamApplied = true;
            }
        } else {
            restoreVolumeStream();
        }
    }

    private void restoreVolumeStream() {
        if (volumeStreamApplied) {
            getActivity().setVolumeControlStream(previousVolumeStream);
            volumeStreamApplied = false;
        }
    }

    @Override
    protected void handleOnResume() {
        activityResumed = true;
        updateVolumeStream();
    }

    @Override
    protected void handleOnPause() {
        activityResumed = false;
        restoreVolumeStream();
    }

    @Override
    protected void handleOnStop() {
        activityResumed = false;
        restoreVolumeStream();
    }

    @Override
    protected void handleOnDestroy() {
        // Clearing playbackActive keeps a later resume from applying the media stream again.
        playbackActive = false;
        activityResumed = false;
        restoreVolumeStream();
    }

    @PluginMethod
    public void setImmersive(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        getActivity().runOnUiThread(() -> {
            WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(
                    getActivity().getWindow(),
                    getActivity().getWindow().getDecorView()
                );
            // Swiping shows the bars only briefly, so immersive mode stays in force.
            insetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            if (enabled) {
                insetsController.hide(WindowInsetsCompat.Type.systemBars());
            } else {
                insetsController.show(WindowInsetsCompat.Type.systemBars());
            }
            call.resolve();
        });
    }
}
