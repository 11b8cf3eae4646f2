/*
 * Checks the splash screen in three cases: no cached ad, a cached ad inside its time window, and
 * one outside it. It also provides the looper and started-activity helpers that the other shell
 * tests import. saveAd writes a small PNG into the cache and stores, through UserPrefs, an ad that
 * points at that image; the splash reads it when set up.
 */
package im.weshine.funny.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import im.weshine.funny.R;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.AdInfoL;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.MainActivity;
import im.weshine.funny.ui.activity.SplashActivity;
import im.weshine.funny.ui.activity.WebViewActivity;

/** The splash, with and without a cached ad, and the ad's time window. */
@RunWith(DeviceRunner.class)
public class SplashTest {

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that time, so
     * delayed posts fire without real waiting.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Intent nextStarted() {
        // Reads from the application's started-activity queue, where the splash's starts land;
        // each call removes the intent it returns.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void assertOpensMain(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The defaults are chosen to fail: a missing is_splash reads true and a missing tab reads
        // -1.
        assertFalse(intent.getBooleanExtra("is_splash", true));
        assertEquals(0, intent.getIntExtra("tab", -1));
    }

    static void saveAd(int openType, long start, long end) throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ad.png");
        // try-with-resources closes the stream, so the image file is complete before the ad refers
        // to it.
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AdInfoL ad = new AdInfoL();
        ad.setAdId("ad1");
        ad.setUrl("http://127.0.0.1:8783/ad/page");
        ad.setImgUrl(image.getPath());
        ad.setOpenType(openType);
        ad.setStartTime(start);
        ad.setEndTime(end);
        UserPrefs.saveAd(ad);
    }

    @Test
    public void noAdClosesAfterAboutASecondIntoMain() {
        UserPrefs.clearAd();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.GONE, splash.findViewById(R.id.text_time).getVisibility());
        // With no ad, the splash is still open at 600 ms and has finished by 1200 ms, which is
        // about a second.
        idle(600);
        assertFalse(splash.isFinishing());
        idle(600);
        assertTrue(splash.isFinishing());
        assertOpensMain(nextStarted());
    }

    @Test
    public void cachedAdCountsDownAndOpensItsUrlByType() throws Exception {
        long now = System.currentTimeMillis();
        // Types 1 to 3 share one window, from a minute ago to a minute ahead. Type 2 opens the URL
        // as a VIEW intent; the other two open it in WebViewActivity.
        for (int type = 1; type <= 3; type++) {
            saveAd(type, now - 60000, now + 60000);
            ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
            SplashActivity splash = controller.get();
            TextView time = splash.findViewById(R.id.text_time);
            assertEquals(View.VISIBLE, time.getVisibility());
            // The countdown starts at 4 s and reads 3 s after one second of looper time.
            assertEquals("跳过 4s", time.getText().toString());
            idle(1000);
            assertEquals("跳过 3s", time.getText().toString());
            splash.findViewById(R.id.image).performClick();
            Intent open = nextStarted(); // latest first: the ad's page opens over MainActivity
            if (type == 2) {
                assertEquals(Intent.ACTION_VIEW, open.getAction());
                assertEquals("http://127.0.0.1:8783/ad/page", open.getDataString());
            } else {
                assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
                assertEquals("http://127.0.0.1:8783/ad/page", open.getStringExtra("url"));
            }
            assertOpensMain(nextStarted());
            assertTrue(splash.isFinishing());
            // Each round's activity is destroyed before the next ad is saved.
            controller.pause().stop().destroy();
        }

        // skip
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The type-3 ad saved last is still inside its window, so the countdown shows and tapping
        // it skips the ad.
        splash.findViewById(R.id.text_time).performClick();
        assertTrue(splash.isFinishing());
        assertOpensMain(nextStarted());
    }

    @Test
    public void adOutsideItsWindowIsClearedAndNotShown() throws Exception {
        long now = System.currentTimeMillis();
        // One window lies wholly in the future and one ended a millisecond ago. In both cases the
        // ad id is cleared on setup, no countdown shows, and tapping the image does not close the
        // splash.
        long[][] windows = {{now + 60000, now + 120000}, {now - 120000, now - 1}};
        for (long[] window : windows) {
            saveAd(1, window[0], window[1]);
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertEquals(View.GONE, splash.findViewById(R.id.text_time).getVisibility());
            assertNull(UserPrefs.getAdId());
            splash.findViewById(R.id.image).performClick();
            assertFalse(splash.isFinishing());
        }
    }
}
