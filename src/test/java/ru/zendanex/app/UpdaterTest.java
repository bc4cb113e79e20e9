/*
 * Runs Updater through the bridge's checkUpdates, with a backend config that offers version code 6
 * named 0.6.0. Both values are set through system properties, and noUpdate clears the code after
 * each test. The config answer comes back off the main thread and the dialog is shown through
 * runOnUiThread, so awaitDialog polls. It lets the main looper run between tries until
 * ShadowAlertDialog reports a dialog other than the previous one.
 */
package ru.zendanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.zendanex.stubs.ScriptedWebView.fromPage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.zendanex.stubs.BackendStub;
import ru.zendanex.stubs.ScriptedWebView;

/** The update dialog, with the page's labels, against a config that reports a newer version. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptedWebView.class)
public class UpdaterTest {

    @After
    public void noUpdate() { System.clearProperty("zendanex.update.code"); }

    /**
     * Gives up with null after tries rounds of about 20 ms each, so a missing dialog fails an
     * assertion instead of hanging. Passing the previous dialog keeps it from counting again.
     */
    private static AlertDialog awaitDialog(AlertDialog previous, int tries) throws InterruptedException {
        for (int i = 0; i < tries; i++) {
            ScriptedWebView.idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != previous) return dialog;
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void offersTheNewerVersionAndRemembersLater() throws Exception {
        BackendStub.ensureStarted();
        // 6 only has to exceed the installed versionCode for Updater to offer it.
        System.setProperty("zendanex.update.code", "6");
        System.setProperty("zendanex.update.name", "0.6.0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScriptedWebView.open(ScriptedWebView.webViewOf(activity), MainActivity.ASSET_ORIGIN + "/index.html");
        Bridge bridge = (Bridge) shadowOf(ScriptedWebView.webViewOf(activity)).getJavascriptInterface("ZendanexNative");
        // setLabels sets the texts UiText returns, so the title and both buttons must show these
        // values.
        fromPage(() -> bridge.setLabels("{\"lang\":\"en\",\"updateAvailable\":\"New version!\","
                + "\"updateDownload\":\"Get it\",\"updateClose\":\"Not now\"}"));

        fromPage(bridge::checkUpdates);
        AlertDialog dialog = awaitDialog(null, 500);
        assertNotNull(dialog);
        assertEquals("New version!", shadowOf(dialog).getTitle().toString());
        assertEquals("Version 0.6.0 is ready.", shadowOf(dialog).getMessage().toString());
        // Get it and Not now are the updateDownload and updateClose labels, the pair Updater uses
        // when BuildConfig.STORE is false.
        assertEquals("Get it", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Not now", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScriptedWebView.idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The positive button opens the update's url with ACTION_VIEW.
        assertEquals("https://downloads.service.example/zendanex-0.6.0.apk", browser.getDataString());

        fromPage(bridge::checkUpdates);
        AlertDialog later = awaitDialog(dialog, 500);
        // Not now stores 6 as the skipped version code, so the unforced check that runs at start
        // shows nothing for it.
        later.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ScriptedWebView.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // the startup check runs
        assertNull("a version put off stays quiet at start", awaitDialog(later, 100));
    }
}
