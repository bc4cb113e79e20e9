/*
 * Talks to the translation backend with JSON over HTTP. Each public method builds a body from the
 * page's options, queues the call on one shared single-thread executor, and reports through
 * Callback.onResult on that worker thread. Most calls first get a device token from ensureToken(),
 * which registers the device on first use and keeps the token in private SharedPreferences.
 * request() sends the call and turns status 400 or above into an ApiError. Callers get ok=true
 * with the server's JSON, or ok=false with the server's code and message or a fixed offline
 * object.
 */
package ru.zendanex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Translation backend client: every call runs on a single background thread, sends the stored device token
 * and reports either the server's result or a {code,message} error object to the callback.
 */
public class ServiceClient {
    /** The system property zendanex.api points the client at another server, such as the stand-in. */
    public static final String BASE =
            System.getProperty("zendanex.api", "https://api.service.example/zendanex-api");

    /**
     * Called once per request, on the pool thread, so any view work needs a switch to the main
     * thread.
     */
    public interface Callback { void onResult(boolean ok, JSONObject data); }
    /**
     * One worker means requests run one at a time in submission order; a slow call (15 s to
     * connect, 25 s per read) delays all later ones, and it also keeps ensureToken from
     * registering the device twice.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private final SharedPreferences prefs;

    public ServiceClient(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("zendanex", Context.MODE_PRIVATE);
    }

    /** Carries the server's error code and, when present, the account snapshot (`me`) of a failing response. */
    private static final class ApiError extends Exception {
        /**
         * account is null when the failing response carries no "me" object.
         */
        final String code; final JSONObject account;
        ApiError(String code, String message, JSONObject account) { super(message); this.code = code; this.account = account; }
    }

    public void translate(final JSONObject options, final Callback callback) {
        pool.submit(new Runnable() { public void run() { try {
            // The catch order keeps a server-reported error's code, while network, timeout, JSON
            // parsing and some token failures all collapse into offlineData().
            JSONObject result = post("/api/v1/translate", body(options), ensureToken());
            callback.onResult(true, result);
        } catch (ApiError error) {
            callback.onResult(false, errorData(error));
        } catch (Exception error) {
            callback.onResult(false, offlineData());
        }}});
    }

    public void preview(final JSONObject options, final Callback callback) {
        pool.submit(new Runnable() { public void run() { try {
            // Unlike the other calls, any failure here, server errors included, yields ok=false
            // with an empty object, so the caller cannot tell an error code from a lost
            // connection.
            callback.onResult(true, post("/api/v1/preview", body(options), ensureToken()));
        } catch (Exception error) {
            callback.onResult(false, new JSONObject());
        }}});
    }

    public void summarize(final JSONObject options, final Callback callback) {
        pool.submit(new Runnable() { public void run() { try {
            JSONObject payload = new JSONObject();
            // With no "messages" array, optJSONArray returns null and put with a null value leaves
            // the key out, so no messages field is sent.
            payload.put("messages", options.optJSONArray("messages"));
            String lang = options.optString("lang","");
            if (!lang.isEmpty()) payload.put("lang", lang);
            callback.onResult(true, post("/api/v1/summarize", payload, ensureToken()));
        } catch (ApiError error) {
            callback.onResult(false, errorData(error));
        } catch (Exception error) {
            callback.onResult(false, offlineData());
        }}});
    }

    public void me(final Callback callback) {
        pool.submit(new Runnable() { public void run() { try {
            callback.onResult(true, get("/api/v1/me", ensureToken()));
        } catch (ApiError error) {
            callback.onResult(false, errorData(error));
        } catch (Exception error) {
            callback.onResult(false, offlineData());
        }}});
    }

    public void camera(final JSONObject options, final Callback callback) {
        pool.submit(new Runnable() { public void run() { try {
            JSONObject payload = new JSONObject();
            payload.put("image", options.optString("image", ""));
            payload.put("to", options.optString("to", ""));
            callback.onResult(true, post("/api/v1/camera", payload, ensureToken()));
        } catch (ApiError error) {
            callback.onResult(false, errorData(error));
        } catch (Exception error) {
            callback.onResult(false, offlineData());
        }}});
    }

    public void placesList(final JSONObject filters, final Callback callback) {
        pool.submit(new Runnable() { public void run() { try {
            callback.onResult(true, get("/api/v1/places" + placesQuery(filters), ensureToken()));
        } catch (ApiError error) {
            callback.onResult(false, errorData(error));
        } catch (Exception error) {
            callback.onResult(false, offlineData());
        }}});
    }

