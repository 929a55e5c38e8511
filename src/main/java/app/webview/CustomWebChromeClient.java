/*
 * Chrome client that copies page-load progress into the activity's progress bar, handles page
 * geolocation prompts, and builds the picker for web file inputs. Callbacks that cannot be
 * answered at once are stored on activity fields. The activity's onRequestPermissionsResult and
 * onActivityResult later complete them, matching Req.GEOLOCATION and Req.FILE_CHOOSER. For
 * inputs that accept images, it also reserves a MediaStore entry for a camera photo in
 * cameraImageUri. onActivityResult then returns that entry or deletes it.
 */
package app.webview;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import ng.com.startbench.rider.MainActivity;
import ng.com.startbench.rider.R;

/**
 * WebChromeClient: progress, HTML5 geolocation, and
 * file-chooser (camera/gallery).
 */
public final class CustomWebChromeClient extends WebChromeClient {
    public final MainActivity activity;
    public CustomWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView v, int progress) {
        activity.progressBar.setProgress(progress);
        // The bar is hidden here only at 100; onPageStarted in the view client shows it again for
        // the next load.
        if (progress >= 100) activity.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Either location permission is enough; the third argument false means the WebView
            // does not remember this grant for the origin.
            cb.invoke(origin, true, false);
        } else {
            // The origin and callback stay on the activity until the permission result arrives
            // under Req.GEOLOCATION.
            activity.geoOrigin = origin;
            activity.geoCallback = cb;
            activity.requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, MainActivity.Req.GEOLOCATION);
        }
    }

    // ---- File upload from WebView ----
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Only one chooser may be pending, so an earlier callback is first answered with null,
        // which the WebView treats as a cancelled selection.
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
        }
        activity.filePathCallback = callback;

        Intent gallery;
        try {
            // createIntent builds a picker from the input's accept types; if it throws, a generic
            // GET_CONTENT for any MIME type is used instead.
            gallery = params.createIntent();
        } catch (Exception e) {
            gallery = new Intent(Intent.ACTION_GET_CONTENT);
            gallery.setType("*/*");
        }
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            gallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        List<Intent> extraIntents = new ArrayList<>();
        // Cleared before each chooser so that a photo URI from an earlier capture cannot be
        // returned for this one.
        activity.cameraImageUri = null;
        boolean acceptsImage = false;
        String[] accept = params.getAcceptTypes();
        if (accept == null || accept.length == 0) {
            acceptsImage = true;
        } else {
            for (String t : accept) {
                if (t == null || t.isEmpty() || t.startsWith("image") || t.equals("*/*")) {
                    acceptsImage = true;
                    break;
                }
            }
        }
        if (acceptsImage) {
            Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera is offered only when some app can handle ACTION_IMAGE_CAPTURE.
            if (cam.resolveActivity(activity.getPackageManager()) != null) {
                Uri imgUri = null;
                try {
                    String ts = String.valueOf(System.currentTimeMillis());
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Images.Media.DISPLAY_NAME, "rider_" + ts + ".jpg");
                    cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    // On API 29 and above, the photo entry is placed under Pictures through
                    // RELATIVE_PATH with no storage permission. Older versions need
                    // WRITE_EXTERNAL_STORAGE first. If it is missing, it is requested under
                    // Req.STORAGE_DOWNLOAD and imgUri stays null, so this chooser opens without
                    // the camera.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/DispatchRider");
                        imgUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                    } else if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MainActivity.Req.STORAGE_DOWNLOAD);
                    } else {
                        imgUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                    }
                } catch (Exception e) { imgUri = null; }
                activity.cameraImageUri = imgUri;
                if (imgUri != null) {
                    cam.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                    // The camera app needs write access to the MediaStore URI in order to store
                    // the photo there.
                    cam.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    extraIntents.add(cam);
                }
            }
        }

        Intent chooser;
        // With capture enabled and a camera intent ready, the camera opens directly. Otherwise the
        // system chooser wraps the file picker and lists the camera as an extra choice.
        if (params.isCaptureEnabled() && !extraIntents.isEmpty()) {
            chooser = extraIntents.get(0);
        } else {
            chooser = Intent.createChooser(gallery, activity.getString(R.string.choose_file));
            if (!extraIntents.isEmpty()) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Intent[0]));
            }
        }
        try {
            activity.startActivityForResult(chooser, MainActivity.Req.FILE_CHOOSER);
        } catch (ActivityNotFoundException e) {
            // If nothing can handle the chooser, the callback is completed with null at once and
            // cleared. True is still returned because the callback has already been taken over.
            activity.filePathCallback.onReceiveValue(null);
            activity.filePathCallback = null;
            return true;
        }
        return true;
    }
}
