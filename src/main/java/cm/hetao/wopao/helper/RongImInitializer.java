/*
 * Configures the Rong IM kit once per process. It registers a connection-status listener, a
 * portrait-click handler, and user and group info providers, then sets read-receipt conversation
 * types and the message-indicator icons. The user and group providers return null at once and
 * start an HTTP request; its callback later pushes the result into the kit's cache with
 * refreshUserInfoCache or refreshGroupInfoCache. A kick by another client logs the user out, and
 * an incorrect-token status reconnects with the Rong token stored in LoginSession.
 */
package cm.hetao.wopao.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.activity.SnailUserActivity;
import cm.hetao.wopao.entity.GroupInfo;
import cm.hetao.wopao.entity.MemberInfo;
import cm.hetao.wopao.util.ImUtils;
import cm.hetao.wopao.util.ToastUtils;

import com.alibaba.fastjson.JSON;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.xutils.common.util.LogUtil;

/**
 * 融云初始化器
 */
public class RongImInitializer {

    private static RongImInitializer instance;

    /**
     * Kept for the instance's lifetime and passed to LogoutHelper when another client takes over
     * the account.
     */
    private Context context;

    private RongImInitializer(Context context) {
        this.context = context;
        this.registerListeners();
    }

    /**
     * 初始化融云初始化器
     *
     * @param context 上下文
     */
    public static void init(Context context) {
        // Only the first call builds the instance and registers listeners; later calls with other
        // contexts are ignored.
        if (instance == null) {
            synchronized (RongImInitializer.class) {
                if (instance == null) {
                    instance = new RongImInitializer(context);
                }
            }
        }
    }

    /**
     * 注册监听器
     */
    private void registerListeners() {
        // 注册连接状态监听器
        RongIM.setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {
            @Override
            public void onChanged(ConnectionStatus connectionStatus) {
                if (connectionStatus.equals(ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT)) {
                    ToastUtils.showToast("检测到账号在其他设备上登录，请重新登录");
                    LogoutHelper.logout(context);
                } else if (connectionStatus == ConnectionStatus.TOKEN_INCORRECT) {
                    // The reconnect is tried only when a token is stored; an empty token means no
                    // session, and nothing is done.
                    String token = LoginSession.getRongToken();
                    if (!TextUtils.isEmpty(token)) {
                        ImUtils.connect(token);
                    }
                }
            }
        });

        // 注册单击消息列表监听事件
        RongIM.setConversationClickListener(new RongIM.ConversationClickListener() {
            @Override
            public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo, String targetId) {
                // 捕获正常的IM消息
                if (conversationType != Conversation.ConversationType.CUSTOMER_SERVICE
                        && conversationType != Conversation.ConversationType.PUBLIC_SERVICE
                        && conversationType != Conversation.ConversationType.APP_PUBLIC_SERVICE) {
                    // For ordinary conversation types the click is always consumed, even when
                    // userInfo is null. Member ids are numeric; the system sender "sys" has no
                    // member page, so its portrait opens nothing.
                    if (userInfo != null && !"sys".equals(userInfo.getUserId())) {
                        String targetUserId = userInfo.getUserId();
                        Intent intent = new Intent(context, SnailUserActivity.class);
                        intent.putExtra("member_id", Integer.parseInt(targetUserId));
                        // Without an Activity context, starting an activity requires a new task.
                        if (!(context instanceof Activity)) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    }
                    // 返回True代表当前事件已处理，融云不再执行后续处理
                    return true;
                }
                // 返回False代表当前事件未处理，融云将执行后续的处理
                return false;
            }

            @Override
            public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo, String targetId) {
                return false;
            }

            @Override
            public boolean onMessageClick(Context context, View view, Message message) {
                return false;
            }

            @Override
            public boolean onMessageLinkClick(Context context, String link, Message message) {
                return false;
            }

