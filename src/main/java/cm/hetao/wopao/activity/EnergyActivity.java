/*
 * Shows the member's energy log as a paged list with pull-to-refresh, load-more and a recharge
 * button. Refresh clears the adapter and requests page 1. Load-more increments the page before
 * requesting it. A single callback type handles every response and branches on whether the current
 * page is the first. Failed or empty later pages roll the page counter back. First-page outcomes
 * set the page's load state and finish the refresh animation.
 */
package cm.hetao.wopao.activity;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cm.hetao.wopao.R;
import cm.hetao.wopao.adapter.EnergyDetailAdapter;
import cm.hetao.wopao.entity.EnergyDetailInfo;
import cm.hetao.wopao.helper.ActivityLauncher;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.RecyclerViewUtils;

import com.alibaba.fastjson.JSON;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_energy)
public class EnergyActivity extends BaseActivity {
    
    @ViewInject(R.id.rfl_energy_detail)
    private SmartRefreshLayout refreshLayout;
    @ViewInject(R.id.rv_energy_detail)
    private RecyclerView recyclerView;
    
    /**
     * The adapter holds the accumulated rows across pages; energyList is replaced by each parse
     * result and only handed to addDetails.
     */
    private EnergyDetailAdapter adapter;
    private List<EnergyDetailInfo> energyList;
    /**
     * The 1-based page sent to the server. It is incremented before a load-more and decremented
     * when that load fails or returns nothing, so the next attempt asks for the same page again.
     */
    private int page = 1;
    
    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("能量");
        
        initLoadingViews();
        
        RecyclerViewUtils.setupLinearLayout(recyclerView);
        energyList = new ArrayList<>();
        adapter = new EnergyDetailAdapter(context, energyList);
        recyclerView.setAdapter(adapter);
    }
    
    @Override
    protected void initListener() {
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                // Refresh empties the adapter and re-enables load-more, which an earlier empty
                // page may have switched off, then starts over at page 1.
                clearList();
                adapter.clearDetails();
                adapter.notifyDataSetChanged();
                refreshLayout.setNoMoreData(false);
                
                page = 1;
                loadEnergyLog();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout layout) {
                // Increments first so the request asks for the next page; EnergyLogCallback undoes
                // this on failure or empty data.
                page++;
                loadEnergyLog();
            }
        });
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reload button repeats the request with whatever value page currently holds.
                setLoadState(0);
                clearList();
                loadEnergyLog();
            }
        });
    }
    
    @Override
    protected void loadData() {
        setLoadState(0);
        clearList();
        loadEnergyLog();
    }
    
    private void clearList() {
    
    }
    
    @Event(R.id.btn_recharge)
    private void onClick(View view) {
        ActivityLauncher.startActivity(context, RechargeActivity.class);
    }
    
    // 请求能量记录
    private void loadEnergyLog() {
        // The page number goes as a string query parameter on a signed URL.
        String url = ApiUtils.buildSignedUrl("api/member/energy/log/");
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        HttpClient.getInstance().get(url, params, new EnergyLogCallback());
    }
    
    private class EnergyLogCallback implements HttpClient.ResponseCallback {
        
        @Override
        public void onSuccess(String response) {
            try {
                String data = ApiUtils.parseData(response);
                // Any exception while parsing sets energyList to null. A null result and an empty
                // list are told apart below: null counts as failure, an empty list counts as
                // having no entries.
                energyList = JSON.parseArray(data, EnergyDetailInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
                energyList = null;
            }
            
            // Non-empty data is appended to the adapter. A later page just ends the load-more,
            // while page 1 also sets load state 1 and ends the refresh.
            if (energyList != null && energyList.size() > 0) {
                adapter.addDetails(energyList);
                adapter.notifyDataSetChanged();
                if (page > 1) {
                    refreshLayout.finishLoadMore(true);
                } else {
                    setLoadState(1);
                    refreshLayout.finishRefresh(true);
                }
            } else {
                // Example: page 3 returns an empty list, so finishLoadMore(0, true, true) ends at
                // once as a success and marks that there is no more data, and page goes back to 2.
                // A null result on that page ends load-more as failed instead.
                if (page > 1) {
                    if (energyList == null) {
                        refreshLayout.finishLoadMore(false);
                    } else {
                        refreshLayout.finishLoadMore(0, true, true);
                    }
                    page--;
                } else {
                    // On page 1, null sets load state 2 and fails the refresh, while an empty list
                    // sets load state 3 with a successful refresh.
                    if (energyList == null) {
                        setLoadState(2);
                        refreshLayout.finishRefresh(false);
                    } else {
                        setLoadState(3);
                        refreshLayout.finishRefresh(true);
                    }
                }
            }
        }
        
        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // Network errors follow the same branches as a null parse result.
            if (page > 1) {
                refreshLayout.finishLoadMore(false);
                page--;
            } else {
                setLoadState(2);
                refreshLayout.finishRefresh(false);
            }
        }
        
    }
    
}
