/*
 * Writes files of known sizes into nested folders of the app's cache dir and checks the formatted
 * total CacheManager reports, before and after clearing.
 */
package im.weshine.funny.base;

import im.weshine.funny.GifApplication;
import im.weshine.funny.cache.CacheManager;
import im.weshine.funny.start.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

@RunWith(DeviceRunner.class)
public class CacheManagerTest {

    private static void write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    @Test
    public void addsUpTheCacheAndClearsIt() throws Exception {
        File cache = GifApplication.getInstance().getCacheDir();
        write(new File(cache, "a/one.bin"), 1024);
        write(new File(cache, "a/b/two.bin"), 2048);
        // 1024 + 2048 bytes, one file a folder deeper than the other, total 3 KB, so nested
        // folders are counted.
        assertEquals("3.00KB", CacheManager.getCacheSize());

        write(new File(cache, "big.bin"), 2 * 1024 * 1024);
        // 2 MB plus the earlier 3 KB still rounds to 2.00MB at two decimals.
        assertEquals("2.00MB", CacheManager.getCacheSize());

        CacheManager.clearCache();
        // An empty cache reads "0K", not in the two-decimal form of the other sizes.
        assertEquals("0K", CacheManager.getCacheSize());
    }
}
