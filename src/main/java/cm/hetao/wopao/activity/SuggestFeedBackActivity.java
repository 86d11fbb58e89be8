/*
 * Two-tab screen for sending feedback text and browsing the user's past feedback. The first tab
 * posts the trimmed text, and on success the screen switches itself to the history tab and reloads
 * it from page 1. The history list is fetched page by page into FeedbackAdapter.
 * FeedbackListCallback maps each outcome to a page-state value and the matching finish call on the
 * refresh layout. The outcomes are items, an empty page, a parse failure or a network error. The
 * shared page counter decides whether a response counts as a refresh or a load-more.
 */
package cm.hetao.wopao.activity;

import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cm.hetao.wopao.R;
import cm.hetao.wopao.adapter.FeedbackAdapter;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.RecyclerViewUtils;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.SkinUtils;
import cm.hetao.wopao.util.ToastUtils;
import cm.hetao.wopao.entity.FeedbackInfo;

import com.alibaba.fastjson.JSON;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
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
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_suggest_feedback)
public class SuggestFeedBackActivity extends BaseActivity {

    /**
     * Index 0 is the form and index 1 the history, matching the positions handled in onTabSelect.
     */
    private String[] tabTitles = {"反馈", "历史"};

    @ViewInject(R.id.tl_suggest_indicate)
    private SegmentTabLayout indicateTab;
    @ViewInject(R.id.ll_feed_back)
    private LinearLayout feedbackLayout;
    @ViewInject(R.id.et_feedback)
    private EditText feedbackEdit;
    @ViewInject(R.id.fl_suggest_list)
    private FrameLayout suggestListLayout;
    @ViewInject(R.id.refreshLayout)
    private SmartRefreshLayout refreshLayout;
    @ViewInject(R.id.rv_suggest)
    private RecyclerView recyclerView;

    private AlertDialog loadingDialog;

    private List<FeedbackInfo> feedbackList;
    private FeedbackAdapter feedbackAdapter;

    /**
     * Page sent by loadFeedbackList; it starts at 1, goes back to 1 on refresh or a new
     * submission, and steps back by one after a failed later page.
     */
    private int page = 1;

    @Override
    protected void initData() {
        loadingDialog = DialogUtil.createLoadingDialog(this);
    }

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("建议反馈");
        initLoadingViews();
        initRefreshLayout();
        initTabLayout();
        initRecyclerView();
    }

    private void initRefreshLayout() {
        SkinUtils.applyRefreshSkin(context, refreshLayout);
        // This is a static field of ClassicsFooter, so the text applies to every such footer in
        // the process, not only on this screen.
        ClassicsFooter.REFRESH_FOOTER_NOTHING = "────── 我是有底线的 ──────";
    }

    private void initTabLayout() {
        indicateTab.setTabData(tabTitles);
        SkinUtils.applyTabSkin(context, indicateTab);
    }

    private void initRecyclerView() {
        RecyclerViewUtils.setupLinearLayout(recyclerView);
        feedbackList = new ArrayList<>();
        feedbackAdapter = new FeedbackAdapter(context, feedbackList);
        recyclerView.setAdapter(feedbackAdapter);
    }

    @Override
    protected void initListener() {
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads whatever page is current.
                setLoadState(0);
//                获取信息
                loadFeedbackList();
            }
        });
        indicateTab.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                switch (position) {
                    case 0:
                        feedbackLayout.setVisibility(View.VISIBLE);
                        suggestListLayout.setVisibility(View.GONE);
                        break;
                    case 1:
                        feedbackLayout.setVisibility(View.GONE);
                        suggestListLayout.setVisibility(View.VISIBLE);
//                        列表为空时加载数据
                        if (feedbackAdapter.getItemCount() <= 0) {
                            setLoadState(0);
                            loadFeedbackList();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTabReselect(int position) {
            }
        });
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // The adapter is emptied before the request so only fresh items show, and
                // load-more, which may have been disabled, is turned back on.
                feedbackAdapter.clearFeedbacks();
                feedbackAdapter.notifyDataSetChanged();
                refreshLayout.setNoMoreData(false);
                page = 1;
