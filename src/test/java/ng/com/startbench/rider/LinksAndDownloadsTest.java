/*
 * Tests where MainActivity sends links and how it hands downloads to the system. Links go through
 * the WebView client's shouldOverrideUrlLoading: the app's own host and its subdomains stay in the
 * WebView, other URLs start an ACTION_VIEW activity, and intent: URLs are parsed into a browsable
 * intent, with a fallback URL loaded in the WebView when no app takes it. Downloads go through the
 * DownloadListener to DownloadManager, with the page's cookie and user agent attached, and a
 * storage permission result with code 2002 runs or drops a download held in the pending fields.
 */
package ng.com.startbench.rider;

import static ng.com.startbench.rider.DeviceSetup.launchPastSplash;
import static ng.com.startbench.rider.DeviceSetup.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4–5: where links open, and downloads handed to DownloadManager. */
@RunWith(RobolectricTestRunner.class)
public class LinksAndDownloadsTest {

    /**
     * True means the app handled the URL itself, outside the WebView; false lets the WebView load
     * it.
     */
    private static boolean opens(MainActivity app, String url) {
        WebViewClient client = shadowOf(app.webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(app.webView, request(url, true));
    }

    @Test
    public void ownHostStaysInAppOtherLinksGoToOtherApps() {
        MainActivity app = launchPastSplash();
        ShadowActivity screen = shadowOf(app);
        assertFalse(opens(app, "https://startbench.com.ng/orders"));
        // A subdomain of the app's host also stays in the app, and nothing is started for either
        // URL.
        assertFalse(opens(app, "https://m.startbench.com.ng/"));
        assertNull(screen.getNextStartedActivity());

        // A host that merely ends in the same letters without a dot boundary, another site, a
        // phone link and a mail link each go out unchanged as ACTION_VIEW.
        for (String url : new String[]{"https://badstartbench.com.ng/", "http://example.com/x",
                "tel:+2348000000000", "mailto:help@startbench.com.ng"}) {
            assertTrue(opens(app, url));
            Intent started = screen.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
    }

    @Test
    public void intentLinksStartBrowsableOrFallBackAndNoAppShowsToast() {
        MainActivity app = launchPastSplash();
        String intentUrl = "intent://scan/#Intent;scheme=zxing;component=com.other/.Scan;"
                + "S.browser_fallback_url=https%3A%2F%2Fstartbench.com.ng%2Fapp;end";
        assertTrue(opens(app, intentUrl));
        Intent started = shadowOf(app).getNextStartedActivity();
        // The parsed intent is forced browsable and its explicit component is dropped, so only
        // apps that accept browsable links can take it; the data is rebuilt from the scheme and
        // the path.
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());
        assertEquals("zxing://scan/", started.getDataString());

        shadowOf(app.getApplication()).checkActivities(true);   // no app takes anything now
        // With no app able to take it, the percent-encoded fallback URL is decoded and loaded in
        // the WebView.
        assertTrue(opens(app, intentUrl));
        assertEquals("https://startbench.com.ng/app", shadowOf(app.webView).getLastLoadedUrl());
        // A fallback on another host is not loaded, so the last loaded URL is unchanged, yet the
        // link is still consumed.
        assertTrue(opens(app, intentUrl.replace("startbench.com.ng", "example.com")));
        assertEquals("https://startbench.com.ng/app", shadowOf(app.webView).getLastLoadedUrl());
        // A malformed intent URL is consumed too, and nothing is loaded in the WebView.
        assertTrue(opens(app, "intent:#Intent;S.broken;end"));
        // An outside link that no app can open ends in the toast instead of an exception.
        assertTrue(opens(app, "https://example.com/"));
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadIsEnqueuedWithCookieUserAgentAndName() {
        MainActivity app = launchPastSplash();
        String url = "https://startbench.com.ng/files/receipt.pdf";
        // The cookie set for this URL must reach DownloadManager as a Cookie header, since the
        // download runs outside the WebView.
        CookieManager.getInstance().setCookie(url, "session=abc");
        String ua = app.webView.getSettings().getUserAgentString();
        shadowOf(app.webView).getDownloadListener()
                .onDownloadStart(url, ua, "attachment; filename=receipt.pdf", "application/pdf", 100);

        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest req = shadowOf(dm.getRequest(0));
        assertTrue(req.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertTrue(req.getRequestHeaders().contains(Pair.create("User-Agent", ua)));
        assertTrue(ua.endsWith(" SampleCourierApp/1.0.0"));
        // The title is whatever URLUtil.guessFileName makes of the URL, content disposition and
        // MIME type.
        assertEquals(URLUtil.guessFileName(url, "attachment; filename=receipt.pdf", "application/pdf"),
                req.getTitle().toString());
        assertEquals(app.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());

        // Blob and data URLs live only inside the page, so both are refused with a toast and the
        // request count stays at one.
        for (String inPage : new String[]{"blob:https://startbench.com.ng/1", "data:text/plain,hi"}) {
            shadowOf(app.webView).getDownloadListener().onDownloadStart(inPage, ua, null, "text/plain", 2);
            assertEquals("This file can't be downloaded in the app", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(1, dm.getRequestCount());
    }

    @Test
    public void pendingDownloadRunsOnlyWhenStorageIsGranted() {
        MainActivity app = launchPastSplash();
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        String[] storage = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // The pending fields stand for a download held while storage permission was asked.
        app.pendingDownloadUrl = "https://startbench.com.ng/files/a.pdf";
        app.onRequestPermissionsResult(2002, storage, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial drops the pending download without enqueuing anything.
        assertNull(app.pendingDownloadUrl);
        assertEquals(0, dm.getRequestCount());

        app.pendingDownloadUrl = "https://startbench.com.ng/files/a.pdf";
        app.pendingUserAgent = "ua";
        app.pendingMimeType = "application/pdf";
        app.onRequestPermissionsResult(2002, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        // A grant enqueues the held download and then clears the pending URL.
        assertNull(app.pendingDownloadUrl);
        assertEquals(1, dm.getRequestCount());
    }
}
