/*
 * Single activity hosting the WebView. onCreate reads the start URL and allowed host, sets up
 * settings and cookies, and attaches the app.webview clients. On a fresh start it also plays the
 * splash and loads the start URL. tryHideSplash dismisses the splash only once minSplashElapsed
 * (after 2.6 s) and pageReady (page finished, 9 s fail-safe, or offline start) are both true. The
 * public fields are state that the helper classes read and write, and pending callbacks are
 * completed by request code in onActivityResult and onRequestPermissionsResult.
 */
package ng.com.startbench.rider;

import app.webview.CustomWebChromeClient;
import app.webview.CustomWebViewClient;
import app.webview.DelayedAction;
import app.webview.DownloadHandler;
import app.webview.RetryClickListener;
import app.webview.SpinnerAnimatorListener;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Single Activity WebView host: host allow-listing, double-back exit,
 * file upload, downloads with cookies, geolocation, offline recovery, and an
 * animated splash.
 */
public class MainActivity extends Activity {

    // ---- Views ----
    public WebView webView;
    public ProgressBar progressBar;
    public View offlineView;
    public View splashView;
    public ImageView splashHat;

    // ---- State ----
    public String startUrl;       // from R.string.start_url
    public String allowedHost;    // from R.string.allowed_host
    /**
     * Set by the chrome client for the open file chooser; whoever completes it then sets it back
     * to null so a later chooser is not answered twice.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * MediaStore entry reserved for a camera photo; it is returned when a successful result
     * carries no data URI, and deleted when the result does not return it.
     */
    public Uri cameraImageUri;
    /**
     * Download arguments kept while storage permission is requested; a non-null pendingDownloadUrl
     * is what marks a download as waiting.
     */
    public String pendingDownloadUrl, pendingUserAgent, pendingContentDisposition, pendingMimeType;
    public GeolocationPermissions.Callback geoCallback;
    public String geoOrigin;

    /**
     * Main-looper handler that runs the splash timers; onDestroy removes all of its callbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ObjectAnimator spinnerAnimator;
    public boolean minSplashElapsed = false;   // minimum splash time elapsed
    public boolean pageReady = false;          // page finished loading / fallback
    public boolean splashFinished = false;
    public boolean hasLoadError = false;
    /**
     * Time in ms of the last back press that showed the exit hint; 0 means no press yet.
     */
    public long lastBackPressTime = 0;

    // ================= Request codes =================
    public static class Req {
        public static final int FILE_CHOOSER = 1001;
        public static final int GEOLOCATION = 2001;
        public static final int STORAGE_DOWNLOAD = 2002;
    }

