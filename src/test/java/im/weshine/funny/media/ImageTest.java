package im.weshine.funny.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;

import im.weshine.funny.R;
import im.weshine.funny.TestServer;
import im.weshine.funny.bean.JSBigImage;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.WebViewActivity;
import im.weshine.funny.ui.activity.image.BigImageActivity;
import im.weshine.funny.ui.custom.frescozoom.zoomable.ZoomableDraweeView;

/** J14: the image viewers, paging through images loaded from the server. */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the image is in Fresco's memory cache (it was fetched and decoded). */
    static boolean loaded(String url) {
        for (int i = 0; i < 200; i++) {
            if (Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(url))) {
                return true;
            }
            idle(50);
            SystemClock.sleep(0);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    static JSBigImage gallery(String base, String id, int index) {
        JSBigImage bean = new JSBigImage();
        bean.galleryId = id;
        bean.index = index;
        bean.images = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            JSBigImage.Image image = bean.new Image();
            image.imageUrl = base + "files/ad/" + id + "p" + i + "/300x400.png";
            image.linkUrl = "/detail/" + id + "/" + i;
            bean.images.add(image);
        }
        return bean;
    }

    static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        throw new AssertionError("no page in view");
    }

    static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void bigImagePagesZoomsAndOpensTheDetail() {
        String base = TestServer.start();
        JSBigImage bean = gallery(base, "big", 1);
        BigImageActivity activity = Robolectric.buildActivity(BigImageActivity.class,
                new Intent().putExtra("images", bean)).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        TextView position = (TextView) activity.findViewById(R.id.text_position);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", position.getText().toString());
        for (JSBigImage.Image image : bean.images) {
            assertTrue(image.imageUrl, loaded(image.imageUrl));
        }

        ZoomableDraweeView page = (ZoomableDraweeView) currentPage(pager);
        doubleTap(page);
        assertEquals(2f, page.getScale(), 0.01f);
        idle(400);
        doubleTap(page);
        assertFalse(page.isZoomed());

        pager.setCurrentItem(2);
        assertEquals("3/3", position.getText().toString());
        activity.findViewById(R.id.text_detail).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(base + "detail/big/2", detail.getStringExtra("url"));
    }
}
