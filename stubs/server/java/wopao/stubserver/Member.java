// Backend stand-in: a member account (login name = mobile, password, profile, third-party bindings,
// session token, chat token, points and energy with their logs).
package wopao.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Member {
    int memberId;
    /** The "user" id of UserInfo, which signs URLs; differs from memberId. */
    int userId;
    String username;
    /** "" = no password set (registered by SMS code). */
    String password = "";
    String name = "";
    String headImg = "";
    int level = 1;
    /** "1" male, "2" female, "" unset. */
    String gender = "";
    /** yyyy-MM-dd or "". */
    String birthday = "";
    int sportDuration;
    int outdoorSportMeters;
    boolean invisible;
    /** type (qq, weibo, weixin) -> third-party id. */
    final Map<String, String> binds = new LinkedHashMap<>();
    String rongToken;
    /** The session token issued at the last login; null = no session. */
    String token;
    long lastLoginTime;
    String lastLat = "";
    String lastLng = "";
    final List<LedgerEntry> pointLog = new ArrayList<>();
    final List<LedgerEntry> energyLog = new ArrayList<>();

    /** The ID members search by ("WP" and six digits). */
    String gid() {
        return "WP" + (100000 + memberId);
    }
}
