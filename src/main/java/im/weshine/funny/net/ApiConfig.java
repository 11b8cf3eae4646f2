package im.weshine.funny.net;

/**
 * Every backend and page address the app uses, all built on one base URL.
 * The base comes from the system property {@code funny.api.base} (default http://127.0.0.1:8780/,
 * always ending with '/'). No constant holds a '?': {@link SignedUrl} adds the query.
 * Each page's path is no prefix of another's.
 */
public class ApiConfig {

    public static final String BASE = base();

    private static String base() {
        String b = System.getProperty("funny.api.base", "http://127.0.0.1:8780/");
        return b.endsWith("/") ? b : b + "/";
    }

    /** The base without its trailing '/', for callers that append "/path". */
    public static String getBaseUrl() {
        return BASE.substring(0, BASE.length() - 1);
    }

    // Backend API
    public static final String LOGIN_URL = BASE + "api/login";
    /** Sends the SMS login code (param phone). */
    public static final String SMS_CODE_URL = BASE + "api/sms";
    public static final String USER_INFO_URL = BASE + "api/user/info";
    public static final String submitUrl = BASE + "api/user/profile";
    public static final String UPLOAD_AVATAR_URL = BASE + "api/user/avatar";
    public static final String COMMENT_URL = BASE + "api/comment";
    public static final String postUrl = BASE + "api/post";
    public static final String REPORT_URL = BASE + "api/report";
    public static final String tokenUrl = BASE + "api/push/token";
    public static final String adsUrl = BASE + "api/ads";
    public static final String updateUrl = BASE + "api/update";
    public static final String SEARCH_SUGGEST_URL = BASE + "api/search/suggest";
    public static final String SEARCH_HOT_URL = BASE + "api/search/hot";

    // Web pages
    public static final String HOME_URL = BASE + "home";
    public static final String HOME_RECOMMEND_URL = BASE + "channel/recommend";
    public static final String HOME_FOLLOW_URL = BASE + "channel/follow";
    public static final String HOME_EMOJI_URL = BASE + "channel/emoticon";
    public static final String HOME_JOKE_URL = BASE + "channel/joke";
    public static final String HOME_JIONG_URL = BASE + "channel/funnypicture";
    public static final String HOME_ALBUM_URL = BASE + "channel/photoset";
    public static final String MAGIC_URL = BASE + "magic/index";
    public static final String MAGIC_RESULT_URL = BASE + "magic/text/";
    public static final String MAGIC_MATERIAL_URL = BASE + "magic/material/";
    public static final String FAVORITES_URL = BASE + "user/collect";
    public static final String FEEDBACK_URL = BASE + "feedback";
    public static final String ABOUT_URL = BASE + "about";
    public static final String SEARCH_URL = BASE + "search/result/";
    public static final String EMOJI_PACKAGE_URL = BASE + "emoji/package/";
    public static final String GIF_DETAIL_URL = BASE + "gif/detail/";
    public static final String USER_POSTS_URL = BASE + "user/posts/";
    public static final String MY_COMMENT_URL = BASE + "user/comments";
    public static final String FOLLOW_LIST_URL = BASE + "user/follows/";
    public static final String FANS_LIST_URL = BASE + "user/fans/";
    public static final String GIF_COLLECTION_URL = BASE + "gif/collection";
    public static final String qqFansUrl = BASE + "qqfans";
}
