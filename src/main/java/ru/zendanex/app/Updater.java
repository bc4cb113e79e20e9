/*
 * Compares the installed versionCode with the "update" object of the backend's public config and,
 * when that one is newer, offers it in a dialog whose strings come from UiText. The store build
 * sends the user to the store's page for this package; the APK build opens the new APK's link in
 * the browser. A version put off with the negative button is remembered in the "zendanex"
 * preferences, and only a forced check shows it again.
 */
package ru.zendanex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONObject;

/* Update check against the backend's public config. */
final class Updater {
    private final Activity activity;
    private final ServiceClient service;
    private final SharedPreferences prefs;
    /** The dialog on screen, if any; dismissed by destroy. */
    private AlertDialog dialog;
    /** Set by destroy, so a config answer that arrives later shows nothing. */
    private volatile boolean destroyed;

    Updater(Activity activity) {
        this.activity = activity;
        service = new ServiceClient(activity);
        prefs = activity.getSharedPreferences("zendanex", Context.MODE_PRIVATE);
    }

    /** Startup check: quiet about a version the user already put off. */
    void check() { check(false); }

    void check(boolean forced) {
        service.config((ok, data) -> {
            JSONObject update = ok ? data.optJSONObject("update") : null;
            if (update == null) return;
            long code = update.optLong("versionCode", 0);
            if (code <= installedVersionCode()) return;
            if (!forced && code == prefs.getLong("skippedVersionCode", 0)) return;
            activity.runOnUiThread(() -> show(update, code));
        });
    }

    private long installedVersionCode() {
        try {
            return activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return Long.MAX_VALUE;
        }
    }

    private void show(JSONObject update, long code) {
        if (destroyed || activity.isFinishing()) return;
        if (dialog != null) dialog.dismiss();
        final Uri target = BuildConfig.STORE
                ? Uri.parse("market://details?id=" + activity.getPackageName())
                : Uri.parse(update.optString("url", ""));
        dialog = new AlertDialog.Builder(activity)
                .setTitle(UiText.get("updateAvailable"))
                .setMessage(notes(update))
                .setPositiveButton(UiText.get(BuildConfig.STORE ? "updateNow" : "updateDownload"),
                        (d, which) -> open(target))
                .setNegativeButton(UiText.get(BuildConfig.STORE ? "updateLater" : "updateClose"),
                        (d, which) -> prefs.edit().putLong("skippedVersionCode", code).apply())
                .show();
    }

    /** The notes as a string, or keyed by the page's language; none gives the default text. */
    private static String notes(JSONObject update) {
        Object notes = update.opt("notes");
        String text = notes instanceof JSONObject
                ? ((JSONObject) notes).optString(UiText.lang(), "")
                : notes instanceof String ? (String) notes : "";
        return text.isEmpty() ? UiText.get("updateDefaultNotes") : text;
    }

    private void open(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    void destroy() {
        destroyed = true;
        if (dialog != null) dialog.dismiss();
        dialog = null;
        service.shutdown();
    }
}
