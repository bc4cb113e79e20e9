/*
 * STAND-IN for the WebView's script engine (Robolectric's WebView runs no script): a shadow that
 * records every script the app evaluates in the page, and helpers that play what a real WebView
 * does around it: requests and page loads through the app's own WebViewClient, bridge calls from a
 * background thread, and waiting on the main looper for the app's answers.
 */
package ru.zendanex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ScriptedWebView extends ShadowWebView {
    /** Every script evaluated, in order; tests clear it before they start an activity. */
    public static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** The activity's WebView: the only child of its root layout. */
    public static WebView webViewOf(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** A plain GET of the main frame, as WebView hands it to shouldInterceptRequest. */
    public static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The page-started and page-finished callbacks of a document load. */
    public static void open(WebView view, String url) {
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        idle();
    }

    /** Runs a bridge call on a thread of its own, as WebView does, and lets the main looper run. */
    public static void fromPage(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        idle();
    }

    /** The arguments of a window.__zendanexNative.fn(...) script. */
    public static JSONArray args(String script) throws JSONException {
        int open = script.indexOf('(', script.lastIndexOf("__zendanexNative."));
        return new JSONArray("[" + script.substring(open + 1, script.lastIndexOf(')')) + "]");
    }

    /** The JSON answer (third argument) of a reply script. */
    public static JSONObject answer(String script) throws JSONException {
        return new JSONObject(args(script).getString(2));
    }

    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Idles the main looper until a script holding fragment shows up; null after timeoutMs. */
    public static String await(String fragment, long timeoutMs) throws InterruptedException {
        // Counted in real sleeps: Robolectric's clocks stand still while the looper is idle.
        for (long waited = 0; ; waited += 20) {
            idle();
            for (String script : scripts) if (script.contains(fragment)) return script;
            if (waited > timeoutMs) return null;
            Thread.sleep(20);
        }
    }
}
