// Stand-in for ShareSDK's PlatformDb: the signed-in account of one platform (null when none).
package cn.sharesdk.framework;

public class PlatformDb {
    String userId;

    PlatformDb() {
    }

    public String getUserId() {
        return userId;
    }
}
