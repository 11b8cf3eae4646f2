/*
 * Stores the signed-in user's profile, login token and its expiry, search history, one cached ad,
 * the app version code and a device uuid as key-value pairs in one private preferences file. Reads
 * go through the shared prefs object, and all writes go through one shared static editor, so edits
 * staged by one method are flushed by whichever apply or commit runs next. The single-value
 * setters use apply, which writes to disk asynchronously; the bulk save and clear methods use
 * commit, which writes synchronously. saveLogin also registers the user id as a push alias and as
 * the statistics user id, and logout undoes both before it clears the account keys.
 */
package im.weshine.funny.ad;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.stat.StatConfig;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import im.weshine.funny.GifApplication;
import im.weshine.funny.bean.AdInfoL;
import im.weshine.funny.bean.Login;
import im.weshine.funny.bean.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class UserPrefs {

    private static final GifApplication app = GifApplication.getInstance();
    private static final SharedPreferences prefs = app.getSharedPreferences("im.funny.preference.xml", Context.MODE_PRIVATE);
    /**
     * One editor shared by every write method; a put or remove staged here stays pending until the
     * next apply or commit from any method.
     */
    private static final SharedPreferences.Editor editor = prefs.edit();

    /**
     * apply returns at once and writes to disk later, so a crash right after this call can lose
     * the value; the in-memory prefs already see it.
     */
    private static void saveString(String key, String value) {
        editor.putString(key, value);
        editor.apply();
    }

    private static void saveInt(String key, int value) {
        editor.putInt(key, value);
        editor.apply();
    }

    public static String getNickname() {
        return prefs.getString("user_nickname", null);
    }

    public static void setNickname(String nickname) {
        saveString("user_nickname", nickname);
    }

    public static String getHeaderAvatar() {
        return prefs.getString("user_header_avatar", null);
    }

    public static void setHeaderAvatar(String headerAvatar) {
        saveString("user_header_avatar", headerAvatar);
    }

    public static void setLocalHeadAvatar(String headerAvatar) {
        saveString("local_head_avatar", headerAvatar);
    }

    public static String getUserId() {
        return prefs.getString("user_id", null);
    }

    /**
     * Expiry is stored in seconds, so the clock is cut to seconds before comparing: with
     * expires_in 1000, now 1000 returns the token and now 1001 returns null. With no login saved,
     * the default expiry 0 gives null.
     */
    public static String getAccessToken() {
        long now = System.currentTimeMillis() / 1000;
        if (getExpiresIn() >= now)
            return prefs.getString("user_access_token", null);
        else
            return null;
    }

    public static long getExpiresIn() {
        return prefs.getLong("expires_in", 0);
    }

    /**
     * Returns -1 rather than 0 when the key is absent, so a caller can tell a missing expiry from
     * one stored as 0.
     */
    public static long getExpiresInOrMinusOne() {
        return prefs.getLong("expires_in", -1);
    }

    public static String getPushToken() {
        return prefs.getString("umeng_push_token", null);
    }

    public static void setPushToken(String deviceToken) {
        saveString("umeng_push_token", deviceToken);
    }

    public static String getIntroduce() {
        return prefs.getString("user_introduce", null);
    }

    public static void setIntroduce(String introduce) {
        saveString("user_introduce", introduce);
    }

    public static int getGender() {
        return prefs.getInt("user_gender", 0);
    }

    public static void setGender(int gender) {
        saveInt("user_gender", gender);
    }

    /**
     * Writes every profile field in one commit; user_id here overwrites the id that saveLogin
     * stored.
     */
    public static void saveUserInfo(UserInfo userInfo) {
        editor.putString("user_nickname", userInfo.nickname);
        editor.putString("user_id", userInfo.userId);
        editor.putString("user_header_avatar", userInfo.avatar);
        editor.putString("user_weibo", userInfo.weibo);
        editor.putString("user_wechat", userInfo.wechat);
        editor.putString("user_email", userInfo.email);
        editor.putString("user_introduce", userInfo.introduction);
        editor.putInt("user_gender", userInfo.gender);
        editor.putLong("register_time", userInfo.regTime);
        editor.commit();
    }

    /**
     * The three puts are only staged; they become visible through prefs when commit runs at the
     * end, after the push alias and statistics id are set.
     */
    public static void saveLogin(Login login) {
        editor.putString("user_access_token", login.token);
        editor.putString("user_id", login.uid);
        editor.putLong("expires_in", login.expired);

        // An exclusive alias of type "uid" binds this device to the user id; the callback result
        // is ignored.
        PushAgent.getInstance(GifApplication.getInstance()).addExclusiveAlias(login.uid, "uid", new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean success, String message) {
            }
        });
        StatConfig.setCustomUserId(GifApplication.getInstance(), login.uid);
        editor.commit();
    }

    /**
     * Removes the alias under type "uid" using the id still stored, so this must run before the id
     * is removed below. Ad data, search history, uuid and push token survive logout.
     */
    public static void logout() {
        PushAgent.getInstance(GifApplication.getInstance()).removeAlias(getUserId(), "uid", new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean success, String message) {
            }
        });
        StatConfig.setCustomUserId(GifApplication.getInstance(), "");
        editor.remove("user_header_avatar");
        editor.remove("user_nickname");
        editor.remove("user_id");
        editor.remove("user_phone");
        editor.remove("expires_in");
        editor.remove("local_head_avatar");
        editor.remove("user_access_token");
        editor.remove("user_introduce");
        editor.remove("user_gender");
        editor.remove("register_time");
        // user_weibo, user_wechat and user_email written by saveUserInfo are not in this removal
        // list and stay stored.
        editor.commit();
    }

    /**
     * Reads slots user_search_history_0, _1, … and stops at the first missing slot or at count.
     * Example: count 10 with slots 0 to 2 stored returns three keywords.
     */
    public static List<String> getSearchHistory(int count) {
        List<String> history = new ArrayList<>();
        String keyword = null;
        for (int index = 0; index < count; index++) {
            keyword = prefs.getString("user_search_history_" + index, null);
            if (keyword == null) {
                break;
            } else {
                history.add(keyword);
            }
        }
        return history;
    }

    /**
     * Keeps slot i equal to history item i for i below historyCount. Example: 3 items and
     * historyCount 5 put slots 0 to 2 and remove slots 3 and 4; items at index historyCount or
     * above are not written.
     */
    public static void saveSearchHistory(List<String> history, int historyCount) {
        if (history != null && !history.isEmpty()) {
            int size = history.size();
            for (int i = 0; i < historyCount; i++) {
                SharedPreferences.Editor removed = null;
                if (i < size) {
                    editor.putString("user_search_history_" + i, history.get(i));
                } else {
                    removed = editor.remove("user_search_history_" + i);
                    if (removed == null) {
                        break;
                    }
                }
            }
            editor.commit();
        } else {
            // A null or empty history removes all historyCount slots, so getSearchHistory then
            // returns an empty list.
            for (int i = 0; i < historyCount; i++) {
                SharedPreferences.Editor removed = editor.remove("user_search_history_" + i);
                if (removed == null) {
                    break;
                }
            }
            editor.commit();
        }
    }

    /**
     * A null ad changes nothing, and any ad stored earlier is kept.
     */
    public static void saveAd(AdInfoL adInfoL) {
        if (adInfoL == null) {
            return;
        }

        editor.putString("ad_id", adInfoL.getAdId());
        editor.putString("ad_name", adInfoL.getAdName());
        editor.putString("ad_url", adInfoL.getUrl());
        editor.putString("ad_image", adInfoL.getImgUrl());
        editor.putLong("ad_start_time", adInfoL.getStartTime());
        editor.putLong("ad_end_time", adInfoL.getEndTime());
        editor.putInt("ad_open_type", adInfoL.getOpenType());
        editor.putLong("ad_last_modify", adInfoL.getLastModify());
        editor.commit();
    }

    public static void clearAd() {
        editor.remove("ad_id");
        editor.remove("ad_name");
        editor.remove("ad_url");
        editor.remove("ad_image");
        editor.remove("ad_start_time");
        editor.remove("ad_end_time");
        editor.remove("ad_open_type");
        editor.remove("ad_last_modify");
        editor.commit();
    }

    /**
     * Always returns a new object, even when nothing is stored; then the id, name and URLs are
     * null, the times are 0 and the open type is -1.
     */
    public static AdInfoL getAd() {
        AdInfoL adInfoL = new AdInfoL();
        adInfoL.setAdId(prefs.getString("ad_id", null));
        adInfoL.setAdName(prefs.getString("ad_name", null));
        adInfoL.setUrl(prefs.getString("ad_url", null));
        adInfoL.setImgUrl(prefs.getString("ad_image", null));
        adInfoL.setOpenType(prefs.getInt("ad_open_type", -1));
        adInfoL.setStartTime(prefs.getLong("ad_start_time", 0));
        adInfoL.setEndTime(prefs.getLong("ad_end_time", 0));
        adInfoL.setLastModify(prefs.getLong("ad_last_modify", 0));
        return adInfoL;
    }

    public static String getAdId() {
        return prefs.getString("ad_id", null);
    }

    public static long getAdLastModify() {
        return prefs.getLong("ad_last_modify", 0);
    }

    public static void setAppVersionCode(int versionCode) {
        saveInt("app_version_code", versionCode);
    }

    public static int getAppVersionCode() {
        return prefs.getInt("app_version_code", 0);
    }

    public static void setUuid(String uuid) {
        saveString("sp_uuid", uuid);
    }

    public static String getUuid() {
        return prefs.getString("sp_uuid", null);
    }

}