//                获取信息
                loadFeedbackList();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Load-more fetches nothing: it finishes at once and marks the list complete, so
                // page stays at 1.
                refreshLayout.finishLoadMore(true);
                refreshLayout.setNoMoreData(true);
            }
        });
    }

    @Event({R.id.btn_feedback_determine})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_feedback_determine:
                // Whitespace-only input trims to empty and is rejected before any request.
                String feedback = feedbackEdit.getText().toString().trim();
                if (TextUtils.isEmpty(feedback)) {
                    ToastUtils.showToast("内容不能为空");
                    return;
                }
                loadingDialog.show();
                HashMap<String, Object> params = new HashMap<>();
                params.put("type", "1");
                params.put("content", feedback);
                String publishUrl = ApiUtils.buildSignedUrl("api/feedback/submit/");
                HttpClient.getInstance().postJson(publishUrl, params, new FeedbackSubmitCallback());
                break;
        }
    }

    //   建议反馈的回调
    private class FeedbackSubmitCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            // Null when parsing throws; here any non-null data, even empty, counts as success.
            String data = null;
            try {
                data = ApiUtils.parseData(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            if (data != null) {
                feedbackEdit.setText("");
                ToastUtils.showToast("建议提交成功，感谢您的反馈");
                // The same reset as pull-to-refresh, so the new entry appears in a list reloaded
                // from page 1. The layouts are switched here as well, and the list reloads
                // regardless of the adapter count that onTabSelect checks.
                feedbackAdapter.clearFeedbacks();
                feedbackAdapter.notifyDataSetChanged();
                refreshLayout.setNoMoreData(false);
                page = 1;
//                        切换到历史列表，通知适配器数据改变，然后重新开始加载
                indicateTab.setCurrentTab(1);
                feedbackLayout.setVisibility(View.GONE);
                suggestListLayout.setVisibility(View.VISIBLE);
                setLoadState(0);
//                获取信息
                loadFeedbackList();
            } else {
                ToastUtils.showToast("建议提交失败");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            ToastUtils.showToast("建议提交失败");
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    //    加载建议反馈历史信息
    private void loadFeedbackList() {
        String url = ApiUtils.buildSignedUrl("api/feedback/mine/");
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        HttpClient.getInstance().get(url, params, new FeedbackListCallback());
    }

    //    读取建议反馈历史信息的回调
    private class FeedbackListCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            String data;
            try {
                data = ApiUtils.parseData(result);
                // feedbackList is replaced by this page only, and the adapter receives it through
                // addFeedbacks.
                feedbackList = JSON.parseArray(data, FeedbackInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
                // Null marks a failure, which the branches below keep apart from an empty page.
                feedbackList = null;
            }
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Items on page 1 set state 1 with a successful refresh, and items on a later page
            // finish load-more. An empty page 1 sets state 3 and a failed one state 2. On later
            // pages, empty means no more data and failure means a failed load-more.
            if (feedbackList != null && feedbackList.size() > 0) {
                feedbackAdapter.addFeedbacks(feedbackList);
                feedbackAdapter.notifyDataSetChanged();
                if (page > 1) {
                    refreshLayout.finishLoadMore(true);
                } else {
                    setLoadState(1);
                    refreshLayout.finishRefresh(true);
                }
            } else {
                if (page > 1) {
//                    说明上拉加载数据失败
                    if (feedbackList == null) {
                        refreshLayout.finishLoadMore(false);
                    } else {
//                        说明数据全部加载出来了
                        refreshLayout.finishLoadMore(0, true, true);
                    }
//                    将页码重新设置少一页，不然下次刷新还是会请求上次失败的页
                    page--;
                } else {
                    if (feedbackList == null) {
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
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Network errors split by page the same way failed parses do above.
            if (page > 1) {
//                说明上拉加载数据失败
                refreshLayout.finishLoadMore(false);
//                将页码重新设置少一页，不然下次刷新还是会请求上次失败的页
                page--;
            } else {
                setLoadState(2);
                refreshLayout.finishRefresh(false);
            }
        }
    }

}
