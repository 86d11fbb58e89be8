/*
 * Shows the members of one group and opens a user screen when a member is tapped. initData reads
 * the group id and a serialized member list from the launching intent, and initView uses that list
 * for the title count and the adapter. A broadcast receiver is registered in initListener for a
 * group-detail-change action. Each broadcast sends a signed multipart request for the group
 * detail, and GroupDetailCallback swaps the returned members into the adapter. onDestroy
 * unregisters the receiver, so the reloads only happen while the activity exists.
 */
package cm.hetao.wopao.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.RecyclerViewUtils;
import cm.hetao.wopao.adapter.GroupMemberAdapter;
import cm.hetao.wopao.entity.GroupInfo;
import cm.hetao.wopao.entity.MemberInfo;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_group_members)
public class GroupMembersActivity extends BaseActivity {

    /**
     * Overwritten with the id from each successful detail response, so later reloads request the
     * id the server reported.
     */
    private String groupId;
    private List<MemberInfo> members;
    private GroupInfo groupInfo;

    @ViewInject(R.id.rv_group_member)
    private RecyclerView memberList;
    private GroupMemberAdapter adapter;

    private GroupChangeReceiver receiver;

    @Override
    protected void initData() {
        Intent intent = getIntent();
        groupId = intent.getStringExtra("group_id");
        // Callers must put this extra as a serializable List of MemberInfo; if it is missing,
        // members is null and the size() call in initView throws.
        members = (List<MemberInfo>) intent.getSerializableExtra("group_members");
    }

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        // The count in the title comes from the intent list and is set only here, not after a
        // reload.
        setTitleText("全部成员（" + members.size() + "）");

        RecyclerViewUtils.setupLayoutManager(memberList, 5);
        adapter = new GroupMemberAdapter(context, members);
        memberList.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        adapter.setListener(new GroupMemberAdapter.GroupMemberClickListener() {
            @Override
            public void onMemberClick(int position) {
                // The member is looked up through the adapter rather than the members field, so a
                // tap after a reload resolves against the adapter's current contents.
                MemberInfo member = adapter.getMember(position);
                Intent intent = new Intent(context, SnailUserActivity.class);
                intent.putExtra("member_id", member.getMember_id());
                startActivity(intent);
            }
        });

        // The null check stops a second receiver from being registered if initListener runs again;
        // onDestroy nulls the field after unregistering.
        if (receiver == null) {
            receiver = new GroupChangeReceiver();
            BroadcastUtils.registerReceiver(context, receiver, "wopao.intent.action.GROUP_DETAIL_CHANGE");
        }
    }

    private void loadGroupDetail() {
        String url = ApiUtils.buildSignedUrl("api/im/group/detail/");
        Map<String, String> params = new HashMap<>();
        params.put("id", groupId);
        // The call returns at once; the response arrives later in GroupDetailCallback.
        HttpClient.getInstance().postMultipart(url, params, null, new GroupDetailCallback());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            BroadcastUtils.unregisterReceiver(context, receiver);
            receiver = null;
        }
    }

    private class GroupChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            loadGroupDetail();
        }
    }

    private class GroupDetailCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String response) {
            try {
                String data = ApiUtils.parseData(response);
                // If parsing throws, the exception is only logged and groupInfo keeps whatever
                // value it held before this response.
                groupInfo = JSON.parseObject(data, GroupInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }

            if (groupInfo != null) {
                groupId = String.valueOf(groupInfo.getId());
                members = groupInfo.getMembers();
                // A missing or empty member list leaves the adapter's contents as they were;
                // otherwise the old members are cleared first, so the new ones are not appended
                // after them.
                if (members != null && members.size() > 0) {
                    adapter.clearMembers();
                    adapter.addMembers(members);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onError(Throwable throwable, boolean isOnCallback) {

        }
    }
}
