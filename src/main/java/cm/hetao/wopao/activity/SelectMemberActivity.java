/*
 * Lets the user tick members in one of three modes taken from the "selected_type" extra: 0 picks
 * friends for a new group, 1 adds friends to the group in "group_id", and 2 removes members of
 * that group. loadData fills the list, from the friend-list endpoint for modes 0 and 1 and from
 * the "group_members" extra, minus the signed-in user, for mode 2. Both paths fill in pinyin
 * letters and sort with MemberComparator so the SideBar can jump to a letter. Each tap toggles a
 * member and rebuilds selectedMembers. The confirm text either hands the selection to
 * CreateGroupActivity or posts comma-joined ids to the add or remove endpoint, whose callbacks
 * broadcast a group change and close the screen on success.
 */
package cm.hetao.wopao.activity;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.adapter.FriendSelectAdapter;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.LoginSession;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.MemberComparator;
import cm.hetao.wopao.util.PinyinUtils;
import cm.hetao.wopao.util.ToastUtils;
import cm.hetao.wopao.entity.MemberInfo;
import cm.hetao.wopao.entity.UserInfo;
import cm.hetao.wopao.view.SideBar;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 选择成员页面
 */

@ContentView(R.layout.activity_select_member)
public class SelectMemberActivity extends BaseActivity {
    @ViewInject(R.id.lv_friend_list) private ListView friendListView;
    @ViewInject(R.id.tv_no_friend) private TextView noFriendText;
    @ViewInject(R.id.sd_pinyin) private SideBar sideBar;
    @ViewInject(R.id.tv_group_dialog) private TextView letterHint;

    /**
     * Only 0, 1 and 2 are handled; any other value leaves the title unset and makes loading and
     * confirming do nothing.
     */
    private int selectedType;
    /**
     * Defaults to 0 when the extra is absent and is sent to the server as "id".
     */
    private int groupId;
    private AlertDialog loadingDialog;
    private MemberComparator comparator;
    private FriendSelectAdapter memberAdapter;
    /**
     * Used to drop current members from the friend list in mode 1 and as the list itself in mode
     * 2.
     */
    private List<MemberInfo> groupMembers;
    /**
     * The list on screen. It is replaced by the parsed reply or by groupMembers, then given to the
     * adapter again with setMembers, so click positions index the same sorted order the adapter
     * shows.
     */
    private List<MemberInfo> members;
    /**
     * Rebuilt from the checked flags after every tap, so it always matches what is ticked.
     */
    private List<MemberInfo> selectedMembers;

    @Override
    protected void initData() {
        loadingDialog = DialogUtil.createLoadingDialog(this);
        comparator = MemberComparator.getInstance();

        Intent intent = getIntent();
        selectedType = intent.getIntExtra("selected_type", 0);
        groupId = intent.getIntExtra("group_id", 0);
        groupMembers = (List<MemberInfo>) intent.getSerializableExtra("group_members");
    }

    @Override
    protected void initView() {
        setPageState(stateBackWithRightText);
        switch (selectedType) {
            case 0:
                setTitleText("选择群组成员");
                break;
            case 1:
                setTitleText("添加群组成员");
                break;
            case 2:
                setTitleText("移除群组成员");
                break;
        }
        rightText.setText("确定");
        sideBar.setTextView(letterHint);
        selectedMembers = new ArrayList<>();
        members = new ArrayList<>();
        memberAdapter = new FriendSelectAdapter(context, members);
        friendListView.setAdapter(memberAdapter);
    }

