/*
 * Handles taps on the offline screen's retry control. It first checks whether the active network
 * has internet capability. If not, it shows a short toast and leaves the offline screen up.
 * Otherwise it hides the offline view and either loads the start URL or reloads the current page.
 */
package app.webview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.Toast;

import ng.com.startbench.rider.MainActivity;
import ng.com.startbench.rider.R;

/**
 * Re-checks connectivity before attempting to load.
 * Shows a toast instead of reloading if still offline.
 */
public final class RetryClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public RetryClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When no ConnectivityManager is available, the device is treated as online, so the retry
        // still goes ahead.
        boolean online = true;
        if (cm != null) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            online = (caps != null) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        if (!online) {
            Toast.makeText(activity, R.string.offline_title, Toast.LENGTH_SHORT).show();
            return;
        }
        activity.setOfflineVisible(false);
        String url = activity.webView.getUrl();
        // A WebView that never loaded a page reports null, empty or about:blank, and reloading
        // that would not reach the site, so the start URL is loaded instead.
        if (url == null || url.isEmpty() || url.equals("about:blank")) {
            activity.webView.loadUrl(activity.startUrl);
        } else {
            activity.webView.reload();
        }
    }
}
