/*
 * Shows the orders that have one payment status, inside the order screen, as a paged list with
 * loading, content, error and empty panels. The constructor inflates the views, builds the adapter
 * and wires the listeners. Loads come from pull-to-refresh, load-more, the reload button,
 * reloadIfEmpty or refresh. Each load posts the shared page counter and the payment status, and
 * OrderListCallback appends the results and picks the panel and refresh outcome. Tapping a row
 * opens its details, while the action button opens payment for an unpaid order and details for a
 * paid one.
 */
package cm.hetao.wopao.album;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.OrderActivity;
import cm.hetao.wopao.activity.OrderDetailActivity;
import cm.hetao.wopao.activity.PayActivity;
import cm.hetao.wopao.adapter.OrderAdapter;
import cm.hetao.wopao.entity.OrderInfo;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;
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

public class OrderListPager {

    private OrderActivity activity;
    private View rootView;
    private String paymentStatus;
    private ProgressBar loadingBar;
    private View loadingView;
    private View successView;
    private View errorView;
    private View emptyView;
    private Button reloadButton;
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private OrderAdapter adapter;
    private int page = 1;
    /**
     * The adapter is first built over this list, but every response reassigns the field to the
     * parsed batch, so after one load it no longer refers to that first list.
     */
    private List<OrderInfo> orders;

    public OrderListPager(OrderActivity activity, String paymentStatus) {
        this.activity = activity;
        this.paymentStatus = paymentStatus;
        initViews();
        setupListeners();
    }

    private void initViews() {
        rootView = View.inflate(activity, R.layout.pager_order_list, null);
        loadingView = rootView.findViewById(R.id.load_ing);
        loadingBar = rootView.findViewById(R.id.pb_loading);
        // Uses the same running-figure spinner drawable as the other pagers.
        loadingBar.setIndeterminateDrawable(ContextCompat.getDrawable(activity, R.drawable.progress_run_man));
        successView = rootView.findViewById(R.id.load_success);
        refreshLayout = rootView.findViewById(R.id.rfl_order_list);
        recyclerView = rootView.findViewById(R.id.rv_order_list);
        errorView = rootView.findViewById(R.id.load_error);
        reloadButton = rootView.findViewById(R.id.btn_reloading);
        emptyView = rootView.findViewById(R.id.load_empty);
        setupRefresh();
        setupList();
        showState(0);
    }

    private void setupRefresh() {
        SkinUtils.applyRefreshSkin(activity, refreshLayout);
        ClassicsFooter.REFRESH_FOOTER_NOTHING = "────── 我是有底线的 ──────";
    }

