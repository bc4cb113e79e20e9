/*
 * Loads MainActivity under Robolectric, with ScriptedWebView as the WebView shadow, and checks
 * that it opens index.html on the asset origin. It also checks that the activity's own
 * WebViewClient serves the bundled files. Each fetch goes straight to shouldInterceptRequest, so
 * every assertion sees the exact response the page would get: MIME type, Content-Security-Policy
 * header and body.
 */
package ru.zendanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendanex.stubs.ScriptedWebView;

/** The app opens on the page bundled in its assets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptedWebView.class)
public class AppTest {

    /**
     * Asks the client that the activity registered, so the test reads exactly what the app answers
     * for this URL, headers included.
     */
    private static WebResourceResponse fetch(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        return client.shouldInterceptRequest(web, ScriptedWebView.request(url));
    }

    @Test
    public void opensTheBundledPageWithItsHeaders() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = ScriptedWebView.webViewOf(activity);
        assertEquals("https://appassets.local/index.html", shadowOf(web).getLastLoadedUrl());

        WebResourceResponse page = fetch(web, shadowOf(web).getLastLoadedUrl());
        assertEquals("text/html", page.getMimeType());
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("app.js"));
        assertEquals("text/javascript", fetch(web, "https://appassets.local/app.js").getMimeType());
        assertEquals("text/css", fetch(web, "https://appassets.local/app.css").getMimeType());

        // An unknown path under the asset origin still gets an answer from the app, in plain text
        // naming the path. It carries a Content-Security-Policy header just as the page does.
        WebResourceResponse missing = fetch(web, "https://appassets.local/nope.js");
        assertEquals("text/plain", missing.getMimeType());
        assertEquals("not found: /nope.js", new String(missing.getData().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(missing.getResponseHeaders().containsKey("Content-Security-Policy"));
    }
}
