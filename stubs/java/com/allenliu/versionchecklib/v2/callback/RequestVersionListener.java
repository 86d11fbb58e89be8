// Stand-in for AllenVersionChecker's RequestVersionListener: gets the version request's answer and
// returns the UI data of an update to offer, or null for none.
package com.allenliu.versionchecklib.v2.callback;

import android.support.annotation.Nullable;

import com.allenliu.versionchecklib.v2.builder.UIData;

public interface RequestVersionListener {
    @Nullable
    UIData onRequestVersionSuccess(String result);

    void onRequestVersionFailure(String message);
}
