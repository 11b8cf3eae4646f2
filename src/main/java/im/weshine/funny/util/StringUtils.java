/*
 * String helpers: null and blank checks, lowercase hex encoding of bytes, and string resource
 * lookup through the application instance captured when the class loads.
 */
package im.weshine.funny.util;

import im.weshine.funny.GifApplication;

public class StringUtils {
  public static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
  private static final GifApplication appInstance = GifApplication.getInstance();

  public static boolean isNullOrEmpty(String str) {
    return str != null?str.isEmpty():true;
  }

  /**
   * 是否为空白串。null、空串、含不可看到的字符的串都算是空白串。
   * @param string
   * @return
   */
  public static boolean isBlank(String string) {
    // trim removes every character up to and including the space, so a string made only of tabs or
    // newlines counts as blank.
    return isNullOrEmpty(string) || string.trim().isEmpty();
  }

  /**
   * 将字节转成hex字符串
   * @param bytes
   * @return
   */
  public static String bytesToHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (int j = 0; j < bytes.length; j++) {
      // Each byte gives two digits, high nibble first; the masks drop the sign, so (byte) 0xAB
      // gives "ab".
      sb.append(HEX_DIGITS[(bytes[j] & 0xf0) >>> 4]);
      sb.append(HEX_DIGITS[bytes[j] & 0x0f]);
    }
    return sb.toString();
  }

  public static String getStringRes(int id) {
    return appInstance.getString(id);
  }
}
