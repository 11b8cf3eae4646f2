/*
 * Starts a local test server, makes external storage writable, and checks both image viewers.
 * BigImageActivity opens on the middle of three server images and waits for all three in Fresco's
 * memory cache. It then zooms in and out by double tap, pages, fetches the shown image for WeChat
 * and for saving, shares the first to QQ and opens its detail page. MediaBrowseActivity runs after
 * a login over HTTP and must save and report the image on screen, with the report arriving in the
 * server's kept list. The served and saved helpers let files on disk be compared byte for byte
 * with what the server sends.
 */
package im.weshine.funny.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import apiserver.ApiServer;
import im.weshine.funny.R;
import im.weshine.funny.TestServer;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.JSBigImage;
import im.weshine.funny.bean.Login;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.net.SignedUrl;
import im.weshine.funny.share.ShareUtil;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.WebViewActivity;
import im.weshine.funny.ui.activity.image.BigImageActivity;
import im.weshine.funny.ui.activity.image.MediaBrowseActivity;
import im.weshine.funny.ui.custom.frescozoom.zoomable.ZoomableDraweeView;
import im.weshine.funny.util.CachePaths;

/** The image viewers page through images loaded from the server and share the current one. */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {
    /**
     * Root URL returned by TestServer.start; image paths and expected detail URLs are built on it.
     */
    private String base;

    @Before
    public void setUp() {
        base = TestServer.start();
        // Permission and a mounted state are set before CachePaths.refreshDirs, so it runs with
        // external storage available.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CachePaths.refreshDirs();
    }

    /**
     * Polls up to 400 times, each pass advancing the main looper 20 ms and sleeping 20 ms for
     * background threads, about 8 s in all; the final assert checks once more and names the latest
     * toast if it fails.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("last toast: " + ShadowToast.getTextOfLatestToast(), condition.call());
    }

    static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            byte[] buf = new byte[1 << 16];
            int n = 0;
            // The loop stops when read returns 0 or -1; once the buffer is full it asks for 0
            // bytes and stops too, so the result holds at most 65536 bytes, which each served
            // image must fit.
            for (int r; (r = in.read(buf, n, buf.length - n)) > 0; ) n += r;
            return Arrays.copyOf(buf, n);
        }
    }

    /**
     * Builds a three-image gallery that opens at index 1. Image i is served at
     * files/ad/<id><i>/300x400.png and links to /detail/<id>/<i>; for example gallery("big") image
     * 0 links to /detail/big/0.
     */
    JSBigImage gallery(String id) {
        JSBigImage bean = new JSBigImage();
        bean.galleryId = id;
        bean.index = 1;
        bean.images = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            JSBigImage.Image image = bean.new Image();
            image.imageUrl = base + "files/ad/" + id + i + "/300x400.png";
            image.linkUrl = "/detail/" + id + "/" + i;
            bean.images.add(image);
        }
        return bean;
    }

    /**
     * The page on screen is the child whose left edge equals the pager's scroll offset; if no
     * child matches, the test fails.
     */
    static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no page in view");
    }

    static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        int[][] taps = {{0, MotionEvent.ACTION_DOWN}, {50, MotionEvent.ACTION_UP}, {150, MotionEvent.ACTION_DOWN}, {200, MotionEvent.ACTION_UP}};
        for (int[] tap : taps) {
            // Each up event reuses the down time of its own tap (its time minus 50), so the four
            // events make two 50 ms taps, starting at 0 and 150 ms, at the view's centre.
            long down = tap[1] == MotionEvent.ACTION_DOWN ? t + tap[0] : t + tap[0] - 50;
            view.dispatchTouchEvent(MotionEvent.obtain(down, t + tap[0], tap[1], x, y, 0));
        }
    }

    /**
     * Where the save action is expected to write: the external app dir, under the share path's
     * file name with .png appended.
     */
    static File saved(String url) {
        return new File(CachePaths.appExternalDir, new File(ShareUtil.toSharePath(url)).getName() + ".png");
    }

    @Test
    public void bigImagePagesZoomsSharesSavesAndOpensTheDetail() throws Exception {
        final JSBigImage bean = gallery("big");
        BigImageActivity activity = Robolectric.buildActivity(BigImageActivity.class,
                new Intent().putExtra("images", bean)).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        TextView position = activity.findViewById(R.id.text_position);
        // Index 1 from the bean opens the second page, which the label shows 1-based as 2/3.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", position.getText().toString());
        for (final JSBigImage.Image image : bean.images) {
            waitFor(() -> Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(image.imageUrl)));
        }

        ZoomableDraweeView page = (ZoomableDraweeView) currentPage(pager);
        doubleTap(page);
        // A double tap zooms to twice the size; 400 ms of looper time lets that settle before the
        // second double tap, which must return to unzoomed.
        assertEquals(2f, page.getScale(), 0.01f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        doubleTap(page);
        assertFalse(page.isZoomed());

        pager.setCurrentItem(2, false);
        assertEquals("3/3", position.getText().toString());
        final String current = bean.images.get(2).imageUrl;
        // no WeChat on this device: the image is fetched for it, then the app says WeChat is missing
        activity.findViewById(R.id.text_wechat).performClick();
        waitFor(() -> "请安装最新版微信".equals(ShadowToast.getTextOfLatestToast()));
        // The file fetched for sharing must equal the server's bytes exactly.
        assertArrayEquals(served(current), Files.readAllBytes(new File(ShareUtil.toSharePath(current)).toPath()));
        activity.findViewById(R.id.text_store).performClick();
        waitFor(() -> saved(current).isFile());
        assertArrayEquals(served(current), Files.readAllBytes(saved(current).toPath()));

        pager.setCurrentItem(0, false);
        final String first = bean.images.get(0).imageUrl;
        activity.findViewById(R.id.text_qq).performClick();
        // Sharing to QQ also fetches the image to its share path first.
        waitFor(() -> new File(ShareUtil.toSharePath(first)).isFile());
        // QQ's answer, handed back to the share listener
        waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.text_detail).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), detail.getComponent().getClassName());
        // The page in view is image 0, so its linkUrl /detail/big/0 is expected under the server
        // root.
        assertEquals(base + "detail/big/0", detail.getStringExtra("url"));
        activity.findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    /** The browser's menu shares (here: saves) and reports what is on screen, not what it opened with. */
    @Test
    public void galleryMenuHandsTheCurrentImageToShareAndThePostToReport() throws Exception {
        // Logs in over HTTP with a signed URL and saves the data object of the JSON answer, so the
        // browser runs with a saved login.
        String login = new SignedUrl(ApiConfig.LOGIN_URL).addParam("account", "wechat").addParam("code", "media").buildSignedUrl();
        try (InputStream in = new URL(login).openStream()) {
            JsonObject answer = new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
            UserPrefs.saveLogin(new Gson().fromJson(answer.get("data"), Login.class));
        }
        JSBigImage bean = gallery("post42");
        MediaBrowseActivity activity = Robolectric.buildActivity(MediaBrowseActivity.class,
                new Intent().putExtra("images_bean", bean)).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Moving to the third image lets the menu actions be checked against the page in view
        // rather than the opening index 1.
        pager.setCurrentItem(2, false);
        assertEquals("3/3", ((TextView) activity.findViewById(R.id.text_position)).getText().toString());

        activity.findViewById(R.id.btn_more).performClick();
        tapAction(ShadowDialog.getLatestDialog(), 0);
        final String current = bean.images.get(2).imageUrl;
        waitFor(() -> saved(current).isFile());
        assertArrayEquals(served(current), Files.readAllBytes(saved(current).toPath()));

        activity.findViewById(R.id.btn_more).performClick();
        tapAction(ShadowDialog.getLatestDialog(), 1);
        final Dialog report = ShadowDialog.getLatestDialog();
        report.findViewById(R.id.radio_ad).performClick();
        report.findViewById(R.id.btn_dialog_ok).performClick();
        @SuppressWarnings("unchecked")
        final List<Map<String, Object>> reports = (List<Map<String, Object>>) ApiServer.kept("reports");
        waitFor(() -> reports.stream().anyMatch(r -> "post42".equals(r.get("modular_id"))));
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Taps an entry of the share sheet's second row (save, report). */
    static void tapAction(Dialog sheet, int position) {
        RecyclerView row = sheet.findViewById(R.id.recycle_view_other);
        // Measuring and laying out the row by hand at 2000x300 makes the RecyclerView create
        // holders for its entries; without a layout, findViewHolderForAdapterPosition returns
        // null.
        row.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        row.layout(0, 0, 2000, 300);
        row.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image_icon).performClick();
    }
}
