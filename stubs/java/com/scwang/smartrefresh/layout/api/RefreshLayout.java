// Stand-in for SmartRefreshLayout's RefreshLayout interface: the layout handed to the refresh and
// load-more listeners, with the two calls the app makes on it.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {

    /** Sets or clears the no-more-data state. */
    RefreshLayout setNoMoreData(boolean noMoreData);

    /** Ends a running load-more. */
    RefreshLayout finishLoadMore(boolean success);
}
