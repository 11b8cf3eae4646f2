package im.weshine.funny.share;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import im.weshine.funny.R;
import im.weshine.funny.TestServer;
import im.weshine.funny.jsbridge.JsBridge;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.WebViewActivity;
import im.weshine.funny.web.JsWebView;

@RunWith(DeviceRunner.class)
public class TmpAppTest {
    @Test
    public void t() throws Exception {
        String base = TestServer.start();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", base + "gif/detail/5")).setup().get();
        WebView web = ((JsWebView) ((FrameLayout) page.findViewById(R.id.web_container)).getChildAt(0)).getWebView();
        ReportTest.waitFor(() -> shadowOf(web).getJavascriptInterface("JSInterface") != null);
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("JSInterface");
        bridge.shareAppToFriends(null);
        ReportTest.waitFor(() -> false);
        DialogFragment f = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("tag_share_app");
        System.err.println("FRAG " + f + " dialog " + (f == null ? null : f.getDialog()) + " showing " + (f == null || f.getDialog() == null ? null : f.getDialog().isShowing()));
        System.err.println("ANIM vis " + f.getDialog().findViewById(R.id.anim_container).getVisibility());
        f.getDialog().findViewById(R.id.btn_share_to_qq).performClick();
        ReportTest.waitFor(() -> false);
        System.err.println("TOAST " + ShadowToast.getTextOfLatestToast() + " all " + ShadowToast.shownToastCount());
    }
}
