/*
 * Forwards each WebView download request to the activity's startDownload with the URL, user agent,
 * content disposition and MIME type; the content length is dropped.
 */
package app.webview;

import android.webkit.DownloadListener;

import ng.com.startbench.rider.MainActivity;

/**
 * Delegates {@code <a download>} / Content-Disposition attachments from the
 * WebView to the MainActivity downloader implementation.
 */
public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;
    public DownloadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition,
                                      String mimeType, long contentLength) {
        activity.startDownload(url, userAgent, contentDisposition, mimeType);
    }
}
