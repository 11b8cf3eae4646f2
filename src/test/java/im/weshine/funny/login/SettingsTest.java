/*
 * Logs in, writes a 300 KB file into the cache directory, and checks that the settings screen
 * shows CacheManager's size, clears it to 0K and deletes the file. It then checks that the QQ
 * fans, About and Feedback rows open their web URLs, and that logout clears the token and user id,
 * hides its own button and toasts the logout tips. A second test checks About's version line,
 * order link and back button, and that Feedback has its four input fields and a submit button.
 */
package im.weshine.funny.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import im.weshine.funny.R;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.cache.CacheManager;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.setting.AboutActivity;
import im.weshine.funny.ui.activity.setting.FeedbackActivity;
import im.weshine.funny.ui.activity.setting.SettingActivity;
import im.weshine.funny.util.DeviceUtil;

/** Settings (cache, pages, logout), About and Feedback. */
@RunWith(DeviceRunner.class)
public class SettingsTest extends LoginBase {

    @Test
    public void cacheSizeClearsPagesOpenAndLogoutClearsTheUser() throws Exception {
        serverLogin("settings");
        File junk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "junk.bin");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            // 300 KB ensures the size label cannot read 0K before the clear.
            out.write(new byte[300 * 1024]);
        }
        final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        final TextView size = settings.findViewById(R.id.text_cache_size);
        assertEquals(CacheManager.getCacheSize(), size.getText().toString());
        assertFalse("0K".equals(size.getText().toString()));
        settings.findViewById(R.id.btn_clear_cache).performClick();
        waitFor(() -> "0K".equals(size.getText().toString()));
        assertEquals("0K", size.getText().toString());
        assertFalse(junk.exists());

        // rows and urls are parallel arrays: the row at index i must open urls[i] as its url
        // extra.
        int[] rows = {R.id.btn_qq_fans, R.id.btn_about_weshine, R.id.btn_feedback};
        String[] urls = {ApiConfig.qqFansUrl, ApiConfig.ABOUT_URL, ApiConfig.FEEDBACK_URL};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            assertEquals(urls[i], started(settings).getStringExtra("url"));
        }

        View logout = settings.findViewById(R.id.btn_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        assertNull(UserPrefs.getAccessToken());
        assertNull(UserPrefs.getUserId());
        // The logout button hides itself once the user is cleared.
        assertEquals(View.GONE, logout.getVisibility());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(settings.getString(R.string.logout_tips), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersionAndFeedbackItsForm() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version line must end with a space and the app's version name, whatever text comes
        // before them.
        assertTrue(((TextView) about.findViewById(R.id.text_version_name)).getText().toString().endsWith(" " + DeviceUtil.getAppVersionName()));
        about.findViewById(R.id.btn_order).performClick();
        assertNotNull(started(about).getStringExtra("url"));
        about.findViewById(R.id.btn_back).performClick();
        assertTrue(about.isFinishing());

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        for (int id : new int[]{R.id.edit_name, R.id.edit_phone, R.id.edit_email, R.id.edit_feedback}) {
            assertTrue(feedback.findViewById(id) instanceof EditText);
        }
        assertNotNull(feedback.findViewById(R.id.btn_submit));
    }
}
