/*
 * Calls the page bridge directly, as page scripts would, and checks what the host screen does and
 * what it sends back to the page as javascript: URLs. Most tests open WebViewActivity on a page
 * URL. The magic tests host a channel fragment in a bare FragmentActivity, and the comment test
 * first logs in against TestServer. Arguments are JSON strings that name a callback. Depending on
 * the call, the reply passes that callback a quoted string, a raw JSON object or no argument.
 */
package im.weshine.funny.web;

import static im.weshine.funny.web.WebViewActivityTest.bridge;
import static im.weshine.funny.web.WebViewActivityTest.launch;
import static im.weshine.funny.web.WebViewActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import im.weshine.funny.R;
import im.weshine.funny.TestServer;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.Login;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.net.SignedUrl;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.PostActivity;
import im.weshine.funny.ui.activity.SearchActivity;
import im.weshine.funny.ui.activity.WebViewActivity;
import im.weshine.funny.ui.fragment.LazyFragment;
import im.weshine.funny.ui.mine.WebFragment;
import im.weshine.funny.ui.mine.WebHomeFragment;

/** The bridge's argument parsing, what the page host does with each call, and what it sends back. */
@RunWith(DeviceRunner.class)
public class BridgeRulesTest {

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebViewActivity open(String url) {
        // The controller from launch is driven on through start, resume and visible before the
        // pending tasks run.
        ActivityController<WebViewActivity> controller = launch(url);
        controller.start().resume().visible();
        idle();
        return controller.get();
    }

