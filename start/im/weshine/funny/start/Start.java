/*
 * Hosts the app inside Robolectric as an interactive session. main runs Session through JUnit so
 * that DeviceRunner builds the application; Session then launches the launcher activity and reads
 * one command per line from standard input. After each command, settle advances the main looper in
 * 10 ms ticks against real time and draws every shown window. Through hostWork it also carries out
 * what the app asked of the system: activity and service starts, finishing activities, downloads
 * and screen turns. Session keeps its own activity stack with a parallel list of request codes,
 * while the shadows declared here record web view loads, downloaded files and media lengths.
 */
package im.weshine.funny.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric the way a phone does. It creates the application from the
 * manifest, launches the LAUNCHER activity, runs the main looper, starts the activities and services
 * the app asks for, and reads lines on standard input:
 * tap ID[#N] or TEXT, touch X Y, swipe X1 Y1 X2 Y2, type ID TEXT, enter ID, back, js METHOD [ARG],
 * file, wait MS, shot FILE.png, allow, deny [forever], start ACTIVITY [KEY=VALUE ...], view URI,
 * answer [FILE], network off|wifi, quit. It also plays the system's download manager and turns the
 * screen when an activity asks for an orientation.
 * After each line it prints the foreground activity, any open dialog, the latest toast, the visible
 * views (id, class, text) and, for a web view, the URL it loaded and the JavaScript sent into it since.
 * It is not a test: `mvn -q test-compile exec:java` runs it (see README).
 */
public class Start {

    public static void main(String[] args) {
        // Runs Session as a JUnit test so that its @RunWith sets up the sandbox and the
        // application; failures are printed here, not thrown.
        Result result = new JUnitCore().run(Session.class);
        if (!result.wasSuccessful()) {
            result.getFailures().forEach(f -> {
                System.out.println("start failed: " + f.getMessage());
                System.out.println(f.getTrace());
            });
        }
        // The exit code tells a calling script how the session ended: 0 when it ended normally, 1
        // after any failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A web view that keeps each piece of JavaScript the app sends into its page, in order. */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        final List<String> sent = new ArrayList<>();
        String page;

        @Override
        @Implementation
        protected void loadUrl(String url) {
            // The parent still records every URL, so Robolectric's last loaded URL stays correct;
            // this override only adds the split below.
            super.loadUrl(url);
            // javascript: loads are the app's calls into the page and pile up in sent until dump
            // prints and clears them; any other URL replaces page.
            if (url.startsWith("javascript:")) {
                sent.add(url);
            } else {
                page = url;
            }
        }
    }

    /** The system's download manager hands out the file it fetched for a completed download. */
    @Implements(DownloadManager.class)
    public static class DeviceDownloads extends ShadowDownloadManager {
        /**
         * Maps a download id to its fetched file; Session.downloads fills it only for successful
         * fetches.
         */
        static final Map<Long, File> files = new HashMap<>();

        @Implementation
        protected Uri getUriForDownloadedFile(long id) {
            // An id with no entry, whether unknown or failed, gives null.
            return files.containsKey(id) ? Uri.fromFile(files.get(id)) : null;
        }
    }

    /** VideoView as on a device: its own code runs, on Robolectric's media player. */
    @Implements(VideoView.class)
    public static class DeviceVideoView extends ShadowSurfaceView {
    }

    /**
     * The device's media player opening a source: a video it can fetch plays for the length its file
     * gives (the mp4 movie header), one it cannot reach fails to open.
     */
    static ShadowMediaPlayer.MediaInfo probe(DataSource source) {
        try {
            // The source string sits in DataSource's private dataSource field and is read by
            // reflection.
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            String uri = String.valueOf(f.get(source));
            InputStream in = uri.startsWith("http") ? new URL(uri).openStream() : new FileInputStream(uri.replace("file://", ""));
            byte[] data;
            try {
                data = in.readAllBytes();
            } finally {
                in.close();
            }
            String text = new String(data, StandardCharsets.ISO_8859_1);
            // The raw bytes are searched as Latin-1 text, one char per byte, so a string index is
            // also the byte offset of the mvhd box type.
            int at = text.indexOf("mvhd");
            ByteBuffer header = ByteBuffer.wrap(data);
            // After the box type come version and flags and two times; the timescale is at +16 and
            // the duration at +20. For example, timescale 600 and duration 3000 give 1000*3000/600
            // = 5000 ms. The long product keeps large durations from overflowing, and no mvhd
            // gives 0.
            int duration = at < 0 ? 0 : (int) (1000L * header.getInt(at + 20) / header.getInt(at + 16));
            return new ShadowMediaPlayer.MediaInfo(duration, 0);
        } catch (Exception e) {
            // Any failure, such as an unreachable URL, a file too short for the offsets or a zero
            // timescale, gives null for the source.
            return null;
        }
    }

    @RunWith(DeviceRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {DeviceVideoView.class, DeviceWebView.class, DeviceDownloads.class})
    public static class Session {
        // The app's activities, bottom to top. requestCodes runs parallel, holding each entry's
        // request code or -1 when it was not started for a result, so both lists are pushed and
        // popped together.
        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        private final List<Integer> requestCodes = new ArrayList<>();
        // The last for-result intent that no activity of the app could take, waiting for the
        // answer command; a newer one replaces it.
        private Intent outside;
        /** The last download handed out; Robolectric numbers downloads from 0. */
        private long downloaded = -1;

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // Finds the activity the manifest marks MAIN and LAUNCHER in the app's own package.
            ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
            main.setClassName(app, launcher.activityInfo.name);
            // From here on, every media source Robolectric's player opens is measured by probe, so
            // a video's length comes from its file.
            ShadowMediaPlayer.setMediaInfoProvider(Start::probe);
            // The gallery provider is registered under the media authority only when a gallery
            // folder was given.
            if (System.getProperty("funny.gallery") != null) {
                Robolectric.setupContentProvider(DeviceGallery.class, "media");
            }
            launch(main, -1);
            // The launch gets 200 ms to settle, twice the 100 ms given after each command, before
            // the first screen is printed.
            settle(200);
            print();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                // quit, like the end of input, leaves the loop without printing; run then returns
                // normally and main exits with 0.
                if (line.equals("quit")) {
                    break;
                }
                System.out.println("> " + line);
                try {
                    // A failing command is reported with ! and the session goes on; the app still
                    // settles and is printed.
                    command(line);
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
                settle(100);
                print();
            }
        }

        private void command(String line) throws Exception {
            // The split keeps at most three parts, so the last argument keeps its spaces: type
            // search hello world gives p[2] = hello world.
            String[] p = line.split(" ", 3);
            switch (p[0]) {
                case "tap":
                    // Everything after tap is the spec, so text with spaces can be tapped. The
                    // loop climbs to the nearest clickable ancestor, for example from a label to
                    // its clickable row, and stops at the window root if none is clickable.
                    View tapped = find(line.substring(4));
                    while (!tapped.isClickable() && tapped.getParent() instanceof View) {
                        tapped = (View) tapped.getParent();
                    }
                    tapped.performClick();
                    break;
                case "touch":
                case "swipe":
                    String[] xy = line.substring(p[0].length() + 1).split(" ");
                    // The first pair is the start and the last pair is the end, so touch X Y, with
                    // two numbers, gives the same point twice and becomes a plain tap.
                    touch(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), Float.parseFloat(xy[xy.length - 2]), Float.parseFloat(xy[xy.length - 1]));
                    break;
                case "enter":
                    TextView field = (TextView) find(p[1]);
                    // Only the action bits of the field's imeOptions are passed, for example
                    // IME_ACTION_SEARCH.
                    field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
                    break;
                case "file":
                    WebView page = web();
                    // Acts as if the page's file input were clicked: the chosen URIs are only
                    // printed, and no chooser parameters are given.
                    shadowOf(page).getWebChromeClient().onShowFileChooser(page,
                            uris -> System.out.println("[the page's file input got " + Arrays.toString(uris) + "]"), null);
                    break;
                case "view":
                    launch(new Intent(Intent.ACTION_VIEW, Uri.parse(p[1])), -1);
                    break;
                case "network":
                    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
                    // off removes the active network and any other word restores Wi-Fi. The
                    // broadcast lets the app's receivers see the change, with
                    // EXTRA_NO_CONNECTIVITY true only for off.
                    shadowOf(cm).setActiveNetworkInfo(p[1].equals("off") ? null : DeviceRunner.wifi());
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                            .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, p[1].equals("off")));
                    break;
                case "type":
                    ((EditText) find(p[1])).setText(p.length > 2 ? p[2] : "");
                    break;
                case "back":
                    // the key, down then up, to the front window: the open dialog's, else the activity's
                    List<View> front = windows();
                    if (!front.isEmpty()) {
                        front.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        front.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    }
                    break;
                case "js":
                    js(p[1], p.length > 2 ? p[2] : null);
                    break;
                case "allow":
                case "deny":
                    // deny forever also turns off the permission rationale; a plain deny leaves it
                    // on.
                    answerPermissions(p[0].equals("allow"), p.length > 1 && p[1].equals("forever"));
                    break;
                case "start":
                    Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), p[1]);
                    // Each KEY=VALUE becomes a string extra split at its first =, so a=b=c puts
                    // b=c under a.
                    for (String extra : p.length > 2 ? p[2].split(" ") : new String[0]) {
                        intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
                    }
                    launch(intent, -1);
                    break;
                case "answer":
                    answer(p.length > 1 ? new File(p[1]) : null);
                    break;
                case "wait":
                    // wait MS lets the app run that long, before the usual 100 ms settle and
                    // print.
                    settle(Long.parseLong(p[1]));
                    break;
                case "shot":
                    shot(p[1]);
                    break;
                default:
                    System.out.println("! unknown command " + p[0]);
            }
        }

        /** What settle draws the windows into: grown to the largest window, so a dialog over its activity needs no new one at each tick. */
        private Bitmap frame;

        /**
         * Runs the main looper for about ms of real time, as a device would, draws the shown windows at
         * each tick as a display does (so that fades and other animations run), and keeps the activity stack.
         */
        private void settle(long ms) throws InterruptedException {
            // As a do-while loop, even 0 ms gives one tick. Each tick moves the looper's clock 10
            // ms and sleeps 10 ms, so wait 100 is about ten ticks and the app's clock stays close
            // to real time.
            long end = System.currentTimeMillis() + ms;
            do {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
                for (View root : windows()) {
                    // A new bitmap is made only when a window is larger than the current one on
                    // either side. A 1080x1920 frame is kept for a 900x600 dialog, and a wider
                    // window gets the larger value of each side.
                    if (frame == null || frame.getWidth() < root.getWidth() || frame.getHeight() < root.getHeight()) {
                        frame = Bitmap.createBitmap(Math.max(1, Math.max(root.getWidth(), frame == null ? 0 : frame.getWidth())),
                                Math.max(1, Math.max(root.getHeight(), frame == null ? 0 : frame.getHeight())), Bitmap.Config.ARGB_8888);
                    }
                    // The drawing itself is discarded; it only drives the draw pass in which
                    // animations advance.
                    root.draw(new Canvas(frame));
                }
                // Runs after drawing, so work triggered by the frame is picked up in the same
                // tick.
                hostWork();
            } while (System.currentTimeMillis() < end);
            // Runs what is due at the final clock time before print reads the views.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Video views already given a surface; the keys are weak, so this set does not keep the
        // views of a destroyed activity alive.
        private final Set<View> surfaces = Collections.newSetFromMap(new WeakHashMap<>());

        /** A shown video view gets its drawing surface, as on a device. */
        private void surfaces(View v) {
            // add returns false for a view seen before, so each view's callbacks get
            // surfaceCreated once; a view not yet shown gets it on a later tick.
            if (v instanceof VideoView && v.isShown() && surfaces.add(v)) {
                ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    callback.surfaceCreated(holder);
                }
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    surfaces(((ViewGroup) v).getChildAt(i));
                }
            }
        }

        private void hostWork() {
            for (View root : windows()) {
                surfaces(root);
            }
            Application app = RuntimeEnvironment.getApplication();
            ShadowApplication shadowApp = shadowOf(app);
            List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
            ShadowActivity.IntentForResult started;
            // Drains the for-result start queue, inserting each entry at the front, so starts are
            // launched in the reverse of the order the queue yields them.
            while ((started = shadowApp.getNextStartedActivityForResult()) != null) {
                starts.add(0, started);
            }
            // Empties the start record so the next tick does not launch the same starts again.
            shadowApp.clearNextStartedActivities();
            for (ShadowActivity.IntentForResult start : starts) {
                // An entry with request code -1 is pushed without expecting a result; finishTop
                // delivers results only for entries with a code of 0 or more.
                launch(start.intent, start.requestCode);
            }
            Intent service;
            while ((service = shadowApp.getNextStartedService()) != null) {
                startService(service);
            }
            // Pops as long as the top is finishing, so an activity that finishes together with the
            // one beneath it unwinds both in one tick.
            while (!stack.isEmpty() && top().isFinishing()) {
                finishTop();
            }
            downloads();
            turn();
        }

        /** Fetches each request enqueued at the download manager to the Downloads folder and announces it. */
        private void downloads() {
            Application app = RuntimeEnvironment.getApplication();
            DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request;
            // Robolectric numbers requests from 0, so ids are handled in order until the next one
            // is missing; downloaded keeps the last handled id across ticks.
            while ((request = shadowOf(dm).getRequest(downloaded + 1)) != null) {
                long id = ++downloaded;
                Uri uri = shadowOf(request).getUri();
                // The file is named by the URL's last path segment in the public Downloads folder,
                // overwriting an earlier download of the same name.
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), uri.getLastPathSegment());
                file.getParentFile().mkdirs();
                try (InputStream in = new URL(uri.toString()).openStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
                    // Only a successful copy is recorded, so DeviceDownloads hands out no file for
                    // a failed id.
                    DeviceDownloads.files.put(id, file);
                } catch (IOException e) {
                    shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
                }
                System.out.println("[download " + id + " of " + uri + ": " + (DeviceDownloads.files.containsKey(id) ? file : "failed") + "]");
                // The completion broadcast goes out for failures too; the app tells them apart by
                // the status set on the request.
                app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            }
        }

        /** Turns the device as a phone does when the foreground activity asks for a fixed orientation. */
        private void turn() {
            // With no activity, nothing is wanted.
            int wanted = stack.isEmpty() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : top().getRequestedOrientation();
            boolean land = RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Turns only when the wanted fixed orientation differs from the current one. A
            // landscape-only activity on a portrait configuration sets +land; unspecified or
            // sensor requests never turn the screen.
            if (land ? ActivityInfo.isFixedOrientationPortrait(wanted) : ActivityInfo.isFixedOrientationLandscape(wanted)) {
                RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
                // The top controller applies the new configuration to the foreground activity.
                stack.get(stack.size() - 1).configurationChange();
                System.out.println("[the screen turns to " + (land ? "portrait" : "landscape") + "]");
            }
        }

        /** A finger down at one point of the top window, moved to another and lifted there. */
        private void touch(float x1, float y1, float x2, float y2) {
            // windows() puts an open dialog first, so the touch goes to it rather than to the
            // activity beneath.
            View root = windows().get(0);
            long t = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
            // Ten moves, 20 ms apart, step evenly toward the end point: swipe 0 0 100 0 moves
            // through x = 10, 20 ... 100. A touch at a single point skips them.
            for (int i = 1; i <= 10 && (x1 != x2 || y1 != y2); i++) {
                root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
            }
            // The finger lifts 220 ms after going down, for touches and swipes alike.
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x2, y2, 0));
        }

        @SuppressWarnings("unchecked")
        private void launch(Intent intent, int requestCode) {
            Application app = RuntimeEnvironment.getApplication();
            // A permission request is the system's dialog, not an activity to run; it stays
            // pending on the activity until allow or deny.
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                System.out.println("[the system asks for permissions: answer with allow, deny or deny forever]");
                return;
            }
            ActivityInfo info = resolveActivity(intent);
            if (info == null) {
                System.out.println("[intent handed to another app] " + intent);
                // Only a for-result start waits for an answer; a plain start for another app is
                // only printed.
                if (requestCode >= 0) {
                    outside = intent;
                    System.out.println("[it waits for an answer: answer FILE, or answer to cancel]");
                }
                return;
            }
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
                boolean singleTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
                boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
                // singleTask and CLEAR_TOP look for an instance of the class from the top down;
                // without either flag, or when no instance is found, a new one is pushed below.
                for (int i = stack.size() - 1; i >= 0 && (singleTask || clearTop); i--) {
                    if (stack.get(i).get().getClass() == cls) {
                        // Everything above the found instance is popped with its request code and
                        // destroyed, with no results delivered.
                        while (stack.size() > i + 1) {
                            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
                            requestCodes.remove(requestCodes.size() - 1);
                            c.pause().stop().destroy();
                        }
                        // The found instance receives the intent as a new intent and returns to
                        // the foreground, keeping its own request code.
                        stack.get(i).newIntent(intent).restart().resume();
                        return;
                    }
                }
                if (!stack.isEmpty()) {
                    // The current top is paused and stopped as it goes under the new one.
                    stack.get(stack.size() - 1).pause().stop();
                }
                // The resolved class is set as the component, so the controller builds exactly the
                // activity that resolveActivity chose.
                intent.setComponent(new ComponentName(app, cls));
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
                stack.add(controller);
                requestCodes.add(requestCode);
                // setup runs create, start, postCreate and resume and makes the activity visible,
                // so its views can be drawn and found.
                controller.setup();
            } catch (ClassNotFoundException e) {
                System.out.println("! no class " + info.name);
            }
        }

        private ActivityInfo resolveActivity(Intent intent) {
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            ResolveInfo ri = pm.resolveActivity(intent, 0);
            // Intents that resolve outside the app's own package, or do not resolve at all, count
            // as handed to another app.
            if (ri == null || ri.activityInfo == null
                    || !RuntimeEnvironment.getApplication().getPackageName().equals(ri.activityInfo.packageName)) {
                return null;
            }
            return ri.activityInfo;
        }

        /**
         * The other app's answer to the last request for a result that left the app (a picker, the camera,
         * the crop app): the file chosen, written to the request's output if it names one, or a cancel.
         */
        private void answer(File file) throws Exception {
            if (outside == null) {
                throw new IllegalStateException("no request waits for an answer");
            }
            Intent data = null;
            if (file != null) {
                data = new Intent().setData(Uri.fromFile(file));
                // return-data asks for a bitmap in the result: the picture is cut around its
                // centre to the outputX:outputY ratio, then scaled to that size; both extras
                // default to the picture's own size. For a 400x300 picture and 100x100, side =
                // min(400, 300) = 300, the cut is 300x300 from x 50, then scaled to 100x100.
                if (outside.getBooleanExtra("return-data", false)) {
                    Bitmap picture = BitmapFactory.decodeFile(file.getPath());
                    int w = outside.getIntExtra("outputX", picture.getWidth());
                    int h = outside.getIntExtra("outputY", picture.getHeight());
                    int side = Math.min(picture.getWidth() * h / w, picture.getHeight());
                    picture = Bitmap.createBitmap(picture, (picture.getWidth() - side * w / h) / 2, (picture.getHeight() - side) / 2, side * w / h, side);
                    data.putExtra("data", Bitmap.createScaledBitmap(picture, w, h, true));
                }
                // An EXTRA_OUTPUT URI in the request receives the file's bytes through the content
                // resolver.
                Uri output = outside.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (output != null) {
                    try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
                        Files.copy(file.toPath(), out);
                    }
                }
            }
            // The result goes to the current foreground activity with the request's own intent,
            // and RESULT_CANCELED when no file was named.
            shadowOf(top()).receiveResult(outside, file != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            outside = null;
        }

        /** The system's permission dialog: answers the last request of the foreground activity. */
        private void answerPermissions(boolean allow, boolean forever) {
            Application app = RuntimeEnvironment.getApplication();
            ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
            if (request == null) {
                throw new IllegalStateException("no permission request");
            }
            // Entries stay 0, which is PERMISSION_GRANTED, on allow; a denial marks each entry.
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                String permission = request.requestedPermissions[i];
                if (allow) {
                    shadowOf(app).grantPermissions(permission);
                } else {
                    shadowOf(app).denyPermissions(permission);
                    // After a plain deny, the rationale is true, so the app may explain and ask
                    // again; after deny forever, it is false.
                    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !forever);
                    results[i] = PackageManager.PERMISSION_DENIED;
                }
            }
            // The callback is called directly on the activity, with the request's code and its
            // permissions in their original order.
            top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }

        private void startService(Intent intent) {
            try {
                // A service intent the package manager cannot resolve is only printed.
                ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
                if (ri == null) {
                    System.out.println("[service intent handed to another app] " + intent);
                    return;
                }
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(ri.serviceInfo.name);
                // Each start builds a new service instance, creates it and delivers a start
                // command with flags 0 and start id 1.
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                System.out.println("! no class " + intent);
            }
        }

        private void finishTop() {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            // The request code is popped alongside the controller to keep both lists aligned.
            int requestCode = requestCodes.remove(requestCodes.size() - 1);
            done.pause().stop().destroy();
            if (stack.isEmpty()) {
                System.out.println("[the app has no activity left]");
                return;
            }
            ActivityController<? extends Activity> under = stack.get(stack.size() - 1);
            // Only an activity started for a result sends one back, with the code and data it set,
            // to the activity now on top.
            if (requestCode >= 0) {
                ShadowActivity finished = shadowOf(done.get());
                shadowOf(under.get()).receiveResult(done.getIntent(), finished.getResultCode(), finished.getResultIntent());
            }
            // The activity beneath returns to the foreground after any result has been delivered.
            under.restart().resume();
        }

        private Activity top() {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
        }

        private Dialog openDialog() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The most recent dialog counts only while it is showing; an older dialog still open
            // behind a dismissed one is not seen.
            return dialog != null && dialog.isShowing() ? dialog : null;
        }

        // Front window first: the open dialog's decor view, then the foreground activity's; the
        // list is empty when neither exists.
        private List<View> windows() {
            List<View> roots = new ArrayList<>();
            Dialog dialog = openDialog();
            if (dialog != null && dialog.getWindow() != null) {
                roots.add(dialog.getWindow().getDecorView());
            }
            if (top() != null) {
                roots.add(top().getWindow().getDecorView());
            }
            return roots;
        }

        /** The view with that id name, else with that shown text; the N-th shown one with ID#N; the open dialog first. */
        private View find(String spec) {
            // ID#N picks the N-th match counted from 0, so list#1 is the second shown view named
            // list; a plain spec means #0.
            String name = spec;
            int n = 0;
            if (spec.contains("#")) {
                name = spec.substring(0, spec.indexOf('#'));
                n = Integer.parseInt(spec.substring(spec.indexOf('#') + 1));
            }
            List<View> found = new ArrayList<>();
            for (View root : windows()) {
                collect(root, name, false, found);
            }
            // Text is tried only when no shown view in any window has the id name.
            if (found.isEmpty()) {
                for (View root : windows()) {
                    collect(root, name, true, found);
                }
            }
            if (found.size() <= n) {
                throw new IllegalArgumentException("no shown view " + spec);
            }
            return found.get(n);
        }

        private void collect(View v, String name, boolean byText, List<View> out) {
            // A hidden view hides its whole subtree, so matches come only from what is on screen.
            if (!v.isShown()) {
                return;
            }
            if (byText ? v instanceof TextView && name.equals(((TextView) v).getText().toString()) : name.equals(idName(v))) {
                out.add(v);
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    collect(g.getChildAt(i), name, byText, out);
                }
            }
        }

        private String idName(View v) {
            // Views without an id give null, and so do ids the resources cannot name.
            if (v.getId() == View.NO_ID || v.getId() == Resources.ID_NULL) {
                return null;
            }
            try {
                return v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                return null;
            }
        }

        /** Calls a method of the JSInterface object on the foreground web view, as a loaded page would. */
        private void js(String method, String arg) throws Exception {
            WebView web = web();
            Object bridge = ((ShadowWebView) Shadow.extract(web)).getJavascriptInterface("JSInterface");
            if (bridge == null) {
                throw new IllegalStateException("no JSInterface bound");
            }
            // The first public method with that name is used. A method without parameters is
            // called bare; any other gets ARG alone, which is null when none was given.
            for (Method m : bridge.getClass().getMethods()) {
                if (m.getName().equals(method)) {
                    if (m.getParameterTypes().length == 0) {
                        m.invoke(bridge);
                    } else {
                        m.invoke(bridge, arg);
                    }
                    return;
                }
            }
            throw new NoSuchMethodException(method);
        }

        // The first shown web view, searching the open dialog before the activity.
        private WebView web() {
            for (View root : windows()) {
                WebView web = firstWeb(root);
                if (web != null) {
                    return web;
                }
            }
            throw new IllegalStateException("no web view shown");
        }

        // Searches depth-first in child order; a hidden view or group is skipped together with its
        // children.
        private WebView firstWeb(View v) {
            if (!v.isShown()) {
                return null;
            }
            if (v instanceof WebView) {
                return (WebView) v;
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    WebView w = firstWeb(g.getChildAt(i));
                    if (w != null) {
                        return w;
                    }
                }
            }
            return null;
        }

        private void shot(String file) throws Exception {
            // The last window is the activity's when one exists; the picture takes its size, at
            // least 1x1.
            View root = windows().get(windows().size() - 1);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            Dialog dialog = openDialog();
            if (dialog != null) {
                View d = dialog.getWindow().getDecorView();
                Canvas canvas = new Canvas(bitmap);
                // The dialog is drawn centred over it: a 1080x1920 activity with a 900x600 dialog
                // gives an offset of (90, 660).
                canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
                d.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[picture written to " + file + "]");
        }

        private void print() {
            Activity top = top();
            System.out.println("== activity: " + (top == null ? "none" : top.getClass().getName()));
            Dialog dialog = openDialog();
            if (dialog != null) {
                System.out.println("== dialog: " + dialog.getClass().getName());
            }
            // Nothing here resets the latest toast, so it is printed after every line until
            // another toast replaces it.
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
            }
            for (View root : windows()) {
                dump(root, "  ");
            }
            System.out.println("==");
            System.out.flush();
        }

        private void dump(View v, String indent) {
            if (!v.isShown()) {
                return;
            }
            String id = idName(v);
            String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
            // Views with neither an id name nor text are left out, but their children are still
            // visited; a field with an id and empty text prints as "".
            if (id != null || (text != null && !text.isEmpty())) {
                StringBuilder sb = new StringBuilder(indent).append(id == null ? "-" : id).append(" ").append(v.getClass().getSimpleName());
                if (text != null) {
                    sb.append(" \"").append(text).append("\"");
                }
                System.out.println(sb);
            }
            if (v instanceof VideoView) {
                VideoView video = (VideoView) v;
                System.out.println(indent + "  [video] playing=" + video.isPlaying() + " at " + video.getCurrentPosition()
                        + " of " + video.getDuration() + " ms");
            }
            if (v instanceof WebView) {
                // The cast holds because Session's @Config installs DeviceWebView for every
                // WebView.
                DeviceWebView web = (DeviceWebView) Shadow.extract(v);
                System.out.println(indent + "  [web] url=" + web.page);
                for (String js : web.sent) {
                    System.out.println(indent + "  [web] " + js);
                }
                // Clearing after printing shows each JavaScript call once; on a later print the
                // web view lists only what was sent since.
                web.sent.clear();
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    // Each nesting level adds one space of indent.
                    dump(g.getChildAt(i), indent + " ");
                }
            }
        }
    }
}
