/*
 * Tests the WebChromeClient that MainActivity installs, for two kinds of page request: file
 * inputs, answered through an activity started for result with request code 1001, and geolocation
 * prompts, answered after a runtime permission request with code 2001. Each test calls the
 * client's callbacks directly and collects what the page would get in a list. Results come back
 * through onActivityResult, onRequestPermissionsResult or DeviceSetup.answerPermissions. A camera
 * app is registered with the shadow package manager so the activity can add a capture intent,
 * whose output Uri it keeps in cameraImageUri until a result arrives; the file callback waits in
 * filePathCallback and the geolocation callback in geoCallback.
 */
package ng.com.startbench.rider;

import static ng.com.startbench.rider.DeviceSetup.answerPermissions;
import static ng.com.startbench.rider.DeviceSetup.launchPastSplash;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 6–7: file upload for the page's file inputs, and the page's geolocation prompt. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadAndGeolocationTest {

    /** A file input as the WebView describes it. */
    private static FileChooserParams input(String accept, boolean capture) {
        // Single-file mode with one accept type; createIntent gives a GET_CONTENT intent for that
        // type, which the activity can wrap in its chooser.
        return new FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{accept}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType(accept);
            }
        };
    }

    /**
     * Makes the package manager resolve ACTION_IMAGE_CAPTURE, so the activity believes a camera
     * app exists; tests without this get no camera intent.
     */
    private static void installCamera(MainActivity app) {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    @Test
    public void imageInputOffersCameraInChooserAndResultsCompleteCallback() {
        MainActivity app = launchPastSplash();
        installCamera(app);
        WebChromeClient chrome = shadowOf(app.webView).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();

        // True tells the WebView the app took the request and will answer the callback itself.
        assertTrue(chrome.onShowFileChooser(app.webView, answers::add, input("image/*", false)));
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals(app.getString(R.string.choose_file), started.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The camera intent travels as the first of the chooser's initial intents, and its
        // EXTRA_OUTPUT is the Uri the activity reserved for the photo.
        Intent camera = (Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(app.cameraImageUri);
        assertEquals(app.cameraImageUri, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        Uri photo = app.cameraImageUri;
        // A null data intent with RESULT_OK is read as the camera having written to the reserved
        // Uri, so the page gets exactly that Uri.
        app.onActivityResult(1001, Activity.RESULT_OK, null);   // the camera wrote the photo
        assertArrayEquals(new Uri[]{photo}, answers.get(0));
        assertNull(app.filePathCallback);
        // filePathCallback was cleared after the first answer, so a second result reaches nobody
        // and the page still has one answer.
        app.onActivityResult(1001, Activity.RESULT_OK, null);   // late result: ignored
        assertEquals(1, answers.size());

        // With capture set on the input, the camera intent is started directly instead of a
        // chooser.
        chrome.onShowFileChooser(app.webView, answers::add, input("image/*", true));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                shadowOf(app).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void pickedFilesAndCancelCompleteCallback() {
        MainActivity app = launchPastSplash();
        installCamera(app);
        WebChromeClient chrome = shadowOf(app.webView).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        Uri a = Uri.parse("content://media/1"), b = Uri.parse("content://media/2");

        chrome.onShowFileChooser(app.webView, answers::add, input("image/*", false));
        Intent many = new Intent();
        // Two picks come back as ClipData items, and the page gets both in the same order.
        ClipData clip = ClipData.newRawUri("picks", a);
        clip.addItem(new ClipData.Item(b));
        many.setClipData(clip);
        app.onActivityResult(1001, Activity.RESULT_OK, many);
        assertArrayEquals(new Uri[]{a, b}, answers.get(0));

        chrome.onShowFileChooser(app.webView, answers::add, input("image/*", false));
        // A single pick comes back as the intent's data instead.
        app.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, answers.get(1));

        chrome.onShowFileChooser(app.webView, answers::add, input("image/*", false));
        Uri reserved = app.cameraImageUri;
        // A cancel answers the page with null and deletes the Uri reserved for the camera through
        // the content resolver.
        app.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(reserved));
    }

    @Test
    public void pendingChooserIsCancelledAndNoHandlerOrNonImageGetsNoCamera() {
        MainActivity app = launchPastSplash();
        installCamera(app);
        WebChromeClient chrome = shadowOf(app.webView).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();

        // A second chooser while one is pending first answers the pending callback with null, so
        // the first list holds one null entry.
        chrome.onShowFileChooser(app.webView, first::add, input("image/*", false));
        chrome.onShowFileChooser(app.webView, second::add, input("application/pdf", false));
        assertEquals(Collections.singletonList((Uri[]) null), first);
        // A PDF input gets no camera: no Uri is reserved and the chooser carries no initial
        // intents.
        assertNull(app.cameraImageUri);
        Intent chooser = shadowOf(app).getNextStartedActivityForResult().intent;
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS));

        // The storage request that a pre-Android-10 camera setup makes ends the chooser too.
        app.onRequestPermissionsResult(2002, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denied storage result with code 2002 also answers the pending chooser with null.
        assertEquals(Collections.singletonList((Uri[]) null), second);

        // From here, starting an activity that nothing resolves throws, as on a device with no
        // handler.
        shadowOf(app.getApplication()).checkActivities(true);
        List<Uri[]> third = new ArrayList<>();
        // The chooser cannot start, yet the method still returns true and answers null at once,
        // leaving nothing pending.
        assertTrue(chrome.onShowFileChooser(app.webView, third::add, input("image/*", false)));
        assertEquals(Collections.singletonList((Uri[]) null), third);
        assertNull(app.filePathCallback);
    }

    @Test
    public void geolocationIsAllowedWhenLocationGrantedElseAskedFor() {
        MainActivity app = launchPastSplash();
        WebChromeClient chrome = shadowOf(app.webView).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        String origin = "https://startbench.com.ng/";

        // No location permission is held yet, so the prompt is not answered now; fine and coarse
        // location are requested together.
        chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(o + allow + retain));
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        assertEquals(2001, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
        assertTrue(answers.isEmpty());
        // Both denied: the origin is refused with retain false and geoCallback is cleared.
        answerPermissions(app, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of(origin + "falsefalse"), answers);
        assertNull(app.geoCallback);

        chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(o + allow + retain));
        // The shadow grant is made alongside the result, because this answer carries fine denied
        // and coarse granted; coarse alone is enough to allow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        answerPermissions(app, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals(origin + "truefalse", answers.get(1));

        // With coarse already granted, the prompt is answered at once without a new request.
        chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(o + allow + retain));
        assertEquals(origin + "truefalse", answers.get(2));
    }
}