    private static String lastJs(WebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void navigationItemsBecomeTitleButtonsThatCallThePage() {
        WebViewActivity activity = open(ApiConfig.BASE + "page");
        WebView web = webView(activity);
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        String base64 = Base64.getEncoder().encodeToString(png.toByteArray());

        // Sends three items: one with a title, one with only a callback, and one with the Base64
        // PNG icon built above. The middle item yields no view, so the bar holds two children, a
        // text button and an image button. Each button calls its own callback with no argument.
        bridge(web).configNavigationItems("[{\"title\":\"完成\",\"callback\":\"onDone\"},{\"callback\":\"none\"},"
                + "{\"icon\":\"" + base64 + "\",\"callback\":\"onIcon\"}]");
        idle();

        LinearLayout bar = activity.findViewById(R.id.view_stub);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_container).getVisibility());
        assertEquals(2, bar.getChildCount());
        assertEquals("完成", ((TextView) bar.getChildAt(0)).getText().toString());
        assertTrue(((ImageView) bar.getChildAt(1)).getDrawable() != null);
        bar.getChildAt(0).performClick();
        assertEquals("javascript:onDone()", lastJs(web));
        bar.getChildAt(1).performClick();
        assertEquals("javascript:onIcon()", lastJs(web));
    }

    @Test
    public void textInputAnswersWithTheTypedTextQuoted() {
        WebViewActivity activity = open(ApiConfig.BASE + "page");
        WebView web = webView(activity);

        // The default text holds escaped quotes. It must appear unescaped in the input, and the
        // reply escapes it again inside a double-quoted argument.
        bridge(web).showCommentInputView("{\"show\":true,\"callback\":\"onText\",\"default\":\"say \\\"hi\\\"\"}");
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("input_dialog");
        View root = dialog.getView();
        assertEquals("say \"hi\"", ((EditText) root.findViewById(R.id.edit_content)).getText().toString());
        root.findViewById(R.id.btn_dialog_ok).performClick();
        idle();
        assertEquals("javascript:onText(\"say \\\"hi\\\"\")", lastJs(web));
    }

    /** The home tab's name dialog, made once, presets each call's word and answers each call's callback. */
    @Test
    public void magicDialogAnswersEachCallWithItsOwnWordAndCallback() {
        WebFragment channel = new WebFragment();
        Bundle args = new Bundle();
        args.putString("load_url", ApiConfig.BASE + "channel/joke");
        channel.setArguments(args);
        answersEachMagicCall(channel);
    }

    /** The same on the GIF home page. */
    @Test
    public void gifHomeMagicDialogAnswersEachCallWithItsOwnWordAndCallback() {
        answersEachMagicCall(new WebHomeFragment());
    }

    /**
     * Works with any LazyFragment. The fragment is added synchronously with commitNow and marked
     * visible, and then its page is taken from the JsWebView inside web_container. The two calls
     * run in turn: each finds the dialog by tag, sees its own word preset, and on OK gets
     * callback('word') with single quotes.
     */
    private static void answersEachMagicCall(LazyFragment channel) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, channel).commitNow();
        channel.setUserVisibleHint(true);
        idle();
        WebView web = ((JsWebView) ((FrameLayout) channel.getView().findViewById(R.id.web_container)).getChildAt(0)).getWebView();

        for (String[] call : new String[][]{{"猫", "onMagicA"}, {"狗", "onMagicB"}}) {
            bridge(web).showMagicImage("{\"word\":\"" + call[0] + "\",\"callback\":\"" + call[1] + "\"}");
            idle();
            View root = ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("tag_magic")).getView();
            assertEquals(call[0], ((EditText) root.findViewById(R.id.edit_name)).getText().toString());
            root.findViewById(R.id.btn_dialog_ok).performClick();
            idle();
            assertEquals("javascript:" + call[1] + "('" + call[0] + "')", lastJs(web));
        }
    }

    @Test
    public void postFeedStartsThePostPageAndHandsItsResultToTheCallback() {
        WebViewActivity activity = open(ApiConfig.BASE + "page");
        WebView web = webView(activity);

        bridge(web).showPostFeedView("{\"callback\":\"onPosted\"}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PostActivity.class.getName(), started.intent.getComponent().getClassName());
        // Post requests use request code 1120. The result's server_result string is passed to the
        // callback verbatim as an object literal, not quoted.
        assertEquals(1120, started.requestCode);

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("server_result", "{\"code\":200}"));
        assertEquals("javascript:onPosted({\"code\":200})", lastJs(web));
    }

    @Test
    public void searchResultTitleIsASearchBoxThatReloadsWithTheNewKeyword() {
        WebViewActivity activity = open(ApiConfig.SEARCH_URL + "cat");
        WebView web = webView(activity);
        TextView title = activity.findViewById(R.id.text_title);

        // The title sits to the right of the back button at full width, where it acts as a search
        // box.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
        assertEquals(R.id.btn_back, params.getRules()[RelativeLayout.RIGHT_OF]);
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, params.width);

        title.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), started.intent.getComponent().getClassName());
        // Search requests use request code 45653. The returned kw becomes a signed search URL with
        // common params, and the page loads it, so the last loaded URL must equal that built URL.
        assertEquals(45653, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("kw", "dog"));
        assertEquals(new SignedUrl(ApiConfig.SEARCH_URL + "dog").withCommonParams(), lastJs(web));
    }

    @Test
    public void errorPageTitleFallsBackToTheGivenTitleAndToastsShow() {
        WebViewActivity activity = open(ApiConfig.BASE + "page");
        WebView web = webView(activity);
        TextView title = activity.findViewById(R.id.text_title);

        // After a load error, a page title of "error" is replaced by the fallback title, and a
        // title that looks like a URL is shown as empty.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net", ApiConfig.BASE + "page");
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "error");
        assertEquals("备用标题", title.getText().toString());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "https://x.example/");
        assertEquals("", title.getText().toString());

        // A toast request of type 3 shows its content text.
        bridge(web).showToast("{\"type\":3,\"content\":\"已复制\"}");
        idle();
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentIsPostedAndTheServersAnswerGoesToTheCallback() throws Exception {
        TestServer.start();
        // Logs in by fetching the signed login URL from TestServer and saving the data object of
        // its JSON answer, so the comment below is posted by a logged-in user.
        String login = new SignedUrl(ApiConfig.LOGIN_URL).addParam("account", "qq").addParam("code", "web-test").buildSignedUrl();
        JsonObject answer = new Gson().fromJson(new InputStreamReader(new URL(login).openStream(), "UTF-8"), JsonObject.class);
        UserPrefs.saveLogin(new Gson().fromJson(answer.get("data"), Login.class));
        WebViewActivity activity = open(ApiConfig.BASE + "page");
        WebView web = webView(activity);

        bridge(web).showPostCommentView("{\"postId\":\"5\",\"replytoCommentId\":\"9\",\"replytoAuthorNick\":\"阿明\",\"callback\":\"onC\"}");
        idle();
        EditText edit = activity.findViewById(R.id.edit_content);
        // Replying to a comment puts the target's nick into the input hint.
        assertEquals("回复阿明:", edit.getHint().toString());
        edit.setText("好笑");
        activity.findViewById(R.id.btn_dialog_ok).performClick();
        // The answer takes real time, so this polls up to 100 times, 50 ms apart, for the
        // callback. The reply must carry the server's JSON with post_id, comment_id and content,
        // and the input must be cleared afterwards.
        for (int i = 0; i < 100 && !lastJs(web).startsWith("javascript:onC("); i++) {
            Thread.sleep(50);
            idle();
        }
        String js = lastJs(web);
        assertTrue(js, js.startsWith("javascript:onC({") && js.contains("\"post_id\":\"5\"")
                && js.contains("\"comment_id\":\"9\"") && js.contains("\"content\":\"好笑\""));
        assertEquals("", edit.getText().toString());
    }
}
