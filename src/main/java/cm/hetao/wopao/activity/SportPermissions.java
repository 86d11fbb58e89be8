/*
 * Drives the same six-permission runtime request as the snail-sport flow, but for a SportActivity
 * under request code 3. The request method grants at once when all six are held; otherwise it
 * shows the activity's rationale with a request object or asks the system. The activity must pass
 * its result to the result method, which ignores any other code.
 */
package cm.hetao.wopao.activity;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SportPermissions {
    private static final String[] permissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    static void requestSportPermissions(SportActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, permissions)) {
            target.onPermissionGranted();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, permissions)) {
                target.showRationale(new SportPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, permissions, 3);
            }
        }
    }

    static void onSportPermissionsResult(SportActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 3:
                // Every entry of grantResults must be granted. A single refusal takes the denial
                // path, which shows the dialog when no rationale can be shown and otherwise
                // reports denial.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onPermissionGranted();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, permissions)) {
                        target.showPermissionDialog();
                    } else {
                        target.onPermissionDenied();
                    }
                }
                break;
            default:
                break;
        }
    }

    private static final class SportPermissionRequest implements PermissionRequest {
        /**
         * Weak, so a rationale left on screen does not pin the activity; proceed re-requests with
         * code 3 only if the activity still exists.
         */
        private final WeakReference<SportActivity> weakTarget;

        private SportPermissionRequest(SportActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            SportActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, SportPermissions.permissions, 3);
        }
    }
}
