/*
 * Lets PostActivity open its gallery only once the read-external-storage permission is granted,
 * using the PermissionsDispatcher PermissionUtils helpers. requestPermission either opens the
 * gallery at once, gives the activity a ReadRetryRequest when a rationale is due, or asks the
 * system with request code 0. handleRequestResult acts only on that same code 0, so the activity
 * must pass its permission results through with the code unchanged. A denial ends in either a
 * retry tip or a denied message.
 */
package im.weshine.funny.ui.activity;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class ReadStoragePermissions {
    private static final String[] readPermissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};

    static void requestPermission(PostActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, readPermissions)) {
            activity.openGallery();
        } else {
            // This flag is true after an earlier plain denial, so the activity gets a request
            // object to explain the need, proceed or cancel, instead of an immediate system
            // dialog.
            if (PermissionUtils.shouldShowRequestPermissionRationale(activity, readPermissions)) {
                activity.invokeCallback(new ReadRetryRequest(activity));
            } else {
                // Code 0 must match the case in handleRequestResult and the code used in
                // ReadRetryRequest.proceed.
                ActivityCompat.requestPermissions(activity, readPermissions, 0);
            }
        }
    }

    static void handleRequestResult(PostActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openGallery();
                } else {
                    boolean showRequestPermissionRationale =
                            PermissionUtils.shouldShowRequestPermissionRationale(activity, readPermissions);
                    // After a denial, a false flag means the system will no longer show its dialog
                    // (never ask again), so the retry tip is shown; true means a plain denial.
                    if (!showRequestPermissionRationale) {
                        activity.showStoragePermissionTipOnRetry();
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
     * Holds the activity weakly so a pending rationale prompt does not keep it alive; once the
     * activity is collected, proceed and cancel do nothing.
     */
    private static final class ReadRetryRequest implements PermissionRequest {
        private final WeakReference<PostActivity> activityRef;

        private ReadRetryRequest(PostActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            PostActivity activity = activityRef.get();
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, readPermissions, 0);
            }
        }

        @Override
        public void cancel() {
            PostActivity activity = activityRef.get();
            if (activity != null) {
                activity.showStoragePermissionDenied();
            }
        }
    }
}
