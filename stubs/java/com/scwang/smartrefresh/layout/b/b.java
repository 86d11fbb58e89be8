// Stand-in for SmartRefreshLayout's OnLoadMoreListener (obfuscated as b.b): called when a load-more starts.
package com.scwang.smartrefresh.layout.b;

import android.support.annotation.NonNull;

import com.scwang.smartrefresh.layout.a.i;

public interface b {
    void a(@NonNull i refreshLayout);
}
