/*
 * Drives the comment input that a web page opens through its JavaScript bridge, both in a
 * WebViewActivity and in a WebFragment hosted by a plain FragmentActivity. comment is the shared
 * path. It fills the media store with one image, types text, picks the image through the gallery
 * and submits. It then waits for the page's callback URL and checks the posted data, including
 * that the image reached the server. The tests add what differs around it: a login prompt when
 * logged out, the bar moving with the keyboard, and the dialog closing after posting.
 */
package im.weshine.funny.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import im.weshine.funny.R;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.WebViewActivity;
import im.weshine.funny.ui.mine.WebFragment;

/** A page's comment with text and an image is uploaded, posted with the user's token, and the page is called back. */
@RunWith(DeviceRunner.class)
public class CommentTest {
    /**
     * The bridge argument: the post and reply ids come back as post_id and comment_id, and
     * callback names the JavaScript function loaded when posting ends.
     */
    static final String COMMENT = "{\"postId\":\"7\",\"call\":true,\"callback\":\"commented\",\"replytoCommentId\":\"3\"}";

    /** Types the text, picks the one image in the gallery the add button opens, sends, and checks what the page got back. */
    static void comment(Activity host, View input, WebView web) throws Exception {
        // Clears earlier rows and registers the fake media provider, so the gallery lists only the
        // image made next.
        DeviceMedia.install();
        long size = DeviceMedia.image("DCIM", "c.png", "png", 8, 6, 1).length();
        ((EditText) input.findViewById(R.id.edit_content)).setText("好笑");
        // The add button starts the gallery for a result; pick consumes that start, taps position
        // 0 and feeds the selection back to host.
        input.findViewById(R.id.btn_add_media).performClick();
        PostTest.pick(host, 0);
        // One child in the input's list means the picked image is attached before submitting.
        DeviceMedia.waitFor(() -> ((RecyclerView) input.findViewById(R.id.recycle_view)).getChildCount() == 1);
        input.findViewById(R.id.btn_dialog_ok).performClick();

        DeviceMedia.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("javascript:commented("));
        String js = shadowOf(web).getLastLoadedUrl();
        // The prefix javascript:commented( is 21 characters and the last character is the closing
        // parenthesis, so the substring is the JSON argument alone.
        JSONObject kept = new JSONObject(js.substring(21, js.length() - 1)).getJSONObject("data");
        assertEquals("7", kept.getString("post_id"));
        assertEquals("3", kept.getString("comment_id"));
        assertEquals("好笑", kept.getString("content"));
        assertEquals(UserPrefs.getUserId(), kept.getString("uid"));
        JSONArray imgs = new JSONArray(kept.getString("imgs"));
        assertEquals(1, imgs.length());
        // The server's size for the uploaded key must equal the local file's; object answers -1
        // when nothing was stored.
        assertEquals(size, DeviceMedia.object(imgs.getJSONObject(0).getString("path")));
    }

    @Test
    public void commentBarAsksForLoginThenPosts() throws Exception {
        String base = DeviceMedia.online();
        // Logged out, the first tap on the bar's OK button must open the login dialog instead of
        // posting.
        UserPrefs.logout();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", base + "gif/detail/7");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = PostTest.webView((FrameLayout) page.findViewById(R.id.web_container));
        PostTest.bridge(web).showPostCommentView(COMMENT);
        DeviceMedia.waitFor(() -> page.findViewById(R.id.btn_dialog_ok) != null);
        page.findViewById(R.id.btn_dialog_ok).performClick();
        DeviceMedia.waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("webview_login") != null);
        DialogFragment login = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("webview_login");
        assertNotNull(login);
        // After dismissing, logging in lets the same, still open bar post.
        login.dismiss();

        DeviceMedia.login("comment-bar");
        // The bar lives in the activity's own views, so the decor view is the root searched for
        // its widgets.
        comment(page, page.getWindow().getDecorView(), web);
    }

    /** The keyboard shows or hides: the visible frame of the window takes that height, with no new layout. */
    static void keyboard(View root, int visible) {
        // Changing the default display's height and dispatching a global layout imitates the
        // keyboard: listeners see a new visible frame without any view being laid out.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(visible);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    @Test
    public void commentBarRisesOverTheKeyboardAndComesBackDown() throws Exception {
        String base = DeviceMedia.online();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", base + "gif/detail/7");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        PostTest.bridge(PostTest.webView((FrameLayout) page.findViewById(R.id.web_container))).showPostCommentView(COMMENT);
        DeviceMedia.waitFor(() -> page.findViewById(R.id.btn_dialog_ok) != null);
        View bar = page.findViewById(R.id.anim_container);
        int bottom = bar.getBottom(), height = ShadowDisplay.getDefaultDisplay().getHeight();
        // Half the screen visible stands for an open keyboard, so the bar must move up.
        keyboard(bar, height / 2);
        assertTrue(bar.getBottom() < bottom);
        keyboard(bar, height);
        // Restoring the full height must put the bar back exactly where it was.
        assertEquals(bottom, bar.getBottom());
    }

    @Test
    public void pageCommentDialogPosts() throws Exception {
        String base = DeviceMedia.online();
        DeviceMedia.login("comment-dialog");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WebFragment channel = new WebFragment();
        Bundle args = new Bundle();
        args.putString("load_url", base + "channel/joke");
        channel.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, channel).commitNow();
        channel.setUserVisibleHint(true);
        WebView web = PostTest.webView((FrameLayout) channel.getView().findViewById(R.id.web_container));
        // The bridge is looked up by interface name and is null until the fragment's page has
        // registered it.
        DeviceMedia.waitFor(() -> PostTest.bridge(web) != null);

        PostTest.bridge(web).showPostCommentView(COMMENT);
        // In the fragment, the input opens as a dialog fragment tagged post_comment_input, so
        // comment searches the dialog's view.
        DeviceMedia.waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("post_comment_input") != null);
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("post_comment_input");
        comment(host, dialog.getView(), web);
        // After posting, the dialog must remove itself.
        DeviceMedia.waitFor(() -> !dialog.isAdded());
        assertFalse(dialog.isAdded());
    }
}
