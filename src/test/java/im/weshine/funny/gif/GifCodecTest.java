/*
 * Tests GifEncoder and GifDecoder together with Robolectric's native graphics. One test encodes
 * five 97×61 frames on its own three-thread pool, decodes the file and compares sizes, delays and
 * pixels. The other saves a GIF on the app's shared pool while a task blocks one of its threads.
 * Both poll for the save callback and idle the main looper between polls so that work posted there
 * can run.
 */
package im.weshine.funny.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.share.gif.GifDecoder;
import im.weshine.funny.share.gif.GifEncoder;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.util.ThreadUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifCodecTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Saves the frames through the parallel encoder, decodes the file and checks size and delays. */
    private GifDecoder roundTrip(List<int[]> frames, int w, int h, int delayMs) throws Exception {
        List<Bitmap> bitmaps = new ArrayList<>();
        for (int[] px : frames) bitmaps.add(Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888));
        // Three threads for the encoder; the pool is shut down only after the save callback or the
        // timeout.
        ExecutorService executor = Executors.newFixedThreadPool(3);
        // One-element array so the lambda can store the saved path; it stays null until the
        // callback runs.
        final String[] saved = new String[1];
        String path = new File(tmp.getRoot(), "out.gif").getPath();
        new GifEncoder(delayMs, executor).save(bitmaps, path, p -> saved[0] = p);
        // Up to 1000 passes of 10 ms, about ten seconds, ending early once the path is set.
        for (int i = 0; i < 1000 && saved[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        executor.shutdown();
        assertEquals(path, saved[0]);
        GifDecoder decoder = new GifDecoder();
        try (InputStream in = new FileInputStream(path)) {
            decoder.read(in);
        }
        // Every decoded frame must keep the source width and height and the 70 ms delay given to
        // the encoder.
        assertEquals(frames.size(), decoder.getFrameCount());
        for (int f = 0; f < frames.size(); f++) {
            assertEquals(w, decoder.getFrame(f).getWidth());
            assertEquals(h, decoder.getFrame(f).getHeight());
            assertEquals(delayMs, decoder.getFrameDelay(f));
        }
        return decoder;
    }

    /**
     * Copies a bitmap's ARGB pixels into one array row by row, with the stride equal to the width.
     */
    private static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    @Test
    public void framesComeBackWithTheirSizeDelayAndColours() throws Exception {
        // checkers of two colours; noise of 256 colours, which fills the LZW table several times;
        // a gradient of thousands of colours, which is quantised
        Random random = new Random(7);
        int w = 97, h = 61;
        List<int[]> frames = new ArrayList<>();
        for (int f = 0; f < 5; f++) {
            int[] px = new int[w * h];
            for (int i = 0; i < px.length; i++) {
                int x = i % w, y = i / w;
                // Frames 0 to 2 are 10-pixel checkers. Cells where x/10 + y/10 + f is even get
                // 0xFF shifted by f bytes and the rest get f*40, so frame 1 is 0xFF00FF00 or
                // 0xFF000028. Frame 3 is a random 0..255 times 0x010203. Frame 4 is a gradient of
                // red x*2 (up to 192), green y*4 (up to 240) and blue x+y (up to 156).
                px[i] = 0xFF000000 | (f == 4 ? (x * 2) << 16 | (y * 4) << 8 | (x + y)
                        : f == 3 ? random.nextInt(256) * 0x010203
                        : (x / 10 + y / 10 + f) % 2 == 0 ? 0xFF << (f * 8) : f * 40);
            }
            frames.add(px);
        }
        GifDecoder decoder = roundTrip(frames, w, h, 70);
        // Frames 0 to 3 use at most 256 colours, which a GIF palette holds exactly, so every pixel
        // must match.
        for (int f = 0; f < 4; f++) {
            int[] out = pixels(decoder.getFrame(f));
            for (int i = 0; i < out.length; i++) assertEquals("frame " + f + " pixel " + i, frames.get(f)[i], out[i]);
        }
        // getFrame() with no index must equal frame 0 after read.
        assertTrue(decoder.getFrame().sameAs(decoder.getFrame(0)));
        int[] in = frames.get(4), out = pixels(decoder.getFrame(4));
        long error = 0;
        for (int i = 0; i < out.length; i++) {
            // Adds the absolute differences of blue, green and red (shifts 0, 8 and 16); alpha is
            // left out.
            for (int s = 0; s <= 16; s += 8) error += Math.abs((out[i] >> s & 0xFF) - (in[i] >> s & 0xFF));
        }
        // The gradient frame is quantised, so it only needs a mean error below 8 per channel: the
        // total stays under 3 × pixels × 8.
        assertTrue("mean channel error " + error / (3.0 * out.length), error < 3L * out.length * 8);
    }

    /** On the app's own pool a GIF is saved while a slow task, such as a video download, still runs. */
    @Test
    public void theAppsPoolSavesAGifWhileASlowTaskRuns() throws Exception {
        // The latch keeps one pool thread blocked for up to 20 s while the GIF is saved.
        final CountDownLatch slow = new CountDownLatch(1);
        ThreadUtils.execute(new BackgroundTask() {
            @Override
            protected void doWork() {
                try {
                    slow.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        });
        final String[] saved = new String[1];
        String path = new File(tmp.getRoot(), "pool.gif").getPath();
        // A single blank 4×4 frame keeps the encoding trivial, so the test only measures whether
        // the pool has room for it.
        new GifEncoder(50, ThreadUtils.getExecutor()).save(Collections.singletonList(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)), path, p -> saved[0] = p);
        // About 5 s of polling, well short of the latch's 20 s, so a save queued behind the
        // blocked task leaves the path null.
        for (int i = 0; i < 500 && saved[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Released before the assertion, so the blocked thread ends even when the check fails.
        slow.countDown();
        assertEquals(path, saved[0]);
    }
}
