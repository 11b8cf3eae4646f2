/*
 * Plays one video from a URL passed in the launching intent, with a custom media controller, a
 * buffering spinner, an optional cover image and a fullscreen mode driven by screen orientation.
 * onCreate records the window's initial fullscreen flag, reads the video and wires listeners, and
 * the last step of the wiring starts playback when a URL exists. onPause and onResume share
 * shouldResume and savedPosition: pause stores the controller's position and whether the video was
 * playing, and resume seeks back and continues if it was. Orientation changes swap window flags,
 * system UI flags and controller padding, and the back key in landscape returns to portrait
 * instead of leaving.
 */
package im.weshine.funny.ui.activity.player;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import im.weshine.funny.R;
import im.weshine.funny.bean.JSVideo;
import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.ui.activity.BaseActivity;
import im.weshine.funny.ui.custom.SimpleMediaController;
import im.weshine.funny.ui.custom.view.FixedVideoView;
import im.weshine.funny.util.DeviceUtil;
import im.weshine.funny.util.ImageUtils;
import im.weshine.funny.util.ScreenUtils;
import im.weshine.funny.util.ThreadUtils;
import im.weshine.funny.util.ToastUtils;

public class Player2Activity extends BaseActivity {

    private ImageView coverImage;
    private String videoUrl;
    private SimpleMediaController mediaController;
    private FixedVideoView videoView;
    private View rootView;
    private ProgressBar progressBar;
    /**
     * When true, playback continues on the next onResume; onPause overwrites it with whether the
     * video was playing at that moment.
     */
    private boolean shouldResume = true;
    /**
     * Position taken from the controller in onPause and passed to seekTo in onResume; it stays 0
     * until the first pause.
     */
    private int savedPosition;
    /**
     * Counts consecutive error retries and goes back to 0 only when the retries are used up.
     */
    private int retryCount = 0;
    /**
     * Last orientation handled by onConfigurationChanged; it starts at 0, which is neither
     * portrait nor landscape, so the first real change is always applied.
     */
    private int orientation;
    /**
     * Read once in initData; rotation toggles navigation-bar flags only when this is true.
     */
    private boolean hasNavBar;
    /**
     * Whether the window was fullscreen before any rotation, so returning to portrait restores
     * that state instead of forcing one.
     */
    private boolean initialFullscreen;
    /**
     * Created on the first prepare that finds the cover visible, and reused after that.
     */
    private AlphaAnimation fadeAnimation;

