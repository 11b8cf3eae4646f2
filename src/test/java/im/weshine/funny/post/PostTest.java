/*
 * Tests posting from a web page through PostActivity, the gallery picker CustomGalleryActivity,
 * and the refusals of PostActivity. Its helpers are shared with CommentTest. webView and bridge
 * reach a page's WebView and its registered JavaScript interface, list waits for a RecyclerView to
 * fill, and pick drives a gallery the caller has just started for a result. Media come from
 * DeviceMedia, and the objects the test server stored are compared with the local files.
 */
package im.weshine.funny.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import java.util.ArrayList;

import im.weshine.funny.R;
import im.weshine.funny.bean.CustomGalleryBean;
import im.weshine.funny.jsbridge.JsBridge;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.PostActivity;
import im.weshine.funny.ui.activity.WebViewActivity;
import im.weshine.funny.ui.activity.multifileselector.CustomGalleryActivity;
import im.weshine.funny.ui.gallery.GalleryAdapter;
import im.weshine.funny.web.JsWebView;

/** A post from a page, the gallery picker, and the post's refusals. */
@RunWith(DeviceRunner.class)
public class PostTest {
    /**
     * The intent of the last gallery started; both pick and the picker test overwrite it.
     */
    static Intent started;

    static WebView webView(FrameLayout container) {
        // The container's first child must be a JsWebView, or the cast fails.
        return ((JsWebView) container.getChildAt(0)).getWebView();
    }

    static JsBridge bridge(WebView web) {
        return (JsBridge) shadowOf(web).getJavascriptInterface("JSInterface");
    }

