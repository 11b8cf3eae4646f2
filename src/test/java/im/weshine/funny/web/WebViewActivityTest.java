/*
 * Runs WebViewActivity under DeviceRunner and plays the page through Robolectric's web view
 * shadow. The tests read the URL the activity loaded, fire a title into its chrome client, call
 * the bound JSInterface object as page script would, and read the JavaScript answer back as the
 * last loaded URL. Both tests launch through the same helper, which creates the activity and
 * drains the main looper before anything is checked. The second test saves a login and logs out in
 * a finally block, so a test run after it starts with no saved login.
 */
package im.weshine.funny.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import im.weshine.funny.R;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.Login;
import im.weshine.funny.jsbridge.JsBridge;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.WebViewActivity;

/** The page host loads a signed URL, shows the page title, walks back and answers the bridge. */
@RunWith(DeviceRunner.class)
public class WebViewActivityTest {

    /**
     * Only creates the activity, with no start or resume, passing the url extra and a fallback
     * title. It then runs the main looper until idle, so work posted during onCreate has run
     * before the caller looks.
     */
    static ActivityController<WebViewActivity> launch(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", url).putExtra("title", "备用标题");
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).create();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static WebView webView(WebViewActivity activity) {
        FrameLayout container = activity.findViewById(R.id.web_container);
        // The web container's first child is taken as the JsWebView wrapper, and the WebView is
        // read from it.
        return ((JsWebView) container.getChildAt(0)).getWebView();
    }

    static JsBridge bridge(WebView webView) {
        // The object the activity bound under the name JSInterface, as the shadow recorded it;
        // null if nothing was bound under that name.
        return (JsBridge) shadowOf(webView).getJavascriptInterface("JSInterface");
    }

    @Test
    public void loadsSignedUrlShowsTitleAnswersBridgeAndGoesBack() {
        String url = ApiConfig.BASE + "gif/detail?id=7";
        ActivityController<WebViewActivity> controller = launch(url);
        WebViewActivity activity = controller.get();
        WebView web = webView(activity);
        ShadowWebView shadow = shadowOf(web);

        // bound before the first load, and the load is the URL with the common parameters
        assertTrue(bridge(web) != null);
        String loaded = shadow.getLastLoadedUrl();
        // The base URL already carries ?id=7, so the common parameters follow with &. Passing
        // loaded as the message shows the real URL when the check fails.
        assertTrue(loaded, loaded.startsWith(url + "&s=android&") && loaded.contains("&h="));

        controller.start().resume();
        shadow.getWebChromeClient().onReceivedTitle(web, "热门动图");
        assertEquals("热门动图", ((TextView) activity.findViewById(R.id.text_title)).getText().toString());

        bridge(web).checkLoginStatus(null);
        // The bridge's answer shows up only after the main looper runs, as a javascript: URL that
        // becomes the last loaded one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:checkLoginStatusCallback({\"islogin\":\"false\"})", shadow.getLastLoadedUrl());

        // With history, the first back press goes back once and keeps the activity; with none, the
        // second press finishes it.
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadow.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The user's id and token go to the app's own pages only, not to a page a page opened. */
    @Test
    public void loginGoesToTheAppsOwnPagesOnly() {
        Login login = new Login();
        login.uid = "7";
        login.token = "tk";
        // Expiry in epoch seconds: the current milliseconds divided by 1000, plus 100.
        login.expired = System.currentTimeMillis() / 1000 + 100;
        UserPrefs.saveLogin(login);
        try {
            WebView own = webView(launch(ApiConfig.BASE + "gif/detail?id=7").get());
            bridge(own).checkLoginStatus(null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("javascript:checkLoginStatusCallback({\"uid\":\"7\",\"islogin\":\"true\",\"token\":\"tk\"})", shadowOf(own).getLastLoadedUrl());

            WebView other = webView(launch("http://127.0.0.2/page").get());
            // A host outside ApiConfig.BASE is loaded exactly as given, with no common parameters
            // appended.
            assertEquals("http://127.0.0.2/page", shadowOf(other).getLastLoadedUrl());
            bridge(other).checkLoginStatus(null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("javascript:checkLoginStatusCallback({\"islogin\":\"false\"})", shadowOf(other).getLastLoadedUrl());
        } finally {
            // Clears the saved login even when an assertion fails.
            UserPrefs.logout();
        }
    }
}
