package im.weshine.funny.start;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The device's media store for the start: the photos and videos of the folder that
 * -Dfunny.gallery names, listed as a phone's gallery lists its own (path, type, size, width,
 * height, date, and a video's length); each video's first frame is what the device decodes for it.
 */
public class DeviceGallery extends ContentProvider {

    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.DATE_ADDED, MediaStore.Video.VideoColumns.DURATION};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean videos = uri.getPath().contains("/video/");
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        File[] files = new File(System.getProperty("funny.gallery", "")).listFiles();
        if (files == null) {
            return cursor;
        }
        Arrays.sort(files);
        long id = 1;
        for (File file : files) {
            String name = file.getName().toLowerCase();
            String mime = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".gif") ? "image/gif"
                    : name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : null;
            if (mime == null || mime.startsWith("video") != videos) {
                continue;
            }
            int width = 0;
            int height = 0;
            long duration = 0;
            if (videos) {
                ShadowMediaPlayer.MediaInfo info = Start.probe(DataSource.toDataSource(file.getPath()));
                duration = info == null ? 0 : info.duration;
                int[] size = videoSize(file);
                width = size[0];
                height = size[1];
                // The frame a device decodes for getFrameAtTime(): a plain image of the video's size
                // (Robolectric hands out the frame kept at 1 us for that call).
                Bitmap frame = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.DKGRAY);
                ShadowMediaMetadataRetriever.addFrame(file.getPath(), 1, frame);
            } else {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), bounds);
                width = bounds.outWidth;
                height = bounds.outHeight;
            }
            cursor.addRow(new Object[]{id++, file.getPath(), mime, file.length(), width, height,
                    file.lastModified() / 1000, duration});
        }
        return cursor;
    }

    /** The width and height of the mp4's video track (its track header's 16.16 fixed-point size). */
    private static int[] videoSize(File file) {
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            String text = new String(data, StandardCharsets.ISO_8859_1);
            ByteBuffer header = ByteBuffer.wrap(data);
            for (int at = text.indexOf("tkhd"); at >= 0; at = text.indexOf("tkhd", at + 4)) {
                if (header.getInt(at + 80) != 0) {
                    return new int[]{header.getInt(at + 80) >> 16, header.getInt(at + 84) >> 16};
                }
            }
        } catch (IOException e) {
            // unreadable: no size
        }
        return new int[2];
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
