package im.weshine.funny.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import im.weshine.funny.R;
import im.weshine.funny.TestServer;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.Login;
import im.weshine.funny.bean.UserInfo;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.net.SignedUrl;
import im.weshine.funny.ui.activity.MainActivity;

/** What the login tests share: the server, waiting, and the server's view of the user. */
abstract class LoginBase {
    String base;

    @Before
    public void device() {
        base = TestServer.start();
        UserPrefs.logout();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Logs in at the server as a WeChat user and keeps the login, as the app does after a login. */
    static Login serverLogin(String who) throws Exception {
        Login login = new Gson().fromJson(get(new SignedUrl(ApiConfig.LOGIN_URL).addParam("account", "wechat").addParam("code", who).buildSignedUrl()), Login.class);
        UserPrefs.saveLogin(login);
        return login;
    }

    /** The user as the server holds it now. */
    static UserInfo serverUser() throws Exception {
        return new Gson().fromJson(get(new SignedUrl(ApiConfig.USER_INFO_URL).addParam("token", UserPrefs.getAccessToken())
                .addParam("uid", UserPrefs.getUserId()).buildSignedUrl()), UserInfo.class);
    }

    private static JsonObject get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject().getAsJsonObject("data");
        }
    }

    /** Runs {@code send} and returns the SMS code the server then texts to {@code phone} (read from its log). */
    static String smsCode(String phone, Runnable send) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        System.setProperty("funny.api.quiet", "false");
        final Pattern p = Pattern.compile("SMS to " + phone + ": \\S+ (\\d+)");
        try {
            send.run();
            waitFor(() -> p.matcher(out.toString("UTF-8")).find());
        } finally {
            System.setProperty("funny.api.quiet", "true");
            System.setOut(old);
        }
        Matcher m = p.matcher(out.toString("UTF-8"));
        return m.find() ? m.group(1) : null;
    }

    /** The app as a user opens it: the main screen, then the 我的 tab. */
    static MainActivity mineTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectTab(1);
        waitFor(() -> main.findViewById(R.id.btn_setting) != null);
        return main;
    }

    /** The activity the given one started last. */
    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static Fragment shown(FragmentActivity activity, String tag) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