    /**
     * The video travels as the serializable "info" extra, which initData and initListeners read
     * back; with a null resource videoUrl stays null and initListeners skips startPlayback.
     */
    public static void start(Context context, JSVideo resource) {
        Intent intent = new Intent(context, Player2Activity.class);
        intent.putExtra("info", resource);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBarColor(android.R.color.black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player2);
        // Read after setContentView and before any rotation has touched the flags, so it reflects
        // the window as first created.
        initialFullscreen = (getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // Order matters: initData needs the views found by initViews, and initListeners needs
        // videoUrl from initData before it can start playback.
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        rootView = findViewById(R.id.root_container);
        videoView = findViewById(R.id.video_view);
        mediaController = findViewById(R.id.media_controller);
        progressBar = findViewById(R.id.progress_bar);
        coverImage = findViewById(R.id.image_video);
    }

    private void initData() {
        JSVideo info = (JSVideo) getIntent().getSerializableExtra("info");
        if (info != null) {
            videoUrl = info.videoUrl;
        }
        mediaController.setData(info);
        hasNavBar = ScreenUtils.hasNavigationBar(this);
    }

    private void initListeners() {

        // With network type 0 it shows a toast and reports the error as handled. Otherwise it
        // reloads the URL and seeks back, up to three times: retryCount 0, 1 and 2 pass the check,
        // and the fourth error sees 3, resets the count to 0 and returns false so the video view's
        // default error handling runs.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                boolean handled = true;
                progressBar.setVisibility(View.GONE);
                if (DeviceUtil.getNetworkType() == 0) {
                    ToastUtils.showToast("网络未连接");
                } else {
                    // Read before reloading, because setVideoURI starts the player over from the
                    // beginning.
                    int current = mediaController.getCurrent();
                    // retry up to three times from the current position
                    if (retryCount++ < 3) {
                        videoView.setVideoURI(Uri.parse(videoUrl));
                        videoView.start();
                        videoView.seekTo(current);
                    } else {
                        retryCount = 0;
                        handled = false;
                    }
                }
                return handled;
            }
        });
        mediaController.setOnFullScreenListener(new SimpleMediaController.FullScreenListener() {
            @Override
            public void onFullScreenClick(boolean fullScreen) {
                setFullScreen(fullScreen);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaController.showPinned();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer mediaplayer) {
                int videoWidth = mediaplayer.getVideoWidth();
                int videoHeight = mediaplayer.getVideoHeight();
                videoView.setVideoSize(videoWidth, videoHeight);

                progressBar.setVisibility(View.GONE);
                videoView.requestFocus();

                // The cover is visible only if initListeners chose to show it; it fades from
                // opaque to transparent over 400 ms and is set GONE when the fade ends, so it
                // stops covering the video.
                if (coverImage != null && coverImage.getVisibility() == View.VISIBLE) {
                    if (fadeAnimation == null) {
                        fadeAnimation = new AlphaAnimation(1f, 0f);
                        fadeAnimation.setDuration(400);
                        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                coverImage.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }
                    coverImage.startAnimation(fadeAnimation);
                }
            }

        });

        // The spinner shows from setup until onPrepared or an info event hides it.
        progressBar.setVisibility(View.VISIBLE);
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Buffering start shows the spinner, and buffering end or code -110 hides it;
                // returning false leaves the event unconsumed.
                switch (what) {
                    case -110:
                        progressBar.setVisibility(View.GONE);
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        progressBar.setVisibility(View.GONE);
                        break;
                }
                return false;
            }
        });
        // The cover is loaded and shown only when the network type is neither 0 nor 1; otherwise
        // the cover keeps the visibility the layout gave it.
        int networkType = DeviceUtil.getNetworkType();
        boolean showThumb = 1 != networkType && networkType != 0;
        if (showThumb) {
            coverImage.setVisibility(View.VISIBLE);
            // The extra is read again because initData keeps only the video URL.
            JSVideo info = (JSVideo) getIntent().getSerializableExtra("info");
            if (info != null) {
                ImageUtils.setImageUriString((SimpleDraweeView) coverImage, info.coverUrl);
            }
        }

        // The controller is bound to the view before startPlayback drives it.
        mediaController.setMediaPlayer(videoView);
        if (!TextUtils.isEmpty(videoUrl))
            startPlayback();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // In landscape, back leaves fullscreen instead of closing. Other keys go to the controller
        // first, and only keys it does not consume reach the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullScreen(false);
        } else if (!mediaController.onKeyDown(keyCode, event)) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void setFullScreen(boolean fullScreen) {
        // Forces the requested orientation, which makes onConfigurationChanged apply the window
        // changes. After 10000 ms the request goes back to SENSOR so later device rotation works
        // again.
        if (fullScreen)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // give control back to the sensor after a delay
        ThreadUtils.postToMainDelayed(new BackgroundTask() {
            @Override
            protected void doWork() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }, 10000L);
    }

    /**
     * Setting shouldResume makes the onResume that follows onCreate start the controller as well.
     */
    private void startPlayback() {
        videoView.setVideoURI(Uri.parse(videoUrl));
        shouldResume = true;
        mediaController.startPlayback();
    }


    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            // savedPosition starts at 0, so the first onResume seeks to the start. After a pause
            // it restores the controller's last position, and plays on only if it was playing.
            videoView.seekTo(savedPosition);
            if (shouldResume) {
                mediaController.startPlayback();
            }
        }
        MobclickAgent.onPageStart("video_detail");
    }


    @Override
    public void onPause() {
        // Only a playing video is paused and marked to resume, so a video that was paused or
        // finished stays stopped after the next onResume.
        if (videoView != null && videoView.isPlaying()) {
            shouldResume = true;
            videoView.pause();
        } else {
            shouldResume = false;
        }
        if (mediaController != null) {
            // The position is saved whether or not the video was playing.
            savedPosition = mediaController.getCurrent();
        }
        MobclickAgent.onPageEnd("video_detail");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases the player and stops the controller's timers before the base class tears the
        // activity down.
        if (videoView != null) {
            videoView.stopPlayback();
        }
        if (mediaController != null) {
            mediaController.resetTimers();
        }
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The activity's own handling runs first, and the controller sees the event only when that
        // returns false.
        return super.onTouchEvent(ev) || mediaController.onTouchEvent(ev);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The body runs only when the orientation actually changes, so other configuration changes
        // leave the window alone.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            Window window = getWindow();
            WindowManager.LayoutParams attrs = window.getAttributes();
            int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
            // Portrait restores the initial fullscreen state, stops laying out under the system
            // bars, shows the navigation bar again and removes the controller padding.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (initialFullscreen) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    window.setAttributes(attrs);
                }
                window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                if (hasNavBar) {
                    systemUiVisibility &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    // SDK_INT > 18 means API 19 and later, where the immersive sticky flag exists.
                    if (Build.VERSION.SDK_INT > 18)
                        systemUiVisibility &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                mediaController.setPadding(0, 0, 0, 0);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape goes fullscreen, lays out under the system bars and hides the
                // navigation bar when one exists. The controller is padded at the top by the
                // status bar height and on the right by the navigation bar height, so its controls
                // stay clear of those areas.
                if (!initialFullscreen) {
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    window.setAttributes(attrs);
                }
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                if (hasNavBar) {
                    systemUiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    if (Build.VERSION.SDK_INT > 18)
                        systemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                mediaController.setPadding(
                        0,
                        ScreenUtils.getStatusBarHeight(this),
                        ScreenUtils.getNavigationBarHeight(this),
                        0
                );
            }
            // The flags are built from the decor's current visibility and applied in one call.
            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // serve the audio service from the application context
        super.attachBaseContext(new ContextWrapper(newBase) {
            @Override
            public Object getSystemService(String name) {
                // Any AudioManager requested through this activity's context is created from the
                // application context instead, so it does not hold a reference to the activity.
                return AUDIO_SERVICE.equals(name) ? getApplicationContext().getSystemService(name) : super.getSystemService(name);
            }
        });
    }
}