    static RecyclerView list(Activity activity) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycle_view);
        // Waits, within DeviceMedia's limit, for the first items to be laid out so that positions
        // can be found.
        DeviceMedia.waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    static void tap(RecyclerView list, int position) {
        // Clicks the item's imgQueue view, which the tests use as the selection control; a
        // position that is not laid out gives a null holder.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imgQueue).performClick();
    }

    /** In the picker the caller started, taps these items and hands the selection back. */
    static CustomGalleryActivity pick(Activity caller, int... positions) throws Exception {
        // getNext removes the recorded start, so pick must follow exactly the click that opened
        // the gallery.
        started = shadowOf(caller).getNextStartedActivityForResult().intent;
        CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, started).setup().get();
        for (int i : positions) tap(list(gallery), i);
        gallery.findViewById(R.id.btn_done).performClick();
        // The gallery's result goes back to the caller as RESULT_OK, as if the system had returned
        // it.
        shadowOf(caller).receiveResult(started, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        return gallery;
    }

    @Test
    public void postsTextWithPickedMediaAndAnswersThePage() throws Exception {
        String base = DeviceMedia.online();
        DeviceMedia.login("post");
        DeviceMedia.install();
        // substring(2) of each name gives the format: png, png, gif. Each date is minus the first
        // letter's code (a -97, b -98, g -103), so newest first lists a, b, g. That is the order
        // of DeviceMedia.images, which the size check below relies on.
        for (String name : new String[]{"a.png", "b.png", "g.gif"}) DeviceMedia.image("DCIM", name, name.substring(2), 8, 6, -name.charAt(0));
        // With the permission granted up front, the add cell opens the gallery directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", base + "channel/joke");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        WebView web = webView((FrameLayout) page.findViewById(R.id.web_container));
        // The page asks for a post with postDone as its callback, and the activity starts
        // PostActivity for a result.
        bridge(web).showPostFeedView("{\"callback\":\"postDone\"}");
        DeviceMedia.waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult postStart = shadowOf(page).getNextStartedActivityForResult();
        PostActivity post = Robolectric.buildActivity(PostActivity.class, postStart.intent).setup().get();

        ((EditText) post.findViewById(R.id.edit_content)).setText("今天的段子");
        list(post).getChildAt(0).performClick(); // the add cell opens the gallery
        pick(post, 0, 1, 2);
        // Three picked items plus the add cell.
        assertEquals(4, list(post).getAdapter().getItemCount());
        post.findViewById(R.id.btn_submit).performClick();
        // Runs the submit's pending fragment transaction so the upload dialog can be found by its
        // tag.
        post.getSupportFragmentManager().executePendingTransactions();
        TextView progress = post.getSupportFragmentManager().findFragmentByTag("show_upload_progress").getView().findViewById(R.id.text_progress);
        // Right after submitting, the dialog reports the first of three uploads.
        assertEquals("稍等, 正在拼命上传中1/3", progress.getText().toString());
        DeviceMedia.waitFor(post::isFinishing);
        assertEquals("发送成功啦～", ShadowToast.getTextOfLatestToast());
        Intent result = shadowOf(post).getResultIntent();
        String answer = result.getStringExtra("server_result");
        JSONObject kept = new JSONObject(answer).getJSONObject("data");
        assertEquals("今天的段子", kept.getString("content"));
        JSONArray imgs = new JSONArray(kept.getString("imgs"));
        assertEquals(3, imgs.length());
        // Index 2 of each row is the recorded size, which must match what the server stored under
        // the returned path.
        for (int i = 0; i < 3; i++) assertEquals(DeviceMedia.images.get(i)[2], DeviceMedia.object(imgs.getJSONObject(i).getString("path")));

        shadowOf(page).receiveResult(postStart.intent, Activity.RESULT_OK, result);
        // The server's answer reaches the page verbatim as the callback's argument.
        assertEquals("javascript:postDone(" + answer + ")", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pickerListsFoldersKeepsSelectionAndStopsAtMax() throws Exception {
        DeviceMedia.install();
        // Dates 10, 20, 30 and 40 make the newest-first order v.mp4, a, the GIF, c.
        File c = DeviceMedia.image("Pictures/Shots", "c.png", "png", 8, 6, 10);
        DeviceMedia.image("DCIM/Camera", "b.gif", "gif", 8, 6, 20);
        File a = DeviceMedia.image("DCIM/Camera", "a.png", "png", 8, 6, 30);
        DeviceMedia.video("Movies", "v.mp4", 5000, 40);
        PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
        CustomGalleryBean earlier = new CustomGalleryBean();
        earlier.name = earlier.path = c.getPath();
        ArrayList<CustomGalleryBean> selected = new ArrayList<>();
        selected.add(earlier);
        // 2 is the maximum selection, as the toast below shows; c is passed in as already
        // selected.
        CustomGalleryActivity.startForResult(post, 2, 12232, selected);
        // peek leaves the start recorded, unlike the getNext that pick uses.
        started = shadowOf(post).peekNextStartedActivityForResult().intent;
        CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, started).setup().get();
        RecyclerView grid = list(gallery);
        GalleryAdapter items = (GalleryAdapter) grid.getAdapter();
        // newest first: the video (5 s), a, the GIF, c, which comes back selected as number 1
        assertEquals(4, items.getItemCount());
        assertEquals(5000, items.getItem(0).duration);
        // The video carries mediaId 2 and the GIF carries mediaId 1.
        assertEquals(2, items.getItem(0).mediaId);
        assertEquals(1, items.getItem(2).mediaId);
        assertEquals(1, items.getItem(3).selectedIndex);

        // folders: all, Movies, Camera, Shots; Camera holds a and the GIF
        gallery.findViewById(R.id.btn_path).performClick();
        RecyclerView folders = gallery.findViewById(R.id.recycle_view_path);
        DeviceMedia.waitFor(() -> folders.getChildCount() == 4);
        // Position 2 is Camera in the folder order all, Movies, Camera, Shots.
        folders.findViewHolderForAdapterPosition(2).itemView.performClick();
        DeviceMedia.waitFor(() -> items.getItemCount() == 2);
        assertEquals(a.getPath(), items.getItem(0).name);

        // a becomes number 2; the GIF would be a third, past the maximum of 2
        tap(grid, 0);
        tap(grid, 1);
        assertEquals(-1, items.getItem(1).selectedIndex);
        DeviceMedia.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("最多选择2项哟～", ShadowToast.getTextOfLatestToast());
        gallery.findViewById(R.id.btn_done).performClick();
        // The result keeps selection order: c from before, then a.
        ArrayList<CustomGalleryBean> all = shadowOf(gallery).getResultIntent().getParcelableArrayListExtra("all");
        assertEquals(2, all.size());
        assertEquals(c.getPath(), all.get(0).name);
        assertEquals(a.getPath(), all.get(1).name);
    }

    @Test
    public void refusesAPostWithoutMediaAndTheGalleryWithoutPermission() throws Exception {
        // A blank text and a text-only post both lack media, and neither may open the upload
        // dialog.
        for (String text : new String[]{" ", "只有文字"}) {
            PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
            ((EditText) post.findViewById(R.id.edit_content)).setText(text);
            post.findViewById(R.id.btn_submit).performClick();
            DeviceMedia.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertNull(post.getSupportFragmentManager().findFragmentByTag("show_upload_progress"));
        }
        // The text-only post, submitted last, leaves the at-least-one message as the latest toast;
        // the other message must have been shown during the loop.
        assertTrue(ShadowToast.showedToast("请导入图片或视频呦~"));
        assertEquals("至少选择一个视频或一张图片哟~", ShadowToast.getTextOfLatestToast());

        PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
        // This test grants no storage permission, so the add cell requests it instead of opening
        // the gallery.
        list(post).getChildAt(0).performClick();
        String[] asked = shadowOf(post).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        // Answers the request as denied, which must end in the missing-permission toast.
        post.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
        DeviceMedia.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("缺少"));
        assertEquals("缺少外部存储空间读写权限，无法读取媒体信息", ShadowToast.getTextOfLatestToast());
        // only the system's permission screen was started, no gallery
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(post).getNextStartedActivity().getAction());
        assertNull(shadowOf(post).getNextStartedActivity());
    }
}
