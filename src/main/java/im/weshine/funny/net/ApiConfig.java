package im.weshine.funny.net;

/**
 * Every backend and page address the app uses, all built on one base URL.
 * The base comes from the system property {@code funny.api.base} (default http://127.0.0.1:8780/,
 * always ending with '/'). No constant holds a '?': {@link SignedUrl} adds the query.
 * Names that stand for the same page are equal strings (each page's path is no prefix of another's).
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
    public static final String baseUrl = BASE + "api/sms";
    public static final String USER_INFO_URL = BASE + "api/user/info";
    public static final String userInfoUrl = USER_INFO_URL;
    public static final String submitUrl = BASE + "api/user/profile";
    public static final String UPLOAD_AVATAR = BASE + "api/user/avatar";
    public static final String UPLOAD_AVATAR_URL = UPLOAD_AVATAR;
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
    public static final String URL_HOME_RECOMMEND = HOME_RECOMMEND_URL;
    public static final String recommendUrl = HOME_RECOMMEND_URL;
    public static final String HOME_FOLLOW_URL = BASE + "channel/follow";
    public static final String URL_HOME_FOLLOW = HOME_FOLLOW_URL;
    public static final String followUrl = HOME_FOLLOW_URL;
    public static final String HOME_EMOJI_URL = BASE + "channel/emoticon";
    public static final String URL_HOME_EMOJI = HOME_EMOJI_URL;
    public static final String emoticonUrl = HOME_EMOJI_URL;
    public static final String HOME_JOKE_URL = BASE + "channel/joke";
    public static final String URL_HOME_JOKES = HOME_JOKE_URL;
    public static final String jokeUrl = HOME_JOKE_URL;
    public static final String HOME_JIONG_URL = BASE + "channel/funnypicture";
    public static final String URL_HOME_AWKWARD = HOME_JIONG_URL;
    public static final String funnyPictureUrl = HOME_JIONG_URL;
    public static final String HOME_ALBUM_URL = BASE + "channel/photoset";
    public static final String URL_HOME_PICTURE_SET = HOME_ALBUM_URL;
    public static final String photoSetUrl = HOME_ALBUM_URL;
    public static final String MAGIC_URL = BASE + "magic/index";
    public static final String URL_MAGIC = MAGIC_URL;
    public static final String MAGIC_RESULT_URL = BASE + "magic/text/";
    public static final String URL_MAGIC_TEXT_RESULT = MAGIC_RESULT_URL;
    public static final String CREATE_GIF_URL = MAGIC_RESULT_URL;
    public static final String MAGIC_MATERIAL_URL = BASE + "magic/material/";
    public static final String URL_MAGIC_MATERIAL_RESULT = MAGIC_MATERIAL_URL;
    public static final String FAVORITES_URL = BASE + "user/collect";
    public static final String URL_FAVORITES = FAVORITES_URL;
    public static final String MY_COLLECT_URL = FAVORITES_URL;
    public static final String FEEDBACK_URL = BASE + "feedback";
    public static final String URL_FEEDBACK = FEEDBACK_URL;
    public static final String feedbackUrl = FEEDBACK_URL;
    public static final String ABOUT_URL = BASE + "about";
    public static final String URL_ABOUT = ABOUT_URL;
    public static final String aboutUrl = ABOUT_URL;
    public static final String SEARCH_URL = BASE + "search/result/";
    public static final String URL_SEARCH_RESULT = SEARCH_URL;
    public static final String SEARCH_RESULT_URL = SEARCH_URL;
    public static final String EMOJI_PACKAGE_URL = BASE + "emoji/package/";
    public static final String URL_EMOJI_PACK = EMOJI_PACKAGE_URL;
    public static final String GIF_DETAIL_URL = BASE + "gif/detail/";
    public static final String URL_GIF_DETAIL = GIF_DETAIL_URL;
    public static final String USER_POSTS_URL = BASE + "user/posts/";
    public static final String MY_COMMENT_URL = BASE + "user/comments";
    public static final String FOLLOW_LIST_URL = BASE + "user/follows/";
    public static final String FANS_LIST_URL = BASE + "user/fans/";
    public static final String GIF_COLLECTION_URL = BASE + "gif/collection";
    public static final String qqFansUrl = BASE + "qqfans";
}
