/*
 * Writes a list of bitmaps as one GIF file. Each frame is encoded in parallel on the given
 * executor into its own in-memory buffer, and the buffers are then concatenated into the file. An
 * atomic countdown makes whichever task finishes last do the file write on its worker thread,
 * after which the listener is posted to the main thread. If any frame fails to encode or the write
 * fails, the listener is not called.
 */
package im.weshine.funny.share.gif;

import android.graphics.Bitmap;

import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.share.gif.encoder.GifFrame;
import im.weshine.funny.util.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 多线程生成GIF：每一帧在线程池里单独编码到自己的缓冲区，全部完成后按帧序号依次写入文件，再在主线程回调。
 */
public class GifEncoder {

    public interface OnGifSavedListener {
        void onGifSaved(String path);
    }

    private final int delay;
    private final ExecutorService executor;

    /**
     * @param delay 每帧延时，毫秒
     * @param executor 编码各帧的线程池
     */
    public GifEncoder(int delay, ExecutorService executor) {
        this.delay = delay;
        this.executor = executor;
    }

    public void save(final List<Bitmap> frames, final String path, final OnGifSavedListener listener) {
        final int count = frames.size();
        // An empty list returns at once, and the listener is never called.
        if (count == 0) {
            return;
        }
        final GifFrame[] encoded = new GifFrame[count];
        // Counts the frames not yet finished. Each task decrements it once, even when encoding
        // throws, so the write runs exactly once.
        final AtomicInteger remaining = new AtomicInteger(count);
        for (int i = 0; i < count; i++) {
            final int index = i;
            executor.execute(new BackgroundTask() {
                @Override
                protected void doWork() {
                    try {
                        // Each task writes only its own slot, and every decrement follows that
                        // task's store, so the task that reaches zero sees all slots.
                        encoded[index] = encodeFrame(frames.get(index), index, index == count - 1);
                    } finally {
                        // the last frame to finish writes the file
                        if (remaining.decrementAndGet() == 0) {
                            write(encoded, path, listener);
                        }
                    }
                }
            });
        }
    }

    private GifFrame encodeFrame(Bitmap bitmap, int index, boolean isLast) {
        // A fresh encoder per frame keeps tasks from sharing encoder state. Only frame 0 is
        // flagged as first and only the last frame as final.
        im.weshine.funny.share.gif.encoder.GifEncoder encoder = new im.weshine.funny.share.gif.encoder.GifEncoder();
        encoder.setDelay(delay);
        encoder.setFirstFrame(index == 0);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        encoder.start(bos, index);
        GifFrame frame = encoder.encode(bitmap, index);
        // A null frame or a failed finish marks the slot as failed, and write then gives up.
        if (frame == null || !encoder.finish(isLast, frame.getWriter())) {
            return null;
        }
        frame.setOutput(bos);
        return frame;
    }

    private void write(GifFrame[] encoded, final String path, final OnGifSavedListener listener) {
        for (GifFrame frame : encoded) {
            // A null slot means that frame failed or its task threw.
            if (frame == null) {
                return;
            }
        }
        // The frames are put into GifFrame's own ordering before their buffers are concatenated.
        Arrays.sort(encoded);
        FileOutputStream fos = null;
        try {
            File parent = new File(path).getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            fos = new FileOutputStream(path);
            for (GifFrame frame : encoded) {
                frame.getOutput().writeTo(fos);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On a write error the listener is not notified.
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (listener != null) {
            ThreadUtils.postToMain(new BackgroundTask() {
                @Override
                protected void doWork() {
                    listener.onGifSaved(path);
                }
            });
        }
    }
}
