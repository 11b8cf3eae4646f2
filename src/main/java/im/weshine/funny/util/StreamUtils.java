package im.weshine.funny.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

  /**
   * Returns the bytes copied; a failed read or write throws, so a broken copy is never taken for
   * a whole one. The count is an int, so it overflows after 2 GiB.
   */
  public static long copyStream(InputStream in, OutputStream out) throws IOException {
    int size = 0;
    byte[] buffer = new byte[4096];

    int read;
    while ((read = in.read(buffer, 0, buffer.length)) != -1) {
      out.write(buffer, 0, read);
      size += read;
    }

    return size;
  }

  /**
   * Closes both streams even when the copy fails.
   */
  public static long copyStreamAndClose(InputStream is, OutputStream os) throws IOException {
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
    int count = closeables.length;

    for(int index = 0; index < count; ++index) {
      Closeable closeable = closeables[index];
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
