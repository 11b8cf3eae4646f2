/*
 * Drives login from the 我的 tab through its phone, QQ and WeChat buttons, and checks that each ends
 * with a saved access token and a header reading 用户 plus the saved user id. Phone login refuses an
 * empty number and one starting 128 with a tips message and no texted code, then logs in with the
 * code texted to a valid number. QQ login is repeated after logout and must give back the same
 * user id. WeChat login first toasts that WeChat is missing; after a WeChat package is installed,
 * answers are fed back through WXEntryActivity, first a cancel and then a success code.
 */
package im.weshine.funny.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import im.weshine.funny.R;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.MainActivity;
import im.weshine.funny.wxapi.WXEntryActivity;

/** Phone, QQ and WeChat login from the 我的 tab, each saved and shown. */
@RunWith(DeviceRunner.class)
public class LoginTest extends LoginBase {

    /**
     * Polls until text_name has text, then requires a saved token, the name 用户 followed by the
     * saved user id, and no WeChat login button in the view tree, which is how the logged-in
     * header is told from the logged-out one.
     */
    static void assertShowsUser(MainActivity main) throws Exception {
        waitFor(() -> main.findViewById(R.id.text_name) != null && ((TextView) main.findViewById(R.id.text_name)).length() > 0);
        assertNotNull(UserPrefs.getAccessToken());
        assertEquals("用户" + UserPrefs.getUserId(), ((TextView) main.findViewById(R.id.text_name)).getText().toString());
        assertNull(main.findViewById(R.id.btn_login_wechat));
    }

    @Test
    public void phoneLoginRefusesBadNumbersAndLogsInWithTheTextedCode() throws Exception {
        MainActivity main = mineTab();
        main.findViewById(R.id.btn_login_phone).performClick();
        final View dialog = ((DialogFragment) shown(main, "phone_login")).getView();
        TextView tips = dialog.findViewById(R.id.text_tips);
        EditText phone = dialog.findViewById(R.id.edit_phone);
        // Each bad number must leave smsCode null, meaning no code was texted, and put the error
        // text in tips; tips is cleared first so that a message left from the previous pass cannot
        // satisfy the check.
        for (String bad : new String[]{"", "12812345678"}) {
            phone.setText(bad);
            tips.setText(null);
            assertNull(smsCode(bad, () -> dialog.findViewById(R.id.btn_sent_code).performClick()));
            assertEquals("手机号码错误", tips.getText().toString());
        }
        phone.setText("13812345678");
        String code = smsCode("13812345678", () -> dialog.findViewById(R.id.btn_sent_code).performClick());
        assertNotNull(code);
        // The send button turning into a countdown ending in s shows the code request went through
        // before the code is typed in.
        waitFor(() -> ((TextView) dialog.findViewById(R.id.btn_sent_code)).getText().toString().endsWith("s"));
        ((EditText) dialog.findViewById(R.id.edit_code)).setText(code);
        dialog.findViewById(R.id.btn_login_phone).performClick();
        assertShowsUser(main);
    }

    @Test
    public void qqLoginAnsweredByTheStandIn() throws Exception {
        MainActivity main = mineTab();
        main.findViewById(R.id.btn_login_qq).performClick();
        assertShowsUser(main);
        // the same QQ user signs in again: the same account
        String uid = UserPrefs.getUserId();
        UserPrefs.logout();
        MainActivity again = mineTab();
        again.findViewById(R.id.btn_login_qq).performClick();
        assertShowsUser(again);
        assertEquals(uid, UserPrefs.getUserId());
    }

    @Test
    public void wechatLoginWithoutWeChatSaysSoAndItsAnswerCompletesIt() throws Exception {
        MainActivity main = mineTab();
        final View wechat = main.findViewById(R.id.btn_login_wechat);
        wechat.performClick();
        // With no WeChat package on the device the click only toasts, and no answer is needed.
        waitFor(() -> "请安装最新版微信".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("请安装最新版微信", ShadowToast.getTextOfLatestToast());

        installWeChat();
        waitFor(wechat::isEnabled);
        wechat.performClick();
        // The button stays disabled while a login is pending, so its turning enabled again is what
        // shows that each answer reached the app's callback.
        assertTrue(!wechat.isEnabled());
        answer(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        waitFor(wechat::isEnabled);
        assertTrue("a cancelled WeChat login reaches the callback", wechat.isEnabled());
        // A cancelled answer must leave no token saved.
        assertNull(UserPrefs.getAccessToken());

        wechat.performClick();
        // nanoTime makes each success code distinct, so no code is reused across runs.
        answer(BaseResp.ErrCode.ERR_OK, "wx" + System.nanoTime());
        assertShowsUser(main);
    }

    /** The host's part: a WeChat app (signed as the SDK expects) on the device. */
    static void installWeChat() throws Exception {
        String cls;
        // ISO-8859-1 maps each byte to one char, so the class bytes survive as a string; the \A
        // delimiter makes next() return the whole stream.
        try (InputStream in = SendAuth.class.getResourceAsStream("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class")) {
            cls = new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next();
        }
        // Takes the first run of at least 500 hex digits beginning with 308 from those bytes, and
        // assertTrue fails the test if there is none; that run becomes the installed package's
        // signature.
        Matcher m = Pattern.compile("308[0-9a-f]{500,}").matcher(cls);
        assertTrue(m.find());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature(m.group())};
        // Registers com.tencent.mm with Robolectric's package manager so that lookups for WeChat
        // find it from now on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** WeChat's answer to the login, as WeChat hands it to the app's WXEntryActivity. */
    static void answer(int errCode, String code) throws Exception {
        // toBundle writes the response fields into the extras that WXEntryActivity will read back.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp", pkg = "com.tencent.mm";
        int sdk = 0x27000d01;
        // content, sdk and pkg go into their own extras and also into
        // com.tencent.mm.opensdk.channel.a.a.a, whose result is the checksum extra, so changing
        // one value means changing it in both places.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", sdk)
                .putExtra("_mmessage_appPackage", pkg).putExtra("_wxapi_command_type", resp.getType())
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdk, pkg));
        // create alone runs WXEntryActivity's onCreate with this intent, and that is all the
        // answer needs.
        Robolectric.buildActivity(WXEntryActivity.class, intent).create();
    }
}
