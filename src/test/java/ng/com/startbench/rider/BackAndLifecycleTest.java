/*
 * Drives MainActivity under Robolectric to check three things: how the back key acts during the
 * splash, with page history, with the offline screen and at the exit double press; how a recreated
 * activity restores its page; and how the WebView follows the activity lifecycle. Each test
 * launches through DeviceSetup, so the clock moves only when advance is called, and reads the
 * shadow WebView's counts of goBack, onResume, onPause and destroy calls. The restore and destroy
 * tests advance well past any splash delay and then check the flags that splash timers would set,
 * which proves no timer was left scheduled.
 */
package ng.com.startbench.rider;

import static ng.com.startbench.rider.DeviceSetup.advance;
import static ng.com.startbench.rider.DeviceSetup.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 8–10: the back key, state save and restore, and the WebView through the lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class BackAndLifecycleTest {

    @Test
    public void backIsIgnoredDuringSplashThenGoesBackThenNeedsADoublePress() {
        ActivityController<MainActivity> controller = launch(true);
        MainActivity app = controller.get();
        ShadowWebView web = shadowOf(app.webView);
        web.setCanGoBack(true);
        app.onBackPressed();
        // No goBack call even though history exists: a back press while the splash shows does
        // nothing.
        assertEquals(0, web.getGoBackInvocations());
        // Ten seconds is past the splash fail-safe, so the splash is over whether or not a page
        // finished.
        advance(10_000);

        app.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        // With history and the offline screen up, back still goes back in history and also hides
        // the offline screen.
        app.setOfflineVisible(true);
        app.onBackPressed();
        assertEquals(2, web.getGoBackInvocations());
        assertEquals(View.GONE, app.offlineView.getVisibility());

        // Without history, the first press only shows the hint toast and records its time in
        // lastBackPressTime.
        web.setCanGoBack(false);
        app.onBackPressed();
        assertEquals(app.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        // Pushing the recorded press 2.5 s into the past makes this press fall outside the exit
        // window, so it counts as a new first press: a second hint, and the time is recorded
        // again.
        app.lastBackPressTime -= 2500;   // the app reads the wall clock, which tests can't move
        app.onBackPressed();   // too late: only the hint again
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(app.isFinishing());
        // Now the gap looks like 1.5 s, inside the window, so the activity finishes; the window's
        // limit therefore lies above 1.5 s and at or below 2.5 s.
        app.lastBackPressTime -= 1500;
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void recreatedActivityRestoresHistoryWithoutSplash() {
        ActivityController<MainActivity> controller = launch(true);
        advance(10_000);
        ShadowWebView visited = shadowOf(controller.get().webView);   // pages the engine went through
        visited.pushEntryToHistory("https://startbench.com.ng/");
        visited.pushEntryToHistory("https://startbench.com.ng/orders");

        // saveInstanceState fills this bundle, and setup(saved) hands it to the new activity's
        // onCreate.
        Bundle saved = new Bundle();   // as Android does on a configuration change
        controller.pause().saveInstanceState(saved).stop().destroy();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        // The restored WebView is on the last pushed entry, and canGoBack holds because two
        // entries came back.
        assertEquals("https://startbench.com.ng/orders", app.webView.getUrl());
        assertTrue(app.webView.canGoBack());
        // A restored activity shows no splash at all; it is marked finished at once.
        assertEquals(View.GONE, app.splashView.getVisibility());
        assertTrue(app.splashFinished);
        advance(10_000);
        assertFalse("no splash timer ran", app.minSplashElapsed || app.pageReady);
    }

    @Test
    public void lifecyclePausesResumesAndDestroysWebViewAndDropsTimers() {
        DeviceSetup.setOnline(true);
        // Only create has run, so the activity's onResume has not yet forwarded to the WebView's.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity app = controller.get();
        ShadowWebView web = shadowOf(app.webView);
        assertFalse(web.wasOnResumeCalled());
        controller.start().resume();
        assertTrue(web.wasOnResumeCalled());
        controller.pause();
        assertTrue(web.wasOnPauseCalled());

        // Destroying the activity must destroy the WebView and cancel the splash timers; the
        // advance below would set their flags if either still ran.
        controller.stop().destroy();
        assertTrue(web.wasDestroyCalled());
        advance(10_000);
        assertFalse("no splash timer ran", app.minSplashElapsed || app.pageReady);
    }
}
