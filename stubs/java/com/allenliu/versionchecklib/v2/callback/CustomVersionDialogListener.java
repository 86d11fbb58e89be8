// Stand-in for AllenVersionChecker's CustomVersionDialogListener: builds the app's own update dialog.
// Its confirm view carries the id named versionchecklib_version_dialog_commit (and a cancel view,
// if any, versionchecklib_version_dialog_cancel).
package com.allenliu.versionchecklib.v2.callback;

import android.app.Dialog;
import android.content.Context;

import com.allenliu.versionchecklib.v2.builder.UIData;

public interface CustomVersionDialogListener {
    Dialog getCustomVersionDialog(Context context, UIData versionBundle);
}
