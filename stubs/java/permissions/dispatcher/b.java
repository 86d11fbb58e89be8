// Stand-in for the PermissionsDispatcher runtime's PermissionUtils under its obfuscated name b,
// as LoginPermissionHelper calls it.
package permissions.dispatcher;

import android.app.Activity;
import android.content.Context;

public final class b {

    private b() {
    }

    /** hasSelfPermissions */
    public static boolean a(Context context, String... permissions) {
        return PermissionUtils.hasSelfPermissions(context, permissions);
    }

    /** shouldShowRequestPermissionRationale */
    public static boolean a(Activity activity, String... permissions) {
        return PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions);
    }

    /** verifyPermissions */
    public static boolean a(int... grantResults) {
        return PermissionUtils.verifyPermissions(grantResults);
    }
}
