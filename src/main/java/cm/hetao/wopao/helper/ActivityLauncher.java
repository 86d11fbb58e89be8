/*
 * Starts an activity by class from any Context, adding FLAG_ACTIVITY_NEW_TASK when the context is
 * not an Activity, because Android requires a new task when starting from such a context.
 */
package cm.hetao.wopao.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ActivityLauncher {
    public static void startActivity(Context context, Class activity) {
        Intent intent = new Intent();
        intent.setClass(context, activity);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }
}
