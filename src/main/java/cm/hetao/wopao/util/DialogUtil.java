/*
 * Builds an indeterminate loading dialog in code, with a spinner beside the text 加载中... and no
 * layout resource. createDialog, create and genLoadingDialog each return what createLoadingDialog
 * builds. Callers must call show() themselves.
 */
package cm.hetao.wopao.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载对话框工具
 */
public class DialogUtil {

    /**
     * 创建加载中对话框（未显示）
     */
    public static AlertDialog createLoadingDialog(Context context) {
        // Converts 16dp to pixels; for example, density 3 gives 48 px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView textView = new TextView(context);
        // Only the left padding is set, to separate the text from the spinner.
        textView.setPadding(padding, 0, 0, 0);
        textView.setText("加载中...");
        layout.addView(textView);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).create();
        // Touching outside does not close the dialog, but the back key still can, since cancelable
        // stays at its default.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static AlertDialog createDialog(Context context) {
        return createLoadingDialog(context);
    }

    public static AlertDialog create(Context context) {
        return createLoadingDialog(context);
    }

    public static AlertDialog genLoadingDialog(Context context) {
        return createLoadingDialog(context);
    }
}
