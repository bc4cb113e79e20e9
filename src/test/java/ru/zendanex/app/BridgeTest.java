/*
 * Drives Bridge, the object MainActivity registers under the name ZendanexNative, as the page's
 * script would. It checks what comes back as scripts evaluated in the page. openApp sets up a
 * device with a speech recognition service, the RECORD_AUDIO permission and two US English voices,
 * then opens index.html and takes the bridge. scripts is cleared before and after the load, so
 * each test sees only the scripts its own calls cause. Answers that come from the backend started
 * by BackendStub are awaited by a prefix of the page callback and parsed with answer.
 */
package ru.zendanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zendanex.stubs.ScriptedWebView.answer;
import static ru.zendanex.stubs.ScriptedWebView.await;
import static ru.zendanex.stubs.ScriptedWebView.fromPage;
import static ru.zendanex.stubs.ScriptedWebView.scripts;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import ru.zendanex.stubs.BackendStub;
import ru.zendanex.stubs.ScriptedWebView;

/**
 * The page's calls through the registered Bridge reach the right parameters: dictation, speech and
 * the service calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptedWebView.class)
public class BridgeTest {
    private Bridge bridge;

    @Before
    public void openApp() throws Exception {
        BackendStub.ensureStarted();
        scripts.clear();
        // Registers a service answering RecognitionService.SERVICE_INTERFACE with the package
        // manager, so the device has a speech recognizer to offer; RECORD_AUDIO is granted up
        // front.
        ComponentName recognizer = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // Two US voices that differ only in name and quality; the female one is QUALITY_HIGH, the
        // male one the higher QUALITY_VERY_HIGH.
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-female", Locale.US, Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-male", Locale.US, Voice.QUALITY_VERY_HIGH,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScriptedWebView.open(ScriptedWebView.webViewOf(activity), MainActivity.ASSET_ORIGIN + "/index.html");
        bridge = (Bridge) shadowOf(ScriptedWebView.webViewOf(activity)).getJavascriptInterface("ZendanexNative");
        // Cleared again after the load, which may itself evaluate scripts in the page, so each
        // test compares against a list holding only its own scripts.
        scripts.clear();
    }

    /**
     * Builds the exact script Bridge evaluates for a dictation event; the && guard keeps it from
     * throwing when the page has no window.__zendanexNative. Example: speech("m1","final","hello
     * there") is onSpeech called with those three quoted strings.
     */
    private static String speech(String id, String kind, String text) {
        return "window.__zendanexNative&&window.__zendanexNative.onSpeech(\"" + id + "\",\"" + kind + "\",\"" + text + "\");";
    }

    @Test
    public void dictatesUnderTheSessionId() throws Exception {
        // A session that becomes ready and gets results reports start, then final with the one
        // recognized text, then end, all under the id m1.
        fromPage(() -> bridge.listenStart("m1", "en-US", true));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // The language given to listenStart reaches the recognizer intent under the
        // RecognizerIntent.EXTRA_LANGUAGE key, written out here.
        assertEquals("en-US", recognizer.getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        recognizer.triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello there")));
        recognizer.triggerOnResults(results);
        // Lets queued main-thread work run before the page scripts are compared.
        ScriptedWebView.idle();
        assertEquals(Arrays.asList(speech("m1", "start", ""), speech("m1", "final", "hello there"),
                speech("m1", "end", "")), scripts);

        scripts.clear();
        fromPage(() -> bridge.listenStart("m2", "en-US", false));
        // Cancelling a session that never became ready reports only end: no start, since
        // onReadyForSpeech was not triggered.
        fromPage(() -> bridge.listenCancel("m2"));
        assertEquals(Collections.singletonList(speech("m2", "end", "")), scripts);
    }

    @Test
    public void speaksInChunksUnderTheRequestId() throws Exception {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Calls the engine's init listener with SUCCESS by hand, so speak runs against an engine
        // that has reported ready.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        fromPage(() -> bridge.speak("Good morning. How are you?", "en-US", "speaker", 1.0, "s1", "female", 1.0));
        // The text is split at sentence ends, so it reaches the engine as two utterances. The page
        // is told once, with true, under the request id s1.
        assertEquals(Arrays.asList("Good morning.", "How are you?"), shadowOf(tts).getSpokenTextList());
        assertEquals(Collections.singletonList("window.__zendanexNative&&window.__zendanexNative.onTts(\"s1\",true);"),
                scripts);

        fromPage(() -> bridge.testVoice("This is how I sound.", "female", "en-US", 1.0));
        assertEquals("This is how I sound.", shadowOf(tts).getLastSpokenText());
        // The toast names the chosen voice, and it is the female one even though the male voice
        // has the higher quality, so the requested gender decides over quality.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("en-us-x-female"));
    }

    @Test
    public void answersEveryServiceCallUnderItsRequestId() throws Exception {
        // The expected summary keeps the first sentence of each message: "One. Two." and "Three."
        // give "One. Three.".
        fromPage(() -> bridge.summarize("{\"messages\":[\"One. Two.\",\"Three.\"]}", "y1"));
        assertEquals("One. Three.", answer(await("onSummary(\"y1\",true", 10000)).getString("summary"));

        fromPage(() -> bridge.camera("{\"image\":\"\",\"to\":\"es\"}", "c1"));
        // An empty image is refused with code bad_image; failures come back as the callback with
        // false and a JSON body whose code the test reads.
        assertEquals("bad_image", answer(await("onCamera(\"c1\",false", 10000)).getString("code"));

        fromPage(() -> bridge.placeCreate("{\"name\":\"Cafe Sol\",\"country\":\"ES\",\"city\":\"Madrid\"}", "n1"));
        // The id of the place created here must be the first hit of the "sol" search in ES, and it
        // is reused for the report below.
        String id = answer(await("onPlaceCreated(\"n1\",true", 10000)).getJSONObject("place").getString("id");
        fromPage(() -> bridge.placesList("{\"country\":\"ES\",\"q\":\"sol\"}", "l1"));
        assertEquals(id, answer(await("onPlacesList(\"l1\",true", 10000)).getJSONArray("places")
                .getJSONObject(0).getString("id"));
        fromPage(() -> bridge.placesCities("ES", "k1"));
        assertEquals("Madrid", answer(await("onPlacesCities(\"k1\",true", 10000)).getJSONArray("cities").getString(0));
        fromPage(() -> bridge.placeReport(id, "r1"));
        assertTrue(answer(await("onPlaceReported(\"r1\",true", 10000)).getBoolean("reported"));
        // An id of a single space is answered with bad_request through the failure callback.
        fromPage(() -> bridge.placeReport(" ", "r2"));
        assertEquals("bad_request", answer(await("onPlaceReported(\"r2\",false", 10000)).getString("code"));

        fromPage(() -> bridge.pay("{\"planId\":\"gold\",\"email\":\"ann@example.org\"}", "o1"));
        assertEquals("unknown_plan", answer(await("onPay(\"o1\",false", 10000)).getString("code"));
        fromPage(() -> bridge.confirm("{\"orderId\":\"nope\"}", "v1"));
        assertEquals("unknown_order", answer(await("onConfirm(\"v1\",false", 10000)).getString("code"));
        fromPage(() -> bridge.activate("{\"code\":\"ABCD-1234\"}", "x1"));
        assertEquals("invalid_code", answer(await("onActivate(\"x1\",false", 10000)).getString("code"));
        // A body that is not JSON still gets an answer under its request id: false with an empty
        // object, so the page's call is not left unanswered.
        fromPage(() -> bridge.activate("not json", "x2"));
        assertNotNull(await("onActivate(\"x2\",false,\"{}\")", 10000));
    }
}
