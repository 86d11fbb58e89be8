/*
 * Shows one chat session opened from a rong URI. initData takes the session type from the last
 * path segment and the target id and title from query parameters, and initView picks the header
 * and title from them. Private and group sessions get a right icon that opens the user or group
 * detail screen, plus a close receiver that finishes the activity on the matching broadcast. A
 * change receiver and onResume both reread the name from RongUserInfoManager's cache, so the title
 * follows renames. The receivers registered in initListener are released in onDestroy.
 */
package cm.hetao.wopao.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import cm.hetao.wopao.R;
import cm.hetao.wopao.helper.BroadcastUtils;

import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import java.util.Locale;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

/**
 * 会话界面，由聊天组件通过 rong://<包名>/conversation/<类型>?targetId=&title= 打开
 */
@ContentView(R.layout.activity_conversation)
public class ConversationActivity extends BaseActivity {

    /**
     * Set once in initData. Every branch below tests only PRIVATE and GROUP, so any other type,
     * such as SYSTEM, takes the else path.
     */
    private Conversation.ConversationType conversationType;
    private String targetId;
    private String title;
    /**
     * Created only for private or group sessions. It stays null for other types, and onDestroy
     * skips it then.
     */
    private ConversationCloseReceiver closeReceiver;
    private ConversationChangeReceiver changeReceiver;

    @Override
    protected void initData() {
        // All three fields come from this URI. Example: path ending in group with targetId=12 and
        // no title gives GROUP (after toUpperCase with Locale.US), targetId "12" and a null title,
        // so the header shows "12".
        Uri data = getIntent().getData();
        // 类型取自路径最后一段：private、group 或 system
        conversationType = Conversation.ConversationType.valueOf(data.getLastPathSegment().toUpperCase(Locale.US));
        // getQueryParameter returns null for a missing key. initView and the click handler both
        // have to cope with that.
        targetId = data.getQueryParameter("targetId");
        title = data.getQueryParameter("title");
    }

    @Override
    protected void initView() {
        // Only private and group sessions get the right icon, which onClick handles. Other types
        // get a back-only header with no icon action.
        if (conversationType == Conversation.ConversationType.PRIVATE) {
            setPageState(stateBackWithRight);
            rightIcon.setImageResource(R.mipmap.header_icon);
        } else if (conversationType == Conversation.ConversationType.GROUP) {
            setPageState(stateBackWithRight);
            rightIcon.setImageResource(R.mipmap.header_icon_group);
        } else {
            setPageState(stateTitleBack);
        }
        // A null or empty title falls back to the raw targetId until refreshTitle finds a cached
        // name.
        setTitleText(TextUtils.isEmpty(title) ? targetId : title);
    }

    @Override
    protected void initListener() {
        // 好友被删除或群组解散/退出时关闭会话
        if (closeReceiver == null) {
            // The null check above stops a repeated initListener call from registering a second
            // close receiver. Types other than private and group register none.
            if (conversationType == Conversation.ConversationType.PRIVATE) {
                closeReceiver = new ConversationCloseReceiver();
                BroadcastUtils.registerReceiver(context, closeReceiver, "wopao.intent.action.PRIVATE_CONVERSATION_CLOSE");
            } else if (conversationType == Conversation.ConversationType.GROUP) {
                closeReceiver = new ConversationCloseReceiver();
                BroadcastUtils.registerReceiver(context, closeReceiver, "wopao.intent.action.GROUP_CONVERSATION_CLOSE");
            }
        }
        // 用户或会话信息变化时刷新标题
        if (changeReceiver == null) {
            // One instance listens on both actions, and onDestroy unregisters that single
            // instance.
            changeReceiver = new ConversationChangeReceiver();
            BroadcastUtils.registerReceiver(context, changeReceiver, "wopao.intent.action.USER_INFO_CHANGE");
            BroadcastUtils.registerReceiver(context, changeReceiver, "wopao.intent.action.CONVERSATION_CHANGE");
        }
    }

    @Event({R.id.iv_right})
    private void onClick(View v) {
        // Private sessions need a numeric targetId, because Integer.parseInt throws
        // NumberFormatException otherwise. Group ids are passed on as the raw string.
        if (conversationType == Conversation.ConversationType.PRIVATE) {
            // 用户详情
            Intent intent = new Intent(context, SnailUserActivity.class);
            intent.putExtra("member_id", Integer.parseInt(targetId));
            startActivity(intent);
        } else if (conversationType == Conversation.ConversationType.GROUP) {
            // 群组详情
            Intent intent = new Intent(context, GroupDetailActivity.class);
            intent.putExtra("group_id", targetId);
            startActivity(intent);
        }
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    /**
     * 从用户/群组信息缓存刷新标题
     */
    private void refreshTitle() {
        // name stays null for other session types or when the cache has no entry. The current
        // title is then kept, not cleared.
        String name = null;
        if (conversationType == Conversation.ConversationType.PRIVATE) {
            UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(targetId);
            if (userInfo != null) {
                name = userInfo.getName();
            }
        } else if (conversationType == Conversation.ConversationType.GROUP) {
            Group group = RongUserInfoManager.getInstance().getGroupInfo(targetId);
            if (group != null) {
                name = group.getName();
            }
        }
        // An empty cached name is also ignored, so the URI title or targetId stays in place.
        if (!TextUtils.isEmpty(name)) {
            setTitleText(name);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The senders refresh the cache after they broadcast, so the title is read again on return.
        refreshTitle();
    }

    @Override
    protected void onDestroy() {
        // Each receiver is unregistered only if it was created, then nulled, so a second pass does
        // nothing.
        super.onDestroy();
        if (closeReceiver != null) {
            BroadcastUtils.unregisterReceiver(context, closeReceiver);
            closeReceiver = null;
        }
        if (changeReceiver != null) {
            BroadcastUtils.unregisterReceiver(context, changeReceiver);
            changeReceiver = null;
        }
    }

    private class ConversationCloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast on the registered action finishes the activity. The intent's
            // contents are not read, so it does not matter which friend or group the broadcast
            // concerned.
            finish();
        }
    }

    private class ConversationChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Either registered action leads to the same cache reread. The intent payload is not
            // used.
            refreshTitle();
        }
    }
}
