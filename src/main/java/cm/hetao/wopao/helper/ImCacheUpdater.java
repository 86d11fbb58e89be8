/*
 * Pushes member and group display data into RongIM's user and group info caches, so that
 * conversations show current names and avatars. Each list method repeats its single-item
 * counterpart for every element. A member's display name falls back from remark name to name, and
 * then to a masked username. Every avatar and group icon is a path appended directly to
 * AppUrls.webBaseUrl.
 */
package cm.hetao.wopao.helper;

import android.net.Uri;
import android.text.TextUtils;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.entity.GroupInfo;
import cm.hetao.wopao.entity.MemberInfo;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Group;

import java.util.List;

public class ImCacheUpdater {

    //刷新UserInfo
    public static void updateUserInfoCacheList(List<MemberInfo> members) {
        // A null list throws here; an empty list refreshes nothing.
        for (MemberInfo memberInfo : members) {
            String memberId = String.valueOf(memberInfo.getMember_id());
            String memberName = memberInfo.getRemark_name();
            if (TextUtils.isEmpty(memberName)) {
                memberName = memberInfo.getName();
                if (TextUtils.isEmpty(memberName)) {
                    String memberPhone = memberInfo.getUsername();
                    // Masks the username as a phone number, keeping the first three characters and
                    // everything from index seven, so 12345678901 becomes 123****8901; this needs
                    // at least seven characters.
                    memberName = memberPhone.substring(0, 3) + "****" + memberPhone.substring(7);
                }
            }
            // The path is appended with no separator, and a null head image path becomes the text
            // null in the URL.
            Uri avatar = Uri.parse(AppUrls.webBaseUrl + memberInfo.getHead_img());
            io.rong.imlib.model.UserInfo userInfo = new io.rong.imlib.model.UserInfo(memberId, memberName, avatar);
            RongIM.getInstance().refreshUserInfoCache(userInfo);
        }
    }

    public static void updateUserInfoCache(MemberInfo memberInfo) {
        String memberId = String.valueOf(memberInfo.getMember_id());
        String memberName = memberInfo.getRemark_name();
        if (TextUtils.isEmpty(memberName)) {
            memberName = memberInfo.getName();
            if (TextUtils.isEmpty(memberName)) {
                String memberPhone = memberInfo.getUsername();
                memberName = memberPhone.substring(0, 3) + "****" + memberPhone.substring(7);
            }
        }
        Uri avatar = Uri.parse(AppUrls.webBaseUrl + memberInfo.getHead_img());
        io.rong.imlib.model.UserInfo userInfo = new io.rong.imlib.model.UserInfo(memberId, memberName, avatar);
        RongIM.getInstance().refreshUserInfoCache(userInfo);
    }

    //刷新GroupInfo
    public static void updateGroupInfoCacheList(List<GroupInfo> groups) {
        for (GroupInfo groupInfo : groups) {
            // The group name is used as it is, with no fallback, unlike member names.
            String groupId = String.valueOf(groupInfo.getId());
            String groupName = groupInfo.getName();
            Uri groupPortrait = Uri.parse(AppUrls.webBaseUrl + groupInfo.getIcon());
            Group group = new Group(groupId, groupName, groupPortrait);
            RongIM.getInstance().refreshGroupInfoCache(group);
        }
    }

    public static void updateGroupInfoCache(GroupInfo groupInfo) {
        String groupId = String.valueOf(groupInfo.getId());
        String groupName = groupInfo.getName();
        Uri groupPortrait = Uri.parse(AppUrls.webBaseUrl + groupInfo.getIcon());
        Group group = new Group(groupId, groupName, groupPortrait);
        RongIM.getInstance().refreshGroupInfoCache(group);
    }
}
