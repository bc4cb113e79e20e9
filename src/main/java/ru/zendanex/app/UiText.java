/*
 * Holds the app's UI strings in a JSON object that apply replaces as a whole. apply merges
 * non-empty incoming strings over the built-in English set, so every fallback key stays present.
 * get reads from the current object, falling back to English and then to "".
 */
package ru.zendanex.app;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/* Localized UI strings, with an English fallback. */
public final class UiText {
    private static final JSONObject FALLBACK = new JSONObject();
    /**
     * Volatile so that readers on other threads see the newly merged object. It is only ever
     * replaced, never changed in place.
     */
    private static volatile JSONObject current = FALLBACK;

    static {
        try {
            FALLBACK.put("lang", "en");
            FALLBACK.put("updateAvailable", "Update available");
            FALLBACK.put("updateNow", "Update");
            FALLBACK.put("updateLater", "Later");
            FALLBACK.put("updateDownload", "Download APK");
            FALLBACK.put("updateClose", "Close");
            FALLBACK.put("updateDefaultNotes", "Install the new version to get the fixes.");
        } catch (JSONException ignored) {}
    }

    private UiText() {}

    static void apply(String json) {
        try {
            JSONObject source = new JSONObject(json);
            // A copy of FALLBACK made through its JSON text, so merging never alters FALLBACK
            // itself.
            JSONObject merged = new JSONObject(FALLBACK.toString());
            for (Iterator<String> it = source.keys(); it.hasNext(); ) {
                String key = it.next();
                // Never replace a fallback with an empty field.
                String value = source.optString(key, "");
                if (!value.isEmpty()) merged.put(key, value);
            }
            // Malformed JSON throws before this line, leaving the previous strings in place.
            current = merged;
        } catch (JSONException ignored) {
        }
    }

    static String get(String key) {
        // A missing key gives the FALLBACK value, or "" if FALLBACK lacks it too.
        return current.optString(key, FALLBACK.optString(key, ""));
    }

    static String lang() {
        // Returns "en" when the key is absent.
        return current.optString("lang", "en");
    }
}
