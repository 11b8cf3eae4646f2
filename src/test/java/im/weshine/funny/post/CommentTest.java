package im.weshine.funny.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import im.weshine.funny.R;
import im.weshine.funny.TestServer;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.jsbridge.JsBridge;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.WebViewActivity;
import im.weshine.funny.ui.activity.multifileselector.CustomGalleryActivity;
import im.weshine.funny.ui.mine.WebFragment;
import im.weshine.funny.web.JsWebView;

/** J23: a page's comment with text and an image is uploaded and posted with the user's token, and the page is called back. */
@RunWith(DeviceRunner.class)
public class CommentTest {
    static final String COMMENT = "{\"postId\":\"7\",\"call\":true,\"callback\":\"commented\",\"replytoCommentId\":\"3\",\"replytoAuthorNick\":\"小明\"}";

    /** Picks the first item in the picker the activity started and hands the selection back. */
    static void pickOne(Activity caller) throws Exception {
        CustomGalleryActivity gallery = GalleryPickerTest.pickerStartedBy(caller);
        GalleryPickerTest.tap((RecyclerView) gallery.findViewById(R.id.recycle_view), 0);
        gallery.findViewById(R.id.btn_done).performClick();
        shadowOf(caller).receiveResult(GalleryPickerTest.started, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
    }

    /** The comment the page was called back with, checked against what was sent. */
    static void assertCalledBack(WebView web, File image) throws Exception {
        DeviceMedia.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("javascript:commented("));
        String js = shadowOf(web).getLastLoadedUrl();
        JSONObject kept = new JSONObject(js.substring("javascript:commented(".length(), js.length() - 1)).getJSONObject("data");
        assertEquals("7", kept.getString("post_id"));
        assertEquals("3", kept.getString("comment_id"));
        assertEquals("好笑", kept.getString("content"));
        assertEquals(UserPrefs.getUserId(), kept.getString("uid"));
        JSONArray imgs = new JSONArray(kept.getString("imgs"));
        assertEquals(1, imgs.length());
        assertEquals(image.length(), UploadDialogTest.object(TestServer.start(), imgs.getJSONObject(0).getString("path")).length);
    }

    @Test
    public void commentBarAsksForLoginThenPostsTextAndImage() throws Exception {
        String base = TestServer.start();
        DeviceMedia.online();
        UserPrefs.logout();
        DeviceMedia.install();
        File image = DeviceMedia.image("DCIM", "c.png", "png", 8, 6, 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", base + "gif/detail/7");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = PostTest.webView(page);
        DeviceMedia.waitFor(() -> PostTest.bridge(web) != null);
        PostTest.bridge(web).showPostCommentView(COMMENT);
        DeviceMedia.waitFor(() -> page.findViewById(R.id.btn_dialog_ok) != null);

        ((EditText) page.findViewById(R.id.edit_content)).setText("好笑");
        page.findViewById(R.id.btn_dialog_ok).performClick();
        DeviceMedia.waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("webview_login") != null);
        assertNotNull(page.getSupportFragmentManager().findFragmentByTag("webview_login"));
        ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("webview_login")).dismiss();

        DeviceMedia.login("comment-bar");
        page.findViewById(R.id.btn_add_media).performClick();
        pickOne(page);
        page.findViewById(R.id.btn_dialog_ok).performClick();
        assertCalledBack(web, image);
    }

    @Test
    public void pageCommentDialogPostsTextAndImage() throws Exception {
        String base = TestServer.start();
        DeviceMedia.online();
        DeviceMedia.login("comment-dialog");
        DeviceMedia.install();
        File image = DeviceMedia.image("DCIM", "d.png", "png", 8, 6, 1);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WebFragment channel = new WebFragment();
        Bundle args = new Bundle();
        args.putString("load_url", base + "channel/joke");
        channel.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, channel).commitNow();
        channel.setUserVisibleHint(true);
        WebView web = ((JsWebView) ((FrameLayout) channel.getView().findViewById(R.id.web_container)).getChildAt(0)).getWebView();
        DeviceMedia.waitFor(() -> PostTest.bridge(web) != null);

        PostTest.bridge(web).showPostCommentView(COMMENT);
        DeviceMedia.waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("post_comment_input") != null);
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("post_comment_input");
        ((EditText) dialog.getView().findViewById(R.id.edit_content)).setText("好笑");
        dialog.getView().findViewById(R.id.btn_add_media).performClick();
        pickOne(host);
        RecyclerView strip = (RecyclerView) dialog.getView().findViewById(R.id.recycle_view);
        DeviceMedia.waitFor(() -> strip.getAdapter().getItemCount() == 1);
        dialog.getView().findViewById(R.id.btn_dialog_ok).performClick();
        assertCalledBack(web, image);
        DeviceMedia.waitFor(() -> !dialog.isAdded());
        assertTrue(!dialog.isAdded());
    }
}
