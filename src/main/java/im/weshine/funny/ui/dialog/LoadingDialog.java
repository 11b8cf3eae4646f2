/*
 * Plays a looping frame animation by decoding raw image resources one at a time into a single
 * ImageView. A main-looper Handler drives the loop. Each message 234 starts a daemon thread that
 * decodes the frame at frameIndex into currentBitmap, shows any bitmap already waiting, advances
 * the index and queues the next tick. The constructor shows frame 0 at once and queues a first
 * tick. show restarts from frame 0, and dismiss and cancel remove the pending tick, which ends the
 * loop.
 */
package im.weshine.funny.ui.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import im.weshine.funny.GifApplication;
import im.weshine.funny.R;
import im.weshine.funny.util.ThreadUtils;

import java.io.InputStream;

public class LoadingDialog extends ActivityDialog implements View.OnClickListener{

    private ImageView imageView;

    public LoadingDialog(Context context) {
        super(context, R.style.InputTranslucentNoTitleBar);
        initViews(context);
    }

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        initViews(context);
    }

    private void initViews(Context context) {
        setContentView(R.layout.dialog_loading);
        imageView = findViewById(R.id.loading_image);
        imageView.setOnClickListener(this);

        frameCount = frameResIds.length;
        // Frame 0 is decoded on the calling thread so the view has an image before the first tick
        // arrives. frameIndex is 0 here, so the modulo picks the first resource.
        currentBitmap = BitmapFactory.decodeStream(GifApplication.getInstance().getResources().openRawResource(frameResIds[frameIndex % frameCount]), null, null);
        imageView.setImageBitmap(currentBitmap);

        // The hasMessages check stops a second chain of ticks from starting if one is already
        // queued.
        if (!frameHandler.hasMessages(234)) {
            frameHandler.sendEmptyMessageDelayed(234, 240);
        }
    }

    @Override
    public void dismiss() {
        // Removing the pending tick stops the animation: handleMessage is not called again and no
        // more decoding threads start.
        if (frameHandler.hasMessages(234)) {
            frameHandler.removeMessages(234);
        }
       super.dismiss();
    }

    @Override
    public void cancel() {
        if (frameHandler.hasMessages(234)) {
            frameHandler.removeMessages(234);
        }
       super.cancel();
    }

    @Override
    public void show() {
        //判断activity生命周期
        if (isActivityAlive(getOwnerActivity())) {
            frameIndex = 0;
            if (frameHandler != null) {
                // The tick already queued by the constructor is dropped first, so the immediate
                // tick starts the only chain.
                frameHandler.removeMessages(234);
                frameHandler.sendEmptyMessage(234);
            }
            super.show();
        }
    }

    @Override
    public void onClick(View view) {
    }

    private int frameIndex = 0;
    private int frameCount;
    private Bitmap currentBitmap;
    /**
     * Bound to the main looper, so setImageBitmap and the rescheduling run on the UI thread, while
     * the decoding runs on the spawned thread.
     */
    private Handler frameHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            long delay = 80;
            switch (msg.what) {
                case 234:
                    ThreadUtils.startDaemon(new Thread(){
                        @Override
                        public void run() {
                            Log.e(getOwnerActivity().getLocalClassName(), "+++++++++++++loading pic" + frameIndex + "start+++++++++++++++++++");

                            // With no frames or no view, the thread simply exits. The main-thread
                            // part of the tick still runs and reschedules.
                            if (frameResIds == null || frameCount <= 0 || imageView == null) {
                                return;
                            }

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPurgeable = true;
                            options.inInputShareable = true;
                            // inJustDecodeBounds is false, so the full pixels are decoded, not
                            // just the size.
                            options.inJustDecodeBounds = false;

                            try {
                                Resources resources = GifApplication.getInstance().getResources();
                                InputStream stream = resources.openRawResource(frameResIds[frameIndex % frameCount]);
                                currentBitmap = BitmapFactory.decodeStream(stream, null, options);
                                stream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                Log.e(getOwnerActivity().getLocalClassName(), "+++++++++++++loading pic" + frameIndex + "end+++++++++++++++++++");
                            }
                        }
                    });

                    // Shows whatever bitmap a decoding thread has stored by now, then clears the
                    // field so the same bitmap is not set again on the next tick.
                    if (currentBitmap != null) {
                        imageView.setImageBitmap(currentBitmap);
                        currentBitmap = null;
                    }
                    frameIndex++;

                    //循环时停顿时间加长
                    delay = 1200;
                    // Frames are 80 ms apart, with a 1200 ms pause when the index wraps. With the
                    // 61 resources below, frameIndex 61 gives 61 % 61 == 0, so the next cycle
                    // waits 1200 ms.
                    if (frameIndex % frameCount != 0) {
                        delay = 80;
                    }
                    frameHandler.sendEmptyMessageDelayed(234, delay);
                    break;
            }
        }
    };


    /**
     * The order of this array is the play order. initViews sets frameCount from its length, and
     * every lookup wraps with frameIndex % frameCount.
     */
    private int[] frameResIds = new int[]{
            R.raw.jump1_00000, R.raw.jump1_00003, R.raw.jump1_00004, R.raw.jump1_00005,
            R.raw.jump1_00006, R.raw.jump1_00007, R.raw.jump1_00008, R.raw.jump1_00009,
            R.raw.jump1_00010, R.raw.jump1_00011, R.raw.jump1_00012, R.raw.jump1_00013,
            R.raw.jump1_00014, R.raw.jump1_00015, R.raw.jump1_00016, R.raw.jump1_00017,
            R.raw.jump1_00018, R.raw.jump1_00019, R.raw.jump1_00020, R.raw.jump1_00021,
            R.raw.jump1_00022, R.raw.jump1_00023, R.raw.jump1_00024, R.raw.jump1_00025,
            R.raw.jump1_00026, R.raw.jump1_00027, R.raw.jump1_00028, R.raw.jump1_00029,
            R.raw.jump1_00030, R.raw.jump1_00031, R.raw.jump1_00032, R.raw.jump1_00033,
            R.raw.jump1_00034, R.raw.jump1_00035, R.raw.jump1_00036, R.raw.jump1_00037,
            R.raw.jump1_00038, R.raw.jump1_00039, R.raw.jump1_00040, R.raw.jump1_00041,
            R.raw.jump1_00042, R.raw.jump1_00043, R.raw.jump1_00044, R.raw.jump1_00045,
            R.raw.jump1_00046, R.raw.jump1_00047, R.raw.jump1_00048, R.raw.jump1_00049,
            R.raw.jump1_00050, R.raw.jump1_00051, R.raw.jump1_00052, R.raw.jump1_00053,
            R.raw.jump1_00054, R.raw.jump1_00055, R.raw.jump1_00056, R.raw.jump1_00057,
            R.raw.jump1_00058, R.raw.jump1_00059, R.raw.jump1_00060, R.raw.jump1_00061,
            R.raw.jump1_00062
    };
}