            @Override
            public boolean onMessageLongClick(Context context, View view, Message message) {
                return false;
            }
        });

        // 融云提供用户信息监听器
        RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
            @Override
            public UserInfo getUserInfo(String id) {
                // The system sender gets a fixed name and icon built locally, with no network
                // request.
                if ("sys".equals(id)) {
                    // 放入系统通知信息
                    Uri icon = Uri.parse(AppUrls.webBaseUrl + "/static/images/ico_system_message.png");
                    UserInfo userInfo = new UserInfo(id, "系统消息", icon);
                    RongIM.getInstance().refreshUserInfoCache(userInfo);
                } else {
                    fetchUserProfile(id);
                }
                // null tells the kit the info is not available yet. The cache refresh from the
                // callback supplies it later, and the true flag passed with the provider lets the
                // kit cache it.
                return null;
            }
        }, true);

        // 融云提供群组信息监听器
        RongIM.setGroupInfoProvider(new RongIM.GroupInfoProvider() {
            @Override
            public Group getGroupInfo(String groupId) {
                // As with users, the group's details reach the kit only through
                // GroupInfoCallback's cache refresh.
                fetchGroupDetail(groupId);
                return null;
            }
        }, true);

        // 设置需要发送和显示回执消息的会话类型
        this.setConversationTypes();

        // 开启通知会话列表的新消息提醒
        RongIM.getInstance().enableNewComingMessageIcon(true);
        // 开始通知会话列表的未读消息数目
        RongIM.getInstance().enableUnreadMessageIcon(true);
    }

    /**
     * 设置需要发送和显示回执消息的会话类型
     */
    private void setConversationTypes() {
        // Read receipts are limited to private, group and system conversations.
        Conversation.ConversationType[] types = new Conversation.ConversationType[]{
                Conversation.ConversationType.PRIVATE,
                Conversation.ConversationType.GROUP,
                Conversation.ConversationType.SYSTEM,
        };
        RongIM.getInstance().setReadReceiptConversationTypeList(types);
    }

    /**
     * 查询用户资料
     *
     * @param memberId 用户id
     */
    private void fetchUserProfile(String memberId) {
        String url = ApiUtils.buildSignedUrl("api/member/profile/");
        Map<String, String> params = new HashMap<>();
        params.put("member_id", String.valueOf(memberId));
        // A new callback object is made for each request, so each parsed result stays tied to its
        // own response.
        HttpClient.getInstance().get(url, params, new MemberInfoCallback());
    }

    /**
     * 查询群组详情
     *
     * @param groupId 群组ID
     */
    private void fetchGroupDetail(String groupId) {
        String url = ApiUtils.buildSignedUrl("api/im/group/detail/");
        Map<String, String> params = new HashMap<>();
        params.put("id", groupId);
        HttpClient.getInstance().get(url, params, new GroupInfoCallback());
    }

    /**
     * 用户资料请求回调
     */
    private class MemberInfoCallback implements HttpClient.ResponseCallback {
        private MemberInfo memberInfo;

        @Override
        public void onSuccess(String response) {
            try {
                // A parse failure leaves memberInfo null, and then the cache is not refreshed.
                String dataString = ApiUtils.parseData(response);
                memberInfo = JSON.parseObject(dataString, MemberInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            if (memberInfo != null) {
                // The cache key is the id returned by the server, not the id that was requested.
                String id = String.valueOf(memberInfo.getMember_id());
                // 优先使用昵称
                String nickname = memberInfo.getName();
                // Without a nickname, the username is masked. The first three characters and
                // everything from index 7 on are kept, so "abcdefghijk" becomes "abc****hijk".
                if (TextUtils.isEmpty(nickname)) {
                    nickname = memberInfo.getUsername();
                    nickname = nickname.substring(0, 3) + "****" + nickname.substring(7);
                }
                // head_img is treated as a path appended to the web base URL.
                Uri icon = Uri.parse(AppUrls.webBaseUrl + memberInfo.getHead_img());
                UserInfo userInfo = new UserInfo(id, nickname, icon);
                // 刷新用户
                RongIM.getInstance().refreshUserInfoCache(userInfo);
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
        }
    }

    /**
     * 群组信息请求回调
     */
    private class GroupInfoCallback implements HttpClient.ResponseCallback {
        private GroupInfo groupInfo;

        @Override
        public void onSuccess(String response) {
            try {
                String dataString = ApiUtils.parseData(response);
                // On a parse failure groupInfo stays null and the group cache is left unchanged.
                groupInfo = JSON.parseObject(dataString, GroupInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            if (groupInfo != null) {
                String id = String.valueOf(groupInfo.getId());
                String name = groupInfo.getName();
                // Like the member avatar, the group icon is treated as a path under the web base
                // URL.
                Uri picture = Uri.parse(AppUrls.webBaseUrl + groupInfo.getIcon());
                Group group = new Group(id, name, picture);
                RongIM.getInstance().refreshGroupInfoCache(group);
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
        }
    }

}
