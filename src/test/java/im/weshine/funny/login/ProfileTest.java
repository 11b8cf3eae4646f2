/*
 * Checks the profile screen against the server. UserInfoActivity loads the nickname; then each
 * editor is opened from its row, driven, and its result handed back, after which the row text and
 * the server's stored user must show the new value, and for nickname and avatar UserPrefs too. The
 * nickname editor first refuses an empty name with a toast and stays open. A second test shows the
 * editors' loading dialog and counts the log lines marking frame starts over one second.
 */
package im.weshine.funny.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import im.weshine.funny.R;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.Login;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.setting.AvatarActivity;
import im.weshine.funny.ui.activity.setting.GenderActivity;
import im.weshine.funny.ui.activity.setting.IntroductionActivity;
import im.weshine.funny.ui.activity.setting.NickNameActivity;
import im.weshine.funny.ui.activity.setting.UserInfoActivity;

/** The profile loads from the server and each editor submits its field, which the profile then shows. */
@RunWith(DeviceRunner.class)
public class ProfileTest extends LoginBase {

    /** Opens the editor a profile row starts, lets {@code edit} act in it, and hands its answer back. */
    static <T extends Activity> T edit(UserInfoActivity info, int row, Class<T> editor, Act<T> edit) throws Exception {
        // The click starts the editor for a result; the editor is then built from the recorded
        // intent, so it gets the extras the profile sent.
        info.findViewById(row).performClick();
        ShadowActivity.IntentForResult request = shadowOf(info).getNextStartedActivityForResult();
        final T screen = Robolectric.buildActivity(editor, request.intent).setup().get();
        edit.on(screen);
        // Polls until the editor sets RESULT_OK, then feeds its result code and intent back to the
        // profile as if it had finished.
        waitFor(() -> shadowOf(screen).getResultCode() == Activity.RESULT_OK);
        shadowOf(info).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }

    /**
     * on may throw checked exceptions, which the java.util.function types do not allow, so editor
     * steps can call waitFor inside the lambda.
     */
    interface Act<T> {
        void on(T screen) throws Exception;
    }

    /**
     * The id must name a TextView in a; otherwise the cast or the null view fails the test.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void profileLoadsAndEachEditorSubmitsItsField() throws Exception {
        final Login login = serverLogin("profile");
        final UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        waitFor(() -> text(info, R.id.text_nickname).length() > 0);
        assertEquals("用户" + login.uid, text(info, R.id.text_nickname));

        edit(info, R.id.btn_change_nickname, NickNameActivity.class, s -> {
            ((EditText) s.findViewById(R.id.edit_name)).setText("");
            s.findViewById(R.id.btn_store).performClick();
            // The latest toast text is null until a toast is shown, so the wait ends at the first
            // toast.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(s.getString(R.string.name_can_not_null), ShadowToast.getTextOfLatestToast());
            // An empty name must not finish the editor, so the same screen then takes the valid
            // name.
            assertFalse(s.isFinishing());
            ((EditText) s.findViewById(R.id.edit_name)).setText("新名字");
            s.findViewById(R.id.btn_store).performClick();
        });
        assertEquals("新名字", text(info, R.id.text_nickname));
        assertEquals("新名字", serverUser().nickname);
        assertEquals("新名字", UserPrefs.getNickname());

        edit(info, R.id.btn_change_gender, GenderActivity.class,
                s -> s.findViewById(R.id.btn_girl).performClick());
        assertEquals(info.getString(R.string.girl), text(info, R.id.text_gender));
        // Choosing girl stores gender 2 on the server.
        assertEquals(2, serverUser().gender);

        edit(info, R.id.btn_change_synopsis, IntroductionActivity.class, s -> {
            ((EditText) s.findViewById(R.id.edit_content)).setText("爱看段子");
            s.findViewById(R.id.btn_store).performClick();
        });
        assertEquals("爱看段子", text(info, R.id.text_introduce));
        assertEquals("爱看段子", serverUser().introduction);

        edit(info, R.id.btn_change_avatar, AvatarActivity.class, s -> {
            s.findViewById(R.id.btn_more).performClick();
            s.findViewById(R.id.btn_album).performClick();
            Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
            Intent crop = shadowOf(s).getNextStartedActivityForResult().intent;
            assertEquals("com.android.camera.action.CROP", crop.getAction());
            // the crop app's part: it writes the cropped image where it was asked to and answers OK
            File out = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            Bitmap cropped = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            cropped.eraseColor(0xffcc3366);
            try (FileOutputStream o = new FileOutputStream(out)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, o);
            }
            shadowOf(s).receiveResult(crop, Activity.RESULT_OK, new Intent());
        });
        String avatar = serverUser().avatar;
        // The uploaded avatar's URL begins with the server's avatar path followed by the uid.
        assertTrue(avatar.startsWith(base + "files/avatar/" + login.uid));
        assertEquals(avatar, UserPrefs.getHeaderAvatar());
    }

    /** The editors' loading animation: one frame each 80 ms, each decoded by one thread. */
    @Test
    public void loadingDialogPlaysOneFrameEach80Ms() throws Exception {
        NickNameActivity screen = Robolectric.buildActivity(NickNameActivity.class).setup().get();
        screen.setDialogAllowed(false);
        screen.showDialog();
        // Advances one second of main-looper time; the sleep then gives the decoding threads time
        // to log their frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Thread.sleep(500);
        // frames at 0, 80, ... 960 ms
        assertEquals(13, ShadowLog.getLogs().stream().filter(l -> l.msg.contains("start+++")).count());
    }
}
