/*
 * Provides device and app facts: a derived device id, a persisted install uuid, the version name
 * and code, the network type, an MD5 hex helper, keyboard hiding, and ROM-specific status bar icon
 * tweaks done through reflection. The uuid lives in UserPrefs and is mirrored to a hidden file on
 * external storage; getUuid checks preferences first, then the file, and only then generates a new
 * id, which persistUuidToFile writes out on a background thread. Version name and code are fetched
 * from the package manager once and cached in static fields.
 */
package im.weshine.funny.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import im.weshine.funny.GifApplication;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.share.BackgroundTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.UUID;

public class DeviceUtil {
    private static final GifApplication app = GifApplication.getInstance();
    private static String cachedVersionName = null;
    private static int cachedVersionCode = 0;
    private static String cachedDeviceInfo = null;
    private static int cachedNetType = -1;

    // 由Build字段长度和序列号生成的设备标识
    public static String getDeviceId() {
        StringBuilder dev = new StringBuilder(512);
        // Builds "65" followed by 13 digits, each the length of one Build field mod 10; a field 12
        // characters long adds the digit 2.
        dev.append("65").append(Build.BOARD.length() % 10).append(Build.BRAND.length() % 10).append(Build.CPU_ABI.length() % 10).append(Build.DEVICE.length() % 10).append(Build.DISPLAY.length() % 10).append(Build.HOST.length() % 10).append(Build.ID.length() % 10).append(Build.MANUFACTURER.length() % 10).append(Build.MODEL.length() % 10).append(Build.PRODUCT.length() % 10).append(Build.TAGS.length() % 10).append(Build.TYPE.length() % 10).append(Build.USER.length() % 10);
        String serial;
        try {
            serial = Build.class.getField("SERIAL").get(null).toString();
            // The hash of the digit string becomes the high 64 bits and the serial's hash the low
            // 64 bits, so one device gives the same id on every call.
            return (new UUID(dev.toString().hashCode(), serial.hashCode())).toString();
        } catch (Exception e) {
            // Any failure reading SERIAL, including a null value, falls back to hashing the
            // literal "serial".
            serial = "serial";
            return (new UUID(dev.toString().hashCode(), serial.hashCode())).toString();
        }
    }

    // uuid保存在SharedPreferences中，并备份到外部存储的隐藏文件
    public static String getUuid() {
        String key = "weshine_uuid";
        String hashed = md5(key);
        if (hashed != null) {
            key = hashed;
        }
        // The file name is a hidden dot-file under Android/ named after the key's MD5 hex, or
        // after the raw key if MD5 is unavailable.
        final String path = Environment.getExternalStorageDirectory().getPath() + "/Android/." + key;
        String uuid = UserPrefs.getUuid();
        if (uuid == null || uuid.trim().isEmpty()) {
            int permission = ActivityCompat.checkSelfPermission(GifApplication.getInstance(), "android.permission.WRITE_EXTERNAL_STORAGE");
            if (Environment.getExternalStorageState().equals("mounted") && permission == PackageManager.PERMISSION_GRANTED) {
                String backFileContent = FileUtils.readText(new File(path));
                // A backup is accepted only if its trimmed text is exactly 32 word characters, the
                // length of an MD5 hex string or of a UUID without hyphens.
                if (backFileContent != null && !backFileContent.trim().isEmpty() && backFileContent.trim().matches("\\w{32}")) {
                    uuid = backFileContent.trim();
                    UserPrefs.setUuid(uuid);
                } else {
                    uuid = null;
                }
            } else {
                uuid = null;
            }
        }

        if (uuid == null || uuid.trim().isEmpty()) {
            UUID uuidObj = UUID.randomUUID();
            if (uuidObj != null) {
                // Both the MD5 of the random UUID and the hyphen-free UUID fallback are 32
                // characters, so a generated id passes the same 32-character check.
                uuid = DeviceUtil.md5(uuidObj.toString());
                if (uuid == null || uuid.trim().isEmpty()) {
                    uuid = uuidObj.toString().replace("-", "");
                }
            } else {
                uuid = DeviceUtil.getDeviceId().replace("-", "");
            }

            UserPrefs.setUuid(uuid);
            // The value returned below is the newly generated id even if the background task later
            // replaces the stored id with the one found in the file.
            persistUuidToFile(uuid, path);
        }
        return uuid;
    }

    private static void persistUuidToFile(final String uuid, final String path) {
        ThreadUtils.execute(new BackgroundTask() {
            @Override
            public void doWork() {
                int permission = ActivityCompat.checkSelfPermission(GifApplication.getInstance(), "android.permission.WRITE_EXTERNAL_STORAGE");
                if (Environment.getExternalStorageState().equals("mounted") && permission == PackageManager.PERMISSION_GRANTED) {
                    File backFile = new File(path);
                    String backFileContent = FileUtils.readText(backFile);
                    // If the file already holds a valid id, the file wins: preferences are
                    // overwritten with it whenever it differs, and the file is left unchanged.
                    if (backFileContent != null && !backFileContent.isEmpty() && backFileContent.trim().matches("\\w{32}")) {
                        if (!backFileContent.trim().equals(uuid)) {
                            UserPrefs.setUuid(backFileContent.trim());
                        }
                    } else {
                        // An invalid or missing backup is deleted and recreated holding the
                        // current uuid.
                        if (backFile.exists()) {
                            backFile.delete();
                        }
                        FileUtils.createFile(path);
                        FileUtils.appendLine(new File(path), uuid);
                    }
                }
            }
        });
    }


