package ng.com.startbench.rider;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import java.time.Duration;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The device's side for the tests: network state, the clock, and requests as the WebView makes them. */
final class DeviceSetup {
    private DeviceSetup() {}

    /** Robolectric's network has no internet capability until it is given one here. */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The clock moves only when a test advances it; otherwise each frame drawn moves it on. */
    static ActivityController<MainActivity> launch(boolean online) {
        ShadowChoreographer.setPaused(true);
        setOnline(online);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Launched online with the splash over, as a user meets the app. */
    static MainActivity launchPastSplash() {
        MainActivity app = launch(true).get();
        advance(10_000);
        return app;
    }

    /** Moves the clock on in frame-sized steps, so that animations see each frame on time. */
    static void advance(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
        }
    }

    /**
     * Answers the activity's last permission request the way Android does, through the result of
     * the permission screen that requestPermissions started.
     */
    static void answerPermissions(Activity activity, int... results) {
        ShadowActivity screen = shadowOf(activity);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        screen.getLastRequestedPermission().requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
