// Stand-in for SmartRefreshLayout's OnRefreshListener (obfuscated as b.d): called when a refresh starts.
package com.scwang.smartrefresh.layout.b;

import android.support.annotation.NonNull;

import com.scwang.smartrefresh.layout.a.i;

public interface d {
    void a_(@NonNull i refreshLayout);
}
