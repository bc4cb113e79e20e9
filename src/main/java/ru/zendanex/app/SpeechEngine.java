/*
 * Wraps Android speech recognition and text-to-speech behind one Callback that reports events by a
 * caller-supplied id. Recognition runs one Session at a time. startListening hands the Session a
 * pre-created recognizer. The Session turns engine events into callback events and ends through
 * finish, fail or cancelListening. Each ending retires the recognizer and warms a new spare.
 * Speech requests wait in a queue until the TTS engine initializes. say then picks the locale,
 * voice, pitch, rate and route, and queues the text in chunks. The progress listener reports only
 * the last chunk to the caller. When a network voice fails, the utterance is replayed on a local
 * voice and its language is marked so later speech avoids network voices. Fields are not
 * synchronized; timeouts and retries are posted to the main looper.
 */
package ru.zendanex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/* Speech: recognition (SpeechRecognizer), TTS, audio routing, and a ready beep. */
public class SpeechEngine {

    /**
     * Receives the events of both halves. For one recognition id, events arrive as an optional
     * start, any partials, then a final or an error, and always a closing end.
     */
    public interface Callback {
        /** kind: "start" | "partial" | "final" | "error" | "end" */
        void onSpeech(String id, String kind, String text);

        /**
         * Fired with the caller's id when speech finishes, is interrupted or fails, and also at
         * once for text that was skipped as empty, had no voice or met a broken engine. Private
         * chunk ids never reach it.
         */
        void onTtsDone(String id);
    }

    private static final String TAG = "Zendanex";
    private static final int ARM_TIMEOUT_MS = 5000; // engine must signal ready by then
    /**
     * After stopListening, if onResults has not arrived once this delay passes, the session ends
     * as "no-speech".
     */
    private static final int STOP_TIMEOUT_MS = 2500; // stopListening → forced finish
    /**
     * A sentence longer than this is packed word by word into pieces of at most this length,
     * unless a single word is already longer.
     */
    private static final int SPEECH_CHUNK_CHARS = 180; // max characters per spoken chunk
    /**
     * Passed to playSilentUtterance between chunks, never after the last chunk.
     */
    private static final int PAUSE_MS = 220; // silence between speech chunks
    private static final int BEEP_MS = 120;
    /**
     * Volume passed to ToneGenerator, on its 0–100 scale.
     */
    private static final int BEEP_VOLUME = 60;

    private final Activity activity;
    private final Callback callback;
    /**
     * Carries the arm timeout, the stop timeout and the local retry, so all of them run on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AudioManager audio;

    private TextToSpeech tts;
    /**
     * ttsBroken is set when initialization fails and makes every later speak report done at once.
     * speakerForced records whether applyAudioRoute turned the speakerphone on, so that
     * resetAudioRoute knows to turn it off. toneBroken stops all further beep attempts after the
     * first failure.
     */
    private boolean ttsReady, ttsBroken, speakerForced, toneBroken;
    /**
     * Holds requests made before initialization, stored as id, text, lang, rate, gender, route,
     * pitch. flushTtsQueue casts by these positions, so the order must match speak.
     */
    private final ArrayDeque<Object[]> ttsQueue = new ArrayDeque<>();

    /** Last utterance — retried with the device voice if the network voice fails mid-way. */
    private String lastId, lastText, lastLang = "", lastGender = "", lastRoute = "";
    /**
     * Rate and pitch are kept as the caller passed them, before clamping, so a retry clamps them
     * again the same way.
     */
    private float lastRate = 1f, lastPitch = 1f;
    /**
     * True only when the last say actually set a voice that needs a network connection.
     * retryLocally clears it, so one utterance is retried at most once.
     */
    private boolean lastWasNetwork;

    /**
     * Created lazily by the first beep and reused afterwards; release frees it.
     */
    private ToneGenerator tone;

