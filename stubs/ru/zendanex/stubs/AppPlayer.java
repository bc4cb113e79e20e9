/*
 * STAND-IN for the WebView's script engine and for the device (the start of the app here, where
 * Robolectric is Android): it starts the backend stand-in, launches the real MainActivity, plays
 * the page load through the activity's own WebViewClient, then plays a calls file line by line and
 * prints, in order, every script the app evaluates in the page, every toast, dialog, permission
 * prompt and started activity.
 *
 * A line is either a ZendanexNative call, `name [JSON array of its arguments]` (objects are passed
 * as their JSON text; "$picked" stands for the data URL of the last picked photo), or a device or
 * user action starting with '@' (see the README). Lines starting with '#' are comments.
 * Run: mvn -B -q test -Dtest=AppPlayer -Dcalls=stubs/example.calls
 */
package ru.zendanex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import ru.zendanex.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptedWebView.class)
public class AppPlayer {
    /** The page function that answers each bridge call, awaited before the next line. */
    private static final Map<String, String> REPLIES = Map.ofEntries(
            Map.entry("translate", "onTranslate"), Map.entry("preview", "onPreview"),
            Map.entry("summarize", "onSummary"), Map.entry("me", "onMe"), Map.entry("camera", "onCamera"),
            Map.entry("placesList", "onPlacesList"), Map.entry("placesCities", "onPlacesCities"),
            Map.entry("placeCreate", "onPlaceCreated"), Map.entry("placeReport", "onPlaceReported"),
            Map.entry("config", "onConfig"), Map.entry("pay", "onPay"), Map.entry("confirm", "onConfirm"),
            Map.entry("activate", "onActivate"));

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private Object bridge;
    private int scriptsShown, toastsShown, dialogsShown;
    private ShadowActivity.PermissionsRequest promptShown, promptOpen;
    /** The system's permission screen that the open prompt started. */
    private Intent promptScreen;
    private File picked;

    @Test
    public void play() throws Exception {
        String calls = System.getProperty("calls", "stubs/example.calls");
        System.out.println("backend stand-in: " + BackendStub.ensureStarted());
        setUpDevice();
        for (String raw : Files.readAllLines(new File(calls).toPath(), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.startsWith("@launch")) { launch(line.substring(7).trim()); continue; }
            if (activity == null) launch("");
            if (line.startsWith("@")) device(line.substring(1)); else call(line);
            report();
        }
        System.out.println("end of " + calls);
    }

