/*
 * Shows a short toast with the application context from x.app(), so callers need no Context.
 */
package cm.hetao.wopao.util;

import android.widget.Toast;

import org.xutils.x;

/**
 * Toast 工具
 *
 */
public class ToastUtils {

    /**
     * Like any Toast, this must be called from a thread with a Looper, normally the main thread.
     */
    public static void showToast(CharSequence text) {
        Toast.makeText(x.app(), text, Toast.LENGTH_SHORT).show();
    }
}
