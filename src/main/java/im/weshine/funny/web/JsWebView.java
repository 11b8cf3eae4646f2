/*
 * Wraps a CustomWebView in a full-size frame layout and sets its user agent, built-in zoom and
 * optional cookie from the CookieProvider. Page events, progress, title, touches and file inputs
 * go to the host's WebCallbacks through the inner Client and a CustomChromeClient. The first load
 * is posted to the main looper instead of running in the constructor. The host therefore finishes
 * its own setup, and onBindJavascriptInterface runs, before any page loads. That load is a POST
 * when the provider has post params and a GET otherwise.
 */
package im.weshine.funny.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A container holding a {@link CustomWebView}: it sets the user agent and cookie, reports page
 * events to the host's {@link WebCallbacks}, and, once the host's constructor call has returned
 * (the host has read {@link #getWebView()} and set its settings), lets the host bind its
 * JavaScript interfaces and then loads the URL.
 */
public class JsWebView extends FrameLayout {

    private final CustomWebView webView;
    private final WebCallbacks callbacks;

    public JsWebView(Context context, String url, WebCallbacks callbacks, CookieProvider cookieProvider,
                     boolean supportZoom) {
        this(context, url, callbacks, cookieProvider, supportZoom, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public JsWebView(Context context, final String url, final WebCallbacks callbacks,
                     final CookieProvider cookieProvider, boolean supportZoom,
                     CustomChromeClient.FileChooserListener fileChooserListener) {
        super(context);
        this.callbacks = callbacks;
        webView = new CustomWebView(context);
        webView.getSettings().setUserAgentString(cookieProvider.getUserAgent());
        webView.getSettings().setBuiltInZoomControls(supportZoom);
        String cookie = cookieProvider.getCookie();
        if (cookie != null && url != null) {
            // Skipped when either value is null, so a provider without a cookie sets nothing; it
            // is set before the posted load below runs.
            CookieManager.getInstance().setCookie(url, cookie);
        }
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new CustomChromeClient(callbacks, fileChooserListener));
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                callbacks.onWebViewTouch(webView, event);
                // Returning false leaves the event unconsumed, so the web view still scrolls and
                // clicks as usual; the callback only observes.
                return false;
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The posted task runs after the current main-thread message, which includes this
        // constructor, so the host can read getWebView() and change settings first; getPostParams
        // is read then, not at construction.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callbacks.onBindJavascriptInterface(webView, url);
                String postParams = cookieProvider.getPostParams();
                if (postParams != null) {
                    // String.getBytes() with no charset encodes with the platform default; the
                    // body is sent as given, with no further encoding here.
                    webView.postUrl(url, postParams.getBytes());
                } else {
                    webView.loadUrl(url);
                }
            }
        });
    }

    public CustomWebView getWebView() {
        return webView;
    }

    private class Client extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            callbacks.onUrlChanged(view, url);
            // False lets the web view load the URL itself, so the callback is told of the
            // navigation but cannot stop it.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            callbacks.onPageStarted(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            callbacks.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            callbacks.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only the failing URL is passed on; the error code and description stay here.
            callbacks.onReceivedError(view, failingUrl);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            // The scale values are not passed; the host gets the page's current URL instead.
            callbacks.onScaleChanged(view, view.getUrl());
        }
    }
}
