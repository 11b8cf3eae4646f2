/*
 * Robolectric tests drive the video page (PlayerActivity), the full-screen player
 * (Player2Activity) and a VideoFragment hosted on its own, all against the local test server.
 * setUp registers a playable video and a failing one with ShadowMediaPlayer, counts every
 * MediaPlayer created, and makes Wi-Fi the active network. Helpers advance the main looper's
 * clock, raise the VideoView's surface (which it needs before it plays), and deliver playVideo
 * through the page WebView's JavaScript interface. Tests that click controller buttons in quick
 * succession sleep over a second of real time between clicks. tearDown clears the static
 * mobile-data flag that some tests set.
 */
package im.weshine.funny.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import im.weshine.funny.R;
import im.weshine.funny.TestServer;
import im.weshine.funny.bean.JSVideo;
import im.weshine.funny.jsbridge.JsBridge;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.PlayerActivity;
import im.weshine.funny.ui.activity.player.Player2Activity;
import im.weshine.funny.ui.dialog.ShareDialog;
import im.weshine.funny.ui.dialog.UpdateDialog;
import im.weshine.funny.ui.video.VideoFragment;
import im.weshine.funny.util.CachePaths;
import im.weshine.funny.web.JsWebView;

/** The video page with its inline player, the full-screen player, and their rules. */
@RunWith(DeviceRunner.class)
@Config(shadows = VideoTest.DeviceVideoView.class)
public class VideoTest {

    /** VideoView as on a device: its own code runs, on Robolectric's MediaPlayer. */
    @Implements(VideoView.class)
    public static class DeviceVideoView extends ShadowSurfaceView {
    }

    /**
     * Root URL returned by TestServer.start; the page, video and cover URLs are all built from it.
     */
    private String base;
    private String video;
    /**
     * setUp registers an IOException for this address, so every MediaPlayer given it fails to
     * prepare.
     */
    private String broken;
    /**
     * Incremented from ShadowMediaPlayer's create listener, once per MediaPlayer created; the
     * retry test expects 4, one first attempt plus three retries.
     */
    private final AtomicInteger players = new AtomicInteger();

