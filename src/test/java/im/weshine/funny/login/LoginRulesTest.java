/*
 * Saves a login that expires a minute ahead and a user profile through UserPrefs, and checks that
 * the token, id, nickname and avatar getters return them. It then logs out and checks that token
 * and user id read back null and that the PushAgent log holds the alias removal for uid 42. Last,
 * it re-saves the same login with an expiry one second in the past and checks that no token is
 * returned.
 */
package im.weshine.funny.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.Login;
import im.weshine.funny.bean.UserInfo;
import im.weshine.funny.start.DeviceRunner;

/** The saved login: read back while it lasts, gone when expired, cleared with its push alias on logout. */
@RunWith(DeviceRunner.class)
public class LoginRulesTest {

    @Test
    public void loginIsReadBackUntilItExpiresAndLogoutClearsItAndItsAlias() {
        Login login = new Login();
        login.uid = "42";
        login.token = "tok";
        // expired counts seconds, so the millisecond clock is divided by 1000; adding 60 keeps the
        // token valid for the whole test.
        login.expired = System.currentTimeMillis() / 1000 + 60;
        UserPrefs.saveLogin(login);
        UserInfo info = new UserInfo();
        info.userId = "42";
        info.nickname = "阿四";
        info.avatar = "http://127.0.0.1/a.png";
        info.introduction = "hi";
        info.gender = 2;
        UserPrefs.saveUserInfo(info);
        assertEquals("tok", UserPrefs.getAccessToken());
        assertEquals("42", UserPrefs.getUserId());
        assertEquals("阿四", UserPrefs.getNickname());
        assertEquals("http://127.0.0.1/a.png", UserPrefs.getHeaderAvatar());

        UserPrefs.logout();
        assertNull(UserPrefs.getAccessToken());
        assertNull(UserPrefs.getUserId());
        boolean removed = false;
        // The alias removal is seen only through log lines tagged PushAgent; the |= keeps the flag
        // set once any entry matches.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushAgent")) {
            removed |= item.msg.equals("remove alias uid=42");
        }
        assertTrue("the alias added at login is removed at logout", removed);

        // Reusing the same object with a past expiry shows that expiry alone, not logout, makes
        // the token unreadable.
        login.expired = System.currentTimeMillis() / 1000 - 1;
        UserPrefs.saveLogin(login);
        assertNull(UserPrefs.getAccessToken());
    }
}