    private void setupList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        orders = new ArrayList<>();
        // Starts on the empty list created just above; rows arrive only through addOrders.
        adapter = new OrderAdapter(activity, orders);
        recyclerView.setAdapter(adapter);
    }

    private void setupListeners() {
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // The list is emptied and redrawn before page is reset, so the first page replaces
                // the old rows instead of adding to them.
                adapter.clearOrders();
                adapter.notifyDataSetChanged();
                OrderListPager.this.refreshLayout.setNoMoreData(false);
                page = 1;
                loadOrders();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Incremented before the request; the callback undoes it when the page fails or is
                // empty.
                page++;
                loadOrders();
            }
        });
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the current page, which on the error panel is page 1, because later-page
                // failures never show that panel.
                showState(0);
                loadOrders();
            }
        });
        adapter.setOnOrderActionListener(new OrderAdapter.OnOrderActionListener() {
            @Override
            public void onItemClick(int position) {
                OrderInfo order = adapter.getOrder(position);
                // getOrder can return null, in which case the tap is ignored.
                if (order != null) {
                    int orderId = order.getId();
                    Intent intent = new Intent(activity, OrderDetailActivity.class);
                    intent.putExtra("order_id", orderId);
                    activity.startActivity(intent);
                }
            }

            @Override
            public void onPerformClick(int position) {
                OrderInfo order = adapter.getOrder(position);
                if (order != null) {
                    // 0 = unpaid: go to payment, 1 = paid: show details
                    switch (order.getPayment_status()) {
                        case 0:
                            Intent intent = new Intent(activity, PayActivity.class);
                            // Any row type other than SERVICE, including null, is sent as DEVICE.
                            if ("SERVICE".equals(order.getRow_type())) {
                                intent.putExtra("order_type", "SERVICE");
                            } else {
                                intent.putExtra("order_type", "DEVICE");
                            }
                            intent.putExtra("total_fee", order.getFee());
                            intent.putExtra("sport_duration", order.getDuration());
                            intent.putExtra("order_id", order.getId());
                            activity.startActivity(intent);
                            break;
                        case 1:
                            intent = new Intent(activity, OrderDetailActivity.class);
                            intent.putExtra("order_id", order.getId());
                            activity.startActivity(intent);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Loads only when no orders are shown, and keeps the current page value instead of resetting
     * it.
     */
    public void reloadIfEmpty() {
        if (adapter.getItemCount() == 0) {
            showState(0);
            loadOrders();
        }
    }

    public void loadOrders() {
        String url = ApiUtils.buildSignedUrl("api/order/list/");
        Map<String, String> param = new HashMap<>();
        param.put("page", String.valueOf(page));
        // Fixed for the life of the pager, so each pager instance lists one status only.
        param.put("payment_status", paymentStatus);
        HttpClient.getInstance().postMultipart(url, param, null, new OrderListCallback());
    }

    // 0 = loading, 1 = content, 2 = error, 3 = empty
    private void showState(int type) {
        loadingView.setVisibility(View.GONE);
        successView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        switch (type) {
            case 0:
                loadingView.setVisibility(View.VISIBLE);
                break;
            case 1:
                successView.setVisibility(View.VISIBLE);
                break;
            case 2:
                errorView.setVisibility(View.VISIBLE);
                break;
            case 3:
                emptyView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Does the same steps as pull-to-refresh, for callers outside the refresh gesture.
     */
    public void refresh() {
        adapter.clearOrders();
        adapter.notifyDataSetChanged();
        this.refreshLayout.setNoMoreData(false);
        page = 1;
        loadOrders();
    }

    public int getOrderCount() {
        return adapter.getItemCount();
    }

    private class OrderListCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            try {
                String data = ApiUtils.parseData(result);
                // A parse error leaves orders null, so the first page shows the error panel.
                orders = JSON.parseArray(data, OrderInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
                orders = null;
            }
            // Outcomes: non-empty batches are appended; on a later page, a failure fails the load
            // and an empty list ends loading with no more data, rolling page back either way; on
            // page 1, a failure shows the error panel and an empty list shows the empty panel.
            if (orders != null && orders.size() > 0) {
                adapter.addOrders(orders);
                adapter.notifyDataSetChanged();
                if (page > 1) refreshLayout.finishLoadMore(true);
                else {
                    // Switches to the content panel only for page 1, because later pages already
                    // show it.
                    showState(1);
                    refreshLayout.finishRefresh(true);
                }
            } else if (page > 1) {
                if (orders == null) refreshLayout.finishLoadMore(false);
                else refreshLayout.finishLoadMore(0, true, true);
                // Restores page so the next load-more asks for the same page.
                page--;
            } else {
                if (orders == null) {
                    showState(2);
                    refreshLayout.finishRefresh(false);
                } else {
                    showState(3);
                    refreshLayout.finishRefresh(true);
                }
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // A later page keeps the rows already shown and rolls back page, while page 1 switches
            // to the error panel.
            if (page > 1) {
                refreshLayout.finishLoadMore(false);
                page--;
            } else {
                showState(2);
                refreshLayout.finishRefresh(false);
            }
        }
    }

    public View getRootView() {
        return rootView;
    }

}