    /**
     * Replaced by startListening and cleared by retire. Listener events for any other Session are
     * ignored through that Session's closed flag.
     */
    private Session session; // at most one active session at a time
    /**
     * Kept ready so that startListening need not create a recognizer. ensureSpare refills it
     * unless release has run.
     */
    private SpeechRecognizer spare; // pre-created next recognizer
    /**
     * Set by release so that ensureSpare stops creating recognizers.
     */
    private boolean released;

    public SpeechEngine(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        // Creates the first recognizer up front so the first startListening can hand it out at
        // once.
        ensureSpare();

        // Initialization completes asynchronously; until this listener runs, speak only queues
        // requests.
        tts = new TextToSpeech(activity, status -> {
            // The null check covers release having dropped the engine before initialization
            // reported back.
            if (status == TextToSpeech.SUCCESS && tts != null) {
                ttsReady = true;
                tts.setOnUtteranceProgressListener(ttsListener);
                flushTtsQueue();
            } else {
                ttsBroken = true;
                Log.w(TAG, "TTS init failed: " + status);
                finishQueuedTts();
            }
        });
    }

    // ---------- recognition ----------

    public void startListening(String id, String lang, boolean beep) {
        // closeSession retires without callbacks, so the superseded id receives no end event.
        closeSession(); // supersede whatever was running (e.g. retry after an error)

        // Reports "unsupported" and then end, without ever creating a Session.
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            reportFailure(id, "unsupported");
            return;
        }
        // Null only when createSpeechRecognizer threw; that case is reported as "busy".
        SpeechRecognizer recognizer = takeRecognizer();
        if (recognizer == null) {
            reportFailure(id, "busy");
            return;
        }

        Session session = new Session(id, beep, recognizer);
        this.session = session;
        // The Session is the listener, so every engine event is routed back to it and checked
        // against its closed flag.
        recognizer.setRecognitionListener(session);

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        // Partial results feed the "partial" events. Only one candidate is requested, and
        // firstResult still skips blank ones.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