    public void placesCities(final String country, final Callback callback) {
        pool.submit(new Runnable() { public void run() { try {
            // A null or blank country drops the query string; otherwise it is trimmed and encoded,
            // e.g. " New York " becomes ?country=New+York.
            String c = country == null ? "" : country.trim();
            callback.onResult(true, get(c.isEmpty()
                ? "/api/v1/places/cities"
                : "/api/v1/places/cities?country=" + encode(c), ensureToken()));
        } catch (ApiError error) {
            callback.onResult(false, errorData(error));
        } catch (Exception error) {
            callback.onResult(false, offlineData());
        }}});
    }

    public void placeCreate(final JSONObject request, final Callback callback) {
        pool.submit(new Runnable() { public void run() { try {
            callback.onResult(true, post("/api/v1/places", request, ensureToken()));
        } catch (ApiError error) {
            callback.onResult(false, errorData(error));
        } catch (Exception error) {
            callback.onResult(false, offlineData());
        }}});
    }

    public void placeReport(final String id, final Callback callback) {
        pool.submit(new Runnable() { public void run() { try {
            // The id is encoded as a path segment; a null id makes URLEncoder throw, which ends in
            // the offline branch.
            callback.onResult(true, post("/api/v1/places/" + encode(id) + "/report",
                new JSONObject(), ensureToken()));
        } catch (ApiError error) {
            callback.onResult(false, errorData(error));
        } catch (Exception error) {
            callback.onResult(false, offlineData());
        }}});
    }

    /** Public config; requested without a token. */
    public void config(final Callback callback) {
        pool.submit(new Runnable() { public void run() { try {
            // A null token skips both the Authorization header and ensureToken, so this call never
            // registers the device.
            callback.onResult(true, get("/api/v1/config", null));
        } catch (ApiError error) {
            callback.onResult(false, errorData(error));
        } catch (Exception error) {
            callback.onResult(false, offlineData());
        }}});
    }

    public void pay(final JSONObject options, final Callback callback) {
        pool.submit(new Runnable() { public void run() { try {
            JSONObject payload = new JSONObject();
            // Only planId and email are sent, missing ones as empty strings; confirm and activate
            // copy fields the same way.
            payload.put("planId", options.optString("planId", ""));
            payload.put("email", options.optString("email", ""));
            callback.onResult(true, post("/api/v1/subscription/pay", payload, ensureToken()));
        } catch (ApiError error) {
            callback.onResult(false, errorData(error));
        } catch (Exception error) {
            callback.onResult(false, offlineData());
        }}});
    }

    public void confirm(final JSONObject options, final Callback callback) {
        pool.submit(new Runnable() { public void run() { try {
            JSONObject payload = new JSONObject();
            payload.put("orderId", options.optString("orderId", ""));
            callback.onResult(true, post("/api/v1/subscription/confirm", payload, ensureToken()));
        } catch (ApiError error) {
            callback.onResult(false, errorData(error));
        } catch (Exception error) {
            callback.onResult(false, offlineData());
        }}});
    }

    public void activate(final JSONObject options, final Callback callback) {
        pool.submit(new Runnable() { public void run() { try {
            JSONObject payload = new JSONObject();
            payload.put("code", options.optString("code", ""));
            callback.onResult(true, post("/api/v1/subscription/activate", payload, ensureToken()));
        } catch (ApiError error) {
            callback.onResult(false, errorData(error));
        } catch (Exception error) {
            callback.onResult(false, offlineData());
        }}});
    }

    /** Returns the stored device token, registering this device once to obtain it. */
    private String ensureToken() throws Exception {
        // Once stored, the token is reused as is; nothing in this class clears or replaces it.
        String stored = prefs.getString("token", null);
        if (stored != null) return stored;
        // An HTTP error here reaches the caller as its own ApiError, and a reply without a "token"
        // string makes getString throw, reported as offline; either way nothing is stored.
        String issued = post("/api/v1/devices", new JSONObject().put("platform", "android"), null).getString("token");
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // queued request already finds the token.
        prefs.edit().putString("token", issued).apply();
        return issued;
    }

