/*
 * Lets MainActivity set up app storage only once the write-external-storage permission is granted,
 * through the PermissionsDispatcher PermissionUtils helpers. requestPermission initializes storage
 * at once if the permission is held, hands the activity a WriteRetryRequest through runTask when a
 * rationale is due, or asks the system with request code 1. handleRequestResult responds only to
 * code 1. After a denial it shows either a degraded-storage warning or a denied message.
 */
package im.weshine.funny.ui.activity;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class WriteStoragePermissions {
    private static final String[] writePermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static void requestPermission(MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, writePermissions)) {
            activity.initAppStorage();
        } else {
            // True only after an earlier plain denial; the retry request lets the activity re-ask
            // or report denial rather than prompting straight away.
            if (PermissionUtils.shouldShowRequestPermissionRationale(activity, writePermissions)) {
                activity.runTask(new WriteRetryRequest(activity));
            } else {
                // Code 1 has to match both the case in handleRequestResult and
                // WriteRetryRequest.proceed, or the result is ignored by the default branch.
                ActivityCompat.requestPermissions(activity, writePermissions, 1);
            }
        }
    }

    static void handleRequestResult(MainActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    //用户同意使用write
                    activity.initAppStorage();
                } else {
                    //用户不同意，根据shouldShowRequestPermissionRationale判断
                    boolean showRequestPermissionRationale =
                            PermissionUtils.shouldShowRequestPermissionRationale(activity, writePermissions);
                    // A false flag after a denial means never ask again was chosen, so the app
                    // warns that it runs with degraded storage instead of re-asking.
                    if (!showRequestPermissionRationale) {
                        activity.showStorageWarningDegraded();
                    } else {
                        activity.showStoragePermissionDenied();
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Keeps only a weak reference to the activity, so a destroyed MainActivity is not held; both
     * callbacks become no-ops once it is collected.
     */
    private static final class WriteRetryRequest implements PermissionRequest {
        private final WeakReference<MainActivity> activityRef;

        private WriteRetryRequest(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, writePermissions, 1);
            }
        }

        @Override
        public void cancel() {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                activity.showStoragePermissionDenied();
            }
        }
    }
}
