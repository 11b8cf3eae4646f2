package im.weshine.funny.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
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
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifTextActivityTest {

    private static final int W = 160, H = 100;
    private static final int[] COLORS = {0xFF1E3C8C, 0xFF1E8C3C, 0xFF505050};

    private static void settle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void captionIsDrawnOnEveryFrameOfTheSavedGif() throws Exception {
        // the device: storage mounted and writable, the app's folder known
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CachePaths.refreshDirs();

        // a GIF on the device: three plain frames, 80 ms each
        List<Bitmap> source = new ArrayList<>();
        for (int color : COLORS) {
            Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            b.eraseColor(color);
            source.add(b);
        }
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.gif");
        final boolean[] done = new boolean[1];
        new GifEncoder(80, ThreadUtils.getExecutor()).save(source, picked.getPath(), p -> done[0] = true);
        for (int i = 0; i < 500 && !done[0]; i++) {
            settle(10);
        }

        GifTextActivity activity = Robolectric.buildActivity(GifTextActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        SimpleDraweeView gifView = activity.findViewById(R.id.image_gif);
        gifView.performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/gif", pick.getType());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertNotNull(gifView.getController());

        // an empty caption is refused: the dialog stays open
        TextView caption = activity.findViewById(R.id.text_show);
        caption.performClick();
        settle(50);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("input_dialog_gif_text");
        dialog.getView().findViewById(R.id.btn_dialog_ok).performClick();
        settle(50);
        assertTrue(dialog.isAdded());
        ((EditText) dialog.getView().findViewById(R.id.edit_content)).setText("HELLO WORLD");
        dialog.getView().findViewById(R.id.btn_dialog_ok).performClick();
        settle(50);
        assertEquals("HELLO WORLD", caption.getText().toString());

        ShadowToast.reset();
        activity.findViewById(R.id.btn_download).performClick();
        for (int i = 0; i < 500 && !"ok".equals(ShadowToast.getTextOfLatestToast()); i++) {
            settle(10);
        }
        assertEquals("ok", ShadowToast.getTextOfLatestToast());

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
                    boolean inCaption = y >= 40 && y < 40 + 40;
                    if (distance(frame.getPixel(x, y), COLORS[f]) > 60) {
                        assertTrue("frame " + f + " changed outside the caption at " + x + "," + y, inCaption);
                        changed++;
                    }
                }
            }
            assertTrue("caption pixels on frame " + f + ": " + changed, changed > 100);
        }
    }

    private static int distance(int a, int b) {
        int d = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            d += Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF));
        }
        return d;
    }
}
