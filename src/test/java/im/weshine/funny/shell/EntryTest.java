/*
 * Drives the main screen and the external entrance through Robolectric to check the update offer,
 * the storage permission and deep links. Accepting the update dialog queues one APK download. A
 * completion broadcast for that download then either opens the installer or shows an error, and
 * the receiver behind it must go away with the activity. Launching also requests
 * WRITE_EXTERNAL_STORAGE, and each answer to that request gives its own result. The tests reuse
 * launch from HomeTest and idle from SplashTest, and the update tests start TestServer before
 * building the activity.
 */
package im.weshine.funny.shell;

import static im.weshine.funny.shell.HomeTest.launch;
import static im.weshine.funny.shell.SplashTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import im.weshine.funny.R;
import im.weshine.funny.TestServer;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.ExternalEntranceActivity;
import im.weshine.funny.ui.activity.MainActivity;
import im.weshine.funny.ui.activity.WebViewActivity;
import im.weshine.funny.ui.dialog.UpdateDialog;

/** The update dialog with its download and installer, the storage permission and the deep link. */
@RunWith(DeviceRunner.class)
public class EntryTest {

    @Test
    public void newerVersionAsksThenDownloadsAndStartsTheInstaller() throws Exception {
        TestServer.start();
        MainActivity activity = launch(null).get();
        UpdateDialog dialog = null;
        // Waits up to 200 rounds for the fragment tagged "update_dialog". Each round sleeps 20 ms
        // of real time and advances the main looper by 20 ms, so the wait is bounded at about four
        // seconds; the assertion below reports if the dialog never appears.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(20);
            idle(20);
            dialog = (UpdateDialog) activity.getSupportFragmentManager().findFragmentByTag("update_dialog");
        }
        assertNotNull("update dialog", dialog);
        idle(50);
        // Clicking the dialog's OK button is what queues the download checked next.
        dialog.getView().findViewById(R.id.btn_dialog_ok).performClick();
        idle(50);

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(dm);
        // The click must queue exactly one request.
        assertEquals(1, shadow.getRequestCount());
        long id = -1;
        // Scans download ids 0 to 9 and keeps the first one that has a queued request, so the test
        // does not need the id the download manager assigned; id stays -1 if none of them has one.
        for (long i = 0; i < 10 && id < 0; i++) {
            id = shadow.getRequest(i) != null ? i : -1;
        }
        DownloadManager.Request request = shadow.getRequest(id);
        // TestServer.start() is called again here for its returned string, which is the expected
        // prefix of the download URI.
        assertTrue(shadowOf(request).getUri().toString().startsWith(TestServer.start()));
        assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());
        // The request's status is set before the broadcast so that the receiver reads a successful
        // download.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle(50);
        // The installer intent must view the downloaded file's URI with the APK MIME type, and its
        // read-grant flag bit must be set.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(dm.getUriForDownloadedFile(id), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void failedUpdateDownloadStartsNoInstallerAndItsReceiverGoesWithThePage() throws Exception {
        TestServer.start();
        // The controller is kept so the activity can be torn down at the end and its receivers
        // checked.
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        for (int i = 0; i < 200 && activity.getSupportFragmentManager().findFragmentByTag("update_dialog") == null; i++) {
            Thread.sleep(20);
            idle(20);
        }
        idle(50);
        ((UpdateDialog) activity.getSupportFragmentManager().findFragmentByTag("update_dialog"))
                .getView().findViewById(R.id.btn_dialog_ok).performClick();
        idle(50);
        ShadowDownloadManager shadow = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        long id = -1;
        for (long i = 0; i < 10 && id < 0; i++) {
            id = shadow.getRequest(i) != null ? i : -1;
        }
        // This time the status is set to failed. Earlier started activities are cleared so that
        // the null check below sees only what the broadcast starts.
        shadowOf(shadow.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        shadowOf(activity).clearNextStartedActivities();

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle(50);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With no installer started, the latest toast must be the download-error message.
        assertEquals("下载出错了", ShadowToast.getTextOfLatestToast());

        // After pause, stop and destroy, no receiver for ACTION_DOWNLOAD_COMPLETE may remain
        // registered with the application.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }

    @Test
    public void storagePermissionGrantedDeniedAndDeniedForGood() {
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        MainActivity activity = launch(null).get();
        // Launching alone must request WRITE_EXTERNAL_STORAGE with request code 1.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(write[0], asked.requestedPermissions[0]);

        PackageManager pm = activity.getPackageManager();
        // A denial while the rationale can still be shown gives one toast. With the rationale
        // turned off, which is how a permanent denial looks, a second and different toast follows.
        shadowOf(pm).setShouldShowRequestPermissionRationale(write[0], true);
        activity.onRequestPermissionsResult(1, write, new int[]{PackageManager.PERMISSION_DENIED});
        idle(50);
        assertEquals("缺少外部存储空间读写权限，部分功能无法完成", ShadowToast.getTextOfLatestToast());

        shadowOf(pm).setShouldShowRequestPermissionRationale(write[0], false);
        activity.onRequestPermissionsResult(1, write, new int[]{PackageManager.PERMISSION_DENIED});
        idle(50);
        assertEquals("缺少外部存储空间读写权限，部分功能无法正常工作", ShadowToast.getTextOfLatestToast());

        // The uuid is emptied first, so a non-empty value after the grant shows that the granted
        // path set it.
        UserPrefs.setUuid("");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(write);
        activity.onRequestPermissionsResult(1, write, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(UserPrefs.getUuid().isEmpty());
    }

    /**
     * Builds the entrance activity for a VIEW intent of the link. It must finish after starting
     * MainActivity and then WebViewActivity. is_splash defaults to true here, so a missing extra
     * fails, and the url extra must equal expectedUrl.
     */
    private static void assertDeepLink(String link, String expectedUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ExternalEntranceActivity entrance = Robolectric.buildActivity(ExternalEntranceActivity.class, intent)
                .setup().get();
        assertTrue(entrance.isFinishing());
        Intent web = shadowOf(entrance).getNextStartedActivity(); // latest first
        Intent main = shadowOf(entrance).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(main.getBooleanExtra("is_splash", true));
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(expectedUrl, web.getStringExtra("url"));
    }

    @Test
    public void deepLinkOpensMainWithThePageOnTop() {
        // The url parameter is percent-encoded in the link and must arrive decoded with its own
        // query intact. With no url parameter, the page falls back to a bundled asset.
        assertDeepLink("weshineapp://funny.android.app?type=web&url="
                + Uri.encode("http://127.0.0.1:8783/topic?id=5&from=link"), "http://127.0.0.1:8783/topic?id=5&from=link");
        assertDeepLink("weshineapp://funny.android.app?type=web", "file:///android_asset/offnet1.html");
    }
}
