/*
 * Tests UploadDialog by acting as its listener. upload shows the dialog in a PostActivity, gives
 * it a list of gallery beans and returns its view, and the listener callbacks record the outcome.
 * Each test waits for result or error, then checks the JSON list handed back and the objects
 * stored on the test server. For broken media it checks that the upload still finishes, and the
 * last test cancels partway through.
 */
package im.weshine.funny.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import im.weshine.funny.R;
import im.weshine.funny.bean.CustomGalleryBean;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.PostActivity;
import im.weshine.funny.ui.dialog.UploadDialog;

/** UploadDialog puts each file in turn (a GIF with its first frame, a video with its cover), shows progress, hands back the list. */
@RunWith(DeviceRunner.class)
public class UploadDialogTest implements UploadDialog.UploadListener {
    /**
     * Set by the dialog's callbacks; the tests poll result and error through DeviceMedia.waitFor.
     */
    String result;
    boolean error, cancel;

    @Override public void onError() { error = true; }
    @Override public void onComplete(String result) { this.result = result; }
    @Override public void onCancel() { cancel = true; }

    /**
     * name and path are both the file path; mediaId follows the tests' own use: 0 for a still
     * image, 1 for a GIF, 2 for a video.
     */
    static CustomGalleryBean bean(File f, int mediaId, long duration) {
        CustomGalleryBean bean = new CustomGalleryBean();
        bean.name = bean.path = f.getPath();
        bean.mediaId = mediaId;
        bean.fileSize = (int) f.length();
        bean.duration = duration;
        return bean;
    }

    /** The dialog's view once it is shown, uploading the list. */
    View upload(CustomGalleryBean... beans) {
        PostActivity host = Robolectric.buildActivity(PostActivity.class).setup().get();
        UploadDialog dialog = new UploadDialog();
        dialog.setListener(this);
        // Shown under the tag PostTest looks up, then given the list before pending transactions
        // run, so the view exists when it is returned.
        dialog.show(host.getSupportFragmentManager(), "show_upload_progress");
        dialog.setGalleryList(new ArrayList<>(Arrays.asList(beans)));
        host.getSupportFragmentManager().executePendingTransactions();
        return dialog.getView();
    }

    @Test
    public void uploadsEachFileWithThumbnailsAndHandsBackTheList() throws Exception {
        DeviceMedia.online();
        File gif = DeviceMedia.image("up", "b.gif", "gif", 10, 4, 2);
        File mp4 = DeviceMedia.video("up", "v.mp4", 7000, 3);
        // A frame at time 1 gives the video a cover image to upload as its thumbnail.
        ShadowMediaMetadataRetriever.addFrame(mp4.getPath(), 1, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        View view = upload(bean(gif, 1, 0), bean(mp4, 2, 7000));
        // The first of two uploads is reported right after showing.
        assertEquals("稍等, 正在拼命上传中1/2", ((TextView) view.findViewById(R.id.text_progress)).getText().toString());
        DeviceMedia.waitFor(() -> result != null || error);

        assertEquals(100, ((ProgressBar) view.findViewById(R.id.progress_bar)).getProgress());
        JSONArray uploaded = new JSONArray(result);
        assertEquals(2, uploaded.length());
        JSONObject animated = uploaded.getJSONObject(0), video = uploaded.getJSONObject(1);
        assertTrue(animated.getString("path").matches("image/\\w+\\.gif"));
        // Width, height and frame count come back as strings: 10, 4 and 1 for the single-frame GIF
        // that ImageIO wrote.
        assertEquals("10", animated.getString("width"));
        assertEquals("4", animated.getString("height"));
        assertEquals("1", animated.getString("frames"));
        assertTrue(video.getString("path").matches("video/\\w+\\.mp4"));
        // 7000 ms is reported as 7 seconds.
        assertEquals("7", video.getString("duration"));
        assertEquals(gif.length(), DeviceMedia.object(animated.getString("path")));
        assertEquals(mp4.length(), DeviceMedia.object(video.getString("path")));
        // Thumbnails can land after the list is handed back, so the test waits until both have a
        // size above zero.
        DeviceMedia.waitFor(() -> DeviceMedia.object(animated.getString("thumbnail")) > 0 && DeviceMedia.object(video.getString("thumbnail")) > 0);
        assertTrue(DeviceMedia.object(animated.getString("thumbnail")) > 0);
        assertTrue(DeviceMedia.object(video.getString("thumbnail")) > 0);
    }

    @Test
    public void imageThatDoesNotDecodeIsUploadedWithoutItsSize() throws Exception {
        DeviceMedia.online();
        // as on a device, a file that is no picture decodes to no bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File png = DeviceMedia.file("up", "torn.png");
        Files.write(png.toPath(), "not a picture".getBytes());
        upload(bean(png, 0, 0));
        DeviceMedia.waitFor(() -> result != null || error);
        JSONObject uploaded = new JSONArray(result).getJSONObject(0);
        // A file that fails to decode is still uploaded, with width 0.
        assertEquals("0", uploaded.getString("width"));
        assertEquals(png.length(), DeviceMedia.object(uploaded.getString("path")));
    }

    @Test
    public void videoTheRetrieverCannotOpenIsUploadedWithoutCrashing() throws Exception {
        DeviceMedia.online();
        File mp4 = DeviceMedia.video("up", "torn.mp4", 3000, 5);
        // The retriever throws for this file, as setDataSource does for a file it cannot open.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(mp4.getPath()), new IllegalArgumentException("setDataSource failed"));
        List<Throwable> crashes = new ArrayList<>();
        // Collects exceptions left uncaught on any thread, so a crash in background work shows up
        // in the list.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        upload(bean(mp4, 2, 3000));
        DeviceMedia.waitFor(() -> result != null || error);
        assertEquals(mp4.length(), DeviceMedia.object(new JSONArray(result).getJSONObject(0).getString("path")));
        // Comparing with an empty list prints any crash in the failure message.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void cancelStopsTheUpload() throws Exception {
        DeviceMedia.online();
        File png = DeviceMedia.image("up", "c.png", "png", 8, 6, 1);
        View view = upload(bean(png, 0, 0), bean(png, 0, 0));
        // cancelled while the first of the two is on its way
        view.findViewById(R.id.btn_cancel).performClick();
        // Waits 1.5 s after cancelling so that any callback still pending would have arrived.
        long end = System.currentTimeMillis() + 1500;
        DeviceMedia.waitFor(() -> System.currentTimeMillis() > end);
        assertTrue(cancel);
        assertNull(result);
        // Cancelling must also dismiss the dialog, detaching its view.
        assertFalse(view.isAttachedToWindow());
    }
}
