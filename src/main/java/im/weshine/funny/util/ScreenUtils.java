/*
 * Provides screen measurements for the app. A static block reads the default display's size and
 * density once, when the class loads, through the application instance. Methods convert dp to
 * pixels and look up system bar heights. The bar lookups rely on platform resource names and
 * reflection, and each falls back to a default when the lookup fails.
 */
package im.weshine.funny.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import im.weshine.funny.GifApplication;

import java.lang.reflect.Method;

public class ScreenUtils {

  public static int screenWidth;
  public static int screenHeight;
  public static float density;
  public static int dpWidth;
  public static int dpHeight;

  static {
    DisplayMetrics dm = new DisplayMetrics();
    WindowManager wm = (WindowManager) GifApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);

    //Display 中存储了和显示有关的信息，如高度、宽等
    Display display = wm.getDefaultDisplay();
    display.getMetrics(dm);

    screenWidth = dm.widthPixels;
    screenHeight = dm.heightPixels;
    density = dm.density;
    // Sizes in dp are pixels divided by density and truncated; for example, 1080 px at density 3.0
    // gives 360.
    dpWidth = (int) (screenWidth / dm.density);
    dpHeight = (int) (screenHeight / dm.density);
  }


  public static int dpToPx(float dpValue) {
    return dpToPx(GifApplication.getInstance(), dpValue);
  }

  private static int dpToPx(Context context, float dpValue) {
    // The result is rounded rather than truncated: 1.3 dp at density 1.5 is 1.95, which gives 2
    // px. A null context gives 0.
    return context != null ? Math.round(context.getResources().getDisplayMetrics().density * dpValue) : 0;
  }

  /**
   * 检测是否有虚拟按键。
   */
  public static boolean hasNavigationBar(Context context) {
    Resources res = context.getResources();

    int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
    boolean hasNavBar = id > 0 && res.getBoolean(id);
    try {
      // check for the presence of a navigation bar using a classic but unpublished API method
      Class systemProperties = Class.forName("android.os.SystemProperties");
      Method get = systemProperties.getMethod("get", String.class);
      String val = (String) get.invoke(systemProperties, "qemu.hw.mainkeys");

      // The qemu.hw.mainkeys property overrides the resource flag: "1" means no bar and "0" means
      // a bar, while any other value or a failed reflective call keeps the resource answer.
      if ("1".equals(val)) {
        hasNavBar = false;
      } else if ("0".equals(val)) {
        hasNavBar = true;
      }
    } catch (Exception ignored) {
    }

    return hasNavBar;
  }

  /**
   * 返回虚拟按键的高度。
   */
  public static int getNavigationBarHeight(Context context) {
    // Stays 0 when there is no navigation bar or the platform has no navigation_bar_height
    // dimension.
    int navh = 0;

    if (hasNavigationBar(context)) {
      Resources res = context.getResources();
      int resNavHeightId = res.getIdentifier("navigation_bar_height", "dimen", "android");
      if (resNavHeightId > 0) {
        if (hasNavigationBar(context)) {
          navh = res.getDimensionPixelSize(resNavHeightId);
        }
      }
    }

    return navh;
  }

  /** 获取状态栏的高度 */
  public static int getStatusBarHeight(Context context) {
    // The result stays -1 when the internal dimension class or its field cannot be read by
    // reflection.
    int statusBarHeight = -1;

    try {
      Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
      Object dimens = dimenClass.newInstance();

      int heightResId = Integer.parseInt(dimenClass.getField("status_bar_height").get(dimens).toString());
      statusBarHeight = context.getResources().getDimensionPixelSize(heightResId);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return statusBarHeight;
  }

}
