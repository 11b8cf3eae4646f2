package im.weshine.funny;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.net.ImageFetcher;
import im.weshine.funny.util.ThreadUtils;

/**
 * The application: holds the instance and the main-thread handler the static helpers use, and sets up
 * the image pipeline (with the app's own network fetcher, on Java heap buffers and with the Java JPEG
 * transcoder, which need no native library) and the push registration before any screen.
 */
public class GifApplication extends Application {

    private static GifApplication instance;
    private static Handler handler;

    public static GifApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Handler getHandler() {
        return handler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        ThreadUtils.setMainThread(Looper.getMainLooper().getThread());

        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setNetworkFetcher(new ImageFetcher())
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .build());

        PushAgent.getInstance(this).register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                UserPrefs.setPushToken(deviceToken);
            }

            @Override
            public void onFailure(String errCode, String errDesc) {
            }
        });
    }
}
