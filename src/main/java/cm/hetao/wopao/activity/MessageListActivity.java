/*
 * Shows a paged list of messages with pull-to-refresh and load-more, and opens a detail screen for
 * news and device messages. One page counter drives every request: refresh clears the adapter and
 * resets it to 1, and load-more increments it. The response callbacks step the counter back when a
 * later page fails or comes back empty. On page 1 the callbacks set the base activity's load state
 * and finish the refresh; on later pages they finish the load-more, flagging the end of data on an
 * empty page. Tapping an unread message marks it read on screen at once and posts the read mark to
 * the server without checking the reply.
 */
package cm.hetao.wopao.activity;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cm.hetao.wopao.R;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.RecyclerViewUtils;
import cm.hetao.wopao.adapter.MessageAdapter;
import cm.hetao.wopao.util.SkinUtils;
import cm.hetao.wopao.entity.MessageInfo;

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

@ContentView(R.layout.activity_message_list)
public class MessageListActivity extends BaseActivity {

    @ViewInject(R.id.rfl_message_list)
    private SmartRefreshLayout refreshLayout;
    @ViewInject(R.id.rv_message_list)
    private RecyclerView messageList;
    /**
     * Reassigned to each parsed page by MessageListCallback, so after the first response it no
     * longer refers to the list handed to the adapter constructor.
     */
    private List<MessageInfo> messages;
    private MessageAdapter adapter;
    /**
     * 1-based page number sent with every list request.
     */
    private int page = 1;

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("消息");

        initLoadingViews();

        initRefresh();

        initList();
    }

    private void initRefresh() {
        SkinUtils.applyRefreshSkin(context, refreshLayout);
        // This assigns a static field, so the text applies to every ClassicsFooter shown
        // afterwards, not only this screen's.
        ClassicsFooter.REFRESH_FOOTER_NOTHING = "────── 我是有底线的 ──────";
    }

    private void initList() {
        RecyclerViewUtils.setupLinearLayout(messageList);
        messages = new ArrayList<>();
        adapter = new MessageAdapter(context, messages);
        messageList.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the same load state loadData uses before a first-page request, then retries
                // with the current page value.
                setLoadState(0);
                loadMessages();
            }
        });

        //下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // The list is emptied before the request is sent; setNoMoreData(false) re-enables
                // load-more after an earlier empty page flagged the end.
                adapter.clearMessages();
                adapter.notifyDataSetChanged();
                MessageListActivity.this.refreshLayout.setNoMoreData(false);
                page = 1;
                loadMessages();
            }
        });

        //上拉加载
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Incremented before the request; the callbacks decrement it again if that page
                // fails or is empty, so the next load-more asks for the same page.
                page++;
                loadMessages();
            }
        });

        adapter.setOnMessageClickListener(new MessageAdapter.OnMessageClickListener() {
            @Override
            public void onMessageClick(int position, MessageInfo message) {
                if ("系统通知".equals(message.getType_text())) {
                    //系统通知无点击事件
                    return;
                }
                if (!message.isIs_read()) {
                    //标记为已读
                    message.setIs_read(true);
                    // The flag is set locally before the request and ReadMarkCallback ignores the
                    // outcome, so the item shows as read even if the server call fails.
                    adapter.notifyDataSetChanged();

                    String url = ApiUtils.buildSignedUrl("api/event/read/");
                    Map<String, String> params = new HashMap<>();
                    params.put("id", String.valueOf(message.getId()));
                    HttpClient.getInstance().postMultipart(url, params, null, new ReadMarkCallback());
                }

                //跳转到下一个页面
                switch (message.getType_str()) {
                    case "NEWS":
                        Intent intent = new Intent(context, NewsDetailActivity.class);
                        intent.putExtra("name", message.getType_text());
                        intent.putExtra("id", message.getTarget_id());
                        startActivity(intent);
                        break;
                    case "DEVICE":
                        // Reuses the intent variable declared in the NEWS case, which is legal
                        // because the whole switch body is one scope.
                        intent = new Intent(context, DeviceDetailActivity.class);
                        intent.putExtra("device_id", message.getTarget_id());
                        startActivity(intent);
                        break;
                }
            }
        });
    }

    @Override
    protected void loadData() {
        setLoadState(0);
        loadMessages();
    }

    private void loadMessages() {
        String url = ApiUtils.buildSignedUrl("api/event/list/");
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        HttpClient.getInstance().postMultipart(url, params, null, new MessageListCallback());
    }

    private class ReadMarkCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String response) {

        }

        @Override
        public void onError(Throwable throwable, boolean isOnCallback) {

        }
    }

    private class MessageListCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String response) {
            try {
                String data = ApiUtils.parseData(response);
                // On a parse exception the field is set to null, so the branch below handles it
                // the same way as a failed request.
                messages = JSON.parseArray(data, MessageInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
                messages = null;
            }

            if (messages != null && messages.size() > 0) {
                adapter.addMessages(messages);
                adapter.notifyDataSetChanged();
                // page tells which gesture started the request: 1 for the initial load, a reload
                // or a refresh, more than 1 for load-more.
                if (page > 1) {
                    refreshLayout.finishLoadMore(true);
                } else {
                    setLoadState(1);
                    refreshLayout.finishRefresh(true);
                }
            } else {
                // A null parse result takes the same path as onError, while an empty list marks
                // the end of the data.
                if (page > 1) {
                    if (messages == null) {
                        refreshLayout.finishLoadMore(false);
                    } else {
                        // No delay, success, and no more data, which blocks further load-more
                        // until a refresh calls setNoMoreData(false).
                        refreshLayout.finishLoadMore(0, true, true);
                    }
                    // Example: load-more raises page from 2 to 3, an empty page 3 sets it back to
                    // 2, and page again names the last page that held data.
                    page--;
                } else {
                    if (messages == null) {
                        setLoadState(2);
                        refreshLayout.finishRefresh(false);
                    } else {
                        // An empty first page gets a different load state from a failed one, and
                        // the refresh still finishes as successful.
                        setLoadState(3);
                        refreshLayout.finishRefresh(true);
                    }
                }
            }
        }

        @Override
        public void onError(Throwable throwable, boolean isOnCallback) {
            // Same handling as a null parse result: a failed later page reverts the counter, and a
            // failed first page sets the error load state.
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
