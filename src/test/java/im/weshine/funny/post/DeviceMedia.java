/*
 * Stands in for the device in the post tests. A ContentProvider registered under the media
 * authority answers every query from two static row lists, and helpers write real files into the
 * app's files directory and add matching rows. Tests call install before adding media, then online
 * and login to reach the test server as a signed-in user. waitFor pumps the main looper while
 * background work finishes, and object checks what the server stored.
 */
package im.weshine.funny.post;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import im.weshine.funny.TestServer;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.Login;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.net.SignedUrl;

/** The device's part for these tests: its media store (real files listed by a media provider), its network, a login. */
public class DeviceMedia extends ContentProvider {
    /**
     * Each row holds, in the cursor's column order, the path, MIME type, size, width, height, date
     * added and duration; the lists are static and keep their rows until install clears them.
     */
    static final List<Object[]> images = new ArrayList<>(), videos = new ArrayList<>();

    static void install() {
        images.clear();
        videos.clear();
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
    }

    static File file(String dir, String name) {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), dir + "/" + name);
        f.getParentFile().mkdirs();
        return f;
    }

    static File image(String dir, String name, String format, int w, int h, long date) throws Exception {
        File f = file(dir, name);
        // ImageIO writes a genuine all-black picture in the given format, so the app can decode
        // it; the size is read only after writing.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, f);
        images.add(new Object[]{f.getPath(), "image/" + format, f.length(), w, h, date, 0});
        return f;
    }

    static File video(String dir, String name, long durationMs, long date) throws Exception {
        File f = file(dir, name);
        // Video files are 2048 zero bytes, not a playable video; the 320 by 240 size and the
        // duration exist only in the row.
        Files.write(f.toPath(), new byte[2048]);
        videos.add(new Object[]{f.getPath(), "video/mp4", f.length(), 320, 240, date, durationMs});
        return f;
    }

    /** Runs the main looper, letting background work go on, until the condition holds (at most 10 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of 20 ms idle plus 20 ms sleep, and the sleep lets background threads
        // run between rounds. It returns without failing when the condition never holds, leaving
        // the check to the caller. It idles once more so that work posted in the last round runs.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Starts the server and puts the device on Wi-Fi (Robolectric's default network reads as none to the app). */
    static String online() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return TestServer.start();
    }

    /** Logs in as a WeChat user and keeps the login, as the app does. */
    static void login(String who) throws Exception {
        // The login request is signed by SignedUrl with account wechat and the given code; the
        // answer's data member becomes the saved Login.
        String url = new SignedUrl(ApiConfig.LOGIN_URL).addParam("account", "wechat").addParam("code", who).buildSignedUrl();
        try (InputStream in = new URL(url).openStream()) {
            JsonObject answer = new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
            UserPrefs.saveLogin(new Gson().fromJson(answer.get("data"), Login.class));
        }
    }

    /** Size of an uploaded object on the server, -1 when it has none under that key. */
    static long object(String key) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + "example-img/" + key).openConnection();
        // Any non-200 answer gives -1, so callers can wait for an object whose size is above zero.
        return c.getResponseCode() == 200 ? c.getContentLengthLong() : -1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "mime_type", "_size", "width", "height", "date_added", "duration"});
        // Projection, selection and order are ignored: a URI whose path contains video gets all
        // video rows, any other gets all image rows, in the order they were added.
        for (Object[] row : uri.getPath().contains("video") ? videos : images) cursor.addRow(row);
        return cursor;
    }

    /**
     * Only query is served; onCreate reports success and the write operations change nothing.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
