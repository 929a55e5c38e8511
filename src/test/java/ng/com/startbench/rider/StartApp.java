/*
 * Launcher: Robolectric stands in for the Android device. It starts the real MainActivity with the
 * device online, lets the splash run its course, and prints what the screen shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
package ng.com.startbench.rider;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity app = DeviceSetup.launchPastSplash();
        System.out.println("URL loaded: " + shadowOf(app.webView).getLastLoadedUrl());
        System.out.println("splash: " + shown(app.splashView) + ", offline view: "
                + shown(app.offlineView) + ", web view: " + shown(app.webView));
    }

    private static String shown(View v) {
        return v.getVisibility() == View.VISIBLE ? "visible" : "gone";
    }
}
