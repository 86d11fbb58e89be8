/*
 * Runs the runtime request for location, storage, camera and audio permissions on a
 * SnailSportActivity under request code 2. All six must be held for the granted callback;
 * otherwise the activity shows a rationale carrying a request object, or the system is asked
 * directly. The activity must forward its result to the result method, which ignores other request
 * codes.
 */
package cm.hetao.wopao.activity;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SnailSportPermissions {
    private static final String[] permissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    static void requestSnailSportPermissions(SnailSportActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, permissions)) {
            target.onPermissionGranted();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, permissions)) {
                target.showRationale(new SnailSportPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, permissions, 2);
            }
        }
    }

    static void onSnailSportPermissionsResult(SnailSportActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onPermissionGranted();
                } else {
                    // Unlike the release-lock flow, a denial that can still show a rationale is
                    // reported as denied rather than requested again; with no rationale left, the
                    // activity shows its dialog.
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

    private static final class SnailSportPermissionRequest implements PermissionRequest {
        /**
         * The weak reference lets the activity be collected while the rationale is pending;
         * proceed then does nothing.
         */
        private final WeakReference<SnailSportActivity> weakTarget;

        private SnailSportPermissionRequest(SnailSportActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            SnailSportActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, SnailSportPermissions.permissions, 2);
        }
    }
}
