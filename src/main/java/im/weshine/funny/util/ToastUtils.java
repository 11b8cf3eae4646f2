/*
 * Shows short or long toasts by posting the work to the application handler, and holds back a
 * repeat of the same message shown within the last 2000 ms.
 */
package im.weshine.funny.util;

import android.widget.Toast;

import im.weshine.funny.GifApplication;
import im.weshine.funny.share.BackgroundTask;

public class ToastUtils {

  private static String lastMessage;
  // 上次显示Toast的时间
  private static long lastShowTime = 0;

  /** 显示短提示信息，参数为字符串资源id **/
  public static void showToastRes(final int resId) {
    String message = StringUtils.getStringRes(resId);
    showToastInternal(message, Toast.LENGTH_SHORT);
  }

  /**
   * 显示短提示信息
   * @param message 提示信息
   */
  public static void showToast(final String message) {
    showToastInternal(message, Toast.LENGTH_SHORT);
  }

  /**
   * 显示长提示信息
   */
  public static void showLongToast(final String message) {
    showToastInternal(message, Toast.LENGTH_LONG);
  }

  /**
   * 显示提示信息
   * @param message 提示信息
   * @param duration 显示时间
   */
  private static void showToastInternal(final String message, final int duration) {
    ThreadUtils.postToMain(new BackgroundTask() {
      @Override
      protected void doWork() {
        long current = System.currentTimeMillis();
        // A message is shown if it differs from the last one or if more than 2 s have passed, and
        // null is ignored. The last message and time are read and written only inside the posted
        // task, on the handler's thread.
        if (message != null && (current - lastShowTime > 2000
                || !message.equals(lastMessage))) {
          lastMessage = message;
          lastShowTime = System.currentTimeMillis();
          Toast.makeText(GifApplication.getInstance(), message, duration).show();
        }
      }
    });
  }
}
