/*
 * Exercises ServiceClient through the bridge against the backend started by BackendStub. It covers
 * translation, registering once for a token kept in the "zendanex" preferences, passing the
 * server's error bodies on, and reporting offline when the backend is down. openApp starts the
 * backend, loads index.html and takes the ZendanexNative bridge; each test then awaits its page
 * callback by prefix.
 */
package ru.zendanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.zendanex.stubs.ScriptedWebView.answer;
import static ru.zendanex.stubs.ScriptedWebView.await;
import static ru.zendanex.stubs.ScriptedWebView.fromPage;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendanex.stubs.BackendStub;
import ru.zendanex.stubs.ScriptedWebView;

import static org.robolectric.Shadows.shadowOf;

/** Translation and ServiceClient's rules, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptedWebView.class)
public class ServiceClientTest {
    private MainActivity activity;
    private Bridge bridge;

    @Before
    public void openApp() throws Exception {
        BackendStub.ensureStarted();
        ScriptedWebView.scripts.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScriptedWebView.open(ScriptedWebView.webViewOf(activity), MainActivity.ASSET_ORIGIN + "/index.html");
        bridge = (Bridge) shadowOf(ScriptedWebView.webViewOf(activity)).getJavascriptInterface("ZendanexNative");
    }

    @Test
    public void translatesThroughApertium() throws Exception {
        fromPage(() -> bridge.translate("t1", "{\"text\":\"Good morning\",\"from\":\"en\",\"to\":\"es\"}"));
        String reply = await("onTranslate(\"t1\"", 60000);
        assertNotNull(reply);
        // Only "Buenos d" is matched, which leaves the accented part of the expected translation
        // out of the check.
        assertTrue(reply, reply.contains("onTranslate(\"t1\",true,") && reply.contains("Buenos d"));
    }

    @Test
    public void registersOnceAndSendsTheToken() throws Exception {
        SharedPreferences prefs = activity.getSharedPreferences("zendanex", Context.MODE_PRIVATE);
        // config succeeds without registering, so no token is stored yet.
        fromPage(() -> bridge.config("f1"));
        assertTrue(await("onConfig(\"f1\"", 10000).contains("onConfig(\"f1\",true,"));
        assertEquals("config goes without registering", null, prefs.getString("token", null));

        // The first call that needs a user registers and stores a token. The second call reuses
        // it, so the stored value stays the same.
        fromPage(() -> bridge.me("a1"));
        assertTrue(await("onMe(\"a1\"", 10000).contains("onMe(\"a1\",true,"));
        String token = prefs.getString("token", null);
        assertNotNull(token);
        fromPage(() -> bridge.me("a2"));
        assertTrue(await("onMe(\"a2\"", 10000).contains("onMe(\"a2\",true,"));
        assertEquals(token, prefs.getString("token", null));
    }

    @Test
    public void passesServerErrorsAndOffline() throws Exception {
        // A month plan gives an order id, but confirming it before payment fails with
        // payment_required, a non-empty message and the current me object, still on plan free.
        fromPage(() -> bridge.pay("{\"planId\":\"month\",\"email\":\"ann@example.org\"}", "o1"));
        String paid = await("onPay(\"o1\"", 10000);
        assertTrue(paid, paid.contains("onPay(\"o1\",true,"));
        String order = answer(paid).getString("orderId");

        fromPage(() -> bridge.confirm("{\"orderId\":\"" + order + "\"}", "v1"));
        String confirm = await("onConfirm(\"v1\"", 10000);
        assertTrue(confirm, confirm.contains("onConfirm(\"v1\",false,"));
        JSONObject error = answer(confirm);
        assertEquals("payment_required", error.getString("code"));
        assertTrue(error.getString("message").length() > 0);
        assertEquals("free", error.getJSONObject("me").getString("plan"));

        // With the backend stopped, the call answers false with code offline within the 30 s wait.
        // The finally block restarts the backend and clears scripts so later tests find it
        // running.
        BackendStub.stop();
        try {
            fromPage(() -> bridge.me("a1"));
            assertEquals("offline", answer(await("onMe(\"a1\"", 30000)).getString("code"));
        } finally {
            BackendStub.ensureStarted();
        ScriptedWebView.scripts.clear();
        }
    }
}
