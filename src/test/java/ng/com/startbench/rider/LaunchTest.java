/*
 * Checks the launch sequence: the splash with its entrance, spinner and fade, the fail-safe that
 * hides it when no page finishes, the WebView settings and clients, the start URL load, the
 * progress bar, and the offline screen with its retry button. Tests launch through DeviceSetup, so
 * the clock moves only through advance, and they call the WebView client callbacks by hand to play
 * the page engine. Network state is set on the shadow ConnectivityManager, which decides whether
 * the start URL is loaded or the offline screen shown.
 */
package ng.com.startbench.rider;

import static ng.com.startbench.rider.DeviceSetup.advance;
import static ng.com.startbench.rider.DeviceSetup.launch;
import static ng.com.startbench.rider.DeviceSetup.request;
import static ng.com.startbench.rider.DeviceSetup.setOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import app.webview.CustomWebChromeClient;
import app.webview.CustomWebViewClient;
import app.webview.DownloadHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1–3: the splash, the load of the start URL, and the offline screen with retry. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashStaysUntilMinimumTimeAndPageReadyThenFades() {
        MainActivity app = launch(true).get();
        assertEquals(View.VISIBLE, app.splashView.getVisibility());
        // The hat begins below full alpha because its entrance animation fades it in.
        assertTrue("hat starts its entrance faded out", app.splashHat.getAlpha() < 1f);

        advance(1000);
        // The page is ready at 1 s, before the minimum splash time, so the splash must wait for
        // the clock.
        shadowOf(app.webView).getWebViewClient().onPageFinished(app.webView, app.startUrl);
        advance(900);    // t = 1.9 s
        assertFalse(app.splashFinished);
        assertNull("spinner waits for the 2 s intro", app.spinnerAnimator);

        // Between 1.9 s and 2.5 s the 2 s intro ends, and only then is the spinner created and
        // started.
        advance(600);    // t = 2.5 s
        assertTrue(app.spinnerAnimator.isStarted());
        assertEquals(View.VISIBLE, app.splashView.getVisibility());

        // By 2.7 s both conditions hold: the splash finishes and the spinner stops, while the fade
        // keeps the view visible for a while.
        advance(200);    // t = 2.7 s
        assertTrue(app.splashFinished);
        assertFalse(app.spinnerAnimator.isStarted());
        // At 3.1 s the fade is done and the splash view is GONE; the offline view stays hidden
        // because the device is online.
        advance(400);
        assertEquals(View.GONE, app.splashView.getVisibility());
        assertEquals(View.GONE, app.offlineView.getVisibility());
    }

    @Test
    public void failSafeHidesSplashWhenNoPageFinishes() {
        MainActivity app = launch(true).get();
        // With no page finished, the splash is still up at 8.9 s and gone by 9.4 s, so the
        // fail-safe and its fade end in that half second.
        advance(8900);
        assertEquals(View.VISIBLE, app.splashView.getVisibility());
        advance(500);
        assertEquals(View.GONE, app.splashView.getVisibility());
    }

    @Test
    public void loadsStartUrlWithAppSettingsClientsAndProgress() {
        MainActivity app = launch(true).get();
        ShadowWebView web = shadowOf(app.webView);
        assertEquals("https://startbench.com.ng/", web.getLastLoadedUrl());
        WebSettings s = app.webView.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertTrue(((RoboWebSettings) s).getGeolocationEnabled());
        // The app appends its own token to the default user agent instead of replacing it.
        assertTrue(s.getUserAgentString().endsWith(" SampleCourierApp/1.0.0"));
        assertTrue(web.getWebViewClient() instanceof CustomWebViewClient);
        assertTrue(web.getWebChromeClient() instanceof CustomWebChromeClient);
        assertTrue(web.getDownloadListener() instanceof DownloadHandler);

        // The bar appears when a page starts, follows the reported progress, and hides at 100.
        web.getWebViewClient().onPageStarted(app.webView, app.startUrl, null);
        assertEquals(View.VISIBLE, app.progressBar.getVisibility());
        web.getWebChromeClient().onProgressChanged(app.webView, 40);
        assertEquals(40, app.progressBar.getProgress());
        assertEquals(View.VISIBLE, app.progressBar.getVisibility());
        web.getWebChromeClient().onProgressChanged(app.webView, 100);
        assertEquals(View.GONE, app.progressBar.getVisibility());
    }

    @Test
    public void offlineStartShowsOfflineViewAndRetryLoadsOnceOnline() {
        MainActivity app = launch(false).get();
        // Offline, the start URL is never loaded, and the splash ends on its timer alone by 3 s.
        assertNull(shadowOf(app.webView).getLastLoadedUrl());
        advance(3000);
        assertEquals(View.GONE, app.splashView.getVisibility());
        assertEquals(View.VISIBLE, app.offlineView.getVisibility());

        View retry = app.findViewById(R.id.retry);
        // Retry while still offline keeps the offline screen and shows the offline title as a
        // toast.
        retry.performClick();
        assertEquals(app.getString(R.string.offline_title), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, app.offlineView.getVisibility());

        setOnline(true);
        // Once online, retry hides the offline screen and loads the start URL, since nothing was
        // loaded yet.
        retry.performClick();
        assertEquals(View.GONE, app.offlineView.getVisibility());
        assertEquals(app.startUrl, shadowOf(app.webView).getLastLoadedUrl());

        retry.performClick();   // a page is there now: reload it
        assertEquals(1, shadowOf(app.webView).getReloadInvocations());
    }

    /**
     * A failed subresource leaves the page alone; only a main-frame error shows the offline
     * screen.
     */
    @Test
    public void onlyMainFrameErrorsShowOfflineViewUntilNextGoodPage() {
        MainActivity app = DeviceSetup.launchPastSplash();
        WebViewClient client = shadowOf(app.webView).getWebViewClient();
        client.onReceivedError(app.webView, request("https://cdn.example.com/a.png", false), null);
        assertEquals(View.GONE, app.offlineView.getVisibility());

        client.onReceivedError(app.webView, request(app.startUrl, true), null);
        assertEquals(View.VISIBLE, app.offlineView.getVisibility());
        // The failed load's own finish must not hide the screen; only a new page start followed by
        // a finish does.
        client.onPageFinished(app.webView, app.startUrl);   // the failed load still finishes
        assertEquals(View.VISIBLE, app.offlineView.getVisibility());

        client.onPageStarted(app.webView, app.startUrl, null);
        client.onPageFinished(app.webView, app.startUrl);
        assertEquals(View.GONE, app.offlineView.getVisibility());
    }
}
