// Stand-in for ShareSDK's ShareSDK: hands out one Platform object per platform name.
// ShareSDK.setAccount(platformName, userId) is for tests only (the app does not call it): it makes
// an account available on that platform, so the platform's showUser completes with that user id;
// null takes it away again (and signs the platform out).
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {
    private static final Map<String, Platform> platforms = new HashMap<>();
    static final Map<String, String> accounts = new HashMap<>();

    public static Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            platform = new Platform(name);
            platforms.put(name, platform);
        }
        return platform;
    }

    /** For tests only: the account the user signs in with on this platform (null: none). */
    public static void setAccount(String platformName, String userId) {
        if (userId == null) {
            accounts.remove(platformName);
            getPlatform(platformName).removeAccount(true);
        } else {
            accounts.put(platformName, userId);
        }
    }
}
