/*
 * Hosts the messaging screen, with three panes switched in place: a chat session list filled from
 * RongIMClient, a contacts fragment and a group-list fragment. showPage makes one pane visible and
 * the tab clicks choose which. Each onResume reloads the session list and queries the order API,
 * and both answers reach the UI through asynchronous callbacks. From initListener until onDestroy
 * the activity is also RongIM's unread-count observer for private, group and system chats, and it
 * forwards the count to the base class badge.
 */
package cm.hetao.wopao.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.adapter.DiscussionConversationAdapter;
import cm.hetao.wopao.entity.OrderInfo;
import cm.hetao.wopao.fragment.ContactsFragment;
import cm.hetao.wopao.fragment.GroupListFragment;
import cm.hetao.wopao.helper.ActivityLauncher;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;

import com.alibaba.fastjson.JSON;

import io.rong.imkit.RongIM;
import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imkit.model.UIConversation;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 消息：会话列表、通讯录、群组
 */
@ContentView(R.layout.activity_conversation_main)
public class ConversationMainActivity extends BaseActivity implements IUnReadMessageObserver {

    @ViewInject(R.id.lv_conversation_list)
    private ListView conversationListView;
    @ViewInject(R.id.fl_contacts)
    private FrameLayout contactsLayout;
    @ViewInject(R.id.fl_group_list)
    private FrameLayout groupListLayout;

    /**
     * Holds the UIConversation rows. loadConversationList clears and refills it, and the item
     * click handler reads from it by position.
     */
    private DiscussionConversationAdapter adapter;

    @Override
    protected void initView() {
        setPageState(stateMain);
        setTitleText("消息");
        adapter = new DiscussionConversationAdapter(context);
        conversationListView.setAdapter(adapter);
        // 通讯录和群组
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_contacts, new ContactsFragment())
                .add(R.id.fl_group_list, new GroupListFragment())
                .commit();
        // Starts on the session list. The two fragments are added once above and are later only
        // hidden or shown with their containers, never replaced.
        showPage(0);
    }

    @Override
    protected void initListener() {
        conversationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes straight into the adapter's list, which holds sessions in
                // the order getConversationList returned them.
                UIConversation item = adapter.getItem(position);
                RongIM.getInstance().startConversation(context, item.getConversationType(),
                        item.getConversationTargetId(), item.getUIConversationTitle());
            }
        });
        // 注册未读消息数监听
        Conversation.ConversationType[] types = {Conversation.ConversationType.PRIVATE,
                Conversation.ConversationType.GROUP, Conversation.ConversationType.SYSTEM};
        // Registers this activity. onCountChanged then receives the count reported for the three
        // types listed.
        RongIM.getInstance().addUnReadMessageCountChangedObserver(this, types);
    }

    @Event({R.id.tv_tab_conversation, R.id.tv_tab_contacts, R.id.tv_tab_group, R.id.btn_add_friend,
            R.id.btn_create_group})
    private void onClick(View v) {
        // The three tabs map to showPage indexes 0, 1 and 2. The two buttons open other screens
        // and leave the visible pane as it is.
        switch (v.getId()) {
            case R.id.tv_tab_conversation: // 会话
                showPage(0);
                break;
            case R.id.tv_tab_contacts: // 通讯录
                showPage(1);
                break;
            case R.id.tv_tab_group: // 群组
                showPage(2);
                break;
            case R.id.btn_add_friend: // 添加好友
                ActivityLauncher.startActivity(context, AddFriendActivity.class);
                break;
            case R.id.btn_create_group: // 发起群聊，先选择群组成员
                Intent intent = new Intent(context, SelectMemberActivity.class);
                intent.putExtra("selected_type", 0);
                startActivity(intent);
                break;
        }
    }

    /**
     * 0 会话列表，1 通讯录，2 群组
     */
    private void showPage(int index) {
        // Indexes other than 0, 1 or 2 hide all three panes. Example: showPage(1) leaves only the
        // contacts container visible.
        conversationListView.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        contactsLayout.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        groupListLayout.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * 加载会话列表
     */
    private void loadConversationList() {
        RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                // Clearing before each refill keeps repeated resumes from duplicating rows. A null
                // result leaves the list empty after notifyDataSetChanged.
                adapter.clear();
                if (conversations != null) {
                    List<UIConversation> items = new ArrayList<>();
                    for (Conversation conversation : conversations) {
                        items.add(UIConversation.obtain(context, conversation, false));
                    }
                    adapter.addCollection(items);
                }
                adapter.notifyDataSetChanged();
            }

            // A failed load leaves whatever the adapter already held on screen.
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
    }

    /**
     * 检查是否存在未支付的订单
     */
    private void checkUnpaidOrders() {
        // The order list is requested with payment_status "0" as a multipart post.
        // OrderCheckCallback turns the answer into the badge at index 4.
        String url = ApiUtils.buildSignedUrl("api/order/list/");
        Map<String, String> map = new HashMap<>();
        map.put("payment_status", "0");
        HttpClient.getInstance().postMultipart(url, map, null, new OrderCheckCallback());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so chats opened or removed elsewhere show up.
        loadConversationList();
        checkUnpaidOrders();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 移除未读消息数监听
        RongIM.getInstance().removeUnReadMessageCountChangedObserver(this);
    }

    @Override
    public void onCountChanged(int count) {
        // Passes the unread count to the base class badge at index 3, the same index the other
        // main tabs use.
        setMessageCount(3, count);
    }

    /**
     * 查询订单回调
     */
    private class OrderCheckCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess(String result) {
            // Stays null if parsing throws, and then the badge is left as it was. Example: "[]"
            // hides the dot, one order shows it, and malformed data changes nothing.
            List<OrderInfo> orderList = null;
            try {
                String response = ApiUtils.parseData(result);
                orderList = JSON.parseArray(response, OrderInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (orderList != null && orderList.size() > 0) {
                // 显示消息小红点
                setMessageHasVisible(4, true);
            } else if (orderList != null) {
                // 隐藏消息小红点
                setMessageHasVisible(4, false);
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
        }
    }
}
