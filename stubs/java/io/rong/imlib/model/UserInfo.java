// Stand-in for RongCloud IMLib's UserInfo: a chat user's id and display name (the portrait the
// callers pass is not kept: nothing here shows it).
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {
    private final String userId;
    private final String name;

    public UserInfo(String userId, String name, Uri portraitUri) {
        this.userId = userId;
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }
}
