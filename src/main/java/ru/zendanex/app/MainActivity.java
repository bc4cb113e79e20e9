/*
 * Hosts a full-screen WebView that runs a web interface bundled in the APK under a fixed https
 * origin, and gives that page native speech, location, camera, file picking and service calls.
 * Page calls come in through the bridge object into the package-private methods here. Each method
 * takes a request id, passes the work to ServiceClient, SpeechEngine, LocationManager or a
 * permission prompt, and later answers through callJs. callJs calls a function on
 * window.__zendanexNative with the id, an ok flag and a quoted JSON payload. Requests that wait on
 * a permission or picker keep their id in a pending field until the matching result
 * callback. Text shared to the app waits in pendingShare until the page has finished loading.
 */
package ru.zendanex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps at most one pending request of each permission or picker kind, except camera ids, which
 * all wait on one prompt. When a second request of another kind arrives, the handlers below either
 * replace the first or refuse the second at once.
 */
public class MainActivity extends Activity {

    /** Фиксированный origin, по которому WebView подгружает сборку из APK. */
    static final String ASSET_ORIGIN = "https://appassets.local";

    /**
     * Shared by the status bar, navigation bar, root layout and WebView so all four show the same
     * color.
     */
    private static final String BACKGROUND = "#08090C";
    /**
     * Distinct request codes let onRequestPermissionsResult and onActivityResult tell the results
     * apart.
     */
    private static final int MIC_REQUEST = 42;
    private static final int CAMERA_REQUEST = 43;
    private static final int LOCATION_REQUEST = 44;
    /**
     * Used with startActivityForResult, not with a permission request.
     */
    private static final int FILE_CHOOSER_REQUEST = 45;

    /** Сколько ждём свежий фикс и насколько старый кэш ещё годится. */
    private static final long LOCATION_TIMEOUT_MS = 5000;
    /**
     * 5 * 60 * 1000 = 300000 ms. A cached fix taken 4 minutes ago is returned at once, while one
     * taken 6 minutes ago triggers a live fix.
     */
    private static final long LOCATION_MAX_AGE_MS = 5 * 60 * 1000;

    /** Политика для страниц из assets: только своё + необходимое. */
    private static final String CSP =
            "default-src 'self'; script-src 'self'; style-src 'self'; "
            + "img-src 'self' data: https:; font-src 'self'; connect-src 'self'; "
            + "media-src 'self' blob:; object-src 'none'; base-uri 'none'; "
            + "form-action 'none'; frame-ancestors 'none'";
    /**
     * Null until onCreate runs. callJs, deliverShare, onBackPressed and onDestroy all check it
     * before use.
     */
    private WebView webView;
    /**
     * Created in onCreate with a callback that forwards recognition and TTS events to the page.
     * Released in onDestroy.
     */
    private SpeechEngine speech;
    private ServiceClient service;
    private LocationManager locationManager;

    /** id запроса, ждущего ответа после разрешения геолокации (не больше одного). */
    private String pendingLocation;
    /** requestId ожидающего фикса. Одновременно идёт не больше одного. */
    private String pendingFixId;
    /** Активный слушатель LocationManager. */
    private LocationListener pendingFixListener;
    /**
     * Bound to the main looper, like the requestSingleUpdate listener, so the timeout and the
     * location callbacks run on one thread and never touch pendingFixId at the same time.
     */
    private final Handler locationHandler = new Handler(Looper.getMainLooper());
    /** Вышел таймаут — отдать JS ошибку, а не ждать вечно. */
    private final Runnable fixTimeout = () -> finishFix(null);

    /** Ответы, ожидающие разрешения на камеру (все ждут одного запроса). */
    private final List<String> pendingCamera = new ArrayList<>();

    /**
     * Holds the arguments of a listenStart call that had to wait for microphone permission, so
     * listening can later start with the same id, language and beep flag.
     */
    private static final class PendingListen {
        final String id;
        final String lang;
        final boolean beep;
        PendingListen(String id, String lang, boolean beep) {
            this.id = id; this.lang = lang; this.beep = beep;
        }
    }

