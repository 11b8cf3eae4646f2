package im.weshine.funny.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import im.weshine.funny.R;
import im.weshine.funny.TestServer;
import im.weshine.funny.jsbridge.JsBridge;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.PostActivity;
import im.weshine.funny.ui.activity.WebViewActivity;
import im.weshine.funny.ui.activity.multifileselector.CustomGalleryActivity;
import im.weshine.funny.ui.dialog.UploadDialog;
import im.weshine.funny.web.JsWebView;

/** J11: a page starts a post; text and three media picked in the gallery are uploaded, posted and the answer goes back to the page. */
@RunWith(DeviceRunner.class)
public class PostTest {

    static WebView webView(Activity activity) {
        return ((JsWebView) ((FrameLayout) activity.findViewById(R.id.web_container)).getChildAt(0)).getWebView();
    }

    static JsBridge bridge(WebView web) {
        return (JsBridge) shadowOf(web).getJavascriptInterface("JSInterface");
    }

    @Test
    public void postsTextWithPickedMediaAndAnswersThePage() throws Exception {
        String base = TestServer.start();
        DeviceMedia.online();
        DeviceMedia.login("post-j11");
        DeviceMedia.install();
        File a = DeviceMedia.image("DCIM", "a.png", "png", 8, 6, 30);
        File b = DeviceMedia.image("DCIM", "b.png", "png", 6, 8, 20);
        File g = DeviceMedia.image("DCIM", "g.gif", "gif", 10, 4, 10);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // the page asks for a post
        Intent pageIntent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", base + "channel/joke");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, pageIntent).setup().get();
        DeviceMedia.waitFor(() -> bridge(webView(page)) != null);
        bridge(webView(page)).showPostFeedView("{\"callback\":\"postDone\"}");
        DeviceMedia.waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult postStart = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1120, postStart.requestCode);
        PostActivity post = Robolectric.buildActivity(PostActivity.class, postStart.intent).setup().get();

        // text, then the add cell opens the gallery, where three are picked
        ((EditText) post.findViewById(R.id.edit_content)).setText("今天的段子");
        RecyclerView media = (RecyclerView) post.findViewById(R.id.recycle_view);
        DeviceMedia.waitFor(() -> media.getChildCount() == 1);
        media.getChildAt(0).performClick();
        CustomGalleryActivity gallery = GalleryPickerTest.pickerStartedBy(post);
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycle_view);
        for (int i = 0; i < 3; i++) GalleryPickerTest.tap(grid, i);
        gallery.findViewById(R.id.btn_done).performClick();
        shadowOf(post).receiveResult(GalleryPickerTest.started, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        assertEquals(4, media.getAdapter().getItemCount());

        // sending uploads them with progress, then posts
        post.findViewById(R.id.btn_submit).performClick();
        DeviceMedia.waitFor(() -> post.getSupportFragmentManager().findFragmentByTag("show_upload_progress") != null);
        UploadDialog upload = (UploadDialog) post.getSupportFragmentManager().findFragmentByTag("show_upload_progress");
        assertTrue(((TextView) upload.getView().findViewById(R.id.text_progress)).getText().toString().startsWith("稍等, 正在拼命上传中"));
        DeviceMedia.waitFor(post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        String answer = shadowOf(post).getResultIntent().getStringExtra("server_result");
        JSONObject kept = new JSONObject(answer).getJSONObject("data");
        assertEquals("今天的段子", kept.getString("content"));
        JSONArray imgs = new JSONArray(kept.getString("imgs"));
        assertEquals(3, imgs.length());
        assertEquals(a.length(), UploadDialogTest.object(base, imgs.getJSONObject(0).getString("path")).length);
        assertEquals(b.length(), UploadDialogTest.object(base, imgs.getJSONObject(1).getString("path")).length);
        assertEquals(g.length(), UploadDialogTest.object(base, imgs.getJSONObject(2).getString("path")).length);
        assertTrue(imgs.getJSONObject(2).has("thumbnail"));
        assertEquals("发送成功啦～", ShadowToast.getTextOfLatestToast());

        // the page gets the server's answer
        shadowOf(page).receiveResult(postStart.intent, Activity.RESULT_OK, shadowOf(post).getResultIntent());
        DeviceMedia.waitFor(() -> true);
        assertEquals("javascript:postDone(" + answer + ")", shadowOf(webView(page)).getLastLoadedUrl());
    }
}