    public static boolean isMiui() {
        boolean isMIUIRom = false;
        Properties prop = new Properties();
        // Reads build.prop from the system root; an unreadable file makes the result false.
        try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
            prop.load(in);
        } catch (IOException e) {
            e.printStackTrace();
            return isMIUIRom;
        }

        // True if any of the three ro.miui properties is present, whatever its value.
        isMIUIRom = prop.getProperty("ro.miui.ui.version.code", null) != null
                || prop.getProperty("ro.miui.ui.version.name", null) != null
                || prop.getProperty("ro.miui.internal.storage", null) != null;

        return isMIUIRom;
    }


    public static String getAppVersionName() {
        if (!StringUtils.isNullOrEmpty(cachedVersionName)) {
            return cachedVersionName;
        } else {
            try {
                cachedVersionName = DeviceUtil.app.getPackageManager().getPackageInfo(DeviceUtil.app.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // The fallback "1.0" is cached too, so the package manager is not asked again.
                cachedVersionName = "1.0";
            }
            return cachedVersionName;
        }
    }

    public static int getNetworkType() {
        int netType = 0;
        // Returns 0 with no active network and for active types other than mobile and Wi-Fi, and 1
        // for Wi-Fi.
        ConnectivityManager connectivityManager = (ConnectivityManager) DeviceUtil.app.getSystemService("connectivity");
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return netType;
        } else {
            int nType = networkInfo.getType();
            if (nType == ConnectivityManager.TYPE_MOBILE) {
                String extras = networkInfo.getExtraInfo();
                if (!StringUtils.isBlank(extras)) {
                    // A mobile network gives 3 when its extra info equals "cmnet" ignoring case,
                    // otherwise 2; blank extra info leaves 0.
                    netType = extras.toLowerCase().equals("cmnet") ? 3 : 2;
                }
            } else if (nType == ConnectivityManager.TYPE_WIFI) {
                netType = 1;
            }
            return netType;
        }
    }

    public static int getVersionCode() {
        // Zero means not cached, so a lookup that fails and stores 0 is retried on the next call.
        if (cachedVersionCode != 0) {
            return cachedVersionCode;
        } else {
            try {
                cachedVersionCode = DeviceUtil.app.getPackageManager().getPackageInfo(DeviceUtil.app.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                cachedVersionCode = 0;
            }
            return cachedVersionCode;
        }
    }

    public static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] digest = md.digest();
            // Hex of the 16-byte digest; returns null only when the MD5 algorithm is not
            // available.
            return StringUtils.bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void hideKeyboard(Activity context, View keyboardView) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS asks the system to hide the keyboard unless it was shown explicitly by
        // the user.
        imm.hideSoftInputFromWindow(keyboardView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 设置MIUI状态栏黑色字体图标
     *
     * @param window 需要设置的窗口
     * @param dark   是否把状态栏黑色字体图标
     * @return 是否设置成功
     */
    public static boolean setMiuiStatusBarDark(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // Reads the static flag value from the vendor LayoutParams class; if that class or
                // field is absent, the catch below returns false.
                darkModeFlag = field.getInt(layoutParams);
                Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (dark) {
                    // The mask argument limits the change to the dark-mode bit; passing 0 as the
                    // value with the same mask clears only that bit.
                    setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);//黑色字体
                } else {
                    setExtraFlags.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }



    //以下为flyme 的 UI及FlyMe判断
    /**
     * 根据ro.build.display.id判断是否为Flyme
     */
    public static boolean isFlyme() {
        String displayId = getSystemProperty("ro.build.display.id", "");
        // getSystemProperty may return null, which the empty check covers; the lowercased test
        // matches "flyme" in any letter case.
        if (!StringUtils.isNullOrEmpty(displayId) && (displayId.contains("flyme") || displayId.toLowerCase().contains("flyme"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Calls the hidden SystemProperties.get(name, default) through reflection; if reflection fails
     * it returns null, not defaultVal.
     */
    private static String getSystemProperty(String propName, String defaultVal) {
        String retVal = null;
        try {
            Class systemPropertyClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertyClass.getMethod("get", new Class[]{String.class, String.class});
            retVal = (String) getMethod.invoke(systemPropertyClass, new Object[]{propName, defaultVal});
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        }
        return retVal;
    }

    /*
        设置Flyme状态栏前景色
     */
    public static boolean setMeizuStatusBarDark(Activity activity, boolean dark) {

        boolean result = false;

        Window window = activity.getWindow();

        if (window != null) {

            try {

                WindowManager.LayoutParams lp = window.getAttributes();

                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);

                // The static flag value and the window's current flag set are both read through
                // reflection; a missing field raises an exception and the method returns false.
                int bit = darkFlag.getInt(null);

                int value = meizuFlags.getInt(lp);

                if (dark) {
                    // Sets or clears only that one bit and leaves any other vendor flags in the
                    // value unchanged.
                    value |= bit;
                } else {
                    value &= ~bit;
                }

                meizuFlags.setInt(lp, value);

                // Pushing the edited params back with setAttributes makes the window apply the new
                // flag; changing lp alone would not update the window.
                window.setAttributes(lp);
                result = true;

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        return result;

    }
}
