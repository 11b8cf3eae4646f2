/*
 * Plays one video URL in a FixedVideoView driven by a SimpleMediaController, with a cover image, a
 * buffering spinner and orientation-based full screen. playVideo may be called before or after the
 * view exists: it stores the video, and playback starts either there or in setupPlayer during
 * onCreateView. Full screen is requested by forcing the activity orientation, while
 * onConfigurationChanged does the actual resizing and window flag changes. Playback errors are
 * retried up to three times, and onPause and onResume keep the position and whether play should
 * resume.
 */
package im.weshine.funny.ui.video;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.funny.R;
import im.weshine.funny.bean.JSVideo;
import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.ui.custom.SimpleMediaController;
import im.weshine.funny.ui.custom.view.FixedVideoView;
import im.weshine.funny.util.DeviceUtil;
import im.weshine.funny.util.ImageUtils;
import im.weshine.funny.util.ScreenUtils;
import im.weshine.funny.util.ThreadUtils;
import im.weshine.funny.util.ToastUtils;

public class VideoFragment extends Fragment implements View.OnClickListener {

  private AlphaAnimation coverFadeAnimation;
  /**
   * Position captured in onPause and restored in onResume; it starts at 0.
   */
  private int savedPosition;
  private SimpleMediaController mediaController;
  private RelativeLayout videoRootLayout;
  private FixedVideoView videoView;
  private SimpleDraweeView coverImage;

  /**
   * Starts at 0, which matches no orientation constant, so the first configuration change is
   * always handled.
   */
  private int orientation;
  /**
   * Read in onPrepared: only when true does the controller start playback after the source is
   * prepared.
   */
  private boolean autoPlay = true;
  private String videoUrl;
  /**
   * When the window was already full screen, the FLAG_FULLSCREEN changes in onConfigurationChanged
   * are skipped so that state is left untouched.
   */
  private boolean wasFullScreen;
  private boolean autoFullScreen;
  private int retryCount = 0;
  private View videoContainer;
  private ProgressBar progressBar;
  private JSVideo video;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Window win = getActivity().getWindow();
    WindowManager.LayoutParams params = win.getAttributes();
    // Masks the window flags and compares, so the result is true only when FLAG_FULLSCREEN is set;
    // this needs the activity to be attached.
    wasFullScreen = (params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams
        .FLAG_FULLSCREEN;
  }

  public void playVideo(JSVideo video) {
    // A null video or empty URL is ignored, leaving any current playback as it is.
    if (video == null || TextUtils.isEmpty(video.videoUrl)) {
      return;
    }
    videoUrl = video.videoUrl;
    this.video = video;
    // 视图尚未创建时, 由 setupPlayer 设置数据并播放
    if (mediaController != null) {
      mediaController.setData(video);
    }

    int networkType = DeviceUtil.getNetworkType();
    //当网络类型既不是 1 也不是无网(0)时, 显示封面图
    if (coverImage != null && 1 != networkType && networkType != 0) {
      coverImage.setVisibility(View.VISIBLE);
      ImageUtils.setImageUriString(coverImage, video.coverUrl);
    }

    // 如果播放组件已经初始化好了, 切换播放源
    if (videoView != null) {
      startPlayback();
    }
  }

