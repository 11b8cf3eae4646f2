/*
 * Reporting a post from a web page's share sheet. @Before starts TestServer, logs out, opens
 * WebViewActivity on a detail page, waits for its JS interface and clears ToastUtils' last
 * message, so repeated toasts are not dropped. report() drives the bridge's showShare and taps the
 * report action to reach ReportDialog. The outcome is read back from the reports ApiServer kept,
 * matched on modular_id. Tests that need a user call login() first; one test skips it and gets the
 * login dialog instead.
 */
package im.weshine.funny.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import apiserver.ApiServer;
import im.weshine.funny.R;
import im.weshine.funny.TestServer;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.Login;
import im.weshine.funny.jsbridge.JsBridge;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.net.SignedUrl;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.WebViewActivity;
import im.weshine.funny.ui.dialog.ReportDialog;
import im.weshine.funny.util.ToastUtils;
import im.weshine.funny.web.JsWebView;

/** A post is reported from the share sheet with a reason, posted with the user's token and kept by the server. */
@RunWith(DeviceRunner.class)
public class ReportTest {
    WebViewActivity page;
    JsBridge bridge;

    @Before
    public void openPage() throws Exception {
        String base = TestServer.start();
        UserPrefs.logout();
        // The page loads from TestServer at the detail path, so the bridge runs against real
        // responses.
        page = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", base + "gif/detail/5")).setup().get();
        WebView web = ((JsWebView) ((FrameLayout) page.findViewById(R.id.web_container)).getChildAt(0)).getWebView();
        // The JS interface is attached after setup, so the bridge is fetched only once the WebView
        // shadow reports it.
        waitFor(() -> shadowOf(web).getJavascriptInterface("JSInterface") != null);
        bridge = (JsBridge) shadowOf(web).getJavascriptInterface("JSInterface");
        // Clears the private static lastMessage so a toast repeated from an earlier test is shown
        // again and can be awaited.
        Field last = ToastUtils.class.getDeclaredField("lastMessage");
        last.setAccessible(true);
        last.set(null, null);
    }

    /**
     * Up to 400 rounds, each 20 ms of looper time plus 20 ms of real sleep, with a last looper
     * flush afterwards. It never fails by itself, so callers assert after it.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static void login(String who) throws Exception {
        // Builds a signed login URL with account "wechat" and code set to the given name, fetches
        // it directly, and saves the JSON's "data" object as the Login. Later requests then carry
        // that user's token, and each test uses its own name.
        String url = new SignedUrl(ApiConfig.LOGIN_URL).addParam("account", "wechat").addParam("code", who).buildSignedUrl();
        try (InputStream in = new URL(url).openStream()) {
            UserPrefs.saveLogin(new Gson().fromJson(new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject().get("data"), Login.class));
        }
    }

    /** Taps "report" in the sheet the page opens for post {@code id}; the dialog that follows. */
    Dialog report(String id) throws Exception {
        // "report" is the only action in the list, so it is row 0 of recycle_view_other. The
        // reportId becomes the kept report's modular_id.
        bridge.showShare("{\"type\":\"web\",\"callback\":\"shared\",\"list\":[\"QQ\",\"report\"],\"data\":{\"reportId\":\"" + id + "\"}}");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShareTest.tap(ShadowDialog.getLatestDialog(), R.id.recycle_view_other, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ReportDialog);
        return ShadowDialog.getLatestDialog();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> kept() {
        return (List<Map<String, Object>>) ApiServer.kept("reports");
    }

    static Map<String, Object> keptFor(String id) {
        // A linear scan over every kept report, returning null when none has the id.
        for (Map<String, Object> r : kept()) if (id.equals(r.get("modular_id"))) return r;
        return null;
    }

    @Test
    public void otherWithReasonIsPostedWithTheTokenAndKept() throws Exception {
        login("report-other");
        Dialog dialog = report("42");
        // "Other" with a reason is kept with modular_type "post", type "6" and the typed content.
        dialog.findViewById(R.id.radio_others).performClick();
        ((EditText) dialog.findViewById(R.id.edit_content)).setText("抄袭");
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        waitFor(() -> keptFor("42") != null && "感谢您的举报，我们将尽快处理".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> kept = keptFor("42");
        assertEquals("post", kept.get("modular_type"));
        assertEquals("6", kept.get("type"));
        assertEquals("抄袭", kept.get("content"));
    }

    @Test
    public void eachReasonPostsItsTypeAndOtherNeedsText() throws Exception {
        login("report-types");
        // Each reason is paired with the type the server must keep: ad with "1" and gambling with
        // "5".
        int[] radios = {R.id.radio_ad, R.id.radio_gambling};
        String[] types = {"1", "5"};
        for (int i = 0; i < radios.length; i++) {
            // Each pass reports its own id, so keptFor finds that pass's report and not an earlier
            // one.
            final String id = "t" + i;
            Dialog dialog = report(id);
            ((RadioGroup) dialog.findViewById(R.id.radio_group)).check(radios[i]);
            dialog.findViewById(R.id.btn_dialog_ok).performClick();
            waitFor(() -> keptFor(id) != null);
            assertEquals(types[i], keptFor(id).get("type"));
            // With no text typed, no content field is posted.
            assertFalse(keptFor(id).containsKey("content"));
        }
        Dialog dialog = report("blank");
        ((RadioGroup) dialog.findViewById(R.id.radio_group)).check(R.id.radio_others);
        // "Other" with an empty reason is refused with a toast, and nothing is kept under "blank".
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        waitFor(() -> "选择其他选项，必须填写原因".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("选择其他选项，必须填写原因", ShadowToast.getTextOfLatestToast());
        assertEquals(null, keptFor("blank"));
    }

    @Test
    public void loggedOutReportAsksForLoginFirst() throws Exception {
        // No login() here, so the user from @Before is logged out. Tapping report opens the
        // DialogFragment tagged "report_login" and no ReportDialog.
        bridge.showShare("{\"type\":\"web\",\"callback\":\"shared\",\"list\":[\"report\"],\"data\":{\"reportId\":\"7\"}}");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShareTest.tap(ShadowDialog.getLatestDialog(), R.id.recycle_view_other, 0);
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("report_login") != null);
        assertNotNull(((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("report_login")).getDialog());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ReportDialog);
    }
}
