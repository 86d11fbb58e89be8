/*
 * Shows another member's profile, looked up by the "member_id" extra, and lets the viewer set a
 * remark name, send a friend request, open a private chat or delete the friend. Each server call
 * posts to a signed URL through the shared HttpClient and reports to its own private callback
 * class. loadingDialog is shown before each call and dismissed in that callback's onSuccess and
 * onError. The memberInfo field is filled only by ProfileCallback, and each click action depends
 * on it: while it is null, a click just starts another profile load. After a remark or a delete
 * succeeds, the profile is reloaded and broadcasts tell other screens to refresh.
 */
package cm.hetao.wopao.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.MyApplication;
import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.MediaInfo;
import cm.hetao.wopao.entity.MemberInfo;
import cm.hetao.wopao.entity.UserInfo;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.ImCacheUpdater;
import cm.hetao.wopao.helper.LoginSession;
import cm.hetao.wopao.util.DateUtils;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.DistanceUtils;
import cm.hetao.wopao.util.ToastUtils;

import com.alibaba.fastjson.JSON;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 蜗泡用户界面
 */
@ContentView(R.layout.activity_snail_user)
public class SnailUserActivity extends BaseActivity {
    /**
     * One progress dialog shared by all requests; each place that shows it relies on the matching
     * callback to dismiss it.
     */
    private AlertDialog loadingDialog;
    /**
     * Id of the member being viewed, read from the "member_id" extra; it is 0 when the extra is
     * missing, and it is sent as the target id in every request.
     */
    private int memberId;
    /**
     * Last profile parsed from the server; null until the first load succeeds, and left as it was
     * when a later response fails to parse.
     */
    private MemberInfo memberInfo;

    @ViewInject(R.id.iv_header)
    private ImageView headerImage;
    @ViewInject(R.id.tv_nick_name)
    private TextView nickNameText;
    @ViewInject(R.id.tv_original_nick_name)
    private TextView originalNickNameText;
    @ViewInject(R.id.tv_level)
    private TextView levelText;
    @ViewInject(R.id.tv_id)
    private TextView idText;
    @ViewInject(R.id.iv_sex)
    private ImageView sexImage;
    @ViewInject(R.id.tv_age)
    private TextView ageText;
    @ViewInject(R.id.ll_remark_name)
    private LinearLayout remarkNameLayout;
    @ViewInject(R.id.tv_indoor_duration)
    private TextView indoorDurationText;
    @ViewInject(R.id.tv_outdoor_distance)
    private TextView outdoorDistanceText;
    @ViewInject(R.id.btn_affirm)
    private Button affirmButton;
    @ViewInject(R.id.btn_delete_friend)
    private Button deleteFriendButton;

    @Override
    protected void initData() {
        loadingDialog = DialogUtil.createLoadingDialog(context);
        // Must run before initView, which compares this id with the signed-in member's id.
        memberId = getIntent().getIntExtra("member_id", 0);
    }

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("个人信息");

