/*
 * Shows a paged list of body-health records with pull-to-refresh, load-more and a per-row expand
 * toggle. Each request fetches the current page from the signed api/member/helath/list/ URL.
 * HealthListCallback appends the page to the adapter, settles the refresh layout and the page
 * state, and rolls page back when a load-more returns nothing or fails. A pull-to-refresh, or a
 * wopao.intent.action.SPORT_DATA_CHANGE broadcast received while the receiver is registered,
 * clears the adapter and starts again from page 1.
 */
package cm.hetao.wopao.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cm.hetao.wopao.R;
import cm.hetao.wopao.adapter.BodyInfoAdapter;
import cm.hetao.wopao.entity.BodyHeathInfo;
import cm.hetao.wopao.helper.ActivityLauncher;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.RecyclerViewUtils;
import cm.hetao.wopao.util.SkinUtils;

import com.alibaba.fastjson.JSON;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_body_info)
public class BodyInfoActivity extends BaseActivity {

    @ViewInject(R.id.rfl_body_info)
    private SmartRefreshLayout refreshLayout;

    @ViewInject(R.id.rv_body_info)
    private RecyclerView recyclerView;

    private List<BodyHeathInfo> infoList;
    private BodyInfoAdapter adapter;
    private SportDataReceiver sportReceiver;

    /**
     * 1-based number of the page last requested; load-more raises it before the request, and the
     * callback lowers it again when nothing was added.
     */
    private int page = 1;

    @Override
    protected void initView() {
        setPageState(stateBackWithRightText);
        setTitleText("身体档案");
        rightText.setText("添加");
        initLoadingViews();
        setupRefresh();
        setupList();
    }

    private void setupRefresh() {
        SkinUtils.applyRefreshSkin(context, refreshLayout);
        // A static field on ClassicsFooter, so this text applies to every classic footer created
        // from here on, not just this screen's.
        ClassicsFooter.REFRESH_FOOTER_NOTHING = "────── 我是有底线的 ──────";
    }

    private void setupList() {
        RecyclerViewUtils.setupLinearLayout(recyclerView);
        infoList = new ArrayList<>();
        adapter = new BodyInfoAdapter(context, infoList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.startActivity(context, BodyInfoAddActivity.class);
            }
        });
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets to load state 0, the same state loadData sets before the first request.
                setLoadState(0);
                requestList();
            }
        });
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                //clear the old data
                adapter.clearBodyInfos();
                adapter.notifyDataSetChanged();
                BodyInfoActivity.this.refreshLayout.setNoMoreData(false);
                page = 1;
                requestList();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                page++;
                requestList();
            }
        });
        adapter.setListener(new BodyInfoAdapter.BodyInfoListener() {
            @Override
            public void onTitleClick(int position, ImageView flag, LinearLayout content) {
                BodyHeathInfo info = adapter.getBodyInfo(position);
                // The expanded flag is stored on the item itself, and the arrow icon and content
                // visibility are switched to match it.
                if (info.isIs_unfold()) {
                    flag.setImageResource(R.mipmap.ico_down);
                    content.setVisibility(View.GONE);
                    info.setIs_unfold(false);
                } else {
                    flag.setImageResource(R.mipmap.ico_up);
                    content.setVisibility(View.VISIBLE);
                    info.setIs_unfold(true);
                }
            }

            @Override
            public void onItemClick(int position) {
            }
        });
        // Guarded so a second initListener call cannot register a second receiver; onDestroy
        // unregisters it and sets it back to null.
        if (sportReceiver == null) {
            sportReceiver = new SportDataReceiver();
            BroadcastUtils.registerReceiver(context, sportReceiver, "wopao.intent.action.SPORT_DATA_CHANGE");
        }
    }

    @Override
    protected void loadData() {
        setLoadState(0);
        requestList();
    }


    private void requestList() {
        String url = ApiUtils.buildSignedUrl("api/member/helath/list/");
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        HttpClient.getInstance().get(url, params, new HealthListCallback());
    }


    private class HealthListCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            try {
                String data = ApiUtils.parseData(result);
                // infoList now holds only this page's records, which are handed to the adapter
                // through addBodyInfos.
                infoList = JSON.parseArray(data, BodyHeathInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
                infoList = null;
            }
            if (infoList != null && infoList.size() > 0) {
                if (page == 1) {
                    // On the first page, the top record starts expanded.
                    infoList.get(0).setIs_unfold(true);
                }
                adapter.addBodyInfos(infoList);
                adapter.notifyDataSetChanged();
                if (page > 1) {
                    refreshLayout.finishLoadMore(true);
                } else {
                    setLoadState(1);
                    refreshLayout.finishRefresh(true);
                }
            } else {
                // For a null (failed parse) or empty page: on page 3, an empty list ends load-more
                // as no more data and a failed parse ends it as failed. Either way page drops back
                // to 2, so the next load-more asks for page 3 again. On page 1, a failure sets
                // load state 2 and an empty list sets load state 3.
                if (page > 1) {
                    if (infoList == null) {
                        refreshLayout.finishLoadMore(false);
                    } else {
                        refreshLayout.finishLoadMore(0, true, true);
                    }
                    page--;
                } else if (infoList == null) {
                    setLoadState(2);
                    refreshLayout.finishRefresh(false);
                } else {
                    setLoadState(3);
                    refreshLayout.finishRefresh(true);
                }
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // Same handling as a failed parse: a load-more failure keeps the rows already shown
            // and steps page back, while a first-page failure sets load state 2.
            if (page > 1) {
                refreshLayout.finishLoadMore(false);
                page--;
            } else {
                setLoadState(2);
                refreshLayout.finishRefresh(false);
            }
        }
    }


    private class SportDataReceiver extends BroadcastReceiver {
        /**
         * Does the same reset as onRefresh: clears rows, clears no-more-data and reloads page 1.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //clear the old data
            adapter.clearBodyInfos();
            adapter.notifyDataSetChanged();
            refreshLayout.setNoMoreData(false);
            page = 1;
            requestList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sportReceiver != null) {
            BroadcastUtils.unregisterReceiver(context, sportReceiver);
            sportReceiver = null;
        }
    }
}
