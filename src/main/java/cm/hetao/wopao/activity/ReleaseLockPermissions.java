/*
 * Runs the runtime request for the phone-state permission on a ReleaseLockActivity under request
 * code 1. The request method reports success at once, hands the activity a rationale request to
 * confirm, or asks the system directly. The activity must forward its permission result to the
 * result method, which acts only on code 1.
 */
package cm.hetao.wopao.activity;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class ReleaseLockPermissions {
    private static final String[] permissions = {Manifest.permission.READ_PHONE_STATE};

    static void requestReleaseLockPermissions(ReleaseLockActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, permissions)) {
            target.onPermissionGranted();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, permissions)) {
                target.proceedPermissionRequest(new ReleaseLockPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, permissions, 1);
            }
        }
    }

    static void onReleaseLockPermissionsResult(ReleaseLockActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onPermissionGranted();
                } else {
                    // A denial with no rationale left to show, typically after the user blocked
                    // further prompts, ends in the activity's dialog; otherwise the activity asks
                    // again through its own request method.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, permissions))
                        target.showPermissionDialog();
                    else
                        target.requestPhonePermission();
                }
                break;
            default:
                break;
        }
    }

    private static final class ReleaseLockPermissionRequest implements PermissionRequest {
        /**
         * Weak, so a pending rationale does not keep the activity alive; proceed does nothing once
         * the activity has been collected.
         */
        private final WeakReference<ReleaseLockActivity> weakTarget;

        private ReleaseLockPermissionRequest(ReleaseLockActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            ReleaseLockActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, ReleaseLockPermissions.permissions, 1);
        }
    }
}
