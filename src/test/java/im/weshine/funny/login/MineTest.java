/*
 * Checks the 我的 tab logged out and logged in. Logged out, it shows the QQ button and the
 * favourites row opens the login dialog; logged in through serverLogin, it shows 用户 plus the uid
 * and the server's post count. Each menu row opens its web page, activity or market link, and the
 * recommend row opens the share-app dialog. The avatar test picks an image, answers the crop with
 * an 8x8 bitmap, waits for the uploaded URL to be saved, then reopens the tab and samples the
 * centre pixel of the drawn header for the cropped colour.
 */
package im.weshine.funny.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import im.weshine.funny.R;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.Login;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.MainActivity;
import im.weshine.funny.ui.activity.setting.SettingActivity;
import im.weshine.funny.ui.activity.setting.UserInfoActivity;
import im.weshine.funny.ui.dialog.LoginDialog;
import im.weshine.funny.ui.dialog.ShareAppDialog;
import im.weshine.funny.ui.mine.MineFragment;

/** The 我的 tab logged out and in: header, counts from the server, menu rows, share app, avatar. */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineTest extends LoginBase {

    /**
     * Clicks the row inside every MineFragment the activity holds, then reads the next started
     * intent. For WebViewActivity it returns the url extra, for any other component that
     * component's class name, and with no component the intent's data string, so one string
     * comparison fits all three kinds of row.
     */
    static String opened(MainActivity main, int row) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) f.getView().findViewById(row).performClick();
        }
        Intent next = started(main);
        return next.getComponent() != null && next.getComponent().getClassName().endsWith("WebViewActivity")
                ? next.getStringExtra("url") : next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
    }

    @Test
    public void loggedOutAsksForLoginLoggedInShowsTheUserAndOpensEachRow() throws Exception {
        MainActivity out = mineTab();
        assertNotNull(out.findViewById(R.id.btn_login_qq));
        out.findViewById(R.id.btn_my_collect).performClick();
        // Logged out, a row that needs a user opens the dialog tagged login instead of its page.
        assertTrue(shown(out, "login") instanceof LoginDialog);

        Login login = serverLogin("mine");
        final MainActivity main = mineTab();
        // The nickname arrives only after the server answers, so the header is polled before it is
        // read.
        waitFor(() -> ((TextView) main.findViewById(R.id.text_name)).length() > 0);
        assertEquals("用户" + login.uid, ((TextView) main.findViewById(R.id.text_name)).getText().toString());
        assertEquals(String.valueOf(serverUser().postNum), ((TextView) main.findViewById(R.id.text_post_num)).getText().toString());
        assertEquals("用户" + login.uid, UserPrefs.getNickname());

        assertEquals(ApiConfig.USER_POSTS_URL + login.uid, opened(main, R.id.btn_post));
        assertEquals(ApiConfig.FOLLOW_LIST_URL + login.uid, opened(main, R.id.btn_follow));
        assertEquals(ApiConfig.FANS_LIST_URL + login.uid, opened(main, R.id.btn_fans));
        // Favourites and comments use fixed URLs with no uid appended, unlike the three rows
        // above.
        assertEquals(ApiConfig.FAVORITES_URL, opened(main, R.id.btn_my_collect));
        assertEquals(ApiConfig.MY_COMMENT_URL, opened(main, R.id.btn_my_comment));
        assertEquals(SettingActivity.class.getName(), opened(main, R.id.btn_setting));
        assertEquals(UserInfoActivity.class.getName(), opened(main, R.id.btn_change_me));
        assertEquals("market://details?id=im.weshine.funny", opened(main, R.id.btn_mark));
        main.findViewById(R.id.btn_recommend).performClick();
        assertTrue(shown(main, "share_app") instanceof ShareAppDialog);
    }

    @Test
    public void avatarTapPicksCropsUploadsAndShowsInTheHeader() throws Exception {
        serverLogin("mine-avatar");
        final MainActivity main = mineTab();
        main.findViewById(R.id.image_head).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the picker with a media URI; the app then starts the crop request that is read
        // next.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // the crop app's answer (the host's part): the cropped image as return-data
        Bitmap cropped = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // A solid colour lets the later pixel check find the image however the header scales it.
        cropped.eraseColor(0xff3366cc);
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // The saved avatar moves under the server's files/avatar/ path only once the upload has
        // been answered, so this wait marks the upload's end.
        waitFor(() -> String.valueOf(UserPrefs.getHeaderAvatar()).startsWith(base + "files/avatar/"));
        assertEquals(serverUser().avatar, UserPrefs.getHeaderAvatar());
        // the tab opened again shows the uploaded JPEG, fetched from the server, in its header
        final View head = mineTab().findViewById(R.id.image_head);
        waitFor(() -> {
            Bitmap shown = Bitmap.createBitmap(head.getWidth(), head.getHeight(), Bitmap.Config.ARGB_8888);
            head.draw(new Canvas(shown));
            // Holds once the centre pixel is opaque and its channel differences from 0x33, 0x66
            // and 0xcc add up to less than 24, leaving room for JPEG loss; for example 0x35, 0x63,
            // 0xcf gives 2+3+3 = 8 and passes.
            int c = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
            return Color.alpha(c) == 255 && Math.abs(Color.red(c) - 0x33) + Math.abs(Color.green(c) - 0x66) + Math.abs(Color.blue(c) - 0xcc) < 24;
        });
    }
}
