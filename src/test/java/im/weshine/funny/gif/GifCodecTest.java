package im.weshine.funny.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import im.weshine.funny.share.gif.GifDecoder;
import im.weshine.funny.share.gif.GifEncoder;
import im.weshine.funny.start.DeviceRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifCodecTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Saves the frames through the parallel encoder and decodes the file again. */
    private GifDecoder roundTrip(List<Bitmap> frames, int delayMs) throws Exception {
        ExecutorService executor = Executors.newFixedThreadPool(3);
        final String[] saved = new String[1];
        String path = new File(tmp.getRoot(), "out.gif").getPath();
        new GifEncoder(delayMs, executor).save(frames, path, p -> saved[0] = p);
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
        return decoder;
    }

    @Test
    public void framesSizeAndDelaysComeBackExactly() throws Exception {
        // few colours per frame (exact palette); the noisy frame fills the LZW table several times
        Random random = new Random(7);
        int[] palette = new int[256];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = 0xFF000000 | random.nextInt(0xFFFFFF);
        }
        int w = 97, h = 61;
        List<int[]> inputs = new ArrayList<>();
        List<Bitmap> frames = new ArrayList<>();
        for (int f = 0; f < 4; f++) {
            int[] px = new int[w * h];
            for (int i = 0; i < px.length; i++) {
                int x = i % w, y = i / w;
                px[i] = f == 3 ? palette[random.nextInt(256)]
                        : (x / 10 + y / 10 + f) % 2 == 0 ? 0xFFFF0000 >>> (f * 8) | 0xFF000000 : 0xFF000000 | f * 40;
            }
            inputs.add(px);
            frames.add(Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888));
        }
        GifDecoder decoder = roundTrip(frames, 70);

        assertEquals(4, decoder.getFrameCount());
        for (int f = 0; f < 4; f++) {
            Bitmap out = decoder.getFrame(f);
            assertEquals(w, out.getWidth());
            assertEquals(h, out.getHeight());
            assertEquals(70, decoder.getFrameDelay(f));
            int[] px = new int[w * h];
            out.getPixels(px, 0, w, 0, 0, w, h);
            for (int i = 0; i < px.length; i++) {
                assertEquals("frame " + f + " pixel " + i, inputs.get(f)[i], px[i]);
            }
        }
        assertTrue(decoder.getFrame().sameAs(decoder.getFrame(0)));
    }

    @Test
    public void aFrameOfManyColoursIsQuantisedCloseToItsColours() throws Exception {
        int w = 128, h = 64;
        int[] in = new int[w * h];
        for (int i = 0; i < in.length; i++) {
            int x = i % w, y = i / w;
            in[i] = 0xFF000000 | (x * 2) << 16 | (y * 4) << 8 | (x + y);
        }
        List<Bitmap> frames = new ArrayList<>();
        frames.add(Bitmap.createBitmap(in, w, h, Bitmap.Config.ARGB_8888));
        GifDecoder decoder = roundTrip(frames, 100);

        assertEquals(1, decoder.getFrameCount());
        Bitmap out = decoder.getFrame();
        assertNotNull(out);
        int[] px = new int[w * h];
        out.getPixels(px, 0, w, 0, 0, w, h);
        long error = 0;
        for (int i = 0; i < px.length; i++) {
            for (int shift = 0; shift <= 16; shift += 8) {
                error += Math.abs((px[i] >> shift & 0xFF) - (in[i] >> shift & 0xFF));
            }
        }
        assertTrue("mean channel error " + error / (3.0 * px.length), error < 3L * px.length * 8);
    }
}
