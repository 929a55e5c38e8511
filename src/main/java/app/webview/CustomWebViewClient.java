/*
 * Web view client that tracks page-load state on the activity. onPageStarted clears the error flag
 * and shows progress, and a main-frame error sets that flag. onPageFinished hides progress,
 * flushes cookies and clears the offline view only when no error occurred. It then marks the page
 * ready for the splash handoff. Navigation stays in the WebView only for http(s) URLs whose host
 * is allowedHost or a subdomain of it; other URLs are passed to other apps.
 */
package app.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import ng.com.startbench.rider.MainActivity;

/**
 * Keeps pages on the allowed host in-app; everything else opens in an external app.
 * Also handles load errors, progress, cookie flush, and splash finalization triggers.
 */
public final class CustomWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public CustomWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView v, String url) {
        activity.progressBar.setVisibility(View.GONE);
        CookieManager.getInstance().flush();   // persist session cookies
        if (!activity.hasLoadError) activity.setOfflineVisible(false);
        // onPageFinished also fires after a failed main-frame load, so the splash can still end,
        // and tryHideSplash then shows the offline view because hasLoadError is set.
        activity.pageReady = true;
        activity.tryHideSplash();
    }

    @Override
    public void onPageStarted(WebView v, String url, Bitmap fav) {
        activity.hasLoadError = false;
        activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        // Only react to MAIN-frame failures. Subresource errors (analytics, images,
        // one failed chunk) must NOT wipe the whole screen.
        if (req.isForMainFrame()) {
            activity.hasLoadError = true;
            // While the splash is still up the offline view stays hidden; tryHideSplash shows it
            // when the splash ends, since hasLoadError is now true.
            if (activity.splashFinished) activity.setOfflineVisible(true);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (scheme.equals("http") || scheme.equals("https")) {
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            // The suffix test keeps the leading dot: with allowedHost example.com, m.example.com
            // stays in-app but badexample.com opens externally.
            if (host.equals(activity.allowedHost) || host.endsWith("." + activity.allowedHost)) {
                return false; // our domain -> stay in the WebView
            }
            // external link -> open in system browser
            Intent ext = new Intent(Intent.ACTION_VIEW, uri);
            try { activity.startActivity(ext); } catch (ActivityNotFoundException ignored) {
                Toast.makeText(activity, "No app found to open this link", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        if (scheme.equals("intent")) {
            try {
                Intent it = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                it.addCategory(Intent.CATEGORY_BROWSABLE);
                // Requiring BROWSABLE and clearing any explicit component and selector limit the
                // parsed intent to activities that accept links from a browser.
                it.setComponent(null);
                it.setSelector(null);
                try {
                    activity.startActivity(it);
                } catch (ActivityNotFoundException e) {
                    String fallback = it.getStringExtra("browser_fallback_url");
                    // When no app handles the intent, a browser_fallback_url extra, if present, is
                    // routed like a link: an http(s) URL on the allowed host loads in the WebView,
                    // another http(s) URL opens in an external app, and other schemes are dropped.
                    Uri fb = Uri.parse(fallback == null ? "" : fallback);
                    String fbScheme = fb.getScheme() == null ? "" : fb.getScheme().toLowerCase();
                    if (fbScheme.equals("http") || fbScheme.equals("https")) {
                        String fbHost = fb.getHost() == null ? "" : fb.getHost().toLowerCase();
                        if (fbHost.equals(activity.allowedHost) || fbHost.endsWith("." + activity.allowedHost)) {
                            activity.webView.loadUrl(fallback);
                        } else {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, fb));
                        }
                    }
                }
            } catch (Exception ignored) { }
            // A malformed intent URI is ignored, and returning true still keeps the WebView from
            // loading it.
            return true;
        }
        // other schemes (tel:, mailto:, sms:, etc.) -> ask the OS
        Intent sys = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(sys);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No app found to open this link", Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
