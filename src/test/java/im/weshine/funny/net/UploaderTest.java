/*
 * Tests Uploader against the local test server. upload writes seeded random bytes to a temp file
 * and hands it to Uploader with a Handler on the main looper. It pumps the looper until an ending
 * code arrives, then reads the object back from the server and compares it byte for byte. The
 * handler's messages become a list of codes, with progress folded into the 1000 range, which the
 * tests check for completion and progress. The bitmap test repeats the network setup and records
 * the raw message codes only.
 */
package im.weshine.funny.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import im.weshine.funny.GifApplication;
import im.weshine.funny.TestServer;
import im.weshine.funny.start.DeviceRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Uploader puts a small file, resumes a large one, and the server serves each back. */
@RunWith(DeviceRunner.class)
public class UploaderTest {

    /** Uploads a file of this size under key; returns the handler's message codes and the object served back. */
    static List<Integer> upload(int size, String key, byte[][] served) throws Exception {
        TestServer.start();
        ConnectivityManager cm = (ConnectivityManager) GifApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable: the same size always produces the
        // same bytes.
        new Random(size).nextBytes(bytes);
        File file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), bytes);
        final List<Integer> codes = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Code 120 carries a progress value, stored as 1000 plus it so it cannot clash
                // with status codes: progress 37 becomes 1037 and full progress 1100, while 110
                // and -1 are kept as they come.
                codes.add(msg.what == 120 ? 1000 + msg.getData().getInt("progress") : msg.what);
            }
        };
        new Uploader().uploadFile(file.getPath(), key, handler);
        // Polls at most 600 times 50 ms, about 30 s, stopping once 110 or -1 is recorded; idling
        // the main looper is what delivers the posted messages to the handler.
        for (int i = 0; i < 600 && !codes.contains(110) && !codes.contains(-1); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // served is an out-parameter so a caller can inspect the returned bytes; the object is
        // read from the server's example-img path under the same key.
        try (InputStream in = new URL(ApiConfig.BASE + "example-img/" + key).openStream()) {
            served[0] = HttpRequestTest.read(in);
        }
        assertArrayEquals(bytes, served[0]);
        return codes;
    }

    @Test
    public void putsASmallFile() throws Exception {
        List<Integer> codes = upload(30 * 1024, "image/small.gif", new byte[1][]);
        // The final code must be 110, so nothing arrives after it, and 1100 shows that progress
        // reached 100.
        assertEquals(Integer.valueOf(110), codes.get(codes.size() - 1));
        assertTrue(codes.toString(), codes.contains(1100));
    }

    @Test
    public void resumesAFileOverTenMegabytes() throws Exception {
        // 10 MiB plus 5000 bytes, that is 10,490,760 bytes, just past ten megabytes.
        List<Integer> codes = upload(10 * 1024 * 1024 + 5000, "video/large.mp4", new byte[1][]);
        assertEquals(Integer.valueOf(110), codes.get(codes.size() - 1));
        assertTrue(codes.toString(), codes.size() > 20 && codes.contains(1100)); // progress part by part
    }

    @Test
    public void aBitmapUploadTellsItsHandlerItIsDone() throws Exception {
        TestServer.start();
        ConnectivityManager cm = (ConnectivityManager) GifApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final List<Integer> codes = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.what);
            }
        };
        new Uploader().uploadBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "thumbnail/bitmap.png", handler);
        // Waits at most 200 times 50 ms but stops at the first message of any kind; the assertion
        // then demands that it was 110 and alone.
        for (int i = 0; i < 200 && codes.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Collections.singletonList(110), codes);
    }
}