    /**
     * Null when no microphone prompt is open. A later listenStart made while the prompt is open
     * replaces it.
     */
    private PendingListen pendingMic;
    /** Callback ждущего выбор фото (не больше одного). */
    private ValueCallback<Uri[]> pendingFileChooser;
    /**
     * The first check is posted 1500 ms after onCreate; checkUpdates starts a forced check on
     * request.
     */
    private Updater updater;

    /** URL главного документа — из onPageStarted. Гейт нативного моста. */
    private volatile String pageUrl = "";

    /**
     * Order matters here. The share intent is read before the WebView exists, so deliverShare
     * stops at the pageReady check and keeps the text. The clients and the JavaScript interface
     * are attached before loadUrl, so the first document load already sees them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // At this point pageReady is false, so any shared text stays in pendingShare until
        // onPageFinished.
        handleShareIntent(getIntent());

        getWindow().setStatusBarColor(Color.parseColor(BACKGROUND));
        getWindow().setNavigationBarColor(Color.parseColor(BACKGROUND));

        webView = new WebView(this);
        webView.setBackgroundColor(Color.parseColor(BACKGROUND));

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        // mixed content запрещён.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        // Медиа может стартовать без жеста пользователя.
        s.setMediaPlaybackRequiresUserGesture(false);
        // Оболочка только из assets: кэш WebView не используется.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Tracks the main document URL and load state, routes navigations by scheme and host, and
        // serves asset-host requests from the APK.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Written here on the UI thread and read by isTrustedPage from the bridge. The
                // field is volatile, and a null URL is stored as an empty string so readers never
                // see null.
                pageUrl = url != null ? url : "";
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Also delivers any shared text that arrived before the page loaded.
                pageReady = true;
                deliverShare();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Внутри WebView грузим только appassets. Прочие http(s)-ссылки уходят
                // во внешний браузер, tel:/mailto: — внешнему приложению, остальные
                // схемы не открываются.
                Uri uri = req.getUrl();
                // Locale.ROOT lowercasing makes "HTTPS" match "https". A URI without a scheme
                // becomes an empty string and reaches the final return true.
                String scheme = uri.getScheme() == null
                        ? ""
                        : uri.getScheme().toLowerCase(Locale.ROOT);
                String host = uri.getHost() != null ? uri.getHost() : "";
                // A link to the asset host returns false and stays in the WebView. An https link
                // to any other host goes to the browser through the next branch.
                if (("https".equals(scheme) || "http".equals(scheme))
                        && ASSET_ORIGIN.equals("https://" + host)) {
                    return false;
                }
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    openInBrowser(uri);
                    return true;
                }
                // Only mailto and tel leave the app through openExternalIntent. Every other scheme
                // is consumed and nothing opens.
                if ("mailto".equals(scheme) || "tel".equals(scheme)) {
                    openExternalIntent(uri);
                    return true;
                }
                // Остальные схемы тихо глотаем.
                return true;
            }

            // Requests to the asset host are answered from the APK's www folder. Returning null
            // for any other host lets the WebView load it normally.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                Uri uri = req.getUrl();
                // Only the host is compared, so a request to this host is served from assets
                // whether its scheme is http or https.
                if (!"appassets.local".equals(uri.getHost())) return null;

                String path = uri.getPath();
                // A path of null, empty or "/" maps to "/index.html", which is read from the asset
                // "www/index.html".
                if (path == null || path.isEmpty() || "/".equals(path)) path = "/index.html";

                // The same security headers go on both the asset response and the not-found body.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Security-Policy", CSP);
                headers.put("X-Content-Type-Options", "nosniff");
                headers.put("Referrer-Policy", "no-referrer");

                try {
                    // The path is appended to "www", so "/css/app.css" opens the asset
                    // "www/css/app.css".
                    InputStream in = getAssets().open("www" + path);
                    WebResourceResponse resp =
                            new WebResourceResponse(mimeFor(path), "utf-8", in);
                    resp.setResponseHeaders(headers);
                    return resp;
                } catch (IOException e) {
                    // A missing asset produces a plain-text body "not found: " plus the path,
                    // instead of falling through to the network.
                    byte[] body = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
                    WebResourceResponse resp = new WebResourceResponse(
                            "text/plain", "utf-8", new ByteArrayInputStream(body));
                    resp.setResponseHeaders(headers);
                    return resp;
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Разрешения получает только страница из assets.
                Uri frame = request.getOrigin();
                // getOrigin is the origin of the frame asking for access. When its host is the
                // asset host, every resource in the request is granted; any other origin is
                // denied.
                boolean own = frame != null && "appassets.local".equals(frame.getHost());
                if (own) request.grant(request.getResources());
                else request.deny();
            }

            @Override
            public boolean onShowFileChooser(WebView view,
                    ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Выбор файла доступен только документу из assets.
                if (!isTrustedPage()) return false;
                // An earlier callback that was never answered gets null (a cancel) before it is
                // replaced, so each callback is answered once.
                if (pendingFileChooser != null) pendingFileChooser.onReceiveValue(null);
                pendingFileChooser = callback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                try {
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST);
                    return true;
                } catch (Exception e) {
                    pendingFileChooser = null;
                    callback.onReceiveValue(null);
                    return false;
                }
            }
        });

        // Speech events reach the page as onSpeech(id, kind, text) and TTS completion as
        // onTts(id, true). quote turns a null text into an empty string.
        speech = new SpeechEngine(this, new SpeechEngine.Callback() {
            @Override
            public void onSpeech(String id, String kind, String text) {
                callJs("onSpeech", quote(id), quote(kind), quote(text));
            }

            @Override
            public void onTtsDone(String id) {
                callJs("onTts", quote(id), "true");
            }
        });

        service = new ServiceClient(this);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        updater = new Updater(this);

        // Registered before loadUrl so the interface is present when the first document loads. It
        // is removed again in onDestroy before the WebView is destroyed.
        webView.addJavascriptInterface(new Bridge(this), "ZendanexNative");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor(BACKGROUND));
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Отступы WebView под системные бары.
        applyWindowInsets(root);

        // This URL is served by shouldInterceptRequest from www/index.html; the WebView cache is
        // not used.
        webView.loadUrl(ASSET_ORIGIN + "/index.html");

        if (updater != null) {
            // Проверку обновлений откладываем после старта.
            webView.postDelayed(() -> updater.check(), 1500);
        }
    }

    /**
     * Pads the WebView top and bottom by the system bar insets so page content sits between the
     * bars. The insets are returned unconsumed, and requestApplyInsets triggers the first
     * dispatch.
     */
    private void applyWindowInsets(FrameLayout root) {
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int top = insets.getSystemWindowInsetTop();
            int bottom = insets.getSystemWindowInsetBottom();
            webView.setPadding(0, top, 0, bottom);
            return insets;
        });
        root.requestApplyInsets();
    }

    /** Загружен ли главный документ из assets. */
    boolean isTrustedPage() {
        // The volatile field is read once into a local, so the null check and the prefix check use
        // the same value.
        String url = pageUrl;
        // The prefix includes the trailing slash, so a URL whose host only starts with the asset
        // host and has extra characters after it does not count as trusted.
        return url != null && url.startsWith(ASSET_ORIGIN + "/");
    }

    /**
     * mailto uses ACTION_SENDTO, while tel is switched to ACTION_DIAL, which opens the dialer with
     * the number filled in. If no app handles the intent, startActivity throws and a toast is
     * shown instead.
     */
    private void openExternalIntent(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            if ("tel".equalsIgnoreCase(uri.getScheme())) {
                intent = new Intent(Intent.ACTION_DIAL, uri);
            }
            // NEW_TASK starts the target in its own task rather than stacking it on this
            // activity's task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Приложение не найдено", Toast.LENGTH_SHORT).show();
        }
    }

    private void openInBrowser(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Ссылку не удалось открыть", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chooses the type by lowercased file extension. "/App.JS" gives text/javascript,
     * ".webmanifest" is served as application/json, and unlisted extensions such as ".jpg" fall
     * back to application/octet-stream.
     */
    private static String mimeFor(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".js")) return "text/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".json") || p.endsWith(".webmanifest")) return "application/json";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".woff2")) return "font/woff2";
        return "application/octet-stream";
    }

    /** ACTION_SEND с текстом → копим в pendingShare (до загрузки оболочки). */
    private String pendingShare;

    /**
     * Accepts only ACTION_SEND with non-blank EXTRA_TEXT, stored trimmed, so "  hi  " becomes
     * "hi". A second share that arrives before the page loads replaces the first.
     */
    private void handleShareIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (text == null || text.toString().trim().isEmpty()) return;
        pendingShare = text.toString().trim();
        deliverShare();
    }

    /** Отдаёт поделённый текст в страницу, когда она уже загружена. */
    private void deliverShare() {
        if (pendingShare == null) return;
        if (!pageReady) return;
        if (webView == null) return;
        // The text is taken and the field cleared before posting, so a repeated call cannot
        // deliver the same text twice.
        final String text = pendingShare;
        pendingShare = null;
        // quote escapes quotes, backslashes and newlines in the shared text, so it cannot end the
        // JS string early. The page function is called only if it is defined.
        String js = "window.zendanexShare && window.zendanexShare(" + quote(text) + ")";
        // Posting through the WebView runs evaluateJavascript on the UI thread.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    /**
     * Set to true in onPageFinished and never reset.
     */
    private boolean pageReady;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this new intent rather than the one that
        // started the activity.
        setIntent(intent);
        handleShareIntent(intent);
    }

    // ----- JS API: эти методы вызываются через мост -----

    private static String quote(String s) {
        // Produces a JSON string literal including the quotes, so null and "" both become two
        // quote marks.
        return JSONObject.quote(s == null ? "" : s);
    }

    private static String badRequest(String message) {
        return errorJson("bad_request", message);
    }

    private static String badResponse(String message) {
        return errorJson("bad_response", message);
    }

    /**
     * Builds {"code":..., "message":...}. Callers quote the result again before passing it to
     * callJs.
     */
    private static String errorJson(String code, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", message);
        } catch (JSONException ignored) {}
        return json.toString();
    }

    /** Доставка ответа обратно в страницу: аргументы уже экранированы через quote(). */
    private void callJs(String fn, String... quotedArgs) {
        // Every argument must already be a JS literal. For example, callJs("onTts", quote("a1"),
        // "true") produces window.__zendanexNative&&window.__zendanexNative.onTts("a1",true);. The
        // && guard makes the call do nothing when the page has not defined the object.
        StringBuilder sb = new StringBuilder("window.__zendanexNative&&window.__zendanexNative.");
        sb.append(fn).append('(');
        for (int i = 0; i < quotedArgs.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(quotedArgs[i]);
        }
        sb.append(");");
        String js = sb.toString();
        // Replies can come from any thread, so evaluation runs on the UI thread through
        // runOnUiThread.
        runOnUiThread(() -> { if (webView != null) webView.evaluateJavascript(js, null); });
    }

    /**
     * Parses the request before any network work. Invalid JSON is answered at once with ok false
     * and a bad_request error. Otherwise ServiceClient's result is sent back with its data
     * serialised and then quoted, so the page receives a string it must parse.
     */
    void translate(String id, String reqJson) {
        try {
            JSONObject req = new JSONObject(reqJson);
            service.translate(req, (ok, data) ->
                    callJs("onTranslate", quote(id), ok ? "true" : "false", quote(data.toString())));
        } catch (JSONException e) {
            callJs("onTranslate", quote(id), "false",
                    quote(badRequest("Некорректный запрос перевода")));
        }
    }

    /**
     * Same flow as translate, but a parse failure returns an empty object with no error code.
     */
    void previewTranslate(String id, String reqJson) {
        try {
            JSONObject req = new JSONObject(reqJson);
            service.preview(req, (ok, data) ->
                    callJs("onPreview", quote(id), ok ? "true" : "false", quote(data.toString())));
        } catch (JSONException e) {
            callJs("onPreview", quote(id), "false", quote("{}"));
        }
    }

    void summarize(String id, String reqJson) {
        try {
            JSONObject req = new JSONObject(reqJson);
            service.summarize(req, (ok, data) ->
                    callJs("onSummary", quote(id), ok ? "true" : "false", quote(data.toString())));
        } catch (JSONException e) {
            callJs("onSummary", quote(id), "false", quote("{}"));
        }
    }

    /**
     * Takes no request body. The answer goes to onMe with the service's ok flag and data.
     */
    void me(String id) {
        service.me((ok, data) ->
                callJs("onMe", quote(id), ok ? "true" : "false", quote(data.toString())));
    }

    /**
     * Sends the request through the camera service call; this method does not check the camera
     * permission.
     */
    void camera(String id, String reqJson) {
        try {
            JSONObject req = new JSONObject(reqJson);
            service.camera(req, (ok, data) ->
                    callJs("onCamera", quote(id), ok ? "true" : "false", quote(data.toString())));
        } catch (JSONException e) {
            callJs("onCamera", quote(id), "false", quote("{}"));
        }
    }

    /**
     * If the permission is already granted, the reply is immediate. Otherwise the id waits in
     * pendingCamera, beside any others waiting on the open prompt, until
     * onRequestPermissionsResult answers them all.
     */
    void requestCamera(String id) {
        if (checkSelfPermission(android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            callJs("onCameraPermission", quote(id), "true");
            return;
        }
        pendingCamera.add(id);
        if (pendingCamera.size() > 1) return;
        requestPermissions(new String[]{android.Manifest.permission.CAMERA}, CAMERA_REQUEST);
    }

    void config(String id) {
        service.config((ok, data) ->
                callJs("onConfig", quote(id), ok ? "true" : "false", quote(data.toString())));
    }

    /**
     * A parse failure here carries only the bad_request code, without the message that translate
     * includes.
     */
    void pay(String id, String reqJson) {
        try {
            JSONObject req = new JSONObject(reqJson);
            service.pay(req, (ok, data) ->
                    callJs("onPay", quote(id), ok ? "true" : "false", quote(data.toString())));
        } catch (JSONException e) {
            callJs("onPay", quote(id), "false", quote("{\"code\":\"bad_request\"}"));
        }
    }

    void confirm(String id, String reqJson) {
        try {
            JSONObject req = new JSONObject(reqJson);
            service.confirm(req, (ok, data) ->
                    callJs("onConfirm", quote(id), ok ? "true" : "false", quote(data.toString())));
        } catch (JSONException e) {
            callJs("onConfirm", quote(id), "false", quote("{}"));
        }
    }

    void activate(String id, String reqJson) {
        try {
            JSONObject req = new JSONObject(reqJson);
            service.activate(req, (ok, data) ->
                    callJs("onActivate", quote(id), ok ? "true" : "false", quote(data.toString())));
        } catch (JSONException e) {
            callJs("onActivate", quote(id), "false", quote("{}"));
        }
    }

    /** Открыть оплату во внешнем браузере. */
    void openUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            // Только https.
            if (!"https".equalsIgnoreCase(uri.getScheme())) return;
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            showToast("Could not open the payment page");
        }
    }

    /**
     * Without microphone permission, the arguments are stored and a prompt is shown unless one is
     * already open; listening then starts from onRequestPermissionsResult. With permission,
     * listening starts at once on the UI thread.
     */
    void listenStart(String id, String lang, boolean beep) {
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            boolean prompting = pendingMic != null;
            pendingMic = new PendingListen(id, lang, beep);
            if (!prompting) {
                requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, MIC_REQUEST);
            }
            return;
        }
        runOnUiThread(() -> speech.startListening(id, lang, beep));
    }

    /**
     * Like every SpeechEngine call here, stop and cancel are moved onto the UI thread.
     */
    void listenStop(String id) {
        runOnUiThread(() -> speech.stopListening(id));
    }

    void listenCancel(String id) {
        runOnUiThread(() -> speech.cancelListening(id));
    }

    /**
     * Sends no reply itself; completion reaches the page under the request id only through the
     * onTtsDone callback.
     */
    void speak(String text, String lang, String route, float rate,
               String id, String gender, float pitch) {
        runOnUiThread(() -> speech.speak(id, text, lang, rate, gender, route, pitch));
    }

    void speakStop() {
        runOnUiThread(() -> speech.stopSpeaking());
    }

    void testVoice(String text, String gender, String lang, float rate) {
        runOnUiThread(() -> speech.testVoice(text, lang, gender, rate));
    }

    /**
     * Passes the JSON straight to UiText.apply on the calling thread, with no parsing or reply
     * here.
     */
    void setLabels(String json) {
        UiText.apply(json);
    }

    /**
     * Calls the check(true) overload, while startup uses the no-argument check.
     */
    void checkUpdates() {
        if (updater == null) return;
        runOnUiThread(() -> updater.check(true));
    }

    /**
     * Answers synchronously. Version "1.2" gives {"native":true,"version":"1.2","store":false},
     * and "?" stays in place when the package lookup throws.
     */
    String appVersion() {
        String version = "?";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        return "{\"native\":true,\"version\":" + JSONObject.quote(version)
                + ",\"store\":false}";
    }

    void showToast(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Either fine or coarse location is enough.
     */
    private boolean hasLocationPermission() {
        return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Координаты устройства; разрешение запрашивается только при вызове. */
    void locationGet(String requestId) {
        runOnUiThread(() -> handleLocationGet(requestId));
    }

    private void handleLocationGet(String requestId) {
        // While a permission prompt is waiting for another id, this request is refused at once and
        // the first one keeps its place.
        if (pendingLocation != null) {
            replyNoLocation(requestId); // уже ждём ответ по другому запросу
            return;
        }
        if (!hasLocationPermission()) {
            pendingLocation = requestId;
            requestPermissions(new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
            }, LOCATION_REQUEST);
            return;
        }
        resolveLocation(requestId);
    }

    /**
     * Tries three sources in order: a recent cached point, then a live fix from an enabled
     * provider, then a refusal. A cached fix 120000 ms old (within 300000) is returned without
     * starting any update.
     */
    private void resolveLocation(String requestId) {
        if (locationManager == null) { replyNoLocation(requestId); return; }

        Location fix = lastKnownLocation();
        // Location.getTime is wall-clock time in milliseconds, so it can be compared directly with
        // currentTimeMillis.
        if (fix != null && System.currentTimeMillis() - fix.getTime() <= LOCATION_MAX_AGE_MS) {
            replyLocation(requestId, fix);
            return;
        }
        String provider = activeProvider();
        if (provider == null) { replyNoLocation(requestId); return; }

        startFix(requestId, provider);
    }

    /** Самая свежая из кэшированных точек всех провайдеров. */
    private Location lastKnownLocation() {
        // Picks the newest point across GPS, network and passive providers. A provider that is
        // missing or not permitted throws, and it is skipped; if all return null, the result is
        // null.
        Location best = null;
        for (String provider : new String[]{
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER
        }) {
            try {
                Location loc = locationManager.getLastKnownLocation(provider);
                if (loc != null && (best == null || loc.getTime() > best.getTime())) {
                    best = loc;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        return best;
    }

    /**
     * GPS is preferred over network; the passive provider is not considered for a live fix.
     */
    private String activeProvider() {
        for (String provider : new String[]{
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER
        }) {
            try {
                if (locationManager.isProviderEnabled(provider)) return provider;
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    /**
     * Only one live fix runs at a time. The previous requester is answered false after its
     * listener and timeout are removed, then the new id takes the slot.
     */
    private void startFix(String requestId, String provider) {
        // Прежний незавершённый запрос получает отказ, новый занимает его место.
        String stuck = pendingFixId;
        cancelFix();
        if (stuck != null) replyNoLocation(stuck);

        pendingFixId = requestId;
        pendingFixListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) { finishFix(location); }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) { finishFix(null); }
        };
        try {
            // A single update delivered on the main looper. If registration throws, the request is
            // answered false at once and no timeout is scheduled.
            locationManager.requestSingleUpdate(provider, pendingFixListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            cancelFix();
            replyNoLocation(requestId);
            return;
        }
        // Scheduled only after registration succeeds. Whichever comes first among a location, the
        // provider being disabled, or 5000 ms passing decides the answer.
        locationHandler.postDelayed(fixTimeout, LOCATION_TIMEOUT_MS);
    }

    private void finishFix(Location location) {
        String requestId = pendingFixId;
        // A null id means another path has already answered. This stops a late location after a
        // timeout from producing a second reply.
        if (requestId == null) return; // уже завершён: защита от гонки провайдер/таймаут
        // The slot is cleared before replying, so the other pending path finds nothing to answer.
        cancelFix();
        if (location == null) replyNoLocation(requestId);
        else replyLocation(requestId, location);
    }

    /**
     * Can be called when nothing is pending. It removes the listener, clears both fields and
     * cancels the timeout in one step.
     */
    private void cancelFix() {
        if (pendingFixListener != null && locationManager != null) {
            try { locationManager.removeUpdates(pendingFixListener); }
            catch (SecurityException ignored) {}
        }
        pendingFixListener = null;
        pendingFixId = null;
        locationHandler.removeCallbacks(fixTimeout);
    }

    /**
     * The payload is {"lat":...,"lon":...} in degrees, serialised and then quoted like the other
     * replies.
     */
    private void replyLocation(String requestId, Location loc) {
        JSONObject json = new JSONObject();
        try {
            json.put("lat", loc.getLatitude());
            json.put("lon", loc.getLongitude());
        } catch (JSONException ignored) {}
        callJs("onLocation", quote(requestId), "true", quote(json.toString()));
    }

    private void replyNoLocation(String requestId) {
        callJs("onLocation", quote(requestId), "false", quote("{}"));
    }

    /**
     * A null or empty params string becomes an empty object. placeCreate, by contrast, treats an
     * empty string as a bad request.
     */
    void placesList(String id, String paramsJson) {
        JSONObject params;
        try {
            params = (paramsJson == null || paramsJson.isEmpty())
                    ? new JSONObject() : new JSONObject(paramsJson);
        } catch (JSONException e) {
            callJs("onPlacesList", quote(id), "false", quote(badRequest("Некорректный запрос мест")));
            return;
        }
        service.placesList(params, (ok, data) ->
                callJs("onPlacesList", quote(id), ok ? "true" : "false", quote(data.toString())));
    }

    /**
     * Even a successful response is turned into ok false with a bad_response error when it has no
     * "cities" array. Otherwise the data, or "{}" when it is null, is passed through.
     */
    void placesCities(String id, String country) {
        service.placesCities(country, (ok, data) -> {
            // Успешный ответ без массива cities считаем некорректным.
            if (ok) {
                JSONArray arr = data == null ? null : data.optJSONArray("cities");
                if (arr == null) {
                    callJs("onPlacesCities", quote(id), "false",
                            quote(badResponse("Некорректный ответ сервера")));
                    return;
                }
            }
            callJs("onPlacesCities", quote(id), ok ? "true" : "false",
                    quote(data == null ? "{}" : data.toString()));
        });
    }

    /**
     * A null body becomes "", which fails to parse and is answered as bad_request without any
     * network call.
     */
    void placeCreate(String id, String placeJson) {
        JSONObject place;
        try {
            place = new JSONObject(placeJson == null ? "" : placeJson);
        } catch (JSONException e) {
            callJs("onPlaceCreated", quote(id), "false", quote(badRequest("Некорректный запрос места")));
            return;
        }
        service.placeCreate(place, (ok, data) ->
                callJs("onPlaceCreated", quote(id), ok ? "true" : "false", quote(data.toString())));
    }

    /**
     * The id is trimmed, so " p1 " is sent as "p1", while "   " is refused locally.
     */
    void placeReport(String id, String placeId) {
        String key = placeId == null ? "" : placeId.trim();
        if (key.isEmpty()) {
            // Пустой ключ до сети не доходит.
            callJs("onPlaceReported", quote(id), "false",
                    quote(badRequest("Не указано место")));
            return;
        }
        service.placeReport(key, (ok, data) ->
                callJs("onPlaceReported", quote(id), ok ? "true" : "false", quote(data.toString())));
    }

    /**
     * Dispatches on the request code. Each branch clears its pending field before replying, so a
     * duplicate result finds it null or empty and answers no one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_REQUEST) {
            String requestId = pendingLocation;
            pendingLocation = null;
            if (requestId == null) return;
            // Re-checks the permission instead of reading grantResults, so granting only coarse
            // location of the two requested still counts as success.
            if (!hasLocationPermission()) {
                replyNoLocation(requestId);
                return;
            }
            resolveLocation(requestId);
            return;
        }
        if (requestCode == CAMERA_REQUEST) {
            List<String> ids = new ArrayList<>(pendingCamera);
            pendingCamera.clear();
            // grantResults can be empty when the prompt is interrupted; that case is treated as a
            // denial.
            boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            for (String id : ids) callJs("onCameraPermission", quote(id), granted ? "true" : "false");
            return;
        }
        // Any code other than MIC_REQUEST, or no stored listen request, ends here.
        if (requestCode != MIC_REQUEST || pendingMic == null) return;
        PendingListen pending = pendingMic;
        pendingMic = null;
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            runOnUiThread(() -> speech.startListening(pending.id, pending.lang, pending.beep));
        } else {
            // Отказ передаётся в страницу как ошибка распознавания.
            callJs("onSpeech", quote(pending.id), quote("error"), quote("not-allowed"));
            // The page receives two events in order: an error with code "not-allowed", then "end"
            // with an empty code.
            callJs("onSpeech", quote(pending.id), quote("end"), quote(""));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the file chooser result is handled here; other request codes go to the superclass.
        if (requestCode == FILE_CHOOSER_REQUEST) {
            ValueCallback<Uri[]> callback = pendingFileChooser;
            pendingFileChooser = null;
            if (callback == null) return;
            Uri[] results = chooserResult(resultCode, data);
            callback.onReceiveValue(results);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Результат выбора файла: один Uri или null. */
    private static Uri[] chooserResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        Uri uri = data.getData();
        return uri == null ? null : new Uri[]{uri};
    }

    /**
     * Runs on first start as well. If the page has not defined its handler yet, the guard in
     * callJs makes the call do nothing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Сообщаем странице о возврате приложения на передний план.
        callJs("onResume");
    }

    /**
     * Back first closes an open <dialog>. evaluateJavascript returns the script result
     * JSON-encoded, so "1" arrives as a quoted string containing 1. A null result or "0" closes
     * the activity; WebView history is not used.
     */
    @Override
    public void onBackPressed() {
        if (webView == null) { super.onBackPressed(); return; }
        // Сначала просим оболочку закрыть открытый <dialog>, и только если его нет -
        // закрываем приложение.
        webView.evaluateJavascript(
                "(function(){var d=document.querySelector('dialog[open]');"
                + "if(d){d.close();return '1';}return '0';})()",
                result -> {
                    if (result == null || !result.contains("1")) finish();
                });
    }

    /**
     * Cancels the location fix, answers any open picker with null, releases the helpers, then
     * removes the JavaScript interface before destroying the WebView. Each step is null-checked.
     */
    @Override
    protected void onDestroy() {
        cancelFix();
        if (pendingFileChooser != null) {
            // Незавершённый выбор файла отменяем.
            pendingFileChooser.onReceiveValue(null);
            pendingFileChooser = null;
        }
        if (speech != null) speech.release();
        if (service != null) service.shutdown();
        if (updater != null) updater.destroy();
        if (webView != null) {
            webView.removeJavascriptInterface("ZendanexNative");
            webView.destroy();
        }
        super.onDestroy();
    }
}
