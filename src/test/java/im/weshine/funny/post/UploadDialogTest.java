package im.weshine.funny.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import im.weshine.funny.R;
import im.weshine.funny.TestServer;
import im.weshine.funny.bean.CustomGalleryBean;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.PostActivity;
import im.weshine.funny.ui.dialog.UploadDialog;

/** J24: UploadDialog puts each file in turn (a GIF with its first frame, a video with its cover), shows progress, hands back the list. */
@RunWith(DeviceRunner.class)
public class UploadDialogTest {

    static CustomGalleryBean bean(File f, int mediaId, int w, int h, long duration) {
        CustomGalleryBean bean = new CustomGalleryBean();
        bean.name = bean.path = f.getPath();
        bean.mediaId = mediaId;
        bean.mediaType = (int) f.length();
        bean.rotation = w;
        bean.width = h;
        bean.size = duration;
        return bean;
    }

    /** Bytes of an uploaded object, or null when the server has none under that key. */
    static byte[] object(String base, String key) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "example-img/" + key).openConnection();
        if (c.getResponseCode() != 200) return null;
        try (InputStream in = c.getInputStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    static class Listener implements UploadDialog.UploadListener {
        String result;
        boolean error, cancel;

        @Override public void onError() { error = true; }
        @Override public void onComplete(String result) { this.result = result; }
        @Override public void onCancel() { cancel = true; }
    }

    @Test
    public void uploadsEachFileWithThumbnailsAndHandsBackTheList() throws Exception {
        String base = TestServer.start();
        DeviceMedia.online();
        File png = DeviceMedia.image("up", "a.png", "png", 8, 6, 1);
        File gif = DeviceMedia.image("up", "b.gif", "gif", 10, 4, 2);
        File mp4 = DeviceMedia.video("up", "v.mp4", 7000, 3);
        ShadowMediaMetadataRetriever.addFrame(mp4.getPath(), 1, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        ArrayList<CustomGalleryBean> list = new ArrayList<>();
        list.add(bean(png, 0, 8, 6, 0));
        list.add(bean(gif, 1, 10, 4, 0));
        list.add(bean(mp4, 2, 320, 240, 7000));

        PostActivity host = Robolectric.buildActivity(PostActivity.class).setup().get();
        UploadDialog dialog = new UploadDialog();
        Listener listener = new Listener();
        dialog.setListener(listener);
        dialog.show(host.getSupportFragmentManager(), "show_upload_progress");
        dialog.setGalleryList(list);
        host.getSupportFragmentManager().executePendingTransactions();
        assertEquals("稍等, 正在拼命上传中1/3", ((TextView) dialog.getView().findViewById(R.id.text_progress)).getText().toString());
        ProgressBar bar = (ProgressBar) dialog.getView().findViewById(R.id.progress_bar);
        DeviceMedia.waitFor(() -> listener.result != null || listener.error);

        assertFalse(listener.error);
        assertEquals(100, bar.getProgress());
        JSONArray uploaded = new JSONArray(listener.result);
        assertEquals(3, uploaded.length());
        JSONObject image = uploaded.getJSONObject(0), animated = uploaded.getJSONObject(1), video = uploaded.getJSONObject(2);
        assertTrue(image.getString("path").matches("image/\\w+\\.png"));
        assertEquals("8", image.getString("width"));
        assertEquals("6", image.getString("height"));
        assertEquals(String.valueOf(png.length()), image.getString("file_size"));
        assertTrue(animated.getString("path").matches("image/\\w+\\.gif"));
        assertEquals("gif", animated.getString("type"));
        assertEquals("1", animated.getString("frames"));
        assertTrue(video.getString("path").matches("video/\\w+\\.mp4"));
        assertEquals("7", video.getString("duration"));
        // the files and both thumbnails are on the server
        for (int i = 0; i < 3; i++) {
            assertEquals(new File(list.get(i).name).length(), object(base, uploaded.getJSONObject(i).getString("path")).length);
        }
        DeviceMedia.waitFor(() -> object(base, animated.getString("thumbnail")) != null && object(base, video.getString("thumbnail")) != null);
        assertNotNull(object(base, animated.getString("thumbnail")));
        assertNotNull(object(base, video.getString("thumbnail")));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void cancelStopsTheUpload() throws Exception {
        TestServer.start();
        DeviceMedia.online();
        ArrayList<CustomGalleryBean> list = new ArrayList<>();
        list.add(bean(DeviceMedia.image("up", "c.png", "png", 8, 6, 1), 0, 8, 6, 0));
        list.add(bean(DeviceMedia.image("up", "d.png", "png", 8, 6, 1), 0, 8, 6, 0));
        PostActivity host = Robolectric.buildActivity(PostActivity.class).setup().get();
        UploadDialog dialog = new UploadDialog();
        Listener listener = new Listener();
        dialog.setListener(listener);
        dialog.show(host.getSupportFragmentManager(), "show_upload_progress");
        dialog.setGalleryList(list);
        host.getSupportFragmentManager().executePendingTransactions();

        // cancelled while the first of the two is on its way
        dialog.getView().findViewById(R.id.btn_cancel).performClick();
        long end = System.currentTimeMillis() + 1500;
        DeviceMedia.waitFor(() -> System.currentTimeMillis() > end);
        assertTrue(listener.cancel);
        assertEquals(null, listener.result);
        assertFalse(dialog.isAdded());
    }
}
