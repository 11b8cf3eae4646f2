/*
 * Tests launch MainActivity against TestServer and wait for the push-token report, the splash ad
 * and the update prompt. The server data file named by the funny.api.data system property is read
 * before each test and written back after, so tests can edit it to change what the server answers.
 * await first advances the main looper's clock, then polls in real time, idling the looper, until
 * a condition holds.
 */
package im.weshine.funny.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import apiserver.ApiServer;
import im.weshine.funny.TestServer;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.Login;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.MainActivity;
import im.weshine.funny.ui.dialog.UpdateDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** The requests MainActivity makes at start (push token, splash ad, update check), against the stand-in. */
@RunWith(DeviceRunner.class)
public class StartupRequestsTest {
    private File data;
    private String original;

    @Before
    public void start() throws Exception {
        TestServer.start();
        // The file named by the system property funny.api.data; its content is kept so restoreData
        // can undo a test's edits.
        data = new File(System.getProperty("funny.api.data"));
        original = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
    }

    @After
    public void restoreData() throws Exception {
        // Restored even when a test fails, so the edits never reach the next test.
        Files.write(data.toPath(), original.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper (5 s of its clock first: the ad request is delayed) until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Five seconds of looper clock let the delayed ad request fire.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        // Up to 100 polls of 50 ms, about 5 s of real time, let background requests finish while
        // the looper runs what they post; the final assert fails if the condition never held.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void reportsThePushTokenWithTheUid() throws Exception {
        // nanoTime makes the token unique, so the server's kept map cannot already hold it from an
        // earlier launch.
        UserPrefs.setPushToken("device-" + System.nanoTime());
        Login login = new Login();
        login.uid = "42";
        login.token = "t";
        login.expired = System.currentTimeMillis() / 1000 + 100;
        UserPrefs.saveLogin(login);
        launch();
        // The server's kept "push" map is keyed by token and holds the uid; it is read inside the
        // condition, so it is polled live.
        final Map<?, ?> kept = (Map<?, ?>) ApiServer.kept("push");
        await(() -> "42".equals(kept.get(UserPrefs.getPushToken())));
    }

    @Test
    public void keepsTheUnexpiredAdWithTheEarliestStartAndItsImage() throws Exception {
        launch();
        // Waits until ad 101 is stored and its image file is non-empty.
        await(() -> "101".equals(UserPrefs.getAdId()) && new File(UserPrefs.getAd().getImgUrl()).length() > 0);
        File image = new File(UserPrefs.getAd().getImgUrl());
        assertTrue(image.getPath(), image.getPath().endsWith("/101"));
        // The stored image must match, byte for byte, what the server serves at that ad's image
        // path.
        try (InputStream in = new URL(ApiConfig.BASE + "files/ad/101/720x1280.png").openStream()) {
            assertArrayEquals(HttpRequestTest.read(in), Files.readAllBytes(image.toPath()));
        }

        // Deleting every "ad = " line leaves the server with no ad, and the next launch clears the
        // stored ad id.
        Files.write(data.toPath(), original.replaceAll("(?m)^ad = .*$", "").getBytes(StandardCharsets.UTF_8));
        launch();
        await(() -> UserPrefs.getAdId() == null);
    }

    @Test
    public void offersANewerVersionOnly() throws Exception {
        final MainActivity newer = launch();
        await(() -> newer.getSupportFragmentManager().findFragmentByTag("update_dialog") != null);
        assertTrue(newer.getSupportFragmentManager().findFragmentByTag("update_dialog") instanceof UpdateDialog);

        // With the served version code lowered from 2 to 1, no update dialog should appear.
        Files.write(data.toPath(), original.replace("version.code = 2", "version.code = 1").getBytes(StandardCharsets.UTF_8));
        final MainActivity same = launch();
        // There is no condition to wait for when checking for an absence, so a fixed real-time
        // wait and one idle stand in for await.
        Thread.sleep(1000);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(same.getSupportFragmentManager().findFragmentByTag("update_dialog"));
    }
}
