// Stand-in for SmartRefreshLayout's RefreshLayout interface (obfuscated as a.i): the layout handed
// to the refresh and load-more listeners, with the two calls the app makes on it.
package com.scwang.smartrefresh.layout.a;

public interface i {

    /** Sets or clears the no-more-data state. */
    i h(boolean noMoreData);

    /** Ends a running load-more. */
    i i(boolean success);
}
