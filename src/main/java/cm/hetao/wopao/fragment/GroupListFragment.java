/*
 * Shows group list pages from the IM group-list endpoint in a RecyclerView where only pull-up
 * load-more is enabled, and opens a RongIM group chat when a group is tapped. The page field
 * drives each request: load-more increments it, a GROUP_LIST_CHANGE broadcast clears the adapter
 * and resets it to 1, and GroupListCallback decrements it again when a later page fails or comes
 * back empty. The list and the empty view stay hidden until the first page answers, and at most
 * one of them is shown after that.
 */
package cm.hetao.wopao.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.adapter.GroupListAdapter;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.ImCacheUpdater;
import cm.hetao.wopao.helper.RecyclerViewUtils;
import cm.hetao.wopao.entity.GroupInfo;

import com.alibaba.fastjson.JSON;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.LogUtil;

/**
 * 群组列表
 */
public class GroupListFragment extends Fragment {

    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TextView emptyView; // 无群组提示

    private List<GroupInfo> groups;
    private GroupListAdapter adapter;
    private GroupChangeReceiver groupReceiver;
    private int page = 1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = createContentView(inflater, container);
        setupAdapter();
        bindListeners();
        loadInitial();
        return view;
    }

    private View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_group_list, container, false);
        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.rfl_group_list);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_group_list);
        emptyView = (TextView) view.findViewById(R.id.tv_no_group);
        // Pull-down refresh is turned off, so new rows come only from load-more or from the change
        // broadcast.
        refreshLayout.setEnableRefresh(false);
        return view;
    }

    private void setupAdapter() {
        refreshLayout.a(false);
        // This list is only the adapter's starting data; the groups field is later reassigned to
        // each page's parsed result, so it holds just the latest page while each page is passed to
        // adapter.addGroups.
        groups = new ArrayList<>();
        RecyclerViewUtils.setupLinearLayout(recyclerView);
        adapter = new GroupListAdapter(getActivity(), groups);
        recyclerView.setAdapter(adapter);
    }

    private void bindListeners() {
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // 持续上拉,不断加载下一页
                page++;
                // page was already incremented, so this fetches the next page; the callback rolls
                // the counter back if that page fails or is empty.
                requestGroupList();
            }
        });
        adapter.setListener(new GroupListAdapter.GroupClickListener() {
            @Override
            public void onGroupClick(int position) {
                // A click can arrive after the fragment is detached, and without an activity
                // nothing is opened; the group id is sent as its string form.
                if (getActivity() != null) {
                    GroupInfo group = adapter.getGroup(position);
                    RongIM.getInstance().startGroupChat(getActivity(),
                            String.valueOf(group.getId()), group.getName());
                }
            }
        });
        // 注册群组变化广播
        FragmentActivity activity = getActivity();
        if (activity != null && groupReceiver == null) {
            groupReceiver = new GroupChangeReceiver();
            BroadcastUtils.registerReceiver(activity, groupReceiver,
                    "wopao.intent.action.GROUP_LIST_CHANGE");
        }
    }

    private void loadInitial() {
        // Both views stay hidden until the first response decides which one to show.
        refreshLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        requestGroupList();
    }

    private void requestGroupList() {
        String url = ApiUtils.buildSignedUrl("api/im/group/list/");
        Map<String, String> params = new HashMap<>();
        // Sent as a form field, e.g. page=2 after one load-more.
        params.put("page", String.valueOf(page));
        HttpClient.getInstance().postMultipart(url, params, null, new GroupListCallback());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentActivity activity = getActivity();
        // If the activity is already gone, the receiver is neither unregistered nor cleared.
        if (activity != null && groupReceiver != null) {
            BroadcastUtils.unregisterReceiver(activity, groupReceiver);
            groupReceiver = null;
        }
    }

    // 监听群组变化广播
    private class GroupChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Clears the rows shown so far, since the page 1 results are added to whatever the
            // adapter still holds.
            adapter.clearGroups(); // 清空旧群组
            adapter.notifyDataSetChanged();
            refreshLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // 从第一页重新获取
            page = 1;
            requestGroupList();
        }
    }

    private class GroupListCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            // 解析群组数据
            try {
                String data = ApiUtils.parseData(result);
                groups = JSON.parseArray(data, GroupInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
                // Null marks a failed or unparseable response, while an empty list means no groups
                // on this page; the branches below treat the two differently.
                groups = null;
            }
            if (groups != null && groups.size() > 0) {
                adapter.addGroups(groups);
                adapter.notifyDataSetChanged();
                // page above 1 means this answered a load-more; page 1 is the first fetch or a
                // broadcast refetch, which reveals the list.
                if (page > 1) {
                    refreshLayout.finishLoadMore(true);
                } else {
                    refreshLayout.setVisibility(View.VISIBLE);
                    refreshLayout.finishRefresh(true);
                }
                // 更新群组信息缓存
                ImCacheUpdater.updateGroupInfoCacheList(groups);
            } else {
                if (page > 1) {
                    if (groups == null) {
                        refreshLayout.finishLoadMore(false);
                    } else {
                        // Example: if page 3 comes back as an empty list, load-more is closed as
                        // the last page and page drops back to 2.
                        refreshLayout.finishLoadMore(0, true, true);//最后一页
                    }
                    page--; // 回退,避免持续上拉造成页数虚增
                } else {
                    // On page 1, null leaves both views hidden, while an empty list shows the
                    // empty view and keeps the list hidden.
                    if (groups == null) {
                        refreshLayout.finishRefresh(false);
                    } else {
                        // 没有群组,显示空视图
                        emptyView.setVisibility(View.VISIBLE);
                        refreshLayout.finishRefresh(true);
                    }
                }
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // Same handling as an unparseable response: page 1 keeps both views hidden, and later
            // pages undo the increment.
            if (page > 1) {
                refreshLayout.finishLoadMore(false);
                page--;   // 回退,避免持续上拉造成页数虚增
            } else {
                refreshLayout.finishRefresh(false);
            }
        }
    }
}
