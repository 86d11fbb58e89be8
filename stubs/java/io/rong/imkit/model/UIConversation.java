// Stand-in for RongCloud IMKit's UIConversation: a conversation-list row's data. Its title is the
// cached (or provided) user name for a one-to-one conversation, the group name for a group, else
// the conversation's own title, else the target id. The unread remind type the app sets is not
// kept: the rows show no unread count.
package io.rong.imkit.model;

import android.content.Context;

import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

public class UIConversation {
    private Conversation.ConversationType conversationType;
    private String conversationTargetId;
    private String uiConversationTitle;

    public enum UnreadRemindType {
        REMIND_ONLY
    }

    public static UIConversation obtain(Context context, Conversation conversation, boolean gatherState) {
        UIConversation ui = new UIConversation();
        ui.conversationType = conversation.getConversationType();
        ui.conversationTargetId = conversation.getTargetId();
        String name = null;
        if (conversation.getConversationType() == Conversation.ConversationType.GROUP) {
            Group group = RongUserInfoManager.getInstance().getGroupInfo(conversation.getTargetId());
            if (group != null) {
                name = group.getName();
            }
        } else {
            UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(conversation.getTargetId());
            if (userInfo != null) {
                name = userInfo.getName();
            }
        }
        if (name == null) {
            name = conversation.getConversationTitle();
        }
        ui.uiConversationTitle = name != null ? name : conversation.getTargetId();
        return ui;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getConversationTargetId() {
        return conversationTargetId;
    }

    public String getUIConversationTitle() {
        return uiConversationTitle;
    }

    public void setUnreadType(UnreadRemindType type) {
    }
}