        try {
            recognizer.startListening(intent);
            // Armed only after a successful start; onReadyForSpeech or retire removes it.
            main.postDelayed(session.armTimeout, ARM_TIMEOUT_MS);
        } catch (Exception e) {
            // A failed start — drop the recognizer entirely
            Log.w(TAG, "startListening failed", e);
            // fail retires the session and destroys the recognizer, then emits error and end for
            // this id.
            fail(session, "busy");
        }
    }

    /**
     * Only the active session with a matching id can be stopped; a stale id or a closed session is
     * ignored.
     */
    public void stopListening(String id) {
        Session session = this.session;
        if (session == null || session.closed || !id.equals(session.id)) return;
        // A live session without a recognizer cannot deliver a result, so it ends as aborted.
        if (session.recognizer == null) {
            fail(session, "aborted");
            return;
        }
        try {
            session.recognizer.stopListening(); // asks for the final result
            // never leave the session hanging if no result arrives
            main.postDelayed(() -> {
                if (!session.closed) fail(session, "no-speech");
            }, STOP_TIMEOUT_MS);
        } catch (Exception e) {
            fail(session, "aborted");
        }
    }

    /** Give up without a result. */
    public void cancelListening(String id) {
        Session session = this.session;
        if (session == null || session.closed || !id.equals(session.id)) return;
        // retire sets closed first, so any result the engine still delivers is dropped and no
        // final or error is emitted.
        retire(session);
        // Still report the end so the caller can tear down.
        callback.onSpeech(id, "end", "");
    }

    /** Retire any session without a result callback. */
    private void closeSession() {
        Session session = this.session; // retire() below resets this.session synchronously
        if (session != null) retire(session);
    }

    /** Tear a session down and keep the recognizer pool warm. */
    private void retire(Session session) {
        // Set first so that any listener callback still arriving from the destroyed recognizer
        // returns early.
        session.closed = true;
        main.removeCallbacks(session.armTimeout);
        // A superseded session must not clear the slot now held by its successor.
        if (this.session == session) this.session = null;
        SpeechRecognizer recognizer = session.recognizer;
        session.recognizer = null;
        // Refilled before the old recognizer is destroyed, so the pool is warm for the next start.
        // This does nothing after release.
        ensureSpare();
        if (recognizer != null) {
            try {
                // Destroy errors are ignored because the session is already detached.
                recognizer.destroy();
            } catch (Exception ignored) {
            }
        }
    }

    /** Normal end with a final transcript. */
    private void finish(Session session, String text) {
        // The closed check makes finish, fail and the timeouts mutually exclusive: whichever runs
        // first emits the events, and the others do nothing.
        if (session == null || session.closed) return;
        // Retired before any callback, so a callback that starts listening again finds no current
        // session to close.
        retire(session);
        // An empty transcript yields only the end event; for example, a result of "" produces end
        // alone.
        if (text != null && !text.isEmpty()) callback.onSpeech(session.id, "final", text);
        callback.onSpeech(session.id, "end", "");
    }

    /** Error end: report the error code, then end. */
    private void fail(Session session, String code) {
        if (session == null || session.closed) return;
        retire(session);
        callback.onSpeech(session.id, "error", code);
        callback.onSpeech(session.id, "end", "");
    }

    /** No session object exists yet (e.g. unavailable) — emit error + end directly. */
    private void reportFailure(String id, String code) {
        callback.onSpeech(id, "error", code);
        callback.onSpeech(id, "end", "");
    }

    /**
     * Keeps at most one spare. A creation failure leaves it null, so takeRecognizer then returns
     * null.
     */
    private void ensureSpare() {
        if (released || spare != null) return;
        try {
            spare = SpeechRecognizer.createSpeechRecognizer(activity);
        } catch (Exception e) {
            Log.w(TAG, "cannot create recognizer", e);
            spare = null;
        }
    }

    /** Hand out the pre-created recognizer. */
    private SpeechRecognizer takeRecognizer() {
        // Tries creation again here in case the earlier attempt failed.
        ensureSpare();
        SpeechRecognizer recognizer = spare;
        // Ownership moves to the caller. Clearing the field ensures the same recognizer is never
        // handed out twice.
        spare = null;
        return recognizer;
    }

    /**
     * Returns the first candidate that is not blank, trimmed, or "" when the bundle or list is
     * missing. For example, [" ", " hello "] gives "hello".
     */
    private String firstResult(Bundle results) {
        if (results == null) return "";
        ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (list == null || list.isEmpty()) return "";
        for (String candidate : list) {
            if (candidate != null && !candidate.trim().isEmpty()) return candidate.trim();
        }
        return "";
    }

    /**
     * Maps SpeechRecognizer error numbers to the strings sent with "error". Any number not listed,
     * such as ERROR_LANGUAGE_NOT_SUPPORTED, becomes "unknown".
     */
    private static String mapError(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_SERVER:
                return "network";
            case SpeechRecognizer.ERROR_AUDIO:
                return "audio-capture";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "not-allowed";
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "no-speech";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "busy";
            case SpeechRecognizer.ERROR_CLIENT:
                return "aborted";
            default:
                return "unknown";
        }
    }

    /**
     * One recognition attempt: it holds its id, beep flag and recognizer, and handles engine
     * events until it is closed.
     */
    private final class Session implements RecognitionListener {
        final String id;
        final boolean beep;
        /**
         * Nulled by retire, so each recognizer is destroyed only once.
         */
        SpeechRecognizer recognizer;
        boolean closed;
        boolean ready; // true after onReadyForSpeech
        /**
         * Runs ARM_TIMEOUT_MS after a successful start; a session that is already ready or closed
         * is left alone.
         */
        final Runnable armTimeout = () -> {
            if (!closed && !ready) fail(Session.this, "busy");
        };

        Session(String id, boolean beep, SpeechRecognizer recognizer) {
            this.id = id;
            this.beep = beep;
            this.recognizer = recognizer;
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            // Events that arrive after retire are dropped.
            if (closed) return;
            ready = true;
            // The engine was ready in time, so the arm timeout no longer applies.
            main.removeCallbacks(armTimeout);
            if (beep) playReadyBeep(); // the explicit "speak now"
            // The beep plays before start is reported to the caller.
            callback.onSpeech(id, "start", "");
        }

        @Override
        public void onResults(Bundle results) {
            // finish ignores a closed session, so results arriving after a cancel or timeout are
            // dropped. An empty result still produces end.
            finish(Session.this, firstResult(results));
        }

        @Override
        public void onPartialResults(Bundle results) {
            if (closed) return;
            String text = firstResult(results);
            // Blank partial results are not reported.
            if (text != null && !text.isEmpty()) callback.onSpeech(id, "partial", text);
        }

        @Override
        public void onError(int error) {
            if (closed) return;
            Log.w(TAG, "recognition error: " + error);
            // The raw engine number is logged, then mapped to the callback's error code.
            fail(Session.this, mapError(error));
        }

        /**
         * Speech boundaries, levels, raw audio and extra events go unused; the outcome comes only
         * from results and errors.
         */
        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rms) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onEvent(int type, Bundle params) {
        }
    }

    /** A single short, quiet ToneGenerator beep on the music stream. */
    private void playReadyBeep() {
        if (toneBroken) return;
        try {
            // Created once on STREAM_MUSIC at BEEP_VOLUME and reused for later beeps.
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, BEEP_VOLUME);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
        } catch (Exception e) {
            toneBroken = true;
            Log.w(TAG, "beep failed", e);
        }
    }

    // ---------- speech synthesis ----------

    public void speak(String id, String text, String lang, float rate, String gender,
                      String route, float pitch) {
        // Empty or whitespace-only text is reported done at once and nothing is spoken.
        if (text == null || text.trim().isEmpty()) {
            callback.onTtsDone(id);
            return;
        }
        // The engine failed to initialize, so done is reported at once.
        if (ttsBroken) {
            callback.onTtsDone(id);
            return;
        }
        if (!ttsReady) {
            // Values are boxed into the array; rate and pitch become Float objects.
            ttsQueue.add(new Object[]{id, text, lang, rate, gender, route, pitch});
            return;
        }
        say(id, text, lang, rate, gender, route, pitch);
    }

    // Pitch factors used when no gendered voice could be selected.
    private static final float BASS_PITCH = 0.86f;
    /**
     * Multiplied into the clamped pitch. For example, with no voice selected and pitch 1.0, "male"
     * gives 0.86 and "female" gives 1.12.
     */
    private static final float TREBLE_PITCH = 1.12f;

    /**
     * Speaks one request on an initialized engine. It resolves the locale with a region fallback,
     * chooses a voice, and sets pitch, rate and route. It then records the request for a retry and
     * queues the chunks with pauses between them.
     */
    private void say(String id, String text, String lang, float rate, String gender,
                     String route, float pitch) {
        // A null lang becomes "", so split and langKey below cannot fail on it.
        if (lang == null) lang = "";
        Locale locale = Locale.forLanguageTag(lang);
        int avail = tts.setLanguage(locale);
        // Available and country- or variant-level results pass; only missing data or no support
        // trigger the fallback.
        if (avail == TextToSpeech.LANG_MISSING_DATA || avail == TextToSpeech.LANG_NOT_SUPPORTED) {
            // Drop the region: "pt-BR" → "pt", then give up
            locale = Locale.forLanguageTag(lang.split("-")[0]);
            avail = tts.setLanguage(locale);
        }
        if (avail == TextToSpeech.LANG_MISSING_DATA || avail == TextToSpeech.LANG_NOT_SUPPORTED) {
            Log.w(TAG, "no TTS voice for " + lang);
            callback.onTtsDone(id); // nothing will be heard — report done instead of hanging
            return;
        }

        // Network voices are allowed unless this language's key, for example "pt" for "pt-BR", is
        // in networkUnreliable.
        boolean useNet = !networkUnreliable.contains(langKey(lang));
        Voice voice = pickVoice(locale, gender, useNet);
        boolean hasVoice = false;
        if (voice != null) {
            try {
                // A voice counts only when setVoice returns SUCCESS. Otherwise the engine keeps
                // its current voice, and gender is imitated through pitch.
                hasVoice = (tts.setVoice(voice) == TextToSpeech.SUCCESS);
            } catch (Exception ignored) {
            }
        }

        // Without a selected voice, shift pitch by the requested gender.
        float genderFactor = 1.0f;
        // Any gender other than "male" or "female" leaves the factor at 1.
        if (!hasVoice && gender != null) {
            if ("male".equals(gender)) genderFactor = BASS_PITCH;
            else if ("female".equals(gender)) genderFactor = TREBLE_PITCH;
        }
        // Clamp the requested pitch to 0.8–1.2 (non-positive means neutral).
        float clampedPitch = Math.max(0.8f, Math.min(1.2f, pitch <= 0 ? 1f : pitch));
        // Worked example: pitch 1.5, "male", no voice gives a clamped pitch of 1.2, so the result
        // is 1.2 × 0.86 = 1.032. With a selected voice the result stays 1.2.
        float finalPitch = clampedPitch * genderFactor;
        // Rate is clamped to 0.6–1.4; for example, 2.0 becomes 1.4 and 0.3 becomes 0.6.
        float finalRate = Math.max(0.6f, Math.min(1.4f, rate));

        tts.setPitch(finalPitch);
        tts.setSpeechRate(finalRate);
        // The route is applied before speaking so the first chunk already plays on it.
        applyAudioRoute(route);

        // Records the raw rate and pitch. The retry flag is set only when a network voice was
        // actually selected.
        rememberForRetry(id, text, lang, rate, gender, route, pitch, hasVoice && voice.isNetworkConnectionRequired());
        List<String> chunks = splitForSpeech(text);
        for (int i = 0; i < chunks.size(); i++) {
            boolean last = (i == chunks.size() - 1);
            // Only the LAST chunk carries the real id; the rest are private.
            String utteranceId = last ? id : (id + "#" + i);
            // The first chunk flushes anything still playing or queued, including chunks of a
            // previous utterance; the rest are appended in order.
            int mode = (i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD);
            // Worked example: three chunks for id "u1" are sent as "u1#0", "u1#1" and "u1", with
            // the silences "u1#s0" and "u1#s1" between them.
            tts.speak(chunks.get(i), mode, null, utteranceId);
            if (!last) {
                // Short pause between chunks, queued on the engine.
                try {
                    // Failures are ignored, and the chunks then play back to back.
                    tts.playSilentUtterance(PAUSE_MS, TextToSpeech.QUEUE_ADD, id + "#s" + i);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** Split at sentence ends, pack up to SPEECH_CHUNK_CHARS without breaking a word. */
    private static List<String> splitForSpeech(String text) {
        List<String> out = new ArrayList<>();
        String trimmed = text == null ? "" : text.trim();
        if (trimmed.isEmpty()) return out;
        // Splits on whitespace that follows . ! ? or …, keeping the mark with its sentence. For
        // example, "Hi. How are you?" gives "Hi." and "How are you?".
        for (String sentence : trimmed.split("(?<=[.!?…])[ \t\n]+")) {
            sentence = sentence.trim();
            if (sentence.isEmpty()) continue;
            // A short sentence stays whole as one chunk.
            if (sentence.length() <= SPEECH_CHUNK_CHARS) {
                out.add(sentence);
                continue;
            }
            StringBuilder buf = new StringBuilder();
            for (String word : sentence.split(" ")) {
                // Flushes before a word that would push the buffer past the limit. A word longer
                // than the limit becomes its own oversized chunk.
                if (buf.length() > 0 && buf.length() + word.length() + 1 > SPEECH_CHUNK_CHARS) {
                    out.add(buf.toString());
                    buf.setLength(0);
                }
                if (buf.length() > 0) buf.append(' ');
                buf.append(word);
            }
            if (buf.length() > 0) out.add(buf.toString());
        }
        // If nothing was collected, the whole trimmed text is kept as a single chunk.
        return out.isEmpty() ? Collections.singletonList(trimmed) : out;
    }

    /** Completions of the private continuation chunks must not reach the caller. */
    private static boolean isChunk(String utteranceId) {
        // Any id containing '#' counts as private, so the caller's ids are recognized by lacking
        // it.
        return utteranceId != null && utteranceId.indexOf('#') >= 0;
    }

    /**
     * Strips the chunk suffix so that events map back to the caller's id; for example, "u1#0" and
     * "u1#s0" both give "u1".
     */
    private static String baseId(String utteranceId) {
        if (utteranceId == null) return "";
        int at = utteranceId.indexOf('#');
        return at >= 0 ? utteranceId.substring(0, at) : utteranceId;
    }

    // ---------- audio routing ----------

    /** Force the playout route while an external output is connected. */
    private void applyAudioRoute(String route) {
        // Without an external output, the route is left unchanged.
        if (audio == null || !hasHeadset()) return; // device actually present, else default
        if ("speaker".equals(route)) {
            try {
                // Communication mode plus speakerphone pulls playback to the built-in speaker
                // while a headset is connected.
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audio.setSpeakerphoneOn(true);
                speakerForced = true;
            } catch (Exception ignored) {
            }
        } else if ("headset".equals(route)) {
            try {
                // Undoes any speaker forcing so output returns to the connected device.
                audio.setSpeakerphoneOn(false);
                audio.setMode(AudioManager.MODE_NORMAL);
                speakerForced = false;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs after each utterance ends and at release. The speakerphone is switched off only if this
     * class turned it on, but the mode is always returned to normal.
     */
    private void resetAudioRoute() {
        if (audio == null) return;
        try {
            if (speakerForced) audio.setSpeakerphoneOn(false);
            audio.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception ignored) {
        }
        speakerForced = false;
    }

    /** True when an external output (wired / Bluetooth / USB) is present — gates mode switching. */
    private boolean hasHeadset() {
        if (audio == null) return false;
        try {
            // An error while listing devices counts as no headset.
            for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || t == AudioDeviceInfo.TYPE_USB_HEADSET) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /** Pick an installed Voice for the language: a gender match scores highest, then a network
        voice (only when allowNetwork), then quality. */
    private Voice pickVoice(Locale locale, String gender, boolean allowNetwork) {
        // Returns null when the engine was released or not created.
        if (tts == null) return null;
        Set<Voice> all;
        try {
            all = tts.getVoices();
        } catch (Exception e) {
            return null;
        }
        if (all == null) return null;
        if (gender == null) gender = "";
        Voice best = null;
        int bestScore = -1;
        for (Voice v : all) {
            if (v == null || v.getLocale() == null) continue;
            // Only the language part is compared, so an "en-GB" voice can serve an "en-US"
            // request.
            if (!v.getLocale().getLanguage().equals(locale.getLanguage())) continue;
            boolean net = v.isNetworkConnectionRequired();
            if (net && !allowNetwork) continue;
            // An empty gender counts as a match for every voice.
            boolean genderMatch = gender.isEmpty() || matchesGender(v, gender);
            // The score is 8000 for a gender match, plus 4000 for a network voice, plus the voice's
            // quality if positive (at most 500, QUALITY_VERY_HIGH). For example, a matching network
            // voice of quality q scores 12000 + q.
            int score = (genderMatch ? 8000 : 0) + (net ? 4000 : 0) + Math.max(0, v.getQuality());
            // The strict comparison keeps the first of several equal scores, in the set's
            // iteration order.
            if (score > bestScore) {
                bestScore = score;
                best = v;
            }
        }
        return best;
    }

    // Languages whose network voice failed; later utterances in them use local voices.
    private final Set<String> networkUnreliable = new HashSet<>();

    /**
     * Overwritten by every say, including the retry itself, so only the latest utterance can be
     * retried.
     */
    private void rememberForRetry(String id, String text, String lang, float rate,
                                  String gender, String route, float pitch, boolean network) {
        lastId = id;
        lastText = text;
        lastLang = lang;
        lastRate = rate;
        lastGender = gender;
        lastRoute = route;
        lastPitch = pitch;
        lastWasNetwork = network;
    }

    /** If a network voice failed, replay on the local voice. Returns true if it took over. */
    private boolean retryLocally(String utteranceId) {
        // There is nothing to retry unless the last say used a network voice.
        if (!lastWasNetwork || lastId == null) return false;
        if (!lastId.equals(utteranceId)) return false; // an older utterance died; current may be fine
        // Cleared first so that a second error for the same id ends the utterance instead of
        // retrying again.
        lastWasNetwork = false;
        // Adding the key makes the retried say, and every later one in this language, skip network
        // voices.
        networkUnreliable.add(langKey(lastLang));
        Log.w(TAG, "network voice failed, retrying locally: " + lastLang);
        final String rid = lastId, rtext = lastText, rlang = lastLang, rgender = lastGender, rroute = lastRoute;
        final float rrate = lastRate, rpitch = lastPitch;
        // Posted so that say runs on the main thread rather than inside the TTS listener.
        main.post(() -> say(rid, rtext, rlang, rrate, rgender, rroute, rpitch));
        // The caller then skips onTtsDone, because the replayed utterance reports done itself.
        return true;
    }

    /** Speak a sample with the voice chosen for the language and gender, and toast the voice
        name with its pitch or network note. */
    public void testVoice(final String text, String lang, String gender, float rate) {
        if (tts == null || !ttsReady) {
            toast("Voice engine is not ready — try again in a second");
            return;
        }
        Locale locale = Locale.forLanguageTag(lang == null ? "" : lang);
        int avail = tts.setLanguage(locale);
        // Unlike say, this method attempts no region fallback.
        if (avail == TextToSpeech.LANG_MISSING_DATA || avail == TextToSpeech.LANG_NOT_SUPPORTED) {
            toast("No voice for " + lang + ". Install the language in Android settings");
            return;
        }
        // Network voices only when the language has not been marked unreliable.
        Voice v = pickVoice(locale, gender, !networkUnreliable.contains(langKey(lang)));
        boolean hasVoice = false;
        if (v != null) {
            try {
                hasVoice = (tts.setVoice(v) == TextToSpeech.SUCCESS);
            } catch (Exception ignored) {
            }
        }
        // Without a selected voice, shift pitch by the gender as a fallback cue.
        float genderFactor = 1.0f;
        // Here any non-empty gender other than "male" gets the treble factor.
        if (!hasVoice && gender != null && !gender.isEmpty()) genderFactor = "male".equals(gender) ? BASS_PITCH : TREBLE_PITCH;
        // Same pitch clamp as real speech.
        float finalPitch = Math.max(0.8f, Math.min(1.2f, rate <= 0 ? 1f : rate)) * genderFactor;
        tts.setPitch(finalPitch);
        tts.setSpeechRate(0.95f);
        // The id has no '#', so its completion passes through the listener to onTtsDone like a
        // real utterance.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "test-" + System.currentTimeMillis());
        String name = (hasVoice && v != null) ? v.getName() : currentVoiceName();
        // Long names are cut to 44 characters plus an ellipsis.
        if (name.length() > 44) name = name.substring(0, 44) + "…";
        boolean net = hasVoice && v != null && v.isNetworkConnectionRequired();
        // A network voice gets a note instead of the pitch factor.
        String note = net ? "network · tone n/a"
                : (String.format(Locale.ROOT, "%.2f", finalPitch) + "×");
        toast(name + " · " + note);
    }

    private String currentVoiceName() {
        try {
            Voice voice = tts.getVoice();
            if (voice != null && voice.getName() != null) return voice.getName();
        } catch (Exception ignored) {
        }
        return "default";
    }

    private void toast(final String text) {
        // runOnUiThread lets toast be called from any thread.
        activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
    }

    /** True when the voice is for the wanted gender (name/features carry it). */
    private static boolean matchesGender(Voice v, String gender) {
        // The name and feature set are joined and lowercased, so a marker in either one counts.
        String s = (v.getName() + " " + v.getFeatures()).toLowerCase(Locale.ROOT);
        boolean female = s.contains("female") || s.contains("woman");
        // "male" is a substring of "female", so a female match rules out male; for example,
        // "x-female-1" counts as female only.
        boolean male = s.contains("male") && !female;
        if ("female".equals(gender)) return female;
        if ("male".equals(gender)) return male;
        // Any other gender value matches no voice.
        return false;
    }

    /** Normalized "en" from "en-us": keys the network-reliability set. */
    private static String langKey(String lang) {
        // For example, "en-US" gives "en", "EN" gives "en", and null gives "".
        if (lang == null) return "";
        int dash = lang.indexOf('-');
        return (dash >= 0 ? lang.substring(0, dash) : lang).toLowerCase(Locale.ROOT);
    }

    /** Stop any speech in progress. */
    public void stopSpeaking() {
        // Requests still waiting in ttsQueue before initialization are not affected.
        if (tts != null && ttsReady) {
            try {
                tts.stop(); // flushes the queue and may fire onStop for the interrupted one
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Replays requests made before initialization, in arrival order, once initialization succeeds.
     */
    private void flushTtsQueue() {
        Object[] args;
        while ((args = ttsQueue.poll()) != null) {
            say((String) args[0], (String) args[1], (String) args[2],
                    (Float) args[3], (String) args[4], (String) args[5],
                    (Float) args[6]);
        }
    }

    /** TTS unavailable: unblock every queued caller so the bridge never hangs. */
    private void finishQueuedTts() {
        Object[] args;
        while ((args = ttsQueue.poll()) != null) callback.onTtsDone((String) args[0]);
    }

    /**
     * Turns engine progress into caller events. Only the caller's own id, which is the last chunk,
     * reports done or stop, while errors on any chunk or silence go through failChunk.
     */
    private final UtteranceProgressListener ttsListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            if (isChunk(utteranceId)) return; // private continuation chunk
            // The route is reset before reporting, so the caller's next action starts on the
            // default route.
            resetAudioRoute();
            callback.onTtsDone(utteranceId);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onError(String utteranceId) {
            // The deprecated overload is handled the same way.
            failChunk(utteranceId);
        }

        @Override
        public void onError(String utteranceId, int errorCode) {
            failChunk(utteranceId);
        }

        @Override
        public void onStop(String utteranceId, boolean interrupted) {
            // Stops on private chunks are dropped, just as in onDone.
            if (isChunk(utteranceId)) return;
            resetAudioRoute();
            callback.onTtsDone(utteranceId); // interrupted speech still resolves its promise
        }

        /** Network-voice failure mid-utterance: fall back to the device voice and report done
            ONLY if the retry can't start — exactly one done per id. */
        private void failChunk(String utteranceId) {
            // Errors can arrive on any chunk or silence id; baseId maps them to the caller's id.
            String id = baseId(utteranceId);
            if (retryLocally(id)) return;
            try {
                // Without this stop, the remaining queued chunks would still play after done was
                // reported.
                tts.stop(); // flush the remaining chunks of the failed utterance
            } catch (Exception ignored) {
            }
            resetAudioRoute();
            callback.onTtsDone(id);
        }
    };

    // ---------- lifecycle ----------

    public void release() {
        // Set first so that the ensureSpare inside closeSession creates no new recognizer.
        released = true;
        closeSession();
        if (spare != null) {
            try {
                spare.destroy();
            } catch (Exception ignored) {
            }
            spare = null;
        }
        if (tone != null) {
            try {
                tone.release();
            } catch (Exception ignored) {
            }
            tone = null;
        }
        // Restores normal mode even when speech was cut off while a route was forced.
        resetAudioRoute();
        if (tts != null) {
            try {
                tts.stop();
            } catch (Exception ignored) {
            }
            try {
                tts.shutdown();
            } catch (Exception ignored) {
            }
            // Nulled so that the init listener and pickVoice see no engine afterwards.
            tts = null;
        }
    }
}
