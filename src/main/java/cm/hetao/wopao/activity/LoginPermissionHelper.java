/*
 * Runs the runtime-permission flow for LoginActivity over four location and storage permissions,
 * using the PermissionsDispatcher utilities. requestPermissions has three outcomes: it reports an
 * immediate grant, hands the activity a rationale request to confirm, or asks the system directly.
 * The system's answer must then be passed to onRequestPermissionsResult. That method maps it to a
 * grant, a dialog or a denial callback on the activity.
 */
package cm.hetao.wopao.activity;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LoginPermissionHelper {
    /**
     * Checked and requested as one group, so a grant is reported only when every entry is granted.
     */
    private static final String[] PERMISSIONS = {"android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * The direct request and LoginPermissionRequest.proceed both use this code, so
     * onRequestPermissionsResult matches their results by it alone.
     */
    private static final int REQUEST_PERMISSIONS = 0;

    static void requestPermissions(LoginActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSIONS)) {
            target.onPermissionGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS)) {
            target.showRationale(new LoginPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSIONS, REQUEST_PERMISSIONS);
        }
    }

    /**
     * After a denial, a false rationale check is the case where the system will no longer prompt
     * because the user chose not to be asked again. That case opens the activity's own dialog, and
     * other denials go to onPermissionDenied. Any other request code is ignored.
     */
    static void onRequestPermissionsResult(LoginActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onPermissionGranted();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS)) {
                    target.showPermissionDialog();
                } else {
                    target.onPermissionDenied();
                }
            default:
                break;
        }
    }

    /**
     * Holds the activity weakly so a pending rationale does not keep it alive. If the activity is
     * gone, proceed() does nothing.
     */
    private static final class LoginPermissionRequest implements PermissionRequest {
        private final WeakReference<LoginActivity> weakTarget;

        private LoginPermissionRequest(LoginActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            LoginActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSIONS, REQUEST_PERMISSIONS);
            }
        }
    }
}
