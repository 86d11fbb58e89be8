/*
 * Shows the member's paged point log with the current balance in a list header. initView builds
 * the adapter, then the header that holds the total and the empty-state block, then sizes that
 * block to fill the screen. Pull-to-refresh empties the list and resets to page 1, load-more
 * raises currentPage, and both go through requestCredits. One callback class uses currentPage to
 * decide whether to end a refresh or a load-more, and it steps the page back when a later page
 * fails or comes back empty. The balance shown is read from the first entry of page 1.
 */
package cm.hetao.wopao.activity;

import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.RecyclerViewUtils;
import cm.hetao.wopao.adapter.CreditDetailAdapter;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.DeviceUtils;
import cm.hetao.wopao.util.SkinUtils;
import cm.hetao.wopao.entity.CreditDetailInfo;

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

import org.xutils.common.util.DensityUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 积分页面
 */
@ContentView(R.layout.activity_credit)
public class CreditActivity extends BaseActivity {

    @ViewInject(R.id.rfl_credit)
    private SmartRefreshLayout refreshLayout;
    @ViewInject(R.id.rv_credit)
    private RecyclerView recyclerView;

    private AlertDialog loadingDialog;
    private TextView totalCreditView;
    private LinearLayout noDataLayout;
    private CreditDetailAdapter creditAdapter;
    private List<CreditDetailInfo> creditList;
    /**
     * One-based page sent to the server; raised before each load-more and lowered again when that
     * page fails or is empty, so it points back to the last page that delivered entries.
     */
    private int currentPage = 1;

    @Override
    protected void initData() {
        loadingDialog = DialogUtil.createLoadingDialog(this);
    }

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("积分");
        initRefresh();
        initRecycler();
        // addHeader needs creditAdapter from initRecycler, and adjustListHeight needs noDataLayout
        // from addHeader, so these calls must keep this order.
        addHeader();
        adjustListHeight();
    }

    private void initRefresh() {
        SkinUtils.applyRefreshSkin(context, refreshLayout);
        // This is a static field of the footer class, so the end-of-list text changes for every
        // ClassicsFooter once this runs.
        ClassicsFooter.REFRESH_FOOTER_NOTHING = "────── 我是有底线的 ──────";
    }

    /**
     * 调整列表高度
     */
    private void adjustListHeight() {
        int[] size = DeviceUtils.getScreenSize(context);
        int height = size[1];
        int statusBarHeight = DeviceUtils.getStatusBarHeight(context);
        // Estimated header height: 100dp plus the screen width divided by 3.5, rounded; on a
        // 1080-pixel-wide screen that is 1080 / 3.5 = 308.57, plus 0.5 and truncated to 309
        // pixels, added to 100dp in pixels.
        int headerHeight = DensityUtil.dip2px(100) + (int) (size[0] / 3.5 + 0.5);
        // What is left below the status bar and header becomes the empty-state height, so the "no
        // data" block fills the visible area.
        int listHeight = height - statusBarHeight - headerHeight;
        ViewGroup.LayoutParams params = noDataLayout.getLayoutParams();
        params.height = listHeight;
        noDataLayout.setLayoutParams(params);
    }

    private void initRecycler() {
        RecyclerViewUtils.setupLinearLayout(recyclerView);
        creditList = new ArrayList<>();
        creditAdapter = new CreditDetailAdapter(R.layout.item_credit_detail, creditList);
        recyclerView.setAdapter(creditAdapter);
    }

    /**
     * 添加头部
     */
    private void addHeader() {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.activity_credit_header, null);
        totalCreditView = (TextView) view.findViewById(R.id.tv_total_credit);
        noDataLayout = (LinearLayout) view.findViewById(R.id.ll_no_data);
        creditAdapter.addHeaderView(view);
    }

    @Override
    protected void initListener() {
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                noDataLayout.setVisibility(View.GONE);
                // Refresh throws away the loaded entries and re-enables load-more in case an
                // earlier empty page had turned it off.
                creditList = new ArrayList<>();
                creditAdapter.setNewData(creditList);
                refreshLayout.setNoMoreData(false);
                currentPage = 1;
                requestCredits();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout layout) {
                currentPage++;
                requestCredits();
            }
        });
    }

    @Override
    protected void loadData() {
        // The dialog is shown only for this first load, although the callback dismisses it on
        // every response.
        loadingDialog.show();
        noDataLayout.setVisibility(View.GONE);
        requestCredits();
    }

    /**
     * 获取积分列表
     */
    private void requestCredits() {
        String url = ApiUtils.buildSignedUrl("api/member/point/log/");
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(currentPage));
        HttpClient.getInstance().postMultipart(url, params, null, new CreditListCallback());
    }

    private class CreditListCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess(String result) {
            try {
                String resultData = ApiUtils.parseData(result);
                // The field is replaced with only this page's entries; earlier pages reach the
                // adapter through addData.
                creditList = JSON.parseArray(resultData, CreditDetailInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
                // null marks a parse failure, which the branches below handle differently from an
                // empty page.
                creditList = null;
            }
            loadingDialog.dismiss();
            noDataLayout.setVisibility(View.GONE);
            int size = creditList == null ? 0 : creditList.size();
            if (size > 0) {
                creditAdapter.addData(creditList);
                if (currentPage > 1) {
                    refreshLayout.finishLoadMore(true);
                } else {
                    refreshLayout.finishRefresh(true);
                    // Only page 1 sets the total, using the balance of its first entry; later
                    // pages leave it unchanged.
                    CreditDetailInfo creditDetailInfo = creditList.get(0);
                    totalCreditView.setText(String.valueOf(creditDetailInfo.getBalance()));
                }
            } else if (currentPage > 1) {
                if (creditList == null) {
                    refreshLayout.finishLoadMore(false);
                } else {
                    refreshLayout.finishLoadMore(0, true, true);
                }
                currentPage--;
            } else {
                // First page with nothing in it: a parse failure ends the refresh as failed, while
                // an empty list shows the empty-state block, sets the total to 0 and turns off
                // load-more.
                if (creditList == null) {
                    refreshLayout.finishRefresh(false);
                } else {
                    noDataLayout.setVisibility(View.VISIBLE);
                    refreshLayout.finishRefresh(true);
                    refreshLayout.setNoMoreData(true);
                    totalCreditView.setText("0");
                }
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            loadingDialog.dismiss();
            noDataLayout.setVisibility(View.GONE);
            // Same page rule as the success path: a failed later page is undone so the next
            // load-more asks for it again.
            if (currentPage > 1) {
                refreshLayout.finishLoadMore(false);
                currentPage--;
            } else {
                refreshLayout.finishRefresh(false);
            }
        }
    }
}
