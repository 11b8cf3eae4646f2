/*
 * Thread helpers: posting BackgroundTask objects to the application's handler, recording and
 * checking a main thread, and running tasks on a shared fixed-size pool of daemon threads. The
 * pool is sized from the CPU directories found under sysfs. isMainThread gives a meaningful answer
 * only after setMainThread has been called.
 */
package im.weshine.funny.util;

import im.weshine.funny.GifApplication;
import im.weshine.funny.share.BackgroundTask;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class ThreadUtils {
  public static Thread mainThread = null;

  // 当前使用的线程序号
  private static AtomicInteger threadCount = new AtomicInteger(0);

  public static void postToMain(BackgroundTask task) {
    GifApplication.getHandler().post(task);
  }

  public static void postToMainDelayed(BackgroundTask task, long delayMillis) {
    GifApplication.getHandler().postDelayed(task, delayMillis);
  }

  public static void setMainThread(Thread mainThread) {
    ThreadUtils.mainThread = mainThread;
  }

  public static boolean isMainThread() {
    return Thread.currentThread().equals(mainThread);
  }



  //----------------- 开启后台线程的功能 -------------------
  public final static int CPU_COUNT = getCpuCount();
  // 执行后台任务的线程池
  private static ThreadPoolExecutor executor = new ThreadPoolExecutor(CPU_COUNT * 2 - 1,
          CPU_COUNT * 2 - 1, 120L, TimeUnit.SECONDS,
          new ArrayBlockingQueue<Runnable>(256), new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      // Threads are daemons named Background#0, Background#1 and so on from a shared counter, so
      // they never keep the process alive.
      Thread th = new Thread(r);
      th.setDaemon(true);
      int i = threadCount.getAndIncrement();
      String name = "Background#" + i;

      th.setName(name);

      return th;
    }
  });

  static {
    // Idle threads still end after 120 s, as the pool's own timeout says.
    executor.allowCoreThreadTimeOut(true);
  }

  /**
   * Core and maximum size are both CPU_COUNT * 2 - 1, for example 7 threads for 4 CPUs. Extra
   * tasks wait in a queue of 256, and once it is full, execute throws RejectedExecutionException
   * under the default policy.
   */
  public static void execute(BackgroundTask backgroundTask) {
    executor.execute(backgroundTask);
  }

  public static void startDaemon(Thread thread) {
    thread.setDaemon(true);
    thread.start();
  }


  private static int getCpuCount() {
    int cores = 1;
    try {
      class CpuDirFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
          return Pattern.matches("cpu[0-9]", pathname.getName());
        }
      }

      File dir = new File("/sys/devices/system/cpu/");
      File[] files = dir.listFiles(new CpuDirFilter());
      // Only names made of "cpu" and a single digit are counted. If the directory cannot be
      // listed, listFiles returns null, the length access throws, and after the catch the count
      // stays 1.
      cores = files.length;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return cores;
  }

  public static ExecutorService getExecutor() {
    return executor;
  }

}
