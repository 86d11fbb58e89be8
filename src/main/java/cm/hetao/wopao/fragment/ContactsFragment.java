/*
 * Shows a friend list fetched from the IM friend-list endpoint, sorted and indexed by name
 * spelling, with a header row above the friends that opens the new-friend screen. onCreateView
 * builds the views, then wires listeners and the broadcast receiver, then creates the adapter and
 * sends the first request; the sidebar listener reads adapter only when touched, by which time it
 * exists. FriendListCallback replaces the friends field with each parsed response, fills
 * spellings, sorts and hands the list to the adapter, and FriendListReceiver re-requests on a
 * FRIEND_LIST_CHANGE broadcast. Because of the header, list positions are one more than indexes
 * into friends.
 */
package cm.hetao.wopao.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.NewFriendActivity;
import cm.hetao.wopao.activity.SnailUserActivity;
import cm.hetao.wopao.adapter.FriendListAdapter;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.ImCacheUpdater;
import cm.hetao.wopao.entity.MemberInfo;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.MemberComparator;
import cm.hetao.wopao.util.PinyinUtils;
import cm.hetao.wopao.view.SideBar;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 通讯录页
 */
public class ContactsFragment extends Fragment {

    private ListView         listView;      // 好友列表
    private TextView         letterHint;    // 侧边栏首字母提示
    private SideBar          sideBar;       // 侧边栏
    private TextView         emptyView;     // 无好友时,显示该视图
    private LinearLayout     headerView;    // 首项视图
    private TextView         unreadBadge;   // 新好友未读提示
    private MemberComparator pinyinComparator;
    private List<MemberInfo> friends;
    private FriendListAdapter adapter;
    private FriendListReceiver friendReceiver;
    private AlertDialog       loadingDialog;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters: bindListeners and loadFriends use listView, headerView and sideBar, which
        // are only assigned in createContentView.
        View view = createContentView(inflater, container);
        bindListeners();
        loadFriends();
        return view;
    }

    private View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Shown only by loadFriends for the first request; refetches triggered by the broadcast
        // run without it, yet the callback dismisses it on every response.
        loadingDialog = DialogUtil.createLoadingDialog(getActivity());
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        listView = (ListView) view.findViewById(R.id.lv_friend_list);
        letterHint = (TextView) view.findViewById(R.id.tv_group_dialog);
        sideBar = (SideBar) view.findViewById(R.id.sd_pinyin);
        sideBar.setTextView(letterHint);
        emptyView = (TextView) view.findViewById(R.id.tv_no_friend);
        // Inflated without a parent and added as a list header, which makes it position 0 and
        // shifts every friend row down by one.
        headerView = (LinearLayout) inflater.inflate(R.layout.item_contact_list_header, null);
        unreadBadge = (TextView) headerView.findViewById(R.id.tv_unread);
        listView.addHeaderView(headerView);
        return view;
    }

    private void bindListeners() {
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unreadBadge.setVisibility(View.GONE);
                Intent intent = new Intent(getActivity(), NewFriendActivity.class);
                startActivity(intent);
            }
        });

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String letter) {
                // getPositionForSection returns -1 when no friend falls under the touched letter,
                // and then the list does not scroll; otherwise a section starting at index 4
                // selects row 5 because of the header.
                int position = adapter.getPositionForSection(letter.charAt(0));
                if (position != -1) {
                    listView.setSelection(position + 1); // 有头项,加一
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the current friends field, which each response replaces and also hands to
                // the adapter, so row 1 maps to friends index 0 of the list the adapter last
                // received.
                MemberInfo memberInfo = friends.get(position - 1); // 有头项,减一
                Intent intent = new Intent(getActivity(), SnailUserActivity.class);
                intent.putExtra("member_id", memberInfo.getMember_id());
                startActivity(intent);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // 长按同样跳转到详情
                MemberInfo memberInfo = friends.get(position - 1);
                Intent intent = new Intent(getActivity(), SnailUserActivity.class);
                intent.putExtra("member_id", memberInfo.getMember_id());
                startActivity(intent);
                return true;
            }
        });

        // 注册通讯录变化广播
        FragmentActivity activity = getActivity();
        // The null check keeps a repeated call from registering a second receiver; onDestroyView
        // unregisters it and clears the field so a recreated view can register again.
        if (activity != null && friendReceiver == null) {
            friendReceiver = new FriendListReceiver();
            BroadcastUtils.registerReceiver(activity, friendReceiver,
                    "wopao.intent.action.FRIEND_LIST_CHANGE");
        }
    }

    private void loadFriends() {
        pinyinComparator = MemberComparator.getInstance();
        // This empty list backs the adapter only until the first response passes a new list
        // through setFriends.
        friends = new ArrayList<>();
        adapter = new FriendListAdapter(getActivity(), friends);
        listView.setAdapter(adapter);
        loadingDialog.show();
        requestFriendList();
    }

    private void requestFriendList() {
        String url = ApiUtils.buildSignedUrl("api/im/friend/list/");
        HttpClient.getInstance().postMultipart(url, null, null, new FriendListCallback());
    }

    private void fillNameSpellings() {

        // The display name falls back from remark name to name to a masked username, e.g.
        // abcdefghijk becomes abc****hijk; the masking needs a username of at least 7 characters
        // or substring throws.
        for (MemberInfo friend : friends) {
            String name = friend.getRemark_name();
            if (TextUtils.isEmpty(name)) {
                name = friend.getName();
                if (TextUtils.isEmpty(name)) {
                    String username = friend.getUsername();
                    name = username.substring(0, 3) + "****" + username.substring(7);
                }
            }
            friend.setNameSpelling(PinyinUtils.toPinyin(name));
            // Spelling is stored first because the section key is derived from it, and both are
            // filled before onSuccess sorts the list.
            friend.setLetters(toSectionLetter(friend.getNameSpelling()));
        }
    }

    /**
     * 根据名拼生成节名,规则如下:
     * 1. 首字母为小写英文字母时,转为大写,其余部分不变
     * 2. 名拼为空时,用#号
     *
     * @param spelling 名拼
     * @return 节名
     */
    private String toSectionLetter(String spelling) {
        if (!TextUtils.isEmpty(spelling)) {
            char letter = spelling.charAt(0);
            // Only ASCII lowercase is shifted: subtracting 'a' - 'A' (32) turns 'z' into 'Z',
            // while digits, symbols and uppercase pass through unchanged.
            if (letter >= 'a' && letter <= 'z') {
                letter -= 'a' - 'A';
            }
            // The result keeps the rest of the spelling, e.g. zhangsan becomes Zhangsan rather
            // than just Z; a one-character spelling returns that single character.
            StringBuilder sb = new StringBuilder(String.valueOf(letter));
            if (spelling.length() > 1) {
                sb.append(spelling.substring(1, spelling.length()));
            }
            return sb.toString();
        } else {
            return "#";
        }
    }

    // 页面可见性变化时,隐藏字母提示
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive before onCreateView has run, when letterHint is still null.
        if (letterHint != null) {
            letterHint.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (friendReceiver != null) {
            // If the activity is already gone, the receiver is neither unregistered nor cleared.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                BroadcastUtils.unregisterReceiver(activity, friendReceiver);
                friendReceiver = null;
            }
        }
    }

    // 接收好友列表更新广播
    private class FriendListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Refetches without showing the loading dialog; the callback then rebuilds spellings,
            // order and visibility from the new response.
            requestFriendList();    // 好友列表变化,重新获取
        }
    }

    private class FriendListCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            try {
                String data = ApiUtils.parseData(result);
                // Any exception while unwrapping or parsing sets friends to null, which the branch
                // below handles without showing the sidebar.
                friends = JSON.parseArray(data, MemberInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
                friends = null;
            }
            loadingDialog.dismiss();
            // Both views are hidden first, then at most one is shown again depending on whether
            // the list is non-empty, empty or null.
            sideBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            if (friends != null && friends.size() > 0) {
                sideBar.setVisibility(View.VISIBLE);
                fillNameSpellings();
                // Sorting runs after fillNameSpellings, so every entry already has its spelling
                // and letters when the comparator sees it.
                Collections.sort(friends, pinyinComparator);
                adapter.setFriends(friends);
                // 更新用户信息缓存
                ImCacheUpdater.updateUserInfoCacheList(friends);
            } else {
                // 结果为空,显示空视图，并清掉旧的好友行; null (error or unparseable data) shows no
                // empty view, as onError does
                adapter.setFriends(friends);
                if (friends != null) emptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            loadingDialog.dismiss();
            // Only the dialog and the empty view change; the sidebar and the adapter keep what the
            // last successful response set.
            emptyView.setVisibility(View.GONE);
        }
    }
}
