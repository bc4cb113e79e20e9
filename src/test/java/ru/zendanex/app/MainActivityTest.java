/*
 * Plays the device and the page against MainActivity: link taps, shared text, camera permission,
 * photo picking, location, the bridge's small services, the back key, and a page from another
 * origin. start builds the activity with an optional intent, takes the WebView and the
 * ZendanexNative bridge, and optionally plays the load of index.html. It then clears scripts, so
 * each assertion counts only what follows. answerPrompt plays the system's permission dialog: it
 * grants (or not), then calls onRequestPermissionsResult with the request code the activity used.
 */
package ru.zendanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zendanex.stubs.ScriptedWebView.answer;
import static ru.zendanex.stubs.ScriptedWebView.await;
import static ru.zendanex.stubs.ScriptedWebView.fromPage;
import static ru.zendanex.stubs.ScriptedWebView.scripts;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.zendanex.stubs.BackendStub;
import ru.zendanex.stubs.ScriptedWebView;

/**
 * Links, shared text, photo, location, page services and the trust gate, as the page and the
 * device reach MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptedWebView.class)
public class MainActivityTest {
    private static final String PAGE = MainActivity.ASSET_ORIGIN + "/index.html";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private Bridge bridge;

    @Before
    public void clearScripts() { scripts.clear(); }

    /**
     * With loadPage false the page stays unloaded, so the share and other-origin tests can play
     * the load themselves.
     */
    private void start(Intent intent, boolean loadPage) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = ScriptedWebView.webViewOf(activity);
        bridge = (Bridge) shadowOf(web).getJavascriptInterface("ZendanexNative");
        if (loadPage) ScriptedWebView.open(web, PAGE);
        scripts.clear();
    }

    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * Returns what the activity's WebViewClient decides: true means the app took the URL, false
     * lets the WebView load it.
     */
    private boolean tap(String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ScriptedWebView.request(url));
    }

    /** Answers the open permission prompt as the system would. */
    private void answerPrompt(boolean allow) {
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        // Granting before delivering the result keeps the app's later permission checks in line
        // with the answer it receives.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(prompt.requestedPermissions);
        int[] results = new int[prompt.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, results);
        ScriptedWebView.idle();
    }

    @Test
    public void linksGoWhereTheirSchemeSays() {
        start(null, true);
        // A link within the app's own asset origin stays in the WebView and starts no activity.
        assertFalse(tap(MainActivity.ASSET_ORIGIN + "/index.html#places"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Each other scheme is handed to an activity whose action follows the scheme: web links
        // are viewed, mailto is composed and tel is dialled. The URL is kept as the intent's data.
        String[][] cases = {
                {"https://example.org/docs", Intent.ACTION_VIEW},
                {"mailto:help@example.org", Intent.ACTION_SENDTO},
                {"tel:+34911234567", Intent.ACTION_DIAL}};
        for (String[] c : cases) {
            assertTrue(tap(c[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(c[0], c[1], started.getAction());
            assertEquals(c[0], started.getDataString());
        }
        // An intent: URL is claimed by the app (true) but starts no activity.
        assertTrue(tap("intent://scan#Intent;end"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sharedTextReachesThePageOnceItHasLoaded() {
        // The shared text arrives before the page has loaded, so nothing is evaluated yet. It is
        // then delivered trimmed, on the first load only; the second open of the page adds no
        // script.
        start(share("  Good morning  "), false);
        assertTrue(scripts.isEmpty());
        ScriptedWebView.open(web, PAGE);
        ScriptedWebView.open(web, PAGE);
        assertEquals(List.of("window.zendanexShare && window.zendanexShare(\"Good morning\")"), scripts);

        // A share that reaches the running activity through onNewIntent goes to the loaded page at
        // once, as the second script.
        controller.newIntent(share("Hasta luego"));
        ScriptedWebView.idle();
        assertEquals("window.zendanexShare && window.zendanexShare(\"Hasta luego\")", scripts.get(1));
    }

    @Test
    public void photoTakesPermissionPickerAndTranslation() throws Exception {
        BackendStub.ensureStarted();
        start(null, true);
        // With CAMERA not granted, requestCamera opens a prompt, and a denial answers
        // onCameraPermission with false under the id given.
        fromPage(() -> bridge.requestCamera("camera"));
        answerPrompt(false);
        assertEquals("window.__zendanexNative&&window.__zendanexNative.onCameraPermission(\"camera\",false);", scripts.get(0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once CAMERA is granted, the next request answers true with no prompt to answer.
        fromPage(() -> bridge.requestCamera("camera"));
        assertEquals("window.__zendanexNative&&window.__zendanexNative.onCameraPermission(\"camera\",true);", scripts.get(1));

        List<String> media = new ArrayList<>();
        // The page's getUserMedia request is granted for the asset origin and denied for another
        // origin, each request recording exactly one outcome.
        for (String origin : new String[]{MainActivity.ASSET_ORIGIN, "https://other.example"}) {
            shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { media.add("granted " + origin); }
                public void deny() { media.add("denied " + origin); }
            });
        }
        assertEquals(List.of("granted https://appassets.local", "denied https://other.example"), media);

        List<Object> picked = new ArrayList<>();
        for (Uri photo : new Uri[]{Uri.parse("content://media/photo/7"), null}) {
            assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web,
                    uris -> picked.add(uris == null ? "cancel" : uris[0]), null));
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
            assertEquals("image/*", chooser.intent.getType());
            shadowOf(activity).receiveResult(chooser.intent, photo == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    photo == null ? null : new Intent().setData(photo));
        }
        assertEquals(List.of(Uri.parse("content://media/photo/7"), "cancel"), picked);

        // The photo file is sent as a data URL, and the expected text and translation come back
        // from the backend; the 60 s wait covers that round trip.
        String image = "data:image/png;base64,"
                + Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("stubs/example/photo.png")));
        fromPage(() -> bridge.camera("{\"image\":\"" + image + "\",\"to\":\"es\"}", "c1"));
        String reply = await("onCamera(\"c1\",true", 60000);
        assertEquals("Good morning", answer(reply).getString("text"));
        assertEquals("Buenos días", answer(reply).getString("translation"));
    }

    /**
     * Builds a GPS Location at the given latitude whose time lies ageMs in the past, so a cached
     * reading can be made fresh or old.
     */
    private static Location fix(double lat, long ageMs) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(-3.7);
        location.setTime(System.currentTimeMillis() - ageMs);
        return location;
    }

    @Test
    public void locationAsksThenAnswersFromCacheLiveFixOrTimeout() throws Exception {
        start(null, true);
        LocationManager lm = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A reading one minute old is the last known position; no answer goes out while the
        // location permission prompt is still open.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(40.1, 60_000));
        fromPage(() -> bridge.locationGet("g1"));
        assertTrue(scripts.isEmpty());
        answerPrompt(true);
        // After permission, the one-minute-old cached reading is used at once and its latitude is
        // reported.
        assertEquals(40.1, answer(await("onLocation(\"g1\",true", 1000)).getDouble("lat"), 1e-9);

        // A reading ten minutes old is not used. With no live reading, the call answers false with
        // an empty object after 5 s; idling to 4.9 s and then 5.1 s brackets that moment.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(40.1, 600_000));
        fromPage(() -> bridge.locationGet("g2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals("no answer before 5 s", 1, scripts.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("window.__zendanexNative&&window.__zendanexNative.onLocation(\"g2\",false,\"{}\");", scripts.get(1));

        // A live reading that arrives while the call waits answers it with its own latitude, 40.4.
        fromPage(() -> bridge.locationGet("g3"));
        shadowOf(lm).simulateLocation(fix(40.4, 0));
        ScriptedWebView.idle();
        assertEquals(40.4, answer(await("onLocation(\"g3\",true", 1000)).getDouble("lat"), 1e-9);
    }

    @Test
    public void pageServicesToastInfoBackAndResume() throws Exception {
        start(null, true);
        fromPage(() -> bridge.toast("Saved"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // info answers as the method's return value rather than through a callback script.
        assertEquals("{\"native\":true,\"version\":\"0.5.0\",\"store\":false}", bridge.info());

        // Back evaluates a script that looks for dialog[open]. On the string "1" the activity
        // stays; on "0" it finishes.
        activity.onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("dialog[open]"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse("an open dialog is closed instead", activity.isFinishing());
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(activity.isFinishing());

        scripts.clear();
        // Resuming after a pause tells the page through onResume.
        controller.pause().resume();
        ScriptedWebView.idle();
        assertEquals(List.of("window.__zendanexNative&&window.__zendanexNative.onResume();"), scripts);
    }

    @Test
    public void anotherPageGetsNothing() throws Exception {
        // The host only begins like the asset origin's host, so a check by string prefix would
        // accept it. None of the calls below may reach the page, a prompt or a toast.
        start(null, false);
        ScriptedWebView.open(web, "https://appassets.local.other.example/index.html");
        fromPage(() -> bridge.toast("Saved"));
        fromPage(() -> bridge.translate("t1", "{\"text\":\"Hello\",\"from\":\"en\",\"to\":\"es\"}"));
        fromPage(() -> bridge.locationGet("g1"));
        assertNull(ShadowToast.getTextOfLatestToast());
        // A page outside the asset origin gets an empty object from info, and its file chooser is
        // refused.
        assertEquals("{}", bridge.info());
        assertFalse(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> { }, null));
        // Waits 300 ms for any callback from translate or locationGet and expects none.
        assertNull(await("__zendanexNative.on", 300));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
