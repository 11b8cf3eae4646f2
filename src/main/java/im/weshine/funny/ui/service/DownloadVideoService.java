/*
 * Copies a local file named in the start intent into the app's external folder under a .gif name,
 * on a background task. save writes to a .temp file while updating a progress notification, then
 * renames it into place. onStartCommand then asks the media scanner to index the result and shows
 * a toast with the outcome. Each task stops the service only by its own startId.
 */
package im.weshine.funny.ui.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import im.weshine.funny.net.HttpRequest;
import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.util.CachePaths;
import im.weshine.funny.util.FileUtils;
import im.weshine.funny.util.ThreadUtils;
import im.weshine.funny.util.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves the animation the share code hands over (extra "download_path": the shared GIF in the share
 * cache) into the app's folder, with the download progress notification, and adds it to the
 * gallery.
 */
public class DownloadVideoService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent gives a null path, which save rejects.
        final String path = intent == null ? null : intent.getStringExtra("download_path");
        ThreadUtils.execute(new BackgroundTask() {
            @Override
            protected void doWork() {
                File target = save(path);
                if (target != null) {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(target)));
                    ToastUtils.showToast("视频已保存至" + target.getPath());
                } else {
                    ToastUtils.showLongToast("视频保存失败");
                }
                // stopSelf(startId) stops the service only if this was the latest start, so an
                // earlier task that finishes doesn't end a later one.
                stopSelf(startId);
            }
        });
        // The service is not restarted after being killed, so an unfinished copy is not retried.
        return START_NOT_STICKY;
    }

    /** Copies the file beside its target first, so a broken copy never shows under the final name. */
    private File save(String path) {
        // Rejecting empty sources also keeps total above zero for the percentage division below.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(CachePaths.appExternalDir) || new File(path).length() == 0) {
            return null;
        }
        File source = new File(path);
        // E.g. a source named clip.mp4 becomes clip.mp4.gif, written first as clip.mp4.gif.temp.
        File target = new File(CachePaths.appExternalDir, source.getName() + ".gif");
        File temp = new File(target.getPath() + ".temp");
        FileUtils.ensureFile(temp);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        long total = source.length();
        long current = 0;
        int percent = 0;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                current += len;
                // Notifies only when the whole percent rises, e.g. a 10000-byte file read 4096
                // bytes at a time notifies at 40, 81 and 100.
                if ((int) (current * 100 / total) > percent) {
                    percent = (int) (current * 100 / total);
                    HttpRequest.showProgressNotification(notificationManager, percent, 1, null);
                }
            }
        } catch (IOException e) {
            notificationManager.cancel(0);
            temp.delete();
            return null;
        }
        HttpRequest.showProgressNotification(notificationManager, 100, 2, target.getPath());
        // Removes any existing file of the same name first, because renameTo can fail when the
        // target exists.
        target.delete();
        // If the rename fails, the temp file stays and null reports the failure.
        return temp.renameTo(target) ? target : null;
    }
}
