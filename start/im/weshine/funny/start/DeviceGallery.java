package im.weshine.funny.start;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

/**
 * The device's media store for the start: the photos and videos of the folder that
 * -Dfunny.gallery names, listed as a phone's gallery lists its own (path, type, size, width,
 * height, date, and a video's length).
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
