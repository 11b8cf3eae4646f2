/*
 * Measures and clears the app's caches: internal and external cache dirs, CachePaths.cacheDir,
 * Glide's photo cache dir and Fresco's disk cache. getCacheSize adds the sizes, each inside its
 * own try so one failure does not stop the rest, then formats the byte total; clearCache removes
 * the same places. Both walk directories recursively and pass over files whose names end in
 * classes.dex.
 */
package im.weshine.funny.cache;

import android.os.Environment;

import com.bumptech.glide.Glide;
import com.facebook.drawee.backends.pipeline.Fresco;

import im.weshine.funny.GifApplication;
import im.weshine.funny.util.CachePaths;

import java.io.File;
import java.math.BigDecimal;

public class CacheManager {


    public static String getCacheSize() {
        long cache = 0;
        //缓存目录，默认目录为/data/data/
        try {
            cache += getDirSize(GifApplication.getInstance().getCacheDir());
            //缓存目录，默认目录为sdcard
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                cache += getDirSize(GifApplication.getInstance().getExternalCacheDir());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the first block gave 0, for example because storage was not mounted or the internal
        // dir failed, the external cache dir is measured again without the mount check.
        if (cache == 0) {
            try {
                cache += getDirSize(GifApplication.getInstance().getExternalCacheDir());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {

            cache += getDirSize(new File(CachePaths.cacheDir));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            cache += getDirSize(Glide.getPhotoCacheDir(GifApplication.getInstance()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Trims Fresco's main disk cache to its minimum before reading its size, so asking for the
        // size changes the cache contents.
        Fresco.getImagePipelineFactory().getMainFileCache().trimToMinimum();
        //fresco 缓存大小
        cache += Fresco.getImagePipelineFactory().getMainFileCache().getSize();

        return formatSize(cache);
    }


    /**
     * Ignores deleteDir's result for each dir; Fresco's memory and disk caches are cleared through
     * its pipeline.
     */
    public static void clearCache() {
        // 清除内部缓存
        deleteDir(GifApplication.getInstance().getCacheDir());
        // 清除外部缓存
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteDir(GifApplication.getInstance().getExternalCacheDir());

        }
        // 清除缓存视频
        deleteDir(new File(CachePaths.cacheDir));

        // 清除缓存glide缓存图片
        deleteDir(Glide.getPhotoCacheDir(GifApplication.getInstance()));
        // 清除缓存fresco图片
        Fresco.getImagePipeline().clearCaches();


    }

    /**
     * Depth-first delete: children go first because File.delete() fails on a non-empty directory,
     * and the first child that fails stops the walk with false. A file ending in classes.dex is
     * kept and reported as true, so a directory holding one is left in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        } else if (dir != null && dir.getName().endsWith("classes.dex")) {
            return true;
        }
        return dir != null && dir.delete();
    }


    /**
     * Sums file lengths below dir recursively. A null or unreadable dir, or any error midway, is
     * swallowed and the sum so far is returned, so the result can be 0 or partial.
     */
    public static long getDirSize(File dir) {
        long sizeBytes = 0;
        try {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    sizeBytes += getDirSize(files[i]);
                } else {
                    if (files[i].getName().endsWith("classes.dex"))
                        continue;
                    sizeBytes += files[i].length();
                }
            }
        } catch (Exception e) {

        }

        return sizeBytes;
    }

    /**
     * Divides by 1024 per unit step and keeps two decimals rounded half up; below 1 KB it returns
     * 0K. Example: 1536 bytes is 1.5 KB, printed 1.50KB; 5767168 bytes is 5.5 MB, printed 5.50MB.
     */
    public static String formatSize(double size) {
        double kiloByte = size / 1024;

        String resultSize;

        if (kiloByte < 1) {
            resultSize = "0K";
            return resultSize;
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            resultSize = result1.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "KB";
            return resultSize;
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            resultSize = result2.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "MB";
            return resultSize;
        }
        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            resultSize = result3.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "GB";
            return resultSize;
        }
        BigDecimal result4 = new BigDecimal(teraBytes);
        resultSize = result4.setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "TB";
        return resultSize;
    }
}
