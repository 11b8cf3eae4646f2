package im.weshine.funny.web;

import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * What a {@link JsWebView} reports to its host. Every method has an empty default, so a host
 * overrides only the events it uses. {@link #onBindJavascriptInterface} runs before the first load.
 */
public interface WebCallbacks {

    default void onPageStarted(WebView view, String url) {
    }

    default void onPageFinished(WebView view, String url) {
    }

    default void onLoadResource(WebView view, String url) {
    }

    default void onWebViewTouch(WebView view, MotionEvent event) {
    }

    /** The main page failed to load; {@code url} is the failing URL. */
    default void onReceivedError(WebView view, String url) {
    }

    default void onProgressChanged(int newProgress) {
    }

    default void onReceivedTitle(WebView view, String title) {
    }

    default void onScaleChanged(WebView view, String url) {
    }

    /** The page navigates to {@code url} (a link or a redirect); the web view loads it. */
    default void onUrlChanged(WebView view, String url) {
    }

    /** Bind the page's JavaScript interfaces here: called once, before the first load. */
    default void onBindJavascriptInterface(WebView view, String url) {
    }
}
