package im.weshine.funny.post;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.Login;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.net.SignedUrl;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The device's media store for the tests: real files under the app's files dir, listed by a media provider. */
public class DeviceMedia extends ContentProvider {
    static final List<Object[]> images = new ArrayList<>();
    static final List<Object[]> videos = new ArrayList<>();

    static void install() {
        images.clear();
        videos.clear();
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
    }

    static File file(String dir, String name) {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), dir);
        folder.mkdirs();
        return new File(folder, name);
    }

    /** An image ("png" or "gif") of w x h pixels, with its row in the media store. */
    static File image(String dir, String name, String format, int w, int h, long date) throws Exception {
        File f = file(dir, name);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, x < w / 2 ? 0xFF0000 : 0x0000FF);
        ImageIO.write(img, format, f);
        images.add(new Object[]{f.getPath(), "image/" + format, f.length(), w, h, date, 0});
        return f;
    }

    static File video(String dir, String name, long durationMs, long date) throws Exception {
        File f = file(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[2048]);
        }
        videos.add(new Object[]{f.getPath(), "video/mp4", f.length(), 320, 240, date, durationMs});
        return f;
    }

    /** Runs the main looper (and lets background work go on) until the condition holds, at most 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The device is on Wi-Fi (Robolectric's default network reads as none to the app). */
    static void online() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Logs in at the server as a WeChat user and keeps the login, as the app does after a login. */
    static void login(String who) throws Exception {
        String url = new SignedUrl(ApiConfig.LOGIN_URL).addParam("account", "wechat").addParam("code", who).buildSignedUrl();
        try (InputStream in = new URL(url).openStream()) {
            JsonObject answer = new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
            UserPrefs.saveLogin(new Gson().fromJson(answer.get("data"), Login.class));
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "mime_type", "_size", "width", "height", "date_added", "duration"});
        for (Object[] row : uri.getPath().contains("video") ? videos : images) {
            cursor.addRow(row);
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
