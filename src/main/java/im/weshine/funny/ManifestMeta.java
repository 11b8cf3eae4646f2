/*
 * Looks up one string from the application's manifest meta-data, giving null when the package info
 * cannot be found, when the app has no meta-data bundle, or when the key is absent.
 */
package im.weshine.funny;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the application's manifest meta-data.
 */
public class ManifestMeta {

    public static String getMetaData(String key) {
        try {
            ApplicationInfo info = GifApplication.getInstance().getPackageManager()
                    .getApplicationInfo(GifApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
