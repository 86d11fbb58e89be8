/*
 * Shows incoming friend requests in a list and lets the user open a requester's profile or accept
 * a request. On load it shows a loading dialog and posts to the friend-request list endpoint, and
 * FriendListCallback parses the reply and feeds the adapter. Accepting posts an answer with action
 * "accept". When that reply parses, AcceptFriendCallback clears the adapter, fetches the list
 * again and broadcasts a friend-list change. The adapter is created in initView and used by
 * initListener, so initView must have run first; both requests share the one loading dialog.
 */
package cm.hetao.wopao.activity;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cm.hetao.wopao.MyApplication;
import cm.hetao.wopao.R;
import cm.hetao.wopao.adapter.FriendRequestAdapter;
import cm.hetao.wopao.entity.FriendRequestInfo;
import cm.hetao.wopao.entity.MemberInfo;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.RecyclerViewUtils;
import cm.hetao.wopao.util.DialogUtil;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_new_friend)
public class NewFriendActivity extends BaseActivity {

    @ViewInject(R.id.rv_new_friend)
    private RecyclerView newFriendList;

    private AlertDialog loadingDialog;
    private List<FriendRequestInfo> friendRequests;
    private FriendRequestAdapter adapter;


    @Override
    protected void initData() {
        loadingDialog = DialogUtil.createLoadingDialog(this);

        MyApplication.getInstance().finishSystemConversations();
    }

    @Override
    protected void initView() {
        setPageState(stateBackWithRightText);
        setTitleText("新朋友");
        rightText.setText("添加朋友");

        RecyclerViewUtils.setupLinearLayout(newFriendList);
        friendRequests = new ArrayList<>();
        // The adapter starts with an empty list; later data reaches it only through addRequests
        // and clearRequests.
        adapter = new FriendRequestAdapter(context, friendRequests);
        newFriendList.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        adapter.setOnRequestActionListener(new FriendRequestAdapter.OnRequestActionListener() {
            @Override
            public void onItemClick(int position) {
                FriendRequestInfo request = adapter.getRequest(position);
                MemberInfo fromMember = request.getFrom_member();
                MemberInfo toMember = request.getTo_member();

                // 跳转到好友详情页
                Intent intent = new Intent(context, SnailUserActivity.class);
                // The sender is preferred over the receiver; if both members are null the intent
                // carries no member_id and the profile page starts without one.
                if (fromMember != null) {
                    intent.putExtra("member_id", fromMember.getMember_id());
                } else if (toMember != null) {
                    intent.putExtra("member_id", toMember.getMember_id());
                }
                startActivity(intent);
            }

            @Override
            public void onPerformClick(int position) {
                FriendRequestInfo request = adapter.getRequest(position);
                // The dialog stays up until AcceptFriendCallback dismisses it, which it does on
                // success and on error.
                loadingDialog.show();
                acceptFriendRequest(request);
            }
        });

        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, AddFriendActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void loadData() {
        loadingDialog.show();
        requestFriendRequests();
    }

    /**
     * 获取好友请求列表
     */
    private void requestFriendRequests() {
        String url = ApiUtils.buildSignedUrl("api/im/friendrequest/list/");
        // No form fields are sent; the list request depends only on the signed URL.
        Map<String, String> params = null;
        HttpClient.getInstance().postMultipart(url, params, null, new FriendListCallback());
    }

    /**
     * 接受好友请求
     */
    private void acceptFriendRequest(FriendRequestInfo request) {
        String url = ApiUtils.buildSignedUrl("api/im/friendrequest/answer/");
        Map<String, String> params = new HashMap<>();
        // The request is identified by its numeric id as text, e.g. id 42 is sent as "42".
        params.put("id", String.valueOf(request.getId()));
        params.put("action", "accept");
        HttpClient.getInstance().postMultipart(url, params, null, new AcceptFriendCallback());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class FriendListCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String ret) {
            try {
                String data = ApiUtils.parseData(ret);
                // The field is replaced by the parsed list; a parse error is only logged.
                friendRequests = JSON.parseArray(data, FriendRequestInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }

            // Dismissed before the check so that a failed or empty reply still closes the dialog.
            loadingDialog.dismiss();
            // Only a non-empty list is added; an empty or null result leaves the shown list as it
            // was.
            if (friendRequests != null && friendRequests.size() > 0) {
                adapter.addRequests(friendRequests);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            loadingDialog.dismiss();
        }
    }

    private class AcceptFriendCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String ret) {
            FriendRequestInfo request = null;
            try {
                String data = ApiUtils.parseData(ret);
                request = JSON.parseObject(data, FriendRequestInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }

            loadingDialog.dismiss();
            // A null request means the reply could not be parsed, and the list is then left
            // untouched.
            if (request != null) {
                adapter.clearRequests();
                adapter.notifyDataSetChanged();
                // The dialog, just dismissed, is shown again for the reload and closed by
                // FriendListCallback.
                loadingDialog.show();
                requestFriendRequests();
                // Lets receivers registered for this action refresh their own friend lists.
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.FRIEND_LIST_CHANGE");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            loadingDialog.dismiss();
        }
    }
}
