/*
 * Gives page JavaScript a fixed set of calls into MainActivity. Every method first asks the
 * activity whether the current page passes isTrustedPage(), and only then forwards its arguments
 * to the matching activity method. Only toast (showToast), preview (previewTranslate) and info
 * (appVersion) are renamed. All methods but info() return nothing, so any answer reaches the page
 * through what the activity does with the requestId or session it was handed. A refused call is
 * silently dropped.
 */
package ru.zendanex.app;

import android.webkit.JavascriptInterface;

/**
 * JS bridge from the page to native code.
 *
 * Security: only calls coming from a trusted page (MainActivity.isTrustedPage()) are honoured; any other page
 * gets no effect, and info() answers "{}".
 */
public class Bridge {
    /**
     * Every call is routed to this one activity, fixed at construction.
     */
    private final MainActivity activity;
    Bridge(MainActivity a) { activity = a; }

    /**
     * Asked afresh on each call rather than cached, so any change in the activity's answer applies
     * to the very next call.
     */
    private boolean trusted() { return activity.isTrustedPage(); }

    /**
     * WebView invokes these methods on its own background thread rather than the main thread, and
     * the bare return is all an unapproved page gets.
     */
    @JavascriptInterface public void translate(String requestId, String jsonOpts) {
        if (!trusted()) return; activity.translate(requestId, jsonOpts); }
    @JavascriptInterface public void preview(String requestId, String jsonOpts) {
        if (!trusted()) return; activity.previewTranslate(requestId, jsonOpts); }
    @JavascriptInterface public void summarize(String transcript, String requestId) {
        if (!trusted()) return; activity.summarize(requestId, transcript); }
    @JavascriptInterface public void me(String requestId) { if (!trusted()) return; activity.me(requestId); }
    @JavascriptInterface public void camera(String jsonOpts, String requestId) {
        if (!trusted()) return; activity.camera(requestId, jsonOpts); }
    /**
     * Unlike camera, this takes no requestId, so no reply can be tied to this call through its
     * arguments.
     */
    @JavascriptInterface public void requestCamera(String source) {
        if (!trusted()) return; activity.requestCamera(source); }
    @JavascriptInterface public void placesList(String jsonFilters, String requestId) {
        if (!trusted()) return; activity.placesList(requestId, jsonFilters); }
    @JavascriptInterface public void placesCities(String country, String requestId) {
        if (!trusted()) return; activity.placesCities(requestId, country); }
    @JavascriptInterface public void placeCreate(String jsonForm, String requestId) {
        if (!trusted()) return; activity.placeCreate(requestId, jsonForm); }
    @JavascriptInterface public void placeReport(String id, String requestId) {
        if (!trusted()) return; activity.placeReport(requestId, id); }
    @JavascriptInterface public void locationGet(String requestId) {
        if (!trusted()) return; activity.locationGet(requestId); }
    @JavascriptInterface public void config(String requestId) {
        if (!trusted()) return; activity.config(requestId); }
    @JavascriptInterface public void pay(String jsonPlan, String requestId) {
        if (!trusted()) return; activity.pay(requestId, jsonPlan); }
    @JavascriptInterface public void confirm(String jsonOrder, String requestId) {
        if (!trusted()) return; activity.confirm(requestId, jsonOrder); }
    @JavascriptInterface public void activate(String jsonCode, String requestId) {
        if (!trusted()) return; activity.activate(requestId, jsonCode); }
    @JavascriptInterface public void openUrl(String url) { if (!trusted()) return; activity.openUrl(url); }

    @JavascriptInterface public void listenStart(String session, String lang, boolean beep) {
        if (!trusted()) return; activity.listenStart(session, lang, beep); }
    @JavascriptInterface public void listenStop(String session) {
        if (!trusted()) return; activity.listenStop(session); }
    /**
     * Stop and cancel receive the same session string; any difference between them lies wholly in
     * MainActivity.
     */
    @JavascriptInterface public void listenCancel(String session) {
        if (!trusted()) return; activity.listenCancel(session); }

    // JS numbers arrive as double; the activity takes float.
    @JavascriptInterface public void speak(String text, String lang, String voice, double rate,
                                           String requestId, String gender, double pitchServer) {
        if (!trusted()) return; activity.speak(text, lang, voice, (float) rate, requestId, gender, (float) pitchServer); }
    @JavascriptInterface public void speakStop() { if (!trusted()) return; activity.speakStop(); }

    @JavascriptInterface public void toast(String msg) { if (!trusted()) return; activity.showToast(msg); }
    /**
     * Same double-to-float narrowing as speak, but with no requestId to report back on.
     */
    @JavascriptInterface public void testVoice(String text, String voice, String lang, double rate) {
        if (!trusted()) return; activity.testVoice(text, voice, lang, (float) rate); }
    @JavascriptInterface public void setLabels(String lang) {
        if (!trusted()) return; activity.setLabels(lang); }
    @JavascriptInterface public void checkUpdates() {
        if (!trusted()) return; activity.checkUpdates(); }
    /** Synchronous read of the app version info; "{}" for untrusted pages. */
    @JavascriptInterface public String info() {
        // The only method with a return value, and the only one where an unapproved page gets a
        // visible answer instead of nothing.
        if (!trusted()) return "{}"; return activity.appVersion(); }
}
