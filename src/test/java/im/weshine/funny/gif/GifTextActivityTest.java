/*
 * Drives GifTextActivity under Robolectric. The first test long-presses the GIF view and expects
 * the caption dialog but no picker. The second writes a three-frame source GIF and picks it
 * through the activity's ACTION_PICK intent. It then has an empty caption refused, types one and
 * saves. Decoding the output checks frame count, size, delay and that only a horizontal band
 * changed. Finally it picks a content uri and checks the GIF stream is read off the main thread.
 */
package im.weshine.funny.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.funny.R;
import im.weshine.funny.share.gif.GifDecoder;
import im.weshine.funny.share.gif.GifEncoder;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.GifTextActivity;
import im.weshine.funny.util.CachePaths;
import im.weshine.funny.util.ThreadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A picked GIF, a caption typed in the input dialog, saved as one GIF with the caption on every frame. */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifTextActivityTest {
    private static final int W = 240, H = 120;
    /**
     * One solid colour per source frame, so a pixel far from its frame's colour can only come from
     * the caption.
     */
    private static final int[] COLORS = {0xFF1E3C8C, 0xFF1E8C3C, 0xFF505050};

    /**
     * Idles the main looper and sleeps 10 ms, up to 500 times (about five seconds), then fails if
     * the condition is still false.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void longPressOnTheGifOpensOnlyTheCaptionDialog() {
        GifTextActivity activity = Robolectric.buildActivity(GifTextActivity.class).setup().get();
        View gifView = activity.findViewById(R.id.image_gif);
        long down = SystemClock.uptimeMillis();
        gifView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Idling past the long-press timeout lets the pending long press fire before ACTION_UP, so
        // the release does not count as a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        gifView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("input_dialog_gif_text"));
        // No activity for result was started, so the long press did not also open the picker as a
        // click would.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void captionIsDrawnOnEveryFrameOfTheSavedGif() throws Exception {
        // the device: storage mounted and writable, and a GIF of three plain frames, 80 ms each
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CachePaths.refreshDirs();
        List<Bitmap> source = new ArrayList<>();
        for (int color : COLORS) {
            Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            b.eraseColor(color);
            source.add(b);
        }
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.gif");
        final boolean[] saved = new boolean[1];
        // The source is written to the app's cache dir and later given to the activity as a file
        // uri.
        new GifEncoder(80, ThreadUtils.getExecutor()).save(source, picked.getPath(), p -> saved[0] = true);
        await(() -> saved[0]);

        GifTextActivity activity = Robolectric.buildActivity(GifTextActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        SimpleDraweeView gifView = activity.findViewById(R.id.image_gif);
        gifView.performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/gif", pick.getType());
        // receiveResult delivers the pick as if the user chose the file; a controller on the view
        // shows it was loaded for display.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertNotNull(gifView.getController());

        // an empty caption is refused: the dialog stays open
        TextView caption = activity.findViewById(R.id.text_show);
        caption.performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("input_dialog_gif_text") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("input_dialog_gif_text");
        await(() -> dialog.getView() != null);
        // The edit box is still empty here, so OK must leave the dialog added.
        dialog.getView().findViewById(R.id.btn_dialog_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isAdded());
        ((EditText) dialog.getView().findViewById(R.id.edit_content)).setText("HELLO");
        dialog.getView().findViewById(R.id.btn_dialog_ok).performClick();
        // The second OK copies the text into the caption view at once, with no looper idle needed.
        assertEquals("HELLO", caption.getText().toString());

        activity.findViewById(R.id.btn_download).performClick();
        // The "ok" toast marks the end of the save, after which temp.gif in appExternalDir is
        // decoded.
        await(() -> "ok".equals(ShadowToast.getTextOfLatestToast()));
        GifDecoder decoder = new GifDecoder();
        try (InputStream in = new FileInputStream(CachePaths.appExternalDir + "/temp.gif")) {
            decoder.read(in);
        }
        assertEquals(3, decoder.getFrameCount());
        for (int f = 0; f < 3; f++) {
            Bitmap frame = decoder.getFrame(f);
            assertEquals(W, frame.getWidth());
            assertEquals(H, frame.getHeight());
            assertEquals(80, decoder.getFrameDelay(f));
            int changed = 0;
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    // d is the summed blue, green and red difference from the frame's source
                    // colour; above 60 counts as a caption pixel.
                    int a = frame.getPixel(x, y), b = COLORS[f], d = 0;
                    for (int s = 0; s <= 16; s += 8) d += Math.abs((a >> s & 0xFF) - (b >> s & 0xFF));
                    if (d > 60) {
                        // Any changed pixel must lie in rows 40 to 89, a band across the middle of
                        // the 120-pixel frame.
                        assertTrue("frame " + f + " changed outside the caption at " + x + "," + y, y >= 40 && y < 90);
                        changed++;
                    }
                }
            }
            // More than 100 changed pixels on each frame shows the caption was drawn on every
            // frame, not only the first.
            assertTrue("caption pixels on frame " + f + ": " + changed, changed > 100);
        }

        // a picker's content uri with no file path: the GIF is read through the content resolver,
        // off the main thread
        Uri content = Uri.parse("content://media/external/images/media/7");
        // Holds the thread that last read the stream, so it can be compared with the main thread.
        Thread[] reader = new Thread[1];
        // The shadow resolver serves the picked file for this uri; the three-argument read is
        // overridden to note its caller.
        shadowOf(activity.getContentResolver()).registerInputStream(content, new FileInputStream(picked) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                reader[0] = Thread.currentThread();
                return super.read(b, off, len);
            }
        });
        gifView.performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(content));
        File temp = new File(CachePaths.appExternalDir + "/temp.gif");
        // The earlier output is deleted first, so its reappearance proves this second save wrote
        // it.
        assertTrue(temp.delete());
        activity.findViewById(R.id.btn_download).performClick();
        await(temp::exists);
        // The content uri's stream was read by a thread other than the main looper's.
        assertNotSame(Looper.getMainLooper().getThread(), reader[0]);
    }
}
