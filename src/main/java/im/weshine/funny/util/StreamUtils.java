package im.weshine.funny.util;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

  /**
   * Swallows every exception and returns the bytes copied so far. The count is an int, so it
   * overflows after 2 GiB.
   */
  public static long copyStream(InputStream in, OutputStream out) {
    int size = 0;
    try {
      byte[] buffer = new byte[4096];

      int read;
      while ((read = in.read(buffer, 0, buffer.length)) != -1) {
        out.write(buffer, 0, read);
        size += read;
      }
    } catch (Exception e) {

    }

    return (long) size;
  }

  /**
   * Closes both streams even when the copy fails.
   */
  public static long copyStreamAndClose(InputStream is, OutputStream os) {
    long copied;
    try {
      copied = copyStream(is, os);
    } finally {
      closeQuietly(is);
      closeQuietly(os);
    }

    return copied;
  }

  /**
   * Null entries are skipped. Exceptions from close are dropped so that every stream still gets
   * its close call.
   */
  public static void closeQuietly(Closeable... closeables) {
    Closeable[] array = closeables;
    int count = closeables.length;

    for(int index = 0; index < count; ++index) {
      Closeable closeable = array[index];
      if(closeable != null) {
        try {
          closeable.close();
        } catch (Throwable e) {
          ;
        }
      }
    }

  }
}
