// Stand-in for AllenVersionChecker's RequestVersionBuilder: the URL of the version request and its listener.
package com.allenliu.versionchecklib.v2.builder;

import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;

public class RequestVersionBuilder {

    private String requestUrl;

    public RequestVersionBuilder setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
        return this;
    }

    String getRequestUrl() {
        return requestUrl;
    }

    /** The request runs when the returned builder's excuteMission is called. */
    public DownloadBuilder request(RequestVersionListener listener) {
        return new DownloadBuilder(this, listener);
    }
}
