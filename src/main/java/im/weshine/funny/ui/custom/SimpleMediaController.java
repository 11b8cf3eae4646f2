/*
 * Inflates a playback control overlay and drives a MediaController.MediaPlayerControl supplied
 * through setMediaPlayer: play/pause, seeking, a share sheet, back and full-screen buttons, and
 * fading the overlay in and out. A Handler created with this view runs three self-rescheduling
 * message loops that share the duration, position and playing fields. Message 111 hides the
 * overlay, 222 refreshes the position once a second while playback runs, and 3333 polls the
 * duration and buffered amount once a second until the buffer reaches the end. Full-screen changes
 * are only requested from a FullScreenListener; the fullScreen flag itself follows the orientation
 * passed to onConfigurationChanged, and it decides whether showing or hiding also changes the
 * activity's immersive window flags. setMediaPlayer must come before the playback calls, and
 * setData before the share button is used.
 */
package im.weshine.funny.ui.custom;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import im.weshine.funny.R;
import im.weshine.funny.bean.JSShare;
import im.weshine.funny.bean.JSVideo;
import im.weshine.funny.ui.dialog.ShareDialog;
import im.weshine.funny.util.DateUtils;

import java.util.ArrayList;

public class SimpleMediaController extends FrameLayout {
    private Context context;
    private View rootView;
    private MediaController.MediaPlayerControl mediaPlayer;
    /**
     * Starts true because the inflated overlay is visible from the start; hideController and
     * showController flip it immediately, not when their fades end.
     */
    private boolean controlsShowing = true;
    private ImageView playPauseButton;
    private ImageView backButton;
    private ImageView fullScreenButton;
    private SeekBar progressBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private boolean playing = false;
    private AlphaAnimation hideAnimation;
    private AlphaAnimation showAnimation;
    private RelativeLayout bottomContainer;
    /**
     * Duration in milliseconds; resetTimers sets it to -1 to mean unknown, and the seek bar range
     * is this value divided by 1000, in whole seconds.
     */
    private int duration;
    private int currentPosition = 0;
    /**
     * True when the overlay is shown with no auto-hide message pending (timeout 0); this lets a
     * later showController call with a timeout start the hide timer again.
     */
    private boolean pendingHide;
    private FullScreenListener fullScreenListener;
    // 111 hides the controller, 222 refreshes the playback progress, 3333 polls duration and buffering
    private final Handler handler = new Handler() {
        // Runs on the looper of the thread that created the view, so every view update below
        // happens on that thread.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 111:
                    hideController();
                    break;
                case 222:
                    if (mediaPlayer != null) {
                        currentPosition = mediaPlayer.getCurrentPosition();
                        // Clamped so the text and seek bar never go past the end.
                        currentPosition = currentPosition > duration ? duration : currentPosition;
                        currentTimeText.setText(DateUtils.formatDate(currentPosition < 0 ? 0L : currentPosition, "mm:ss"));
                        // The seek bar works in whole seconds, so 59999 ms shows as 59.
                        progressBar.setProgress(currentPosition / 1000);
                        if (currentPosition < duration && mediaPlayer.isPlaying()) {
                            if (!playing) {
                                playing = true;
                                // The icon is swapped only on the transition to playing, not on
                                // every tick.
                                playPauseButton.setImageDrawable(
                                        context.getResources().getDrawable(R.drawable.pause));
                            }
                            // Keeps the loop running only while the player is playing and before
                            // the end.
                            handler.sendEmptyMessageDelayed(222, 1000);
                        } else {
                            playing = false;
                            // Treated as finished when within 800 ms of the end, or at most 200 ms
                            // in but not exactly 0. Example: with duration 59600 and position
                            // 59000, 59000 + 800 is at least 59600, so the replay icon is shown
                            // and the display is snapped to the end.
                            if (duration > 0 && (duration <= currentPosition + 800 || currentPosition <= 200) && currentPosition != 0) {
                                playPauseButton.setImageDrawable(
                                        context.getResources().getDrawable(R.drawable.replay));
                                currentTimeText.setText(DateUtils.formatDate(duration, "mm:ss"));
                                progressBar.setProgress(duration / 1000);
                            } else {
                                playPauseButton.setImageDrawable(
                                        context.getResources().getDrawable(R.drawable.play));
                            }
                        }
                    } else {
                        // Without a player the loop ends and the icon is reset to play.
                        if (playing) {
                            playing = false;
                            playPauseButton.setImageDrawable(
                                    context.getResources().getDrawable(R.drawable.play));
                        }
                    }
                    break;
                case 3333:
                    if (mediaPlayer != null) {
                        // Only an unknown duration (-1 after resetTimers) is re-read here, and it
                        // is taken as reported by the player, without the 400 ms cut that
                        // updateTimeDisplay applies.
                        if (duration < 0) {
                            duration = mediaPlayer.getDuration();
                            if (duration > 0) {
                                playPauseButton.setVisibility(View.VISIBLE);
                                updateTimeDisplay();
                            }
                        }
                        if (duration > 0) {
                            int percent = mediaPlayer.getBufferPercentage();
                            // Starts the progress loop again if playback began without it.
                            if (!handler.hasMessages(222) && mediaPlayer.isPlaying()) {
                                handler.sendEmptyMessage(222);
                            }
                            if (percent < 100) {
                                // Buffered amount in seconds: 50 percent of a 60000 ms video gives
                                // 50 × 60000 / 100000 = 30.
                                int buf = (int) ((float) percent * (float) duration / 100000);
                                progressBar.setSecondaryProgress(buf);
                            } else {
                                progressBar.setSecondaryProgress(duration / 1000);
                            }
                        }

                        // Polling stops once the buffer is within one second of the end; for
                        // duration 60000 that is a secondary progress of 59. With no duration yet
                        // it keeps polling every second, and with no player it is not rescheduled.
                        if (duration > 0 && (progressBar.getSecondaryProgress() + 1) >= (duration / 1000)) {
                            handler.removeMessages(3333);
                        } else {
                            handler.sendEmptyMessageDelayed(3333, 1000);
                        }
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    private JSVideo videoData;
    private boolean fullScreen = false;
    private boolean resumeAfterShare = false;
    private long lastClickTime;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // ignore clicks that follow within a second
            long now = System.currentTimeMillis();
            // One timestamp covers all four buttons, so a click on any of them within 1000 ms of
            // the last accepted click is dropped.
            if (now - lastClickTime > 1000) {
                lastClickTime = now;
            } else {
                return;
            }
            switch (v.getId()) {
                case R.id.btn_back:
                    // In full screen, the back button only asks the listener to leave full screen
                    // and skips the rest.
                    if (fullScreen && fullScreenListener != null) {
                        fullScreenListener.onFullScreenClick(!fullScreen);
                        break;
                    }
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).finish();
                    }

                    // Pending messages are cleared so no loop touches the views after the activity
                    // is told to finish.
                    if (handler.hasMessages(222)) {
                        handler.removeMessages(222);
                    }

                    if (handler.hasMessages(3333)) {
                        handler.removeMessages(3333);
                    }

                    if (handler.hasMessages(111)) {
                        handler.removeMessages(111);
                    }

                    break;
                case R.id.btn_more:
                    ShareDialog dialog = new ShareDialog(context);
                    JSShare jsShare = new JSShare(true);
                    jsShare.type = "web";
                    jsShare.list = new ArrayList<String>();
                    jsShare.list.add("QQ");
                    jsShare.list.add("WeChatSession");
                    jsShare.list.add("WeChatTimeline");
                    jsShare.list.add("QZone");

                    jsShare.list.add("StoreVideo");

                    jsShare.list.add("report");
                    jsShare.data.videoUrl = videoData.videoUrl;
                    jsShare.data.icon = videoData.coverUrl;
                    // Falls back to the video URL when no share URL is set.
                    jsShare.data.url = videoData.shareUrl != null ? videoData.shareUrl : videoData.videoUrl;
                    jsShare.data.title = videoData.title;
                    jsShare.data.reportId = videoData.videoId;
                    jsShare.data.content = videoData.summary;
                    dialog.updateShare(jsShare, null);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override public void onDismiss(DialogInterface dialog) {
                            if (resumeAfterShare && mediaPlayer != null) {
                                startPlayback();
                            }
                        }
                    });
                    dialog.show();
                    // Read after show() but before pausing, so it records whether playback was
                    // running when the button was pressed; the dismiss listener above resumes only
                    // in that case.
                    resumeAfterShare = playing;
                    if (mediaPlayer != null && playing) {
                        mediaPlayer.pause();
                    }
                    hideController();
                    break;
                case R.id.btn_play_pause:
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            playing = false;
                            playPauseButton.setImageDrawable(
                                    context.getResources().getDrawable(R.drawable.play));
                            // Cancelling the hide and progress messages leaves the overlay visible
                            // and its progress frozen while paused.
                            if (handler.hasMessages(111)) {
                                handler.removeMessages(111);
                            }
                            if (handler.hasMessages(222)) {
                                handler.removeMessages(222);
                            }
                        } else {
                            startPlayback();
                        }
                    }
                    break;
                case R.id.btn_full_screen:
                    if (fullScreenListener != null) {
                        // Passes the opposite of the current state; that state itself changes only
                        // when an orientation change reaches onConfigurationChanged.
                        fullScreenListener.onFullScreenClick(!fullScreen);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public SimpleMediaController(Context context) {
        super(context);
        initView(context);
    }

    public SimpleMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SimpleMediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SimpleMediaController(Context context, AttributeSet attrs, int defStyleAttr, int
            defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        final FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup
                .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Clears any children so only the inflated overlay remains.
        removeAllViews();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and then added with match-parent parameters, so the overlay
        // fills this frame.
        rootView = inflater.inflate(R.layout.media_controller_simple, null);

        bindViews();

        addView(rootView, frameParams);
    }

    public int getCurrent() {
        // Returns the cached position and asks the player only while the cache is zero or
        // negative.
        if (currentPosition <= 0 && mediaPlayer != null) {
            currentPosition = mediaPlayer.getCurrentPosition();
        }

        return currentPosition;
    }

    private void bindViews() {
        backButton = rootView.findViewById(R.id.btn_back);
        playPauseButton = rootView.findViewById(R.id.btn_play_pause);
        bottomContainer = rootView.findViewById(R.id.bottom_container);
        currentTimeText = rootView.findViewById(R.id.text_current_time);
        fullScreenButton = rootView.findViewById(R.id.btn_full_screen);
        totalTimeText = rootView.findViewById(R.id.text_total_time);
        progressBar = rootView.findViewById(R.id.progress_seek_bar);

        View moreView = rootView.findViewById(R.id.btn_more);

        playPauseButton.setOnClickListener(clickListener);
        fullScreenButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        moreView.setOnClickListener(clickListener);

        // Progress values are whole seconds, matching the max set in updateTimeDisplay.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int seekProgress;
            boolean wasPlaying;

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (mediaPlayer == null) {
                    return;
                }

                // Updates made in code by the progress loop are ignored, so only a user drag sets
                // the seek target.
                if (!fromUser) {
                    return;
                }
                seekProgress = progress;
            }

            @Override public void onStartTrackingTouch(SeekBar bar) {
                handler.removeMessages(111);
                // A pending 222 message is taken as the sign that playback was being tracked, so
                // the loop can be resumed after the drag.
                if (handler.hasMessages(222)) {
                    handler.removeMessages(222);
                    wasPlaying = true;
                } else {
                    wasPlaying = false;
                }
            }

            @Override public void onStopTrackingTouch(SeekBar bar) {
                if (mediaPlayer != null) {
                    // Converts the seconds on the bar back to milliseconds for the player.
                    mediaPlayer.seekTo(seekProgress * 1000);
                }
                currentTimeText.setText(DateUtils.formatDate(seekProgress * 1000 < 0 ? 0L : seekProgress * 1000, "mm:ss"));
                if (wasPlaying && !handler.hasMessages(222)) {
                    handler.sendEmptyMessage(222);
                }
                // Schedules the overlay to hide 3 seconds after the drag ends.
                handler.sendEmptyMessageDelayed(111, 3000);
            }
        });

        //show or hide controller
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsShowing) {
                    hideController();
                } else {
                    showController(3000);
                }
            }
        });
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Landscape is treated as full screen and every other orientation as normal.
        fullScreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // If the overlay is up when entering landscape, the system bars stay visible; they are
        // hidden again when the overlay hides.
        if (fullScreen && controlsShowing) {
            exitImmersiveMode();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A press pins the overlay, lifting the finger starts a 3 second hide timer, and a cancel
        // hides it at once. Returning true keeps the gesture, so the later events arrive here.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                showPinned();
                break;

            case MotionEvent.ACTION_CANCEL:
                hideController();
                break;

            case MotionEvent.ACTION_UP:
                showController(3000);
                break;
            default:
                break;
        }

        return true;
    }

    public void enterImmersiveMode() {
        if (getContext() instanceof Activity) {

            Activity activity = (Activity) getContext();
            int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            // Adds hide-navigation and the window full-screen flag on top of the flags already
            // set.
            visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(params);

            // The sticky immersive flag exists from API 19, the first level above JELLY_BEAN_MR2.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes all three message types so no loop runs against a detached view.
        if (handler != null) {
            handler.removeMessages(111);
            handler.removeMessages(222);
            handler.removeMessages(3333);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK &&
                keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
                keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
                keyCode != KeyEvent.KEYCODE_VOLUME_MUTE &&
                keyCode != KeyEvent.KEYCODE_MENU &&
                keyCode != KeyEvent.KEYCODE_CALL &&
                keyCode != KeyEvent.KEYCODE_ENDCALL;

        // In full screen, back asks the listener to leave full screen and then still goes on to
        // the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK && fullScreen
                && fullScreenListener != null) {
            fullScreenListener.onFullScreenClick(!fullScreen);
        }
        if (isKeyCodeSupported) {
            // Media keys act on the player and consume the event; a pause keeps the overlay
            // pinned.
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    showPinned();
                } else {
                    startPlayback();
                }

                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (!mediaPlayer.isPlaying()) {
                    startPlayback();
                }

                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    showPinned();
                }

                return true;
            } else {
                // Any other supported key toggles the overlay and is still passed to the
                // superclass.
                if (controlsShowing) {
                    hideController();
                } else {
                    showPinned();
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public void startPlayback() {
        if (mediaPlayer != null) {
            // Reads the duration first if it is still unknown, which also starts the polling loop.
            if (duration <= 0) {
                updateTimeDisplay();
            }
            if (handler.hasMessages(111)) {
                handler.removeMessages(111);
            }
            mediaPlayer.start();
            if (!handler.hasMessages(222)) {
                handler.sendEmptyMessage(222);
            }

            // Sent with no delay, so the overlay hides as soon as the handler processes it, after
            // any pending hide was cancelled above.
            handler.sendEmptyMessage(111);
            if (!playing) {
                playing = true;
                playPauseButton.setImageDrawable(
                        context.getResources().getDrawable(R.drawable.pause));
            }
        }
    }

    public void setAnchorView(View view) {
    }

    public void resetTimers() {
        // Marks the duration unknown so the next 3333 message reads it again from the player.
        duration = -1;
        if (handler != null) {
            handler.removeMessages(111);
            handler.removeMessages(222);
            handler.removeMessages(3333);
        }
    }

    public void hideController() {
        if (controlsShowing) {
            // The fade-out is built once and reused; the view becomes GONE only when it ends.
            if (hideAnimation == null) {
                hideAnimation = new AlphaAnimation(1, 0);
                hideAnimation.setDuration(200);
                hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {

                    }

                    @Override public void onAnimationEnd(Animation animation) {
                        rootView.setVisibility(View.GONE);
                    }

                    @Override public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            rootView.startAnimation(hideAnimation);
            // In full screen, hiding the overlay also hides the system bars.
            if (fullScreen) {
                enterImmersiveMode();
            }
            controlsShowing = false;
        }
    }

    public boolean isControllerShowing() {
        return controlsShowing;
    }

    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        // A null argument is ignored, so once a player is set it cannot be cleared through this
        // method.
        if (player != null) {
            mediaPlayer = player;
        }
    }

    public void updateTimeDisplay() {
        if (mediaPlayer != null) {
            // 400 ms are cut from the reported duration: 60400 ms gives 60000, a seek bar max of
            // 60 and a total of 01:00.
            duration = mediaPlayer.getDuration() - 400;
            currentPosition = mediaPlayer.getCurrentPosition();
            if (!handler.hasMessages(3333)) {
                handler.sendEmptyMessage(3333);
            }

            // With no positive duration the texts and bar are left as they were, while the 3333
            // loop started above keeps polling.
            if (totalTimeText != null && duration > 0) {
                totalTimeText.setText(DateUtils.formatDate(duration, "mm:ss"));
                progressBar.setMax(duration / 1000);
                currentTimeText.setText(DateUtils.formatDate(currentPosition, "mm:ss"));
                progressBar.setProgress(currentPosition / 1000);
                if (mediaPlayer.isPlaying()) {
                    playing = true;
                    if (!handler.hasMessages(222)) {
                        handler.sendEmptyMessage(222);
                    }
                    playPauseButton.setImageDrawable(
                            context.getResources().getDrawable(R.drawable.pause));
                } else {
                    playing = false;
                    playPauseButton.setImageDrawable(
                            context.getResources().getDrawable(R.drawable.play));
                }
            }
        }
    }

    public void scheduleUpdates() {
        // Each loop is started only if it has no message waiting, so repeated calls never run two
        // copies of a loop.
        if (!handler.hasMessages(3333)) {
            handler.sendEmptyMessage(3333);
        }
        if (!handler.hasMessages(222)) {
            handler.sendEmptyMessage(222);
        }
    }

    public void showController(int timeout) {
        // The full path runs when the overlay is hidden or pinned; a pinned overlay is not faded
        // in again.
        if (!controlsShowing || pendingHide) {
            rootView.setVisibility(View.VISIBLE);
            if (showAnimation == null) {
                showAnimation = new AlphaAnimation(0, 1);
                showAnimation.setDuration(200);
            }
            if (!controlsShowing) {
                rootView.startAnimation(showAnimation);
                if (fullScreen) {
                    exitImmersiveMode();
                }
            }
            // A negative timeout means the default of 3 seconds; 0 means stay up with no
            // auto-hide.
            if (timeout < 0) {
                timeout = 3000;
            }
            if (timeout != 0) {
                if (handler.hasMessages(111)) {
                    handler.removeMessages(111);
                }
                handler.sendEmptyMessageDelayed(111, timeout);
                pendingHide = false;
            } else {
                pendingHide = true;
            }
            scheduleUpdates();
            controlsShowing = true;
        } else if (timeout == 0) {
            if (handler.hasMessages(111)) {
                handler.removeMessages(111);
            }
            pendingHide = true;
        }
    }

    private void exitImmersiveMode() {
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            // The window full-screen flag is always cleared, while the system UI flags are
            // rewritten only when hide-navigation was set.
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(params);

            // True when hide-navigation is already among the flags, since OR-ing it in then
            // changes nothing.
            boolean hasFlag = ((visibility | (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION))
                    == visibility);

            if (hasFlag) {
                visibility &= ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    visibility &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
            }
        }
    }

    /**
     * Shows the controller pinned, with no auto-hide.
     */
    public void showPinned() {
        showController(0);
    }

    public void setOnFullScreenListener(FullScreenListener fullScreenListener) {
        this.fullScreenListener = fullScreenListener;
    }

    /**
     * Supplies the fields used to fill the share sheet.
     */
    public void setData(JSVideo videoData) {
        this.videoData = videoData;
    }

    public interface FullScreenListener {
        /**
         * Receives the requested state, which is the opposite of the current one.
         */
        public void onFullScreenClick(boolean fullScreen);
    }
}
