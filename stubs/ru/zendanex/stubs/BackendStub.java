/*
 * STAND-IN for the translation backend that ServiceClient talks to (the real server can't be had
 * here). Serves every path ServiceClient calls under <base>/api/v1 on 127.0.0.1, computed from
 * each request: translation is handed on to Apertium (Debian apertium, apertium-eng-spa), photo
 * text to Tesseract (tesseract-ocr, tesseract-ocr-eng); summaries are extractive (the first
 * sentence of each message); places, devices and orders live in memory. Billing stand-in: every
 * account stays "free" and confirm answers 402. Licence stand-in: activate refuses every code.
 *
 * Settings (system properties): zendanex.api, the base URL whose port it listens on;
 * zendanex.update.code and zendanex.update.name, a newer app version that /config announces.
 * Run alone: java -cp <test class path> ru.zendanex.stubs.BackendStub
 */
package ru.zendanex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendStub {
    private static final String PREFIX = "/api/v1";
    private static HttpServer server;

    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final List<JSONObject> places = new ArrayList<>();
    private final Map<String, JSONObject> orders = new HashMap<>();
    private int counter;

    /** An error answer: status plus {"error":{code,message}} and, when given, "me". */
    private static final class Failure extends Exception {
        final int status; final String code; final JSONObject me;
        Failure(int status, String code, String message, JSONObject me) {
            super(message); this.status = status; this.code = code; this.me = me;
        }
        Failure(int status, String code, String message) { this(status, code, message, null); }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("backend stand-in at " + ensureStarted());
    }

    /** Listens on the port of zendanex.api (free port if unset, then set); returns the base URL. */
    public static synchronized String ensureStarted() throws IOException {
        String base = System.getProperty("zendanex.api");
        if (server != null) return base;
        URI uri = URI.create(base != null ? base : "http://127.0.0.1:0/zendanex-api");
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        } catch (BindException alreadyServing) {
            return base;
        }
        BackendStub stub = new BackendStub();
        server.createContext(uri.getPath() + PREFIX, stub::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + uri.getPath();
        System.setProperty("zendanex.api", base);
        return base;
    }

    /** Stops listening, so that clients find no server at all until ensureStarted runs again. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getRawPath();
            path = path.substring(path.indexOf(PREFIX) + PREFIX.length());
            String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), path,
                        query(exchange.getRequestURI().getRawQuery()), body,
                        exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Failure f) {
            status = f.status;
            answer = error(f.code, f.getMessage(), f.me);
        } catch (Exception e) {
            status = 400;
            answer = error("bad_request", String.valueOf(e.getMessage()), null);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
    }

    private JSONObject route(String method, String path, Map<String, String> query, JSONObject body,
                             String authorization) throws Exception {
        boolean post = "POST".equals(method);
        if (post && "/devices".equals(path)) {
            String token = "dev-" + (++counter) + "-" + Long.toHexString(System.nanoTime());
            accounts.put(token, new JSONObject().put("plan", "free").put("device", body.optString("platform")));
            return new JSONObject().put("token", token);
        }
        if (!post && "/config".equals(path)) return config();
        JSONObject me = authorization == null ? null
                : accounts.get(authorization.replaceFirst("^Bearer ", ""));
        if (me == null) throw new Failure(401, "unauthorized", "Unknown or missing device token");

        if (!post && "/me".equals(path)) return me;
        if (!post && "/places".equals(path)) return new JSONObject().put("places", findPlaces(query));
        if (!post && "/places/cities".equals(path)) return new JSONObject().put("cities", cities(query.get("country")));
        if (!post) throw new Failure(404, "not_found", "No such path: " + path);
        switch (path) {
            case "/translate":
            case "/preview": {
                String text = body.optString("text").trim();
                if (text.isEmpty()) throw new Failure(400, "empty_text", "Nothing to translate");
                String from = body.optString("from"), to = body.optString("to");
                return new JSONObject().put("text", translate(text, from, to)).put("from", from).put("to", to);
            }
            case "/summarize": return summarize(body.optJSONArray("messages"));
            case "/camera": {
                String text = recognize(body.optString("image"));
                String to = body.optString("to", "es");
                return new JSONObject().put("text", text)
                        .put("translation", "en".equals(to) ? text : translate(text, "en", to));
            }
            case "/places": return new JSONObject().put("place", createPlace(body));
            case "/subscription/pay": return pay(body, me);
            case "/subscription/confirm": {
                if (!orders.containsKey(body.optString("orderId")))
                    throw new Failure(404, "unknown_order", "No such order");
                throw new Failure(402, "payment_required", "The payment has not been received", me);
            }
            case "/subscription/activate":
                throw new Failure(403, "invalid_code", "This code can't be activated");
            default:
                if (path.startsWith("/places/") && path.endsWith("/report")) {
                    String id = URLDecoder.decode(path.substring(8, path.length() - 7), StandardCharsets.UTF_8);
                    for (JSONObject place : places) {
                        if (place.getString("id").equals(id)) {
                            place.put("reports", place.optInt("reports") + 1);
                            return new JSONObject().put("reported", true);
                        }
                    }
                    throw new Failure(404, "unknown_place", "No such place: " + id);
                }
                throw new Failure(404, "not_found", "No such path: " + path);
        }
    }

    private static JSONObject config() throws Exception {
        JSONObject config = new JSONObject().put("plans", new JSONArray()
                .put(new JSONObject().put("id", "month").put("title", "Month").put("price", 299).put("currency", "RUB"))
                .put(new JSONObject().put("id", "year").put("title", "Year").put("price", 2490).put("currency", "RUB")));
        String code = System.getProperty("zendanex.update.code");
        if (code != null && !code.isEmpty()) {
            String name = System.getProperty("zendanex.update.name", "build " + code);
            config.put("update", new JSONObject().put("versionCode", Long.parseLong(code))
                    .put("versionName", name)
                    .put("url", "https://downloads.service.example/zendanex-" + name + ".apk")
                    .put("notes", new JSONObject().put("en", "Version " + name + " is ready.")));
        }
        return config;
    }

    private JSONArray findPlaces(Map<String, String> query) {
        JSONArray found = new JSONArray();
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        for (JSONObject place : places) {
            if (!matches(place, "country", query.get("country")) || !matches(place, "city", query.get("city"))) continue;
            String all = (place.optString("name") + " " + place.optString("address") + " "
                    + place.optString("note")).toLowerCase(Locale.ROOT);
            if (all.contains(q)) found.put(place);
        }
        return found;
    }

    private JSONArray cities(String country) {
        TreeSet<String> names = new TreeSet<>();
        for (JSONObject place : places) if (matches(place, "country", country)) names.add(place.optString("city"));
        return new JSONArray(names);
    }

    private static boolean matches(JSONObject place, String key, String wanted) {
        return wanted == null || wanted.isEmpty() || wanted.equalsIgnoreCase(place.optString(key));
    }

    private JSONObject createPlace(JSONObject form) throws Exception {
        JSONObject place = new JSONObject();
        for (String key : new String[]{"name", "country", "city"}) {
            String value = form.optString(key).trim();
            if (value.isEmpty()) throw new Failure(400, "missing_" + key, "The place needs a " + key);
            place.put(key, value);
        }
        for (String key : new String[]{"address", "note"}) place.put(key, form.optString(key).trim());
        place.put("id", "p" + (places.size() + 1)).put("reports", 0);
        places.add(place);
        return place;
    }

    private static JSONObject summarize(JSONArray messages) throws Exception {
        if (messages == null || messages.length() == 0) throw new Failure(400, "no_messages", "Nothing to summarize");
        StringBuilder summary = new StringBuilder();
        for (int i = 0; i < messages.length(); i++) {
            Object item = messages.get(i);
            String text = (item instanceof JSONObject ? ((JSONObject) item).optString("text") : String.valueOf(item)).trim();
            if (text.isEmpty()) continue;
            String first = text.split("(?<=[.!?])\\s+")[0];
            summary.append(summary.length() == 0 ? "" : " ").append(first);
        }
        return new JSONObject().put("summary", summary.toString());
    }

    private JSONObject pay(JSONObject body, JSONObject me) throws Exception {
        String plan = body.optString("planId");
        boolean known = false;
        JSONArray plans = config().getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) known |= plans.getJSONObject(i).getString("id").equals(plan);
        if (!known) throw new Failure(400, "unknown_plan", "No such plan: " + plan);
        if (!body.optString("email").contains("@")) throw new Failure(400, "bad_email", "An e-mail address is needed");
        String orderId = "o" + (orders.size() + 1);
        orders.put(orderId, new JSONObject().put("planId", plan).put("email", body.optString("email")));
        return new JSONObject().put("orderId", orderId)
                .put("url", "https://pay.service.example/checkout/" + orderId);
    }

    /** The page's en/es onto Apertium's eng-spa / spa-eng modes. */
    private static String translate(String text, String from, String to) throws Exception {
        String mode = "en".equals(from) && "es".equals(to) ? "eng-spa"
                : "es".equals(from) && "en".equals(to) ? "spa-eng" : null;
        if (mode == null) throw new Failure(400, "unsupported_pair", "No translation from " + from + " to " + to);
        return run(text.getBytes(StandardCharsets.UTF_8), "apertium", "-u", mode);
    }

    private static String recognize(String image) throws Exception {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(image.substring(image.indexOf(',') + 1));
        } catch (IllegalArgumentException e) {
            throw new Failure(400, "bad_image", "The image is not base64");
        }
        if (bytes.length == 0) throw new Failure(400, "bad_image", "No image");
        File file = File.createTempFile("photo", ".img");
        try {
            Files.write(file.toPath(), bytes);
            String text = run(new byte[0], "tesseract", file.getPath(), "stdout", "-l", "eng")
                    .replaceAll("\\s+", " ").trim();
            if (text.isEmpty()) throw new Failure(422, "no_text", "No text found in the photo");
            return text;
        } finally {
            file.delete();
        }
    }

    private static String run(byte[] input, String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream stdin = process.getOutputStream()) { stdin.write(input); }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0)
            throw new Failure(502, "engine_failed", command[0] + " failed");
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static JSONObject error(String code, String message, JSONObject me) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message))
                    .putOpt("me", me);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