    /**
     * text, from and to are always sent, defaulting to empty strings; context, mode and
     * detectGender only when set, so {text:"hi", mode:""} becomes {text:"hi", from:"", to:""}.
     */
    private static JSONObject body(JSONObject options) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("text", options.optString("text", ""));
        payload.put("from", options.optString("from", ""));
        payload.put("to", options.optString("to", ""));
        if (options.optJSONArray("context") != null) payload.put("context", options.optJSONArray("context"));
        String mode = options.optString("mode", "");
        if (!mode.isEmpty()) payload.put("mode", mode);
        // Checking has() keeps an unset flag out of the body instead of sending false.
        if (options.has("detectGender")) payload.put("detectGender", options.optBoolean("detectGender", false));
        return payload;
    }

    /**
     * Uses every non-null, non-blank filter in JSONObject key order: {country:"FR", city:null, q:"
     * two words "} gives ?country=FR&q=two+words, and no usable filter gives an empty string.
     */
    private static String placesQuery(JSONObject filters) {
        if (filters == null) return "";
        StringBuilder query = new StringBuilder();
        Iterator<String> keys = filters.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (filters.isNull(key)) continue;
            String value = filters.optString(key, "").trim();
            if (value.isEmpty()) continue;
            query.append(query.length() == 0 ? '?' : '&');
            query.append(encode(key)).append('=').append(encode(value));
        }
        return query.toString();
    }

    private static String encode(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (UnsupportedEncodingException error) { return value; }
    }

    private static JSONObject errorData(ApiError error) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("code", error.code);
            payload.put("message", error.getMessage());
            if (error.account != null) payload.put("me", error.account);
        } catch (Exception ignored) {}
        return payload;
    }

    /**
     * Fixed code "offline" with a Russian user-facing message, used for every failure that is not
     * an HTTP error status.
     */
    private static JSONObject offlineData() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("code", "offline");
            payload.put("message", "Нет связи с сервером. Проверьте интернет.");
        } catch (Exception ignored) {}
        return payload;
    }

    private JSONObject get(String path, String token) throws Exception { return request("GET", path, null, token); }
    private JSONObject post(String path, JSONObject payload, String token) throws Exception {
        return request("POST", path, payload, token);
    }

    private static String readAll(InputStream input) throws IOException {
        // A null stream, which getErrorStream can return, reads as an empty body.
        if (input == null) return "";
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192]; int count;
        try {
            while ((count = input.read(chunk)) != -1) buffer.write(chunk, 0, count);
        } finally {
            input.close();
        }
        // Bytes are collected first and decoded once, so a multi-byte UTF-8 character split across
        // two 8 KB chunks stays intact.
        return buffer.toString("UTF-8");
    }

    private JSONObject request(String method, String path, JSONObject payload, String token) throws Exception {
        URL url = new URL(BASE + path);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setConnectTimeout(15000); http.setReadTimeout(25000);
        http.setRequestMethod(method);
        http.setRequestProperty("Content-Type","application/json; charset=utf-8");
        http.setRequestProperty("Accept","application/json");
        http.setRequestProperty("User-Agent","Zendanex/0.5.0 (Android)");
        // Only config and device registration pass null here and go without a bearer token.
        if (token != null) http.setRequestProperty("Authorization","Bearer " + token);
        if (payload != null) {
            byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode must be set before the output stream is opened; it sends a
            // Content-Length and avoids buffering the body, and setDoOutput lets a body be written
            // at all.
            http.setFixedLengthStreamingMode(data.length); http.setDoOutput(true);
            try (OutputStream output = http.getOutputStream()) { output.write(data); }
        }
        int code = http.getResponseCode();
        // Status 400 and above reads the error stream, because getInputStream throws for such
        // codes and the body would be lost.
        String raw = readAll(code >= 400 ? http.getErrorStream() : http.getInputStream());
        // An empty body becomes {}; a non-JSON body throws here and is reported as offline, even
        // with an error status.
        JSONObject data = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        if (code >= 400) {
            // Server error code and message pass through verbatim, with a generic fallback.
            JSONObject error = data.optJSONObject("error");
            // E.g. a 402 reply {"error":{"code":"x"},"me":{...}} throws ApiError("x", fallback
            // message, that me object); with no error object both code and message fall back.
            String serverCode = error != null ? error.optString("code", "service_error") : "service_error";
            String message = error != null ? error.optString("message", "Сервис перевода недоступен") : "Сервис перевода недоступен";
            throw new ApiError(serverCode, message, data.optJSONObject("me"));
        }
        return data;
    }

    /**
     * shutdownNow tries to interrupt the running request and drops queued ones, whose callbacks
     * never fire; later submits are rejected.
     */
    public void shutdown() { pool.shutdownNow(); }
}