    @Override
    protected void initListener() {
        friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MemberInfo member = members.get(position);
                // Toggles the flag and recounts. With three members ticked the confirm text reads
                // "确定（3）", and with none it goes back to "确定".
                member.setChecked(!member.isChecked());
                memberAdapter.notifyDataSetChanged();

                collectSelected();
                if (selectedMembers.size() == 0)
                    rightText.setText("确定");
                else
                    rightText.setText("确定（" + selectedMembers.size() + "）");
            }
        });

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnLetterChangedListener() {

            @Override
            public void onLetterChanged(String letter) {
                // The first character of the touched letter selects the section; -1 means no
                // member starts with it, and the list stays where it is.
                int position = memberAdapter.getPositionForSection(letter.charAt(0));
                if (position != -1) {
                    friendListView.setSelection(position);
                }
            }
        });

        rightText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With nothing ticked, confirm does nothing in every mode.
                if (selectedMembers.size() == 0) return;

                switch (selectedType) {
                    case 0:
                        Intent intent = new Intent(context, CreateGroupActivity.class);
                        // The cast holds because selectedMembers is always an ArrayList, created
                        // in initView and in collectSelected.
                        intent.putExtra("selected_friends", (Serializable) selectedMembers);
                        startActivity(intent);
                        // Finishing removes this screen from the back stack, so leaving
                        // CreateGroupActivity does not return to the picker.
                        finish();
                        break;
                    case 1:
                        addMembers();
                        break;
                    case 2:
                        removeMembers();
                        break;
                }
            }
        });
    }

    /**
     * 收集已经勾选的成员
     */
    private void collectSelected() {
        selectedMembers = new ArrayList<>();
        for (MemberInfo member : members) {
            if (member.isChecked())
                selectedMembers.add(member);
        }
    }

    /**
     * 新增群组成员
     */
    private void addMembers() {
        // Joins the ids with commas and no comma before the first one, so ids 5, 9 and 12 become
        // "5,9,12". The early return in the confirm handler means the list is never empty here.
        String ids = "";
        for (MemberInfo member : selectedMembers) {
            int id = member.getMember_id();
            if (TextUtils.isEmpty(ids))
                ids += id;
            else
                ids += "," + id;
        }

        String url = ApiUtils.buildSignedUrl("api/im/group/member/add/");
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(groupId));
        params.put("member_ids", ids);
        HttpClient.getInstance().postMultipart(url, params, null, new AddMemberCallback());
    }

    /**
     * 移除群组成员
     */
    private void removeMembers() {
        // Uses the same comma join as addMembers, e.g. "5,9,12".
        String ids = "";
        for (MemberInfo member : selectedMembers) {
            int id = member.getMember_id();
            if (TextUtils.isEmpty(ids))
                ids += id;
            else
                ids += "," + id;
        }

        String url = ApiUtils.buildSignedUrl("api/im/group/member/remove/");
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(groupId));
        params.put("member_ids", ids);
        HttpClient.getInstance().postMultipart(url, params, null, new RemoveMemberCallback());
    }

    @Override
    protected void loadData() {
        switch (selectedType) {
            case 0:
            case 1:
                // Only the network modes show the loading dialog; mode 2 builds its list from the
                // intent at once.
                loadingDialog.show();
                requestFriends();
                break;
            case 2:
                loadMembersToRemove();
                break;
        }
    }

    /**
     * 请求好友列表
     */
    private void requestFriends() {
        String url = ApiUtils.buildSignedUrl("api/im/friend/list/");
        HttpClient.getInstance().postMultipart(url, null, null, new FriendListCallback());
    }

    /**
     * 加载要移除的成员列表
     */
    private void loadMembersToRemove() {
        UserInfo user = LoginSession.getUserInfo();
        if (user != null) { // 移除自己
            MemberInfo member = user.getMember();
            // Removal matches by MemberInfo equality, so the signed-in user is dropped only if the
            // session's member compares equal to an entry in the list.
            groupMembers.remove(member);
        }
        // members now refers to the groupMembers list itself, so the sort below also reorders that
        // list.
        this.members = groupMembers;

        if (members.size() > 0) {
            sideBar.setVisibility(View.VISIBLE);
            computeLetters();
            Collections.sort(members, comparator);
            memberAdapter.setMembers(members);
        } else
            noFriendText.setVisibility(View.VISIBLE);
    }

    /**
     * 计算字母排序
     */
    private void computeLetters() {
        for (MemberInfo member : members) {
            member.setNameSpelling(PinyinUtils.toPinyin(member.getName()));
            // The letters field gets the spelling with its first letter upper-cased, not a single
            // initial; members with no spelling get "#".
            member.setLetters(toInitialLetter(member.getNameSpelling()));
        }
    }

    /**
     * 转换首字母
     */
    private String toInitialLetter(String spelling) {
        // A lowercase ASCII first letter is upper-cased by subtracting 32, the gap between 'a' and
        // 'A', so "zhang" becomes "Zhang". Other first characters are kept as they are, and an
        // empty or null spelling gives "#".
        if (!TextUtils.isEmpty(spelling)) {
            char initial = spelling.charAt(0);
            if (initial >= 'a' && initial <= 'z')
                initial -= 32;
            StringBuilder builder = new StringBuilder(String.valueOf(initial));
            if (spelling.length() > 1)
                builder.append(spelling.substring(1, spelling.length()));

            return builder.toString();
        } else
            return "#";
    }

    /**
     * 好友列表回调
     */
    private class FriendListCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            try {
                String data = ApiUtils.parseData(result);
                // If parsing throws, members keeps its earlier value, at first the empty list from
                // initView, so the empty view is shown.
                members = JSON.parseArray(data, MemberInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadingDialog.dismiss();
            // Both views are hidden first so that the branches below show just the one that fits.
            sideBar.setVisibility(View.GONE);
            noFriendText.setVisibility(View.GONE);

            if (members != null && members.size() > 0) {
                sideBar.setVisibility(View.VISIBLE);
                switch (selectedType) {
                    case 1: // 添加时排除已在群里的成员
                        // removeAll also matches by MemberInfo equality, so a friend is dropped
                        // only if an equal entry is in groupMembers.
                        members.removeAll(groupMembers);
                        break;
                }
                // Every friend may already be in the group: then the empty view shows instead.
                if (members.isEmpty()) {
                    sideBar.setVisibility(View.GONE);
                    noFriendText.setVisibility(View.VISIBLE);
                }
                computeLetters();
                Collections.sort(members, comparator);
                memberAdapter.setMembers(members);
            } else
                noFriendText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // After a network error neither the list letters nor the empty view are shown, only
            // whatever the adapter already held.
            loadingDialog.dismiss();
            noFriendText.setVisibility(View.GONE);
        }
    }

    /**
     * 新增群组成员回调
     */
    private class AddMemberCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            String data = null;
            try {
                data = ApiUtils.parseData(result);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }

            // Success is judged by a non-empty data part; a parse exception leaves data null and
            // gives the failure toast.
            if (!TextUtils.isEmpty(data)) {
                ToastUtils.showToast("添加群成员成功");
                // The broadcast tells receivers of this action that the group's member list
                // changed, before this screen closes.
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.GROUP_DETAIL_CHANGE");
                finish();
            } else
                ToastUtils.showToast("添加群成员失败");
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            ToastUtils.showToast("添加群成员失败");
        }
    }

    /**
     * 移除群组成员回调
     */
    private class RemoveMemberCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            String data = null;
            try {
                data = ApiUtils.parseData(result);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }

            // Same rule as adding: only a non-empty data part counts as success.
            if (!TextUtils.isEmpty(data)) {
                ToastUtils.showToast("移除群成员成功");
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.GROUP_DETAIL_CHANGE");
                finish();
            } else
                ToastUtils.showToast("移除群成员失败");
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            ToastUtils.showToast("移除群成员失败");
        }
    }
}
