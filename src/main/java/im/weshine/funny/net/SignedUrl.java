/*
 * Builds request urls for the app's API in two ways. withCommonParams appends the shared query
 * string and the stored token and uid, but only to urls under ApiConfig.BASE. buildSignedUrl adds
 * fixed client fields unless a timestamp is already present and joins the url's own query with
 * every parameter in key order. It then appends an upper-case md5 signature over that text.
 * addParam and addAuthParams fill the map that buildSignedUrl reads.
 */
package im.weshine.funny.net;

import android.os.Build;
import android.text.TextUtils;

import im.weshine.funny.ManifestMeta;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.util.CachePaths;
import im.weshine.funny.util.DeviceUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SignedUrl {
    private String url;
    /**
     * Keys are unique and later values replace earlier ones; buildSignedUrl sorts the keys, so
     * insertion order does not matter.
     */
    private Map<String, String> params = new HashMap<>();

    public SignedUrl(String url) {
        this.url = url;
    }

    public SignedUrl addParam(String key, String value) {
        // Null or empty keys are dropped; a null value is kept and later written as the text null.
        if (!TextUtils.isEmpty(key)) {
            params.put(key, value);
        }
        return this;
    }

    public SignedUrl addAuthParams() {
        String token = UserPrefs.getAccessToken();
        String uid = UserPrefs.getUserId();
        // Adds both fields or neither.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(uid)) {
            params.put("token", token);
            params.put("uid", uid);
        }
        return this;
    }

    /**
     * url拼接公共参数
     */
    public String withCommonParams() {
        String newUrl = url;
        // Only the app's own pages get the common parameters, with the user's token and id: a page
        // can open any other url.
        if (newUrl != null && (!TextUtils.isEmpty(newUrl.trim()) && newUrl.startsWith(ApiConfig.BASE))) {
            StringBuffer buffer = new StringBuffer(newUrl);
            if (newUrl.contains("?")) {
                buffer.append("&");
            } else {
                buffer.append("?");
            }
            buffer.append(CachePaths.getCommonParams());

            String token = UserPrefs.getAccessToken();
            String uid = UserPrefs.getUserId();
            // A missing token or uid is still appended empty, as token=&uid=, unlike
            // addAuthParams, which then adds nothing.
            buffer.append("&token=").append(token == null ? "" : token).append("&uid=").append(uid == null ? "" : uid);

            newUrl = buffer.toString();
        }

        return newUrl;
    }

    /**
     * 拼接签名和公共参数
     */
    public String buildSignedUrl() {
        String newUrl = null;

        StringBuffer parameters = null;
        if (url.contains("?")) {
            // The query after the '?' is kept. More than one '?' gives more than two parts and the
            // method returns null; for example a?x=1 keeps x=1, while a? splits into one part and
            // keeps no query.
            String[] parts = url.split("\\?");
            if (parts.length == 2) {
                parameters = new StringBuffer(parts[1]);
            } else if (parts.length == 1) {
                //do nothing
            } else {
                return newUrl;
            }
        }

        if (parameters == null) {
            parameters = new StringBuffer();
        }

        // A timestamp already in the map skips all seven client fields, so calling buildSignedUrl
        // a second time reuses the first call's values.
        if (TextUtils.isEmpty(this.params.get("timestamp"))) {
            addParam("timestamp", System.currentTimeMillis() + "");
            addParam("s", "android");
            addParam("sv", Build.VERSION.SDK);
            addParam("v", DeviceUtil.getAppVersionName());
            addParam("vc", String.valueOf(DeviceUtil.getVersionCode()));
            addParam("h", CachePaths.uuid);
            addParam("c", ManifestMeta.getMetaData("UMENG_CHANNEL"));
        }

        if (!params.isEmpty()) {
            String[] keys = new String[this.params.size()];
            int i = 0;
            for (Map.Entry<String, String> pair : this.params.entrySet()) {
                keys[i] = pair.getKey();
                i++;
            }

            // Sorting makes the signed text independent of insertion order; for example, keys v,
            // c, h are written as c, h, v.
            Arrays.sort(keys);

            for (i = 0; i < keys.length; i++) {
                // If the url already had a query, an "&" separates its text from the first key.
                if (i == 0 && parameters.length() > 0) {
                    parameters.append('&');
                }
                parameters.append(keys[i]).append('=').append(this.params.get(keys[i]));
                if (i < keys.length - 1) {
                    parameters.append('&');
                }
            }
        }
        // The signature is the upper-case md5 of the query text's md5 placed between two fixed
        // strings, so changing any key, value or order changes it; sign itself is not part of the
        // signed text.
        String md5Pre = DeviceUtil.md5(parameters.toString());
        StringBuffer md5Str = new StringBuffer();
        md5Str.append("SIGN_SALT_PLACEHOLDER#").append(md5Pre).append("#").append("SIGN_KEY_PLACEHOLDER");

        String sign = DeviceUtil.md5(md5Str.toString()).toUpperCase();
        parameters.append("&sign=").append(sign);
        // The url's own query is not repeated: parameters already begins with it.
        newUrl = url.split("\\?")[0] + '?' + parameters.toString();
        return newUrl;
    }
}
