/*
 * Applies the given theme and sets the given layout as content in the constructor; callers supply
 * both resource ids.
 */
package cm.hetao.wopao.view;

import android.app.Dialog;
import android.content.Context;

/**
 * 版本更新对话框：构造时即设置布局，show() 之前可以 findViewById
 */
public class VersionUpdateDialog extends Dialog {

    public VersionUpdateDialog(Context context, int themeResId, int layoutResId) {
        super(context, themeResId);
        setContentView(layoutResId);
    }
}
