// Stand-in for RongCloud IMKit's RongIM: there is no chat service or chat UI kit here.
// - init and the UI-kit settings do nothing; connect(token) reports onSuccess(user id) for a
//   non-empty token (the part before the first ':' if the token has one, else the whole token) and
//   onTokenIncorrect for an empty one; logout ends the connection.
// - The user and group info providers and the caches that refreshUserInfoCache/refreshGroupInfoCache
//   fill are kept in RongUserInfoManager, which answers from the cache, else asks the provider.
// - startPrivateChat/startGroupChat/startConversation record the conversation and open the app's own
//   ConversationActivity with ACTION_VIEW on
//   rong://<packageName>/conversation/<type lower case>?targetId=<id>&title=<title>, package set.
// - Conversations, their unread counts (0 at start), notification status, pinning and the quiet
//   hours are kept here; every callback comes on the main thread. Unread-count observers get the
//   total for their conversation types when they register and whenever it changes.
// - There is no conversation UI, so the ConversationClickListener is never called and is not kept.
// For tests only (the app does not call them): setUnreadCount (as if messages arrived in a
// conversation), changeConnectionStatus (the service reports a status, e.g. kicked offline) and
// getNotificationQuietHours (reads the quiet hours the app set).
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RongIM {
    private static final RongIM instance = new RongIM();

    private static RongIMClient.ConnectionStatusListener connectionStatusListener;

    // 最近的会话在前
    private final List<Conversation> conversations = new ArrayList<>();
    private final Map<String, Conversation.ConversationNotificationStatus> notificationStatus = new HashMap<>();
    private final Map<IUnReadMessageObserver, Conversation.ConversationType[]> unreadObservers = new LinkedHashMap<>();
    private String currentUserId;
    private String quietStartTime;
    private int quietSpanMinutes;

    private RongIM() {
    }

    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    public interface GroupInfoProvider {
        Group getGroupInfo(String groupId);
    }

    public interface ConversationClickListener {
        boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo, String targetId);

        boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo, String targetId);

        boolean onMessageClick(Context context, View view, Message message);

        boolean onMessageLinkClick(Context context, String link, Message message);

        boolean onMessageLongClick(Context context, View view, Message message);
    }

    public static void init(Context context) {
    }

    public static RongIM getInstance() {
        return instance;
    }

    public static void connect(String token, final RongIMClient.ConnectCallback callback) {
        if (TextUtils.isEmpty(token)) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onTokenIncorrect();
                }
            });
            return;
        }
        int colon = token.indexOf(':');
        final String userId = colon >= 0 ? token.substring(0, colon) : token;
        instance.currentUserId = userId;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(userId);
            }
        });
        // The status goes to the listener held at this moment. A listener set after connect never
        // hears CONNECTED, unlike the real client, which reports the status as the connection
        // proceeds.
        reportStatus(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
    }

    public static void setConnectionStatusListener(RongIMClient.ConnectionStatusListener listener) {
        connectionStatusListener = listener;
    }

    public static void setConversationClickListener(ConversationClickListener listener) {
    }

    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
        RongUserInfoManager.getInstance().setUserInfoProvider(provider, isCacheUserInfo);
    }

    public static void setGroupInfoProvider(GroupInfoProvider provider, boolean isCacheGroupInfo) {
        RongUserInfoManager.getInstance().setGroupInfoProvider(provider, isCacheGroupInfo);
    }

    public void logout() {
        // Only a connected session reports DISCONNECTED, so a second logout, or a logout before
        // connect, tells the listener nothing.
        if (currentUserId != null) {
            currentUserId = null;
            reportStatus(RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
        }
    }

    public void refreshUserInfoCache(UserInfo userInfo) {
        RongUserInfoManager.getInstance().setUserInfo(userInfo);
    }

    public void refreshGroupInfoCache(Group group) {
        RongUserInfoManager.getInstance().setGroupInfo(group);
    }

    // 以下为会话界面设置，没有界面可设置
    public void enableNewComingMessageIcon(boolean enable) {
    }

    public void enableUnreadMessageIcon(boolean enable) {
    }

    public void setReadReceiptConversationTypeList(Conversation.ConversationType... types) {
    }

    public void addUnReadMessageCountChangedObserver(IUnReadMessageObserver observer,
                                                     Conversation.ConversationType... types) {
        unreadObservers.put(observer, types);
        postCount(observer);
    }

    public void removeUnReadMessageCountChangedObserver(IUnReadMessageObserver observer) {
        unreadObservers.remove(observer);
    }

    public void startPrivateChat(Context context, String targetId, String title) {
        startConversation(context, Conversation.ConversationType.PRIVATE, targetId, title);
    }

    public void startGroupChat(Context context, String targetId, String title) {
        startConversation(context, Conversation.ConversationType.GROUP, targetId, title);
    }

    public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
        Conversation conversation = find(type, targetId);
        if (conversation == null) {
            conversation = Conversation.obtain(type, targetId, title);
        } else {
            conversations.remove(conversation);
            if (title != null) {
                conversation.setConversationTitle(title);
            }
        }
        conversations.add(0, conversation);

        Uri.Builder builder = Uri.parse("rong://" + context.getPackageName()).buildUpon()
                .appendPath("conversation")
                .appendPath(type.name().toLowerCase(Locale.US))
                .appendQueryParameter("targetId", targetId);
        if (title != null) {
            builder.appendQueryParameter("title", title);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
    }

    public void getConversation(Conversation.ConversationType type, String targetId,
                                RongIMClient.ResultCallback<Conversation> callback) {
        postResult(callback, find(type, targetId));
    }

    /**
     * Pinned conversations come first, then the rest. Each group keeps the order of the most
     * recent startConversation call, or of the first pin or unread call that created the
     * conversation, not the order of message times as in the real kit.
     */
    public void getConversationList(RongIMClient.ResultCallback<List<Conversation>> callback) {
        List<Conversation> list = new ArrayList<>();
        for (Conversation conversation : conversations) {
            if (conversation.isTop()) {
                list.add(conversation);
            }
        }
        for (Conversation conversation : conversations) {
            if (!conversation.isTop()) {
                list.add(conversation);
            }
        }
        postResult(callback, list);
    }

    public void clearMessages(Conversation.ConversationType type, String targetId,
                              final RongIMClient.ResultCallback<Boolean> callback) {
        Conversation conversation = find(type, targetId);
        // Unlike the real kit, which deletes the stored messages, this only sets the unread count
        // to 0. It notifies observers only when the count was not already 0, and it reports TRUE
        // even when no such conversation exists.
        if (conversation != null && conversation.getUnreadMessageCount() != 0) {
            conversation.setUnreadMessageCount(0);
            notifyUnreadChanged();
        }
        postResult(callback, Boolean.TRUE);
    }

    public void removeConversation(Conversation.ConversationType type, String targetId,
                                   final RongIMClient.ResultCallback<Boolean> callback) {
        Conversation conversation = find(type, targetId);
        if (conversation != null) {
            conversations.remove(conversation);
            if (conversation.getUnreadMessageCount() != 0) {
                notifyUnreadChanged();
            }
        }
        postResult(callback, Boolean.TRUE);
    }

    public void getConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        Conversation.ConversationNotificationStatus status = notificationStatus.get(key(type, targetId));
        postResult(callback, status != null ? status : Conversation.ConversationNotificationStatus.NOTIFY);
    }

    public void setConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  Conversation.ConversationNotificationStatus status,
                                                  RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        notificationStatus.put(key(type, targetId), status);
        postResult(callback, status);
    }

    // 会话不存在时创建
    public void setConversationToTop(Conversation.ConversationType type, String targetId, boolean isTop,
                                     RongIMClient.ResultCallback<Boolean> callback) {
        Conversation conversation = find(type, targetId);
        if (conversation == null) {
            conversation = Conversation.obtain(type, targetId, null);
            conversations.add(0, conversation);
        }
        conversation.setTop(isTop);
        postResult(callback, Boolean.TRUE);
    }

    public void setNotificationQuietHours(String startTime, int spanMinutes, RongIMClient.OperationCallback callback) {
        // The hours are only stored for getNotificationQuietHours. No notification is ever held
        // back by them, unlike the real kit.
        quietStartTime = startTime;
        quietSpanMinutes = spanMinutes;
        postSuccess(callback);
    }

    public void removeNotificationQuietHours(RongIMClient.OperationCallback callback) {
        quietStartTime = null;
        quietSpanMinutes = 0;
        postSuccess(callback);
    }

    // 未设置时回调 (null, 0)
    public void getNotificationQuietHours(final RongIMClient.GetNotificationQuietHoursCallback callback) {
        final String startTime = quietStartTime;
        final int span = quietSpanMinutes;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(startTime, span);
            }
        });
    }

    // ---- 仅供测试 ----

    /** For tests only: sets a conversation's unread count, creating the conversation if needed. */
    public static void setUnreadCount(Conversation.ConversationType type, String targetId, int count) {
        Conversation conversation = instance.find(type, targetId);
        if (conversation == null) {
            conversation = Conversation.obtain(type, targetId, null);
            instance.conversations.add(0, conversation);
        }
        conversation.setUnreadMessageCount(count);
        instance.notifyUnreadChanged();
    }

    /** For tests only: the chat service reports a connection status to the kept listener. */
    public static void changeConnectionStatus(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
        reportStatus(status);
    }

    // ---- 内部 ----

    private Conversation find(Conversation.ConversationType type, String targetId) {
        for (Conversation conversation : conversations) {
            if (conversation.getConversationType() == type && conversation.getTargetId().equals(targetId)) {
                return conversation;
            }
        }
        return null;
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return type.name() + "/" + targetId;
    }

    private int unreadCount(Conversation.ConversationType[] types) {
        int count = 0;
        for (Conversation conversation : conversations) {
            for (Conversation.ConversationType type : types) {
                if (conversation.getConversationType() == type) {
                    count += conversation.getUnreadMessageCount();
                }
            }
        }
        return count;
    }

    private void notifyUnreadChanged() {
        for (IUnReadMessageObserver observer : unreadObservers.keySet()) {
            postCount(observer);
        }
    }

    private void postCount(final IUnReadMessageObserver observer) {
        post(new Runnable() {
            @Override
            public void run() {
                Conversation.ConversationType[] types = unreadObservers.get(observer);
                if (types != null) {
                    observer.onCountChanged(unreadCount(types));
                }
            }
        });
    }

    private static void reportStatus(final RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
        final RongIMClient.ConnectionStatusListener listener = connectionStatusListener;
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onChanged(status);
                }
            });
        }
    }

    private static <T> void postResult(final RongIMClient.ResultCallback<T> callback, final T result) {
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(result);
                }
            });
        }
    }

    private static void postSuccess(final RongIMClient.OperationCallback callback) {
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