    @Before
    public void setUp() {
        // The server is started before each test, and each test reads its root URL from here.
        base = TestServer.start();
        video = base + "files/video.mp4";
        broken = "http://127.0.0.1:9/gone.mp4";
        Context app = RuntimeEnvironment.getApplication();
        // MediaInfo(65000, 0) gives a 65000 ms duration and no preparation delay, so prepare
        // completes as soon as the looper runs. It is keyed on a data source built from the same
        // Uri the app later passes to VideoView.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(video), null),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(broken), null),
                new IOException("unreachable"));
        // The listener is static in ShadowMediaPlayer, but it feeds this instance's counter, so
        // each test starts counting from zero.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.incrementAndGet());
        // Wi-Fi by default means playback starts without the mobile-data prompt; tests that need
        // mobile data call network again after this.
        network(ConnectivityManager.TYPE_WIFI, null);
    }

    @After
    public void tearDown() {
        // The flag is static and outlives the test, so a test that sets it would otherwise change
        // the ones that follow.
        CachePaths.playOnMobileData = false;
    }

    /**
     * Replaces the active NetworkInfo with a connected one of the given type and extra-info
     * string; the app sees it through ConnectivityManager.
     */
    private static void network(int type, String extra) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        ((ShadowNetworkInfo) Shadow.extract(info)).setExtraInfo(extra);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that fall due; idle(0) runs
        // only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The controller drops a click that follows the last one within a second of wall time. */
    private static void waitPastClickGuard() {
        try {
            // Real sleep is needed because idling the looper does not move wall time; 1100 ms
            // leaves a 100 ms margin over the one-second guard.
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The device's surface for the video comes up. */
    private static void surfaceReady(VideoView view) {
        // VideoView registers itself as a callback on the shadow's fake holder and waits for
        // surfaceCreated before it opens the media.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Runs the prepare completion and the start that the surface callback posted.
        idle(0);
    }

    private String json(String url) {
        // Only videoUrl varies between calls; the cover points at a file the test server serves.
        return "{\"videoUrl\":\"" + url + "\",\"coverUrl\":\"" + base + "files/ad/cover/640x360.png\","
                + "\"title\":\"clip\",\"id\":\"v7\",\"summary\":\"s\"}";
    }

    /** Opens the video page, whose page calls playVideo; the surface of the inline player comes up. */
    private PlayerActivity openPage(String url) {
        // setup() runs create, start and resume; the idle(0) that follows lets the page's posted
        // loading work run.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("url", base + "video/7")).setup().get();
        idle(0);
        // The container's first child is the JsWebView; the bridge object registered as
        // "JSInterface" is taken from the shadow and called directly, as the page's script would
        // call it.
        WebView web = ((JsWebView) ((ViewGroup) activity.findViewById(R.id.web_container)).getChildAt(0)).getWebView();
        ((JsBridge) shadowOf(web).getJavascriptInterface("JSInterface")).playVideo(json(url));
        idle(0);
        // The surface is raised only after playVideo, so the VideoView already has a URI when
        // surfaceCreated opens it.
        surfaceReady((VideoView) inline(activity).findViewById(R.id.video_view));
        return activity;
    }

    private static View inline(PlayerActivity activity) {
        // Throws NullPointerException if no fragment sits in video_container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.video_container).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void videoPagePlaysInlineAndOpensFullScreenPlayer() {
        PlayerActivity page = openPage(video);
        View inline = inline(page);
        VideoView player = inline.findViewById(R.id.video_view);
        assertTrue(player.isPlaying());
        // Checked against the 65000 ms registered for this video in setUp.
        assertEquals("01:04", text(inline, R.id.text_total_time));
        // Three seconds of looper clock move the current-time label to 00:03, so the progress
        // updates run as looper tasks.
        idle(3000);
        assertEquals("00:03", text(inline, R.id.text_current_time));

        inline.findViewById(R.id.btn_play_pause).performClick();
        assertFalse(player.isPlaying());
        SeekBar seek = inline.findViewById(R.id.progress_seek_bar);
        // The drag is simulated by calling the bar's listener directly; progress 30 is expected to
        // land at 30000 ms, so the bar counts whole seconds.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        drag.onProgressChanged(seek, 30, true);
        drag.onStopTrackingTouch(seek);
        idle(0);
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("00:30", text(inline, R.id.text_current_time));

        // The full-screen click would otherwise come within a second of the pause click and be
        // dropped.
        waitPastClickGuard();
        inline.findViewById(R.id.btn_full_screen).performClick();
        // In the inline player, full screen only requests sensor landscape on the page's activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.getRequestedOrientation());
        waitPastClickGuard();
        inline.findViewById(R.id.btn_more).performClick();
        // The more button opens the share dialog, and it must be showing, not just created.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        page.findViewById(R.id.image_video).performClick();
        // Clicking the cover on the page starts Player2Activity; its intent is checked and then
        // used to build that activity.
        Intent full = shadowOf(page).getNextStartedActivity();
        assertEquals(Player2Activity.class.getName(), full.getComponent().getClassName());
        ActivityController<Player2Activity> controller = Robolectric.buildActivity(Player2Activity.class, full).setup();
        Player2Activity activity = controller.get();
        VideoView fullPlayer = activity.findViewById(R.id.video_view);
        surfaceReady(fullPlayer);
        assertTrue(fullPlayer.isPlaying());
        waitPastClickGuard();
        activity.findViewById(R.id.btn_full_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // The orientation request alone does not change the configuration, so the landscape change
        // is pushed through the controller.
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        // In landscape the full-screen player's window lays out with no limits.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);
        // Back in landscape returns to portrait instead of finishing the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());
        // After 10 seconds of looper clock the orientation request falls back to following the
        // sensor.
        idle(10000);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }

    /** Coming back to the full-screen player plays on a video that was playing, not one the user paused. */
    @Test
    public void returningPlaysOnOnlyAVideoThatWasPlaying() {
        JSVideo info = new JSVideo();
        info.videoUrl = video;
        // Built straight from a JSVideo extra, with no page in front of it.
        ActivityController<Player2Activity> controller = Robolectric.buildActivity(Player2Activity.class,
                new Intent().putExtra("info", info)).setup();
        VideoView player = controller.get().findViewById(R.id.video_view);
        surfaceReady(player);
        // A full trip to the background and back, with the video playing when it starts.
        controller.pause().stop().restart().start().resume();
        assertTrue(player.isPlaying());
        // A pause by the user is remembered, so the second trip back leaves the video paused.
        controller.get().findViewById(R.id.btn_play_pause).performClick();
        assertFalse(player.isPlaying());
        controller.pause().stop().restart().start().resume();
        assertFalse(player.isPlaying());
    }

    /** The page's text input, made once, answers each call's own callback. */
    @Test
    public void commentInputAnswersEachCallWithItsOwnCallback() {
        // No playVideo here; only the comment-input bridge call is exercised.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("url", base + "video/7")).setup().get();
        WebView web = ((JsWebView) ((ViewGroup) activity.findViewById(R.id.web_container)).getChildAt(0)).getWebView();
        // The second round would fail if the callback name from the first call stuck to the dialog
        // made once.
        for (String callback : new String[]{"cbOne", "cbTwo"}) {
            ((JsBridge) shadowOf(web).getJavascriptInterface("JSInterface"))
                    .showCommentInputView("{\"show\":true,\"callback\":\"" + callback + "\",\"default\":\"hi\"}");
            idle(0);
            ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("input_dialog")).getView()
                    .findViewById(R.id.btn_dialog_ok).performClick();
            idle(0);
            // The result reaches the page as a javascript: URL calling the callback with the text
            // as a quoted string.
            assertEquals("javascript:" + callback + "(\"hi\")", shadowOf(web).getLastLoadedUrl());
        }
    }

    /** The inline player in a window that is not full screen, handed its video before its view is made. */
    private VideoFragment hostedInline() {
        JSVideo info = new JSVideo();
        info.videoUrl = video;
        info.coverUrl = base + "files/ad/cover/640x360.png";
        VideoFragment inline = new VideoFragment();
        // playVideo runs before the fragment is attached, so the fragment must keep the video
        // until its view exists.
        inline.playVideo(info);
        // A plain FragmentActivity hosts it, and commitNow builds the view at once so getView is
        // non-null on return.
        Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager()
                .beginTransaction().add(android.R.id.content, inline).commitNow();
        return inline;
    }

    @Test
    public void videoHandedOverBeforeThePlayerViewPlaysOnMobileDataAndShares() {
        // On mobile data with playOnMobileData set, no prompt is expected and the video plays as
        // soon as the surface is up.
        network(ConnectivityManager.TYPE_MOBILE, "3gnet");
        CachePaths.playOnMobileData = true;
        VideoFragment inline = hostedInline();
        VideoView player = inline.getView().findViewById(R.id.video_view);
        surfaceReady(player);
        assertTrue(player.isPlaying());
        inline.getView().findViewById(R.id.btn_more).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
    }

    @Test
    public void landscapeHidesTheStatusBarOfAWindowThatShowedIt() {
        VideoFragment inline = hostedInline();
        Configuration land = new Configuration(inline.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Called on the fragment directly, not through an activity controller, so only the
        // fragment reacts.
        inline.onConfigurationChanged(land);
        // Masks out every other window flag and checks that FLAG_FULLSCREEN alone is now set.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                inline.getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void unreachableVideoIsRetriedThreeTimesThenReported() {
        // The first attempt and all retries happen during openPage's idle(0) calls, since
        // preparing the broken source fails at once.
        openPage(broken);
        // One first attempt plus three retries gives 4 players.
        assertEquals(4, players.get());
        // The final failure is reported in an AlertDialog that is showing.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(error);
        assertTrue(error.isShowing());
    }

    @Test
    public void mobileDataAsksOnceShowsTheLoadedCoverAndPlaysOnConfirm() {
        // Mobile data without playOnMobileData set, so a prompt is expected before playback.
        network(ConnectivityManager.TYPE_MOBILE, "3gnet");
        JSVideo info = new JSVideo();
        info.videoUrl = video;
        info.coverUrl = base + "files/ad/cover/640x360.png";
        Player2Activity activity = Robolectric.buildActivity(Player2Activity.class,
                new Intent().putExtra("info", info)).setup().get();
        idle(0);
        int prompts = 0;
        UpdateDialog prompt = null;
        // Counts UpdateDialog fragments instead of looking one up by tag, so a second prompt would
        // be caught.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof UpdateDialog) {
                prompts++;
                prompt = (UpdateDialog) f;
            }
        }
        assertEquals(1, prompts);
        SimpleDraweeView cover = activity.findViewById(R.id.image_video);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // The cover is visible and has a controller set, so its image request was made.
        assertNotNull(cover.getController());

        VideoView player = activity.findViewById(R.id.video_view);
        surfaceReady(player);
        // Even with the surface up, nothing plays until the prompt is confirmed.
        assertFalse(player.isPlaying());
        // Confirming the prompt starts playback once its posted work runs.
        prompt.getView().findViewById(R.id.btn_dialog_ok).performClick();
        idle(0);
        assertTrue(player.isPlaying());
    }
}