  private void startPlayback() {
    // The old source is suspended and the controller timers are reset before the new URI is set;
    // autoPlay is then set so onPrepared starts the controller.
    videoView.suspend();
    mediaController.resetTimers();
    videoView.setVideoURI(Uri.parse(videoUrl));
    videoView.start();
    autoPlay = true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_video, null);
    // bindViews must run first because setupPlayer and setListeners both use the views it finds.
    bindViews(view);
    setupPlayer();
    setListeners();
    return view;
  }

  private void bindViews(View view) {
    videoContainer = view.findViewById(R.id.root_container);
    videoView = view.findViewById(R.id.video_view);
    mediaController = view.findViewById(R.id.media_controller);
    videoRootLayout = view.findViewById(R.id.video_container);
    progressBar = view.findViewById(R.id.progress_bar);
    coverImage = view.findViewById(R.id.image_video);
  }

  private void setupPlayer() {
    autoFullScreen = ScreenUtils.hasNavigationBar(getContext());
    mediaController.setMediaPlayer(videoView);
    // video may still be null here; a later playVideo supplies it through setData.
    mediaController.setData(video);
    // 开始播放
    if(!TextUtils.isEmpty(videoUrl)){
      startPlayback();
    }
  }
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Repeated notifications for an unchanged orientation are ignored.
    if (orientation == newConfig.orientation) return;
    orientation = newConfig.orientation;

    final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoRootLayout.getLayoutParams();
    Window window = getActivity().getWindow();
    final WindowManager.LayoutParams attrs = window.getAttributes();
    int option = window.getDecorView().getSystemUiVisibility();

    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      if (!wasFullScreen) {
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setAttributes(attrs);
      }
      window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
      // Portrait restores a fixed 204dp player height and clears the layout-no-limits flag.
      lp.height = ScreenUtils.dpToPx(204);

      if (autoFullScreen) {
        // The navigation bar is only brought back while the controller is showing; the sticky
        // immersive flag exists only above API 18.
        if (mediaController == null || mediaController.isControllerShowing()) {
          option &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

          if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            option &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
          }
        }

        mediaController.setPadding(0, 0, 0, 0);
      }
    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      if (!wasFullScreen) {
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(attrs);
      }
      window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
      lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

      if (autoFullScreen) {
        option |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
          option |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        // In landscape the controller is padded on the right by the navigation bar height so its
        // controls are not drawn under the bar.
        mediaController.setPadding(0, 0, ScreenUtils.getNavigationBarHeight(getContext()), 0);
      }
    }
    window.getDecorView().setSystemUiVisibility(option);
    videoRootLayout.setLayoutParams(lp);
    super.onConfigurationChanged(newConfig);
  }

  private void setFullScreen(boolean fullScreen) {
    if (fullScreen) {
      // Forcing the orientation triggers onConfigurationChanged, which applies the actual layout.
      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    } else {
      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
    //5s 后恢复为由传感器决定方向
    ThreadUtils.postToMainDelayed(new BackgroundTask() {
      @Override
      protected void doWork() {
        // The activity is checked because the fragment may be detached before the delay ends.
        if (VideoFragment.this.getActivity() != null) {
          VideoFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
      }
    }, 5000);
  }

  private void setListeners() {
    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        // With no network the error is reported and marked handled, without any retry.
        if (DeviceUtil.getNetworkType() == 0) {
          ToastUtils.showToast("网络未连接");
        } else {

          //记录当前播放位置
          int position = mediaController.getCurrent();
          //尝试3次, 仍失败则不再处理该错误
          if (retryCount++ < 3) {
            videoView.setVideoURI(Uri.parse(videoUrl));
            videoView.start();
            // Retries resume from the controller's last position instead of the start.
            videoView.seekTo(position);
          } else {
            retryCount = 0;
            return false;
          }
        }
        return true;
      }
    });

    mediaController.setOnFullScreenListener(new SimpleMediaController.FullScreenListener() {
      @Override
      public void onFullScreenClick(boolean isFullScreen) {
        setFullScreen(isFullScreen);
      }
    });

    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mediaPlayer) {
        // Restarting on completion makes the video loop.
        videoView.start();
      }
    });

    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mediaPlayer) {
        // After a pause that found the video stopped, autoPlay is false and playback is not
        // restarted.
        if (autoPlay) {
          mediaController.startPlayback();
        }

        videoView.requestFocus();
        //播放一开始, 淡出封面图
        if (null != coverImage && coverImage.getVisibility() == View.VISIBLE) {
          // The 400ms fade is created once and reused for each later source.
          if (coverFadeAnimation == null) {
            coverFadeAnimation = new AlphaAnimation(1, 0);
            coverFadeAnimation.setDuration(400);
            coverFadeAnimation.setAnimationListener(new Animation.AnimationListener() {
              @Override
              public void onAnimationStart(Animation animation) {

              }

              @Override
              public void onAnimationEnd(Animation animation) {
                // The cover is hidden at the end because the animation alone does not keep it
                // transparent afterwards.
                coverImage.setVisibility(View.GONE);
              }

              @Override
              public void onAnimationRepeat(Animation animation) {

              }
            });
          }
          coverImage.startAnimation(coverFadeAnimation);
        }
      }
    });

    videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
      @Override
      public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        switch (what) {
          // Code -110 is treated the same as buffering end and hides the spinner.
          case -110:
            progressBar.setVisibility(View.GONE);
            break;
          case MediaPlayer.MEDIA_INFO_BUFFERING_START://开始缓冲
            progressBar.setVisibility(View.VISIBLE);
            break;
          case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            progressBar.setVisibility(View.GONE);
            break;
        }
        // Returning false leaves every info event open to further handling.
        return false;
      }
    });

    videoContainer.setOnKeyListener(new View.OnKeyListener() {   //返回键监听
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back in landscape returns to portrait instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && orientation == Configuration.ORIENTATION_LANDSCAPE) {
          setFullScreen(false);
          return true;
        }
        return false;
      }
    });
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {

    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (videoView != null) {
      // Returns to the position saved by onPause.
      videoView.seekTo(savedPosition);
    }
  }

  @Override
  public void onPause() {
    // retrieve video position
    if (videoView != null && videoView.isPlaying()) {
      // Records whether playback was running so the next prepare only resumes play in that case.
      autoPlay = true;
      videoView.pause();
    } else {
      autoPlay = false;
    }
    if (mediaController != null) {
      savedPosition = mediaController.getCurrent();
    }
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    if (videoView != null) {
      // Playback is stopped and the controller timers reset before the view is torn down.
      videoView.stopPlayback();
    }
    if (mediaController != null) {
      mediaController.resetTimers();
    }
    super.onDestroyView();
  }
}