        // 如果是当前用户
        UserInfo user = LoginSession.getUserInfo();
        // On one's own profile the remark row and both action buttons are hidden; with no session
        // or no member, they stay as laid out until the profile arrives.
        if (user != null) {
            MemberInfo member = user.getMember();
            if (member != null && member.getMember_id() == memberId) {
                remarkNameLayout.setVisibility(View.GONE);
                affirmButton.setVisibility(View.GONE);
                // ProfileCallback later sets this button's visibility again from is_friend.
                deleteFriendButton.setVisibility(View.GONE);
            }
        }
    }

    @Event(value = {R.id.iv_header, R.id.ll_remark_name, R.id.btn_affirm, R.id.btn_delete_friend})
    private void onClick(View view) {
        // Each case checks memberInfo first; while it is null the tap only retries the profile
        // load, so the user has to tap again once the profile has arrived.
        switch (view.getId()) {
            // 查看头像大图
            case R.id.iv_header:
                if (memberInfo == null) {
                    loadingDialog.show();
                    loadProfile();
                    return;
                }
                // The preview screen gets a one-item list holding only the head image path,
                // starting at index 0.
                Intent intent = new Intent(context, PhotoPreviewActivity.class);
                List<MediaInfo> mediaList = new ArrayList<>();
                MediaInfo media = new MediaInfo();
                media.setFile(memberInfo.getHead_img());
                mediaList.add(media);
                intent.putExtra("photo_list", (Serializable) mediaList);
                intent.putExtra("start_position", 0);
                startActivity(intent);
                break;
            // 编辑备注昵称
            case R.id.ll_remark_name:
                if (memberInfo == null) {
                    loadingDialog.show();
                    loadProfile();
                    return;
                }
                showRemarkDialog();
                break;
            // 加为好友、发起会话
            case R.id.btn_affirm:
                if (memberInfo == null) {
                    loadingDialog.show();
                    loadProfile();
                    return;
                }
                // The same button opens a chat with a friend and asks for friendship otherwise;
                // ProfileCallback sets its label to match.
                if (memberInfo.isIs_friend()) {
                    openPrivateChat();
                } else {
                    showRequestDialog();
                }
                break;
            // 删除好友
            case R.id.btn_delete_friend:
                if (memberInfo == null) {
                    loadingDialog.show();
                    loadProfile();
                    return;
                }
                showDeleteFriendDialog();
                break;
        }
    }

    // 显示备注昵称对话框
    private void showRemarkDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.remark_name_alert, null);
        final EditText remarkInput = (EditText) dialogView.findViewById(R.id.et_input_remark_name);
        TextView affirmText = (TextView) dialogView.findViewById(R.id.tv_affirm);
        TextView cancelText = (TextView) dialogView.findViewById(R.id.tv_cancel);
        // All three dialogs here use a custom layout on a transparent window background, so only
        // the layout's own drawing shows.
        final AlertDialog remarkDialog = new AlertDialog.Builder(this).setView(dialogView).create();
        Window window = remarkDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.transparent)));
        }
        remarkDialog.show();

        affirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed, so whitespace-only text counts as empty; empty input shows a
                // toast and leaves the dialog open.
                String remark = remarkInput.getText().toString().trim();
                if (TextUtils.isEmpty(remark)) {
                    ToastUtils.showToast("备注不能为空");
                    return;
                }
                if (remarkDialog.isShowing()) {
                    remarkDialog.dismiss();
                }
                // Shown here and dismissed by RemarkCallback.
                loadingDialog.show();
                requestRemarkName(remark);
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (remarkDialog.isShowing()) {
                    remarkDialog.dismiss();
                }
            }
        });
    }

    // 请求设置备注昵称接口
    private void requestRemarkName(String remark) {
        String url = ApiUtils.buildSignedUrl("api/im/friend/remark_name/");
        Map<String, String> params = new HashMap<>();
        params.put("member_id", String.valueOf(memberId));
        params.put("name", remark);
        // Sends member_id and name as multipart form fields with no files; RemarkCallback handles
        // the reply.
        HttpClient.getInstance().postMultipart(url, params, null, new RemarkCallback());
    }

    // 好友验证请求对话框
    private void showRequestDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.send_request_alert, null);
        final EditText requestInput = (EditText) dialogView.findViewById(R.id.et_input_request);
        ImageView cleanButton = (ImageView) dialogView.findViewById(R.id.iv_clean_request);
        TextView affirmText = (TextView) dialogView.findViewById(R.id.tv_affirm);
        TextView cancelText = (TextView) dialogView.findViewById(R.id.tv_cancel);
        final AlertDialog requestDialog = new AlertDialog.Builder(this).setView(dialogView).create();
        Window window = requestDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.transparent)));
        }
        requestDialog.show();

        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the typed greeting; the dialog stays open.
                requestInput.setText("");
            }
        });

        affirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String request = requestInput.getText().toString().trim();
                // An empty greeting is refused with a hint toast, and the dialog stays open.
                if (TextUtils.isEmpty(request)) {
                    ToastUtils.showToast("输点内容后对方更容易通过哦~");
                    return;
                }
                if (requestDialog.isShowing()) {
                    requestDialog.dismiss();
                }
                loadingDialog.show();
                sendFriendRequest(request);
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (requestDialog.isShowing()) {
                    requestDialog.dismiss();
                }
            }
        });
    }

    // 发送好友请求接口
    private void sendFriendRequest(String hello) {
        String url = ApiUtils.buildSignedUrl("api/im/friendrequest/ask/");
        // Unlike the other requests here, the target id goes in as an Integer and the call goes
        // through postJson.
        Map<String, Object> params = new HashMap<>();
        params.put("to_member_id", memberId);
        params.put("hello", hello);
        HttpClient.getInstance().postJson(url, params, new SendRequestCallback());
    }

    // 打开私聊会话
    private void openPrivateChat() {
        // The chat title falls back from remark name to nickname to a masked username.
        String title = memberInfo.getRemark_name();
        if (TextUtils.isEmpty(title)) {
            title = memberInfo.getName();
            if (TextUtils.isEmpty(title)) {
                // 隐藏用户名中间四位
                title = memberInfo.getUsername();
                // Keeps the first three characters and everything from index 7 on, replacing
                // indices 3 to 6: "abcdefghijk" becomes "abc****hijk". The username needs at least
                // seven characters here, or substring throws.
                title = title.substring(0, 3) + "****" + title.substring(7);
            }
        }
        // The private chat target id is the member id as a string.
        RongIM.getInstance().startPrivateChat(context, String.valueOf(memberId), title);
        // This screen closes once the chat is started, and then the application's
        // finishPrivateConversations runs.
        finish();
        MyApplication.getInstance().finishPrivateConversations();
    }

    private void showDeleteFriendDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.delete_friend_alert, null);
        TextView contentText = (TextView) dialogView.findViewById(R.id.tv_delete_content);
        TextView affirmText = (TextView) dialogView.findViewById(R.id.tv_affirm);
        TextView cancelText = (TextView) dialogView.findViewById(R.id.tv_cancel);
        final AlertDialog deleteDialog = new AlertDialog.Builder(this).setView(dialogView).create();
        Window window = deleteDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.transparent)));
        }
        deleteDialog.show();

        // Same fallback and masking as openPrivateChat; the result is the name shown in the
        // confirmation text.
        String title = memberInfo.getRemark_name();
        if (TextUtils.isEmpty(title)) {
            title = memberInfo.getName();
            if (TextUtils.isEmpty(title)) {
                // 隐藏用户名中间四位
                title = memberInfo.getUsername();
                title = title.substring(0, 3) + "****" + title.substring(7);
            }
        }
        String content = "将好友“" + title + "”删除，将同时删除与该好友的聊天记录";
        contentText.setText(content);

        affirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }
                // Shown here and dismissed by DeleteFriendCallback.
                loadingDialog.show();
                deleteFriend();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }
            }
        });
    }

    // 请求删除好友接口
    private void deleteFriend() {
        String url = ApiUtils.buildSignedUrl("api/im/friend/delete/");
        Map<String, String> params = new HashMap<>();
        params.put("member_id", String.valueOf(memberId));
        HttpClient.getInstance().postMultipart(url, params, null, new DeleteFriendCallback());
    }

    // 清除会话，并删除列表上的会话
    private void clearConversation() {
        // With no RongIM instance, nothing is cleared.
        if (RongIM.getInstance() != null) {
            RongIM.getInstance().getConversation(Conversation.ConversationType.PRIVATE, String.valueOf(memberId),
                    new RongIMClient.ResultCallback<Conversation>() {
                        @Override
                        public void onSuccess(Conversation conversation) {
                            // Local messages are cleared first, and the conversation is removed
                            // from the list only after that succeeds; errors at either step are
                            // ignored.
                            RongIM.getInstance().clearMessages(Conversation.ConversationType.PRIVATE,
                                    String.valueOf(memberId), new RongIMClient.ResultCallback<Boolean>() {
                                        @Override
                                        public void onSuccess(Boolean aBoolean) {
                                            RongIM.getInstance().removeConversation(Conversation.ConversationType.PRIVATE,
                                                    String.valueOf(memberId), null);
                                        }

                                        @Override
                                        public void onError(RongIMClient.ErrorCode errorCode) {

                                        }
                                    });
                            // Remote history up to the current time is cleaned as soon as the
                            // lookup succeeds, without waiting for the local clear to finish.
                            RongIMClient.getInstance().cleanRemoteHistoryMessages(Conversation.ConversationType.PRIVATE,
                                    String.valueOf(memberId), System.currentTimeMillis(), null);
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {

                        }
                    });
        }
    }

    @Override
    protected void loadData() {
        // The first profile load runs with the progress dialog shown.
        loadingDialog.show();
        loadProfile();
    }

    // 加载简要加资料接口
    private void loadProfile() {
        String url = ApiUtils.buildSignedUrl("api/member/profile/");
        Map<String, String> params = new HashMap<>();
        params.put("member_id", String.valueOf(memberId));
        // ProfileCallback handles the reply; it sets memberInfo and fills every profile view.
        HttpClient.getInstance().postMultipart(url, params, null, new ProfileCallback());
    }

    // 加载简要个人资料回调
    private class ProfileCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            // A parse failure is only logged; memberInfo keeps its earlier value, so the views
            // below show that earlier profile again, or nothing is filled if it is still null.
            try {
                String data = ApiUtils.parseData(result);
                memberInfo = JSON.parseObject(data, MemberInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            // Dismissed before the null check, so the dialog closes whether or not parsing
            // succeeded.
            loadingDialog.dismiss();

            // head_img is appended to the web base URL, and header_icon is the placeholder.
            if (memberInfo != null) {
                // 加载头像
                HttpClient.getInstance().loadCircleImage(AppUrls.webBaseUrl + memberInfo.getHead_img(),
                        R.mipmap.header_icon, headerImage);

                // 加载昵称
                String remarkName = memberInfo.getRemark_name();
                String name = memberInfo.getName();
                // When a remark name is set it takes the main label, and the nickname appears
                // below as "昵称：" only if it is present. Otherwise the main label shows the
                // nickname, or else the masked username, and the second label is hidden.
                if (!TextUtils.isEmpty(remarkName)) {
                    nickNameText.setText(remarkName);
                    if (!TextUtils.isEmpty(name)) {
                        originalNickNameText.setVisibility(View.VISIBLE);
                        originalNickNameText.setText("昵称：" + name);
                    } else {
                        originalNickNameText.setVisibility(View.GONE);
                    }
                } else {
                    if (!TextUtils.isEmpty(name)) {
                        nickNameText.setText(name);
                    } else {
                        String username = memberInfo.getUsername();
                        // Same masking as openPrivateChat; the username needs at least seven
                        // characters.
                        username = username.substring(0, 3) + "****" + username.substring(7);
                        nickNameText.setText(username);
                    }
                    originalNickNameText.setVisibility(View.GONE);
                }

                // 加载等级
                levelText.setText("LV" + memberInfo.getLevel());

                // 加载ID
                idText.setText("ID：" + memberInfo.getGid());

                // 加载性别
                sexImage.setImageResource(R.mipmap.sex_boy);
                // The male icon is the default, and only gender text exactly equal to "女" switches
                // it, so null or any other value keeps the male icon.
                if ("女".equals(memberInfo.getGender_text())) {
                    sexImage.setImageResource(R.mipmap.sex_girl);
                }

                // 加载年龄
                int age = DateUtils.yearsSince(memberInfo.getBirthday());
                ageText.setText(age + "岁");

                // 加载室内累计步时
                int minutes = memberInfo.getSport_duration();
                // Rounds the value up to whole units of 60 before formatting: 125 becomes 3, 120
                // becomes 2 and 0 stays 0.
                if (minutes % 60 > 0) {
                    minutes = minutes / 60 + 1;
                } else {
                    minutes = minutes / 60;
                }
                indoorDurationText.setText(DateUtils.formatMinutes(minutes));

                // 加载户外累计步行
                int meters = memberInfo.getOutdoor_sport_meters();
                // From 1000 up the value goes through DistanceUtils.formatDistance with "公里";
                // below that the raw number gets "米", so 999 shows "999米".
                if (meters >= 1000) {
                    String kilometers = DistanceUtils.formatDistance(meters);
                    outdoorDistanceText.setText(kilometers + "公里");
                } else {
                    outdoorDistanceText.setText(String.valueOf(meters) + "米");
                }

                // The button label and the delete button's visibility follow is_friend on every
                // load, including the reload after a delete.
                if (memberInfo.isIs_friend()) {
                    affirmButton.setText("发起会话");
                    deleteFriendButton.setVisibility(View.VISIBLE);
                } else {
                    affirmButton.setText("加为好友");
                    deleteFriendButton.setVisibility(View.GONE);
                }

                // 更新IM用户信息
                ImCacheUpdater.updateUserInfoCache(memberInfo);
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // A failed load only closes the progress dialog, with no toast, and memberInfo is left
            // unchanged.
            loadingDialog.dismiss();
        }
    }

    // 设置备注昵称回调
    private class RemarkCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            String data;
            // A parse exception is treated like an empty result: data becomes null and the failure
            // toast shows.
            try {
                data = ApiUtils.parseData(result);
            } catch (Exception e) {
                e.printStackTrace();
                data = null;
            }
            loadingDialog.dismiss();
            if (!TextUtils.isEmpty(data)) {
                ToastUtils.showToast("备注成功");
                // Reopened for the profile reload so that the new remark name appears;
                // ProfileCallback closes it again.
                loadingDialog.show();
                loadProfile();
                // 更新用户信息界面
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.USER_INFO_CHANGE");
                // 更新好友界面
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.FRIEND_LIST_CHANGE");
                // 更新会话界面
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.CONVERSATION_CHANGE");
                // 更新群聊详情
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.GROUP_DETAIL_CHANGE");
            } else {
                ToastUtils.showToast("备注失败，请重试");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            loadingDialog.dismiss();
            ToastUtils.showToast("备注失败，请重试");
        }
    }

    // 加为好友回调
    private class SendRequestCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            String data;
            try {
                data = ApiUtils.parseData(result);
            } catch (Exception e) {
                LogUtil.e(e.toString());
                data = null;
            }
            loadingDialog.dismiss();
            // Non-empty data only means the request was sent; the friendship still waits for the
            // other member.
            if (!TextUtils.isEmpty(data)) {
                ToastUtils.showToast("发送成功，请耐心等待对方确认");
            } else {
                ToastUtils.showToast("发送失败，请重试");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            loadingDialog.dismiss();
            ToastUtils.showToast("发送失败，请重试");
        }
    }

    // 删除好友回调
    private class DeleteFriendCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            String data;
            try {
                data = ApiUtils.parseData(result);
            } catch (Exception e) {
                LogUtil.e(e.toString());
                data = null;
            }
            loadingDialog.dismiss();
            if (!TextUtils.isEmpty(data)) {
                ToastUtils.showToast("删除好友成功");
                // Reopened for the reload; clearConversation works asynchronously alongside, and
                // the reloaded is_friend decides the button label and the delete button's
                // visibility.
                loadingDialog.show();
                // 清除聊天记录并移除会话
                clearConversation();
                loadProfile();

                // 更新好友列表
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.FRIEND_LIST_CHANGE");

                // 更新私聊界面
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.PRIVATE_CONVERSATION_CLOSE");
            } else {
                ToastUtils.showToast("删除好友失败，请重试");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // A network error closes the progress dialog and shows the same failure toast as an
            // empty reply.
            loadingDialog.dismiss();
            ToastUtils.showToast("删除好友失败，请重试");
        }
    }
}
