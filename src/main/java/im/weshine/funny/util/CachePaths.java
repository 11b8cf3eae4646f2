/*
 * Computes, when the class loads, the app channel, the cache directory paths and a request
 * identity made from app and device values, and keeps them in static fields for the rest of the
 * process. The static initializer and refreshDirs choose the cache root the same way: the internal
 * cache, replaced by the external cache directory when storage is mounted and that directory is
 * readable. initDirs then derives the nested cache, image and head paths from the root.
 * getUserAgent and getCommonParams build their string on the first call and return that cached
 * copy afterwards.
 */
package im.weshine.funny.util;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;

import com.meituan.android.walle.WalleChannelReader;

import im.weshine.funny.GifApplication;
import im.weshine.funny.ManifestMeta;
import im.weshine.funny.R;
import im.weshine.funny.ad.UserPrefs;

import java.io.File;

public class CachePaths {

    public static boolean playOnMobileData = false;

    public static int hotWordPage = 0;

    public static final String channel;
    public static String appExternalDir;

    public static final String adsCacheDir;

    public static String imageCacheDir;
    public static String cacheDir;
    public static String headCacheDir;

    public static final String jsonCacheDir;
    /**
     * Placeholder %s is the language, to be filled by a format call; version, network type and SDK
     * level are fixed when the class loads.
     */
    public static final String userAgentTemplate = " weshine/" + DeviceUtil.getAppVersionName() + " netstatus/" + DeviceUtil.getNetworkType() + " lan/%s sv/" + Build.VERSION.SDK + " s/android";

    /**
     * Static fields initialize in textual order before the static block, so loading this class
     * calls DeviceUtil.getUuid, which reads and may write preferences and may start a background
     * file write.
     */
    public static final String uuid = DeviceUtil.getUuid();
    private static String userAgentCache;
    private static String commonParamsCache;
    /**
     * Read once at class load; getUserAgent uses this field, not a fresh network query.
     */
    public static int netStatus = DeviceUtil.getNetworkType();


    static {
        final String ch = WalleChannelReader.getChannel(GifApplication.getInstance());
        // Falls back to "debug" when no channel can be read from the installed package.
        channel = (ch == null) ? "debug" : ch;


        String appCachePath = GifApplication.getInstance().getCacheDir().getPath();
        int writePermission = ActivityCompat.checkSelfPermission(GifApplication.getInstance(), "android.permission.WRITE_EXTERNAL_STORAGE");
        if (Environment.getExternalStorageState().equals("mounted")) {
            File externalCacheFile = GifApplication.getInstance().getExternalCacheDir();
            if (externalCacheFile != null && externalCacheFile.canRead()) {
                appCachePath = externalCacheFile.getPath();
            }

            if (writePermission == PackageManager.PERMISSION_GRANTED) {
                // Set only when storage is mounted and write permission is granted; in every other
                // case it is null, so callers must check for null.
                appExternalDir = Environment.getExternalStorageDirectory().getPath() + "/" + GifApplication.getInstance().getString(R.string.app_name);
            } else {
                appExternalDir = null;
            }
        } else {
            appExternalDir = null;
        }
        // Always under the internal cache, whatever root is chosen for the other paths.
        jsonCacheDir = GifApplication.getInstance().getCacheDir() + "/json";
        // Fixed at class load; refreshDirs does not recompute this final path or jsonCacheDir.
        adsCacheDir = appCachePath + "/ads";
        initDirs(appCachePath);
    }

    /**
     * Example: root "/x" gives cache "/x/cache", image "/x/cache/image" and head
     * "/x/cache/image/head".
     */
    private static void initDirs(String appCachePath) {
        cacheDir = appCachePath + "/cache";
        imageCacheDir = cacheDir + "/image";
        headCacheDir = imageCacheDir + "/head";
    }

    /**
     * Repeats the static block's root choice, for example after storage permission changes, and
     * updates appExternalDir and the three nested paths.
     */
    public static void refreshDirs() {
        int writePermission = ActivityCompat.checkSelfPermission(GifApplication.getInstance(), "android.permission.WRITE_EXTERNAL_STORAGE");
        String appCachePath = GifApplication.getInstance().getCacheDir().getPath();
        if (Environment.getExternalStorageState().equals("mounted")) {
            File externalCacheFile = GifApplication.getInstance().getExternalCacheDir();
            if (externalCacheFile != null && externalCacheFile.canRead()) {
                appCachePath = externalCacheFile.getPath();
            }

            if (writePermission == PackageManager.PERMISSION_GRANTED) {
                appExternalDir = Environment.getExternalStorageDirectory().getPath() + "/" + GifApplication.getInstance().getString(R.string.app_name);
            } else {
                appExternalDir = null;
            }
        } else {
            appCachePath = GifApplication.getInstance().getCacheDir().getPath();
            appExternalDir = null;
        }
        initDirs(appCachePath);
    }

    public static String getUserAgent() {

        // The string is built once; a push token or language change after the first call is not
        // picked up. A null push token is appended as the text "null".
        if (userAgentCache == null) {
            StringBuffer sb = new StringBuffer();
            int networkStatus;

            // 1: wifi, 0: 无网络, 其余移动网络统一为2
            if (netStatus == 1) {
                networkStatus = 1;
            } else if (netStatus == 0) {
                networkStatus = 0;
            } else {
                networkStatus = 2;
            }
            sb
                    .append(" s/android")
                    .append(" sv/").append(Build.VERSION.SDK)
                    .append(" weshine/").append(DeviceUtil.getAppVersionName())
                    .append(" h/").append(uuid)
                    .append(" vc/").append(DeviceUtil.getVersionCode())
                    .append(" c/").append(ManifestMeta.getMetaData("UMENG_CHANNEL"))
                    .append(" pushtoken/").append(UserPrefs.getPushToken())
                    .append(" lan/").append(GifApplication.getInstance().getResources().getConfiguration().locale.getLanguage())
                    .append(" netstatus/").append(networkStatus);

            userAgentCache = sb.toString();
        }
        return userAgentCache;
    }

    /**
     * Same values as the user agent in query-string form, joined by '&' with no leading separator,
     * and without the netstatus field; cached after the first call.
     */
    public static String getCommonParams() {
        if (commonParamsCache == null) {
            StringBuffer params = new StringBuffer();

            params
                    .append("s=android")
                    .append("&sv=").append(Build.VERSION.SDK)
                    .append("&weshine=").append(DeviceUtil.getAppVersionName())
                    .append("&h=").append(uuid)
                    .append("&vc=").append(DeviceUtil.getVersionCode())
                    .append("&c=").append(ManifestMeta.getMetaData("UMENG_CHANNEL"))
                    .append("&pushtoken=").append(UserPrefs.getPushToken())
                    .append("&lan=").append(GifApplication.getInstance().getResources().getConfiguration().locale.getLanguage());

            commonParamsCache = params.toString();
        }
        return commonParamsCache;
    }

}
