/*
 * Covers the contacts tab, the search for people, a friend's profile actions, friend requests and
 * chats. Each test signs in through openConversations and moves between screens with click and
 * follow. It uses idleUntil to wait for asynchronous server results before asserting. Some tests
 * then sign in a second member by phone number to check the result from the other side, such as a
 * pending request or a new mutual friend.
 */
package cm.hetao.wopao.social;

import static cm.hetao.wopao.TestSupport.latestDialog;
import static cm.hetao.wopao.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.AddFriendActivity;
import cm.hetao.wopao.activity.ConversationActivity;
import cm.hetao.wopao.activity.ConversationMainActivity;
import cm.hetao.wopao.activity.GroupDetailActivity;
import cm.hetao.wopao.activity.NearbyUserActivity;
import cm.hetao.wopao.activity.NewFriendActivity;
import cm.hetao.wopao.activity.SearchUserActivity;
import cm.hetao.wopao.activity.SnailUserActivity;

import io.rong.imlib.model.Conversation;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FriendsTest extends SocialTestBase {

    /**
     * J47/J48: friends by pinyin (阿杰 before 跑跑, unlike their code points) under letter headers, a
     * letter of the side bar selects its first friend; my groups.
     */
    @Test
    public void myFriendsAndGroups() {
        ConversationMainActivity main = openConversations(ME);
        // The contacts tab holds the friend list with its letter headers and the "新朋友" entry on
        // top.
        click(main, R.id.tv_tab_contacts);
        ListView friends = main.findViewById(R.id.lv_friend_list);
        // Waits for the server's friend list, as the header row alone is present before it loads.
        idleUntil(() -> texts(friends).contains("跑跑"));
        assertEquals(Arrays.asList("新朋友", "A", "阿杰", "P", "跑跑"), texts(friends));
        View sideBar = main.findViewById(R.id.sd_pinyin);
        // The side bar is split into 27 equal slots; 'P' - 'A' is 15, and adding 0.5 aims at the
        // slot's middle: with a height of 540, y = 540 × 15.5 / 27 = 310.
        float y = sideBar.getHeight() * ('P' - 'A' + 0.5f) / 27; // A–Z and # from top to bottom
        // A touch down at x 5 and the computed y, with zero down and event times and no meta
        // state.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        // Lets the side bar's letter callback update the overlay and the list selection.
        idle();
        assertEquals("P", ((TextView) main.findViewById(R.id.tv_group_dialog)).getText().toString());
        // The selected row's texts include the letter header, so the header belongs to the first
        // friend under each letter.
        assertEquals(Arrays.asList("P", "跑跑"), texts(friends.getSelectedView()));

        click(main, R.id.tv_tab_group);
        RecyclerView groups = main.findViewById(R.id.rv_group_list);
        // Waits for both groups before checking their order.
        idleUntil(() -> texts(groups).size() == 2);
        assertEquals(Arrays.asList("周末跑团", "夜跑群"), texts(groups));
    }

    /** J52–J54: nearby people (self left out, nearest first), all of them, and a search by keyword. */
    @Test
    public void findPeople() {
        ConversationMainActivity main = openConversations(ME);
        click(main, R.id.btn_add_friend);
        AddFriendActivity add = follow(AddFriendActivity.class);
        RecyclerView nearby = add.findViewById(R.id.rv_nearby_user);
        // Two rows means the signed-in member was left out of the nearby list; the order checks
        // nearest first.
        idleUntil(() -> nearby.getChildCount() == 2);
        assertEquals("跑跑", texts(nearby.getChildAt(0)).get(0));
        assertEquals("健身达人", texts(nearby.getChildAt(1)).get(0));

        click(add, R.id.tv_nearby_more);
        NearbyUserActivity all = follow(NearbyUserActivity.class);
        RecyclerView allList = all.findViewById(R.id.rv_nearby_user);
        idleUntil(() -> allList.getChildCount() == 2);
        tapRow(allList, "健身达人");
        // The profile is opened for the tapped person by member id, here 4.
        assertEquals(4, follow(SnailUserActivity.class).getIntent().getIntExtra("member_id", 0));

        click(add, R.id.tv_search_input);
        SearchUserActivity search = follow(SearchUserActivity.class);
        ((SearchView) search.findViewById(R.id.sv_search_input)).setQuery("健身", false);
        click(search, R.id.tv_search_go);
        RecyclerView results = search.findViewById(R.id.rv_user_list);
        tapRow(results, "健身达人");
        // The keyword matches one member only, whose row shows the exercise time.
        assertEquals(1, results.getChildCount());
        assertTrue(texts(results.getChildAt(0)).contains("运动：5小时0分钟"));
        SnailUserActivity user = follow(SnailUserActivity.class);
        // "加为好友" shows once the profile has loaded for someone who is not yet a friend.
        idleUntil(() -> visibleTexts(user).contains("加为好友"));
        assertTrue(visibleTexts(user).containsAll(Arrays.asList("ID：WP100004", "5小时0分钟")));
    }

    /**
     * J55–J57, J59: a friend's profile, a remark name (not empty), deleting the friend, then asking
     * again (not without a greeting); the friend gets the request.
     */
    @Test
    public void profileRemarkDeleteAndRequest() {
        ConversationMainActivity main = openConversations(ME);
        click(main, R.id.tv_tab_contacts);
        ListView friends = main.findViewById(R.id.lv_friend_list);
        tapRow(friends, "跑跑");
        SnailUserActivity user = follow(SnailUserActivity.class);
        idleUntil(() -> visibleTexts(user).contains("发起会话"));
        // For a friend, the profile shows name, level, ID and the delete action.
        assertTrue(visibleTexts(user).containsAll(Arrays.asList("跑跑", "LV5", "ID：WP100002", "删除好友")));

        click(user, R.id.ll_remark_name);
        // Confirming with an empty remark is refused with a toast and the dialog stays open.
        click(latestDialog().findViewById(R.id.tv_affirm));
        awaitToast("备注不能为空");
        assertTrue(latestDialog().isShowing());
        ((EditText) latestDialog().findViewById(R.id.et_input_remark_name)).setText("跑哥");
        click(latestDialog().findViewById(R.id.tv_affirm));
        awaitToast("备注成功");
        // After the remark is saved, the profile shows it as the name and moves the nickname to
        // the "昵称" line.
        idleUntil(() -> visibleTexts(user).contains("昵称：跑跑"));
        assertTrue(visibleTexts(user).contains("跑哥"));
        // The contacts list behind the profile is refreshed with the remark too.
        idleUntil(() -> texts(friends).contains("跑哥"));

        click(user, R.id.btn_delete_friend);
        // The delete prompt quotes the remark, not the nickname.
        assertEquals("将好友“跑哥”删除，将同时删除与该好友的聊天记录",
                ((TextView) latestDialog().findViewById(R.id.tv_delete_content)).getText().toString());
        click(latestDialog().findViewById(R.id.tv_affirm));
        awaitToast("删除好友成功");
        idleUntil(() -> visibleTexts(user).contains("加为好友"));
        assertFalse(visibleTexts(user).contains("删除好友"));
        // Once deleted, the friend leaves the contacts list, which keeps only "阿杰" under A.
        idleUntil(() -> texts(friends).equals(Arrays.asList("新朋友", "A", "阿杰")));

        // On a non-friend's profile btn_affirm sends a friend request; for a friend the same
        // button starts a chat.
        click(user, R.id.btn_affirm);
        ((EditText) latestDialog().findViewById(R.id.et_input_request)).setText("  ");
        click(latestDialog().findViewById(R.id.tv_affirm));
        awaitToast("输点内容后对方更容易通过哦~");
        ((EditText) latestDialog().findViewById(R.id.et_input_request)).setText("我是小蜗");
        click(latestDialog().findViewById(R.id.tv_affirm));
        awaitToast("发送成功，请耐心等待对方确认");

        // Signs in as the friend just removed, to see the request arrive.
        ConversationMainActivity other = openConversations("13900139000");
        click(other, R.id.tv_tab_contacts);
        ListView otherFriends = other.findViewById(R.id.lv_friend_list);
        idleUntil(() -> texts(otherFriends).contains("健身达人"));
        // The two are not friends again until the request is accepted.
        assertFalse(texts(otherFriends).contains("小蜗"));
        tapRow(otherFriends, "新朋友");
        NewFriendActivity requests = follow(NewFriendActivity.class);
        RecyclerView rows = requests.findViewById(R.id.rv_new_friend);
        idleUntil(() -> rowWith(rows, "小蜗") != null);
        // A waiting request keeps its accept button visible.
        assertEquals(View.VISIBLE, rowWith(rows, "小蜗").findViewById(R.id.btn_perform_request).getVisibility());
    }

    /** J57: deleting the last friend leaves no friend row, only 暂无好友. */
    @Test
    public void deletingTheLastFriendEmptiesTheList() {
        ConversationMainActivity main = openConversations("13600136000"); // 只有跑跑一个好友
        click(main, R.id.tv_tab_contacts);
        ListView friends = main.findViewById(R.id.lv_friend_list);
        tapRow(friends, "跑跑");
        SnailUserActivity user = follow(SnailUserActivity.class);
        idleUntil(() -> visibleTexts(user).contains("删除好友"));
        click(user, R.id.btn_delete_friend);
        click(latestDialog().findViewById(R.id.tv_affirm));
        awaitToast("删除好友成功");
        // Waits for the empty-list notice rather than a count, since the list still keeps its
        // header row.
        idleUntil(() -> main.findViewById(R.id.tv_no_friend).isShown());
        assertEquals(Arrays.asList("新朋友"), texts(friends));
    }

    /** J49/J50: only the waiting request can be accepted; afterwards both members have each other as friends. */
    @Test
    public void acceptFriendRequest() {
        ConversationMainActivity main = openConversations(ME);
        click(main, R.id.tv_tab_contacts);
        ListView friends = main.findViewById(R.id.lv_friend_list);
        tapRow(friends, "新朋友");
        NewFriendActivity requests = follow(NewFriendActivity.class);
        RecyclerView rows = requests.findViewById(R.id.rv_new_friend);
        // Two requests: one waiting, one already accepted.
        idleUntil(() -> rows.getChildCount() == 2);
        assertEquals(View.VISIBLE, rowWith(rows, "健身达人").findViewById(R.id.btn_perform_request).getVisibility());
        assertTrue(texts(rowWith(rows, "跑跑")).contains("已同意"));
        assertEquals(View.GONE, rowWith(rows, "跑跑").findViewById(R.id.btn_perform_request).getVisibility());

        click(rowWith(rows, "健身达人").findViewById(R.id.btn_perform_request));
        // The row may be null while the list rebinds, so the check tolerates it until the row
        // reads "已同意".
        idleUntil(() -> rowWith(rows, "健身达人") != null && texts(rowWith(rows, "健身达人")).contains("已同意"));
        idleUntil(() -> texts(friends).contains("健身达人"));
        // The new friend is sorted by pinyin and gets its own J header between A and P.
        assertEquals(Arrays.asList("新朋友", "A", "阿杰", "J", "健身达人", "P", "跑跑"), texts(friends));
        // The request screen's right action leads to adding friends.
        click(requests, R.id.tv_right);
        follow(AddFriendActivity.class);

        ConversationMainActivity other = openConversations("13600136000");
        click(other, R.id.tv_tab_contacts);
        ListView otherFriends = other.findViewById(R.id.lv_friend_list);
        idleUntil(() -> texts(otherFriends).contains("小蜗"));
        // Accepting is mutual: the other member now lists the signed-in member under X.
        assertEquals(Arrays.asList("新朋友", "P", "跑跑", "X", "小蜗"), texts(otherFriends));
    }

    /** J58/J48: a friend's profile starts a private chat, a group row a group chat; each chat's header opens its details. */
    @Test
    public void privateAndGroupChat() {
        ConversationMainActivity main = openConversations(ME);
        click(main, R.id.tv_tab_contacts);
        tapRow((ListView) main.findViewById(R.id.lv_friend_list), "跑跑");
        SnailUserActivity user = follow(SnailUserActivity.class);
        idleUntil(() -> visibleTexts(user).contains("发起会话"));
        click(user, R.id.btn_affirm);
        ConversationActivity chat = follow(ConversationActivity.class);
        // Opening the chat finishes the profile screen.
        assertTrue(user.isFinishing());
        assertEquals(Conversation.ConversationType.PRIVATE, chat.getConversationType());
        assertEquals("跑跑", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
        click(chat, R.id.iv_right);
        // The private chat's header opens the friend's profile by member id, here 2.
        assertEquals(2, follow(SnailUserActivity.class).getIntent().getIntExtra("member_id", 0));

        click(main, R.id.tv_tab_group);
        tapRow((RecyclerView) main.findViewById(R.id.rv_group_list), "夜跑群");
        ConversationActivity group = follow(ConversationActivity.class);
        assertEquals(Conversation.ConversationType.GROUP, group.getConversationType());
        assertEquals("夜跑群", ((TextView) group.findViewById(R.id.tv_title)).getText().toString());
        click(group, R.id.iv_right);
        // The group chat's header passes the group id as a string, "2" here.
        assertEquals("2", follow(GroupDetailActivity.class).getIntent().getStringExtra("group_id"));
    }

    /** A second screen of the same friend still offers to delete; the server refuses (success 0) and both toasts show. */
    @Test
    public void deletingTwiceIsRefused() {
        ConversationMainActivity main = openConversations(ME);
        click(main, R.id.tv_tab_contacts);
        ListView friends = main.findViewById(R.id.lv_friend_list);
        tapRow(friends, "跑跑");
        SnailUserActivity first = follow(SnailUserActivity.class);
        // The first profile stays open, so a second tap opens another profile of the same friend.
        tapRow(friends, "跑跑");
        SnailUserActivity second = follow(SnailUserActivity.class);
        // Both profiles must have loaded as friend profiles before either delete.
        idleUntil(() -> visibleTexts(first).contains("删除好友") && visibleTexts(second).contains("删除好友"));

        click(first, R.id.btn_delete_friend);
        click(latestDialog().findViewById(R.id.tv_affirm));
        awaitToast("删除好友成功");
        click(second, R.id.btn_delete_friend);
        click(latestDialog().findViewById(R.id.tv_affirm));
        awaitToast("删除好友失败，请重试");
        // showedToast looks at every toast shown, so the server's reason is found even though the
        // failure toast came later.
        assertTrue(ShadowToast.showedToast("对方不是您的好友"));
    }
}