    /** A phone with a speech recognizer, English and Spanish voices (the female ones of higher quality) and GPS on. */
    private void setUpDevice() {
        ComponentName recognizer = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addServiceIfNotPresent(recognizer);
        shadowOf(pm).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        for (Locale locale : new Locale[]{Locale.US, new Locale("es", "ES")}) {
            ShadowTextToSpeech.addLanguageAvailability(locale);
            for (String gender : new String[]{"female", "male"}) {
                ShadowTextToSpeech.addVoice(new Voice(locale.toLanguageTag().toLowerCase(Locale.ROOT) + "-x-" + gender, locale,
                        "female".equals(gender) ? Voice.QUALITY_VERY_HIGH : Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
            }
        }
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Starts MainActivity as the launcher does (or as a share target), then plays its page load. */
    private void launch(String share) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (!share.isEmpty()) intent = sendIntent(share);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = ScriptedWebView.webViewOf(activity);
        bridge = shadowOf(web).getJavascriptInterface("ZendanexNative");
        System.out.println("  MainActivity started" + (share.isEmpty() ? "" : " with a shared text"));
        report();
        load(shadowOf(web).getLastLoadedUrl());
    }

    private static Intent sendIntent(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /** A document load: the document and its script and style through the app's client, then the page callbacks. */
    private void load(String url) throws Exception {
        String html = fetch(url);
        if (html != null) {
            // Only src or href values without a colon are fetched, so absolute URLs and anything a
            // script or stylesheet refers to are never requested. A WebView would request every
            // subresource the document loads.
            Matcher linked = Pattern.compile("(?:src|href)=\"([^\":]+)\"").matcher(html);
            while (linked.find()) fetch(Uri.parse(url).buildUpon().path(linked.group(1)).build().toString());
        }
        ScriptedWebView.open(web, url);
        System.out.println("  page loaded: " + url);
        report();
    }

    private String fetch(String url) throws Exception {
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse response = client.shouldInterceptRequest(web, ScriptedWebView.request(url));
        if (response == null) {
            // A null response means the app does not serve the URL; a WebView would then load it
            // from the network, while this method fetches nothing.
            System.out.println("  GET " + url + " -> not served by the app (the network would answer)");
            return null;
        }
        byte[] body = response.getData().readAllBytes();
        int status = response.getStatusCode();
        // A WebResourceResponse built without a status keeps 0 in getStatusCode, and a WebView
        // then treats the response as 200; the printout reports it the same way.
        System.out.println("  GET " + Uri.parse(url).getPath() + " -> " + (status == 0 ? "200 (WebView's default)" : status) + " "
                + response.getMimeType() + ", " + body.length + " bytes, CSP: "
                + response.getResponseHeaders().get("Content-Security-Policy"));
        return new String(body, StandardCharsets.UTF_8);
    }

    /** A ZendanexNative call from the page's script, on a thread of its own as WebView makes it. */
    private void call(String line) throws Exception {
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
        Method method = null;
        // Any public method with this name and argument count is taken, the last one found when
        // several match. A WebView exposes only methods annotated @JavascriptInterface to the
        // page, so this can call methods a page could not.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length()) method = m;
        }
        if (method == null) throw new IllegalArgumentException("ZendanexNative has no " + name + " with " + args.length() + " arguments");
        Object[] values = new Object[args.length()];
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < values.length; i++) {
            Object arg = args.get(i);
            if (types[i] == double.class) values[i] = ((Number) arg).doubleValue();
            else if (types[i] == boolean.class) values[i] = arg;
            else values[i] = String.valueOf(arg).replace("$picked", pickedDataUrl());
        }
        final Method target = method;
        final Object[] result = new Object[1];
        ScriptedWebView.fromPage(() -> {
            try { result[0] = target.invoke(bridge, values); } catch (Exception e) { throw new RuntimeException(e); }
        });
        if (result[0] != null) System.out.println("  returns " + result[0]);
        if (REPLIES.containsKey(name)) ScriptedWebView.await("." + REPLIES.get(name) + "(", 60000);
        if ("checkUpdates".equals(name)) awaitDialog();
    }

    private String pickedDataUrl() throws Exception {
        if (picked == null) return "";
        String name = picked.getName();
        return "data:image/" + name.substring(name.lastIndexOf('.') + 1) + ";base64,"
                + Base64.getEncoder().encodeToString(Files.readAllBytes(picked.toPath()));
    }

    /** The device and the user. */
    private void device(String action) throws Exception {
        String[] words = action.split(" ", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "allow":
            case "deny": {
                ShadowActivity.PermissionsRequest prompt = promptOpen;
                if (prompt == null) { System.out.println("  (no permission prompt is open)"); return; }
                promptOpen = null;
                boolean allow = "allow".equals(words[0]);
                if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(prompt.requestedPermissions);
                int[] results = new int[prompt.requestedPermissions.length];
                Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // Answered as the system's permission screen answers, so the activity takes the next prompt too.
                shadowOf(activity).receiveResult(promptScreen, Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", prompt.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
                break;
            }
            case "tts":
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                        .onInit("ready".equals(rest) ? TextToSpeech.SUCCESS : TextToSpeech.ERROR);
                break;
            case "recognizer":
                recognizer(rest);
                break;
            case "location": {
                String[] fix = rest.split(" ");
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(fix[1]));
                location.setLongitude(Double.parseDouble(fix[2]));
                // An optional third number: how many ms ago the fix was taken.
                location.setTime(System.currentTimeMillis() - (fix.length > 3 ? Long.parseLong(fix[3]) : 0));
                LocationManager lm = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
                if (!"cached".equals(fix[0])) shadowOf(lm).simulateLocation(location);
                // The device's stored fix, as the passive provider repeats it.
                else for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                    shadowOf(lm).setLastKnownLocation(provider, location);
                }
                break;
            }
            case "media":
                mediaRequest(rest);
                break;
            case "choose": {
                boolean shown = shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> {
                    System.out.println("  file chooser answered: " + (uris == null ? "nothing" : Arrays.toString(uris)));
                }, null);
                System.out.println("  file chooser " + (shown ? "shown" : "refused"));
                break;
            }
            case "pick": {
                ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
                boolean cancel = "cancel".equals(rest);
                picked = cancel ? null : new File(rest);
                shadowOf(activity).receiveResult(chooser.intent, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        cancel ? null : new Intent().setData(Uri.fromFile(picked)));
                break;
            }
            case "back": {
                activity.onBackPressed();
                report();
                // The evaluated script is never run: its callback gets a fixed "1" or "0" chosen
                // by the calls line, where a WebView would pass the script's actual result as a
                // JSON string.
                shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("dialog".equals(rest) ? "\"1\"" : "\"0\"");
                System.out.println("  page had " + ("dialog".equals(rest) ? "a dialog open" : "no dialog open")
                        + "; activity finishing: " + activity.isFinishing());
                break;
            }
            case "update": {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog == null || !dialog.isShowing()) { System.out.println("  (no dialog is open)"); return; }
                ((AlertDialog) dialog).getButton("positive".equals(rest)
                        ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                break;
            }
            case "share":
                controller.newIntent(sendIntent(rest));
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest)));
                break;
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            case "link": {
                boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ScriptedWebView.request(rest));
                System.out.println(handled ? "  link handled by the app" : "  link stays in the WebView");
                break;
            }
            case "load":
                load(rest);
                break;
            default:
                throw new IllegalArgumentException("unknown action @" + words[0]);
        }
    }

    private void recognizer(String event) {
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        String[] words = event.split(" ", 2);
        Bundle results = new Bundle();
        if (words.length > 1) {
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words[1])));
        }
        switch (words[0]) {
            case "ready": recognizer.triggerOnReadyForSpeech(new Bundle()); break;
            case "partial": recognizer.triggerOnPartialResults(results); break;
            case "final": recognizer.triggerOnResults(results); break;
            case "error": recognizer.triggerOnError(Integer.parseInt(words[1])); break;
            default: throw new IllegalArgumentException("unknown recognizer event " + words[0]);
        }
    }

    /** The page's getUserMedia, as the WebView asks the app for the camera on the page's behalf. */
    private void mediaRequest(String origin) {
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { System.out.println("  media request granted: " + Arrays.toString(resources)); }
            public void deny() { System.out.println("  media request denied"); }
        });
    }

    private void awaitDialog() throws InterruptedException {
        for (int i = 0; i < 150 && ShadowDialog.getShownDialogs().size() == dialogsShown; i++) {
            ScriptedWebView.idle();
            Thread.sleep(20);
        }
    }

    /** Lets the main looper run until nothing new has come for a moment. */
    private void settle() throws InterruptedException {
        int quiet = 0;
        while (quiet < 25) {
            int before = ScriptedWebView.scripts.size() + ShadowDialog.getShownDialogs().size();
            ScriptedWebView.idle();
            Thread.sleep(20);
            quiet = before == ScriptedWebView.scripts.size() + ShadowDialog.getShownDialogs().size() ? quiet + 1 : 0;
        }
    }

    /** Prints what is new: scripts evaluated in the page, toasts, dialogs, prompts, started activities. */
    private void report() throws InterruptedException {
        settle();
        List<String> scripts = ScriptedWebView.scripts;
        for (; scriptsShown < scripts.size(); scriptsShown++) System.out.println("  page runs: " + scripts.get(scriptsShown));
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsShown < dialogs.size(); dialogsShown++) {
            AlertDialog dialog = (AlertDialog) dialogs.get(dialogsShown);
            ShadowAlertDialog shadow = shadowOf(dialog);
            System.out.println("  dialog: " + shadow.getTitle() + " | " + shadow.getMessage() + " | ["
                    + label(dialog.getButton(DialogInterface.BUTTON_POSITIVE)) + "] ["
                    + label(dialog.getButton(DialogInterface.BUTTON_NEGATIVE)) + "]");
        }
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        if (prompt != null && prompt != promptShown) {
            promptShown = promptOpen = prompt;
            promptScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
            System.out.println("  permission prompt: " + Arrays.toString(prompt.requestedPermissions));
        }
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            String target = started.getData() != null ? started.getDataString() : started.getType();
            System.out.println("  activity started: " + started.getAction() + (target == null ? "" : " " + target));
        }
    }

    private static String label(Button button) { return button == null ? "" : button.getText().toString(); }
}