    // ================= Lifecycle =================
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        startUrl = getString(R.string.start_url);
        allowedHost = getString(R.string.allowed_host);

        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progress);
        offlineView = findViewById(R.id.offline);
        splashView = findViewById(R.id.splash);
        splashHat = findViewById(R.id.splash_hat);

        final View retry = findViewById(R.id.retry);
        retry.setOnClickListener(new RetryClickListener(this));

        // ---- WebSettings ----
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);             // security: local files OFF
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        String ua = s.getUserAgentString();
        // Appends an app token to the stock WebView user agent rather than replacing it; the
        // listener later passes this string to startDownload.
        s.setUserAgentString(ua + " SampleCourierApp/1.0.0");

        // Cookies
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are enabled for this WebView instance only, not globally.
        cm.setAcceptThirdPartyCookies(webView, true);

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setWebViewClient(new CustomWebViewClient(this));
        webView.setWebChromeClient(new CustomWebChromeClient(this));
        webView.setDownloadListener(new DownloadHandler(this));

        // On recreation the saved WebView history is restored and the splash is skipped. No timers
        // are posted, so only splashFinished = true matters from here on.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
            splashView.setVisibility(View.GONE);
            splashFinished = true;
        } else {
            final TextView tagline = findViewById(R.id.splash_tagline);
            final View splashText = findViewById(R.id.splash_text);
            // Start values for the entrance: the hat at 20% scale and invisible, and the text
            // blocks shifted down 24 dp and 16 dp converted by density (for example 48 px and 32
            // px at density 2).
            splashHat.setScaleX(0.2f); splashHat.setScaleY(0.2f); splashHat.setAlpha(0f);
            splashText.setTranslationY(24 * getResources().getDisplayMetrics().density);
            tagline.setTranslationY(16 * getResources().getDisplayMetrics().density);

            // The hat spins two full turns backwards (-720 to 0 degrees) while growing to full
            // size and fading in over 1400 ms.
            ObjectAnimator hatEntrance = ObjectAnimator.ofPropertyValuesHolder(splashHat,
                    PropertyValuesHolder.ofFloat(View.ROTATION, -720f, 0f),
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 0.2f, 1f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.2f, 1f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f));
            hatEntrance.setDuration(1400);
            hatEntrance.setInterpolator(new DecelerateInterpolator(1.6f));

            ObjectAnimator textEntrance = ObjectAnimator.ofPropertyValuesHolder(splashText,
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                            24 * getResources().getDisplayMetrics().density, 0f));
            textEntrance.setDuration(550);
            textEntrance.setInterpolator(new OvershootInterpolator(1.2f));

            ObjectAnimator taglineEntrance = ObjectAnimator.ofPropertyValuesHolder(tagline,
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                            16 * getResources().getDisplayMetrics().density, 0f));
            taglineEntrance.setDuration(450);
            taglineEntrance.setStartDelay(150);

            AnimatorSet intro = new AnimatorSet();
            // Text and tagline both start after the hat, and the tagline waits a further 150 ms.
            // The set therefore ends at 1400 + 150 + 450 = 2000 ms, which is when
            // SpinnerAnimatorListener starts the spin.
            intro.play(hatEntrance);
            intro.play(textEntrance).after(hatEntrance);
            intro.play(taglineEntrance).after(hatEntrance);
            intro.addListener(new SpinnerAnimatorListener(this));
            intro.start();

            // Keeps the splash up for at least 2.6 s even when the page finishes sooner.
            handler.postDelayed(new DelayedAction(this, 1), 2600);

            // Network-aware first load
            ConnectivityManager cmgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            boolean online = true;
            if (cmgr != null) {
                NetworkCapabilities caps = cmgr.getNetworkCapabilities(cmgr.getActiveNetwork());
                online = (caps != null) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
            if (online) {
                webView.loadUrl(startUrl);
            } else {
                // Offline at launch: no load is tried and pageReady is set at once. The error flag
                // then makes tryHideSplash show the offline view as soon as the minimum splash
                // time has passed.
                hasLoadError = true;
                pageReady = true;            // don't wait on network
            }
            // If onPageFinished never arrives, the page counts as ready after 9 s so the splash
            // cannot wait indefinitely.
            handler.postDelayed(new DelayedAction(this, 0), 9000); // fail-safe
        }
    }

    // ================= Splash handoff =================
    public final void tryHideSplash() {
        // Proceeds once only, and only when both conditions hold. For example, if the page
        // finishes at 1.2 s, this returns early then and the hide happens at 2.6 s when step 1
        // calls in.
        if (splashFinished || !minSplashElapsed || !pageReady) return;
        splashFinished = true;
        if (spinnerAnimator != null) spinnerAnimator.cancel();
        // The offline view is made visible before the 380 ms fade starts, not after it.
        if (hasLoadError) setOfflineVisible(true);
        // Fades and slightly enlarges the splash over 380 ms; DelayedAction step 2 then sets it to
        // GONE when the fade ends.
        splashView.animate().alpha(0f).scaleX(1.08f).scaleY(1.08f)
                .setDuration(380).setInterpolator(new LinearInterpolator())
                .withEndAction(new DelayedAction(this, 2))
                .start();
    }

    // ================= Offline toggle =================
    public final void setOfflineVisible(boolean show) {
        offlineView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // ================= Downloads (with cookies) =================
    public final void startDownload(String url, String userAgent, String contentDisposition, String mimeType) {
        // Below Android 10, saving to the public Downloads folder needs WRITE_EXTERNAL_STORAGE.
        // The arguments are saved, and onRequestPermissionsResult repeats this call if permission
        // is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingDownloadUrl = url;
            pendingUserAgent = userAgent;
            pendingContentDisposition = contentDisposition;
            pendingMimeType = mimeType;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    Req.STORAGE_DOWNLOAD);
            return;
        }
        // blob: and data: URLs exist only inside the page, so DownloadManager has nothing it can
        // fetch from them.
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            Toast.makeText(this, "This file can't be downloaded in the app", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // guessFileName derives the name from Content-Disposition, the URL and the MIME type.
            // That name is both the notification title and the saved file name.
            String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setMimeType(mimeType);
            String cookies = CookieManager.getInstance().getCookie(url);
            // The WebView's cookies for this URL are forwarded so a download behind a login
            // session is sent with the same session as the page.
            if (cookies != null) req.addRequestHeader("Cookie", cookies);
            req.addRequestHeader("User-Agent", userAgent);
            req.setTitle(filename);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            dm.enqueue(req);
            Toast.makeText(this, R.string.downloading, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // If building or enqueuing the request throws, the URL is handed to another app that
            // can view it instead.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(i);
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(this, "No app found to open this link", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ================= Lifecycle + misc =================
    @Override
    public final void onPause() {
        webView.onPause();
        // Writes cookies to storage while paused so the session is kept even if the process is
        // later killed.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public final void onBackPressed() {
        // Back is ignored while the splash is still showing.
        if (!splashFinished) return;
        // From the offline screen with history available, back hides the offline view and returns
        // to the previous page. Without history, it falls through to the exit logic with the
        // offline view still up.
        if (offlineView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            setOfflineVisible(false);
            webView.goBack();
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            long now = System.currentTimeMillis();
            // Two presses within 2000 ms exit. For example, presses at t=0 and t=1500 ms exit,
            // while a second press at t=2500 ms only shows the hint again and restarts the window.
            if (now - lastBackPressTime < 2000) {
                super.onBackPressed();   // exit
            } else {
                lastBackPressTime = now;
                Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ================= Activity results / permissions =================
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other codes, or ones arriving after the callback was already completed, are
        // ignored.
        if (requestCode == Req.FILE_CHOOSER && filePathCallback != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                // Multiple picks come back as ClipData and a single pick as the data URI. When
                // neither is present after a successful result, the reserved camera entry is taken
                // as the photo.
                if (data != null && data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    results = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (data != null && data.getData() != null) {
                    results = new Uri[]{data.getData()};
                } else if (cameraImageUri != null) {
                    results = new Uri[]{cameraImageUri};
                }
            }
            // On cancel, or when picked files leave it unused, the MediaStore entry reserved for
            // the camera is removed, and any failure to delete it is ignored.
            if (cameraImageUri != null
                    && (results == null || !Arrays.asList(results).contains(cameraImageUri))) {
                try {
                    getContentResolver().delete(cameraImageUri, null, null);
                } catch (Exception ignored) {
                }
            }
            // A null result tells the WebView the selection was cancelled; the callback and camera
            // URI are then cleared so the next chooser starts fresh.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
            cameraImageUri = null;
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Req.GEOLOCATION && geoCallback != null) {
            // Permission state is read again rather than taken from grantResults, so a grant of
            // either fine or coarse location allows the page.
            boolean granted = (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED)
                    || (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED);
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
            return;
        }
        if (requestCode == Req.STORAGE_DOWNLOAD) {
            boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // Code 2002 serves two callers. A saved download URL marks it as the download's
            // request, retried only if granted. Otherwise it came from the chooser's camera setup,
            // and any open file callback is completed with null.
            if (pendingDownloadUrl != null) {
                String u = pendingDownloadUrl;
                pendingDownloadUrl = null;
                if (granted) startDownload(u, pendingUserAgent, pendingContentDisposition, pendingMimeType);
            } else if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView back/forward list so that onCreate can restore it and skip the splash.
        webView.saveState(outState);
    }

    @Override
    public final void onDestroy() {
        // Pending splash timers are removed so no DelayedAction runs after destruction, and the
        // spinner is cancelled before the WebView is destroyed.
        handler.removeCallbacksAndMessages(null);
        if (spinnerAnimator != null) spinnerAnimator.cancel();
        webView.destroy();
        super.onDestroy();
    }
}
