/*
 * Drives group chats from the conversations screen: creating a group from picked friends, the
 * group master adding and removing members, editing and dismissing, and a plain member who can
 * only leave. main must hold the signed-in screen before openGroup runs. openGroup records the
 * group chat it passes through in shownChat, so a test can check that chat closes later. Group
 * data is checked through the screens, the IM library's group cache and conversation calls, and
 * the icon bytes the server returns.
 */
package cm.hetao.wopao.social;

import static cm.hetao.wopao.TestSupport.fetchBytes;
import static cm.hetao.wopao.TestSupport.latestDialog;
import static cm.hetao.wopao.TestSupport.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.ConversationActivity;
import cm.hetao.wopao.activity.ConversationMainActivity;
import cm.hetao.wopao.activity.CreateGroupActivity;
import cm.hetao.wopao.activity.GroupDetailActivity;
import cm.hetao.wopao.activity.GroupMembersActivity;
import cm.hetao.wopao.activity.SelectMemberActivity;
import cm.hetao.wopao.activity.SnailUserActivity;

import io.rong.imkit.RongIM;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class GroupsTest extends SocialTestBase {

    /**
     * The conversations screen of the signed-in member, set at the start of each test and reused
     * to watch the group list refresh.
     */
    private ConversationMainActivity main;
    /**
     * The chat that the latest openGroup opened on the way to its details.
     */
    private ConversationActivity shownChat;

    /** The group's chat from the group list, then its details from the chat's header. */
    private GroupDetailActivity openGroup(String name) {
        click(main, R.id.tv_tab_group);
        tapRow((RecyclerView) main.findViewById(R.id.rv_group_list), name);
        shownChat = follow(ConversationActivity.class);
        click(shownChat, R.id.iv_right);
        GroupDetailActivity detail = follow(GroupDetailActivity.class);
        // An empty group name means the details are still loading.
        idleUntil(() -> ((TextView) detail.findViewById(R.id.tv_group_name)).getText().length() > 0);
        return detail;
    }

    private static String title(android.app.Activity screen) {
        return ((TextView) screen.findViewById(R.id.tv_title)).getText().toString();
    }

    /** The picture the server serves for the group's icon, as the chat stand-in's group cache names it. */
    private static byte[] servedIcon(String groupId) {
        // Reads the group's portrait URI from the IM library's group cache and downloads the bytes
        // served at that address.
        return fetchBytes(RongUserInfoManager.getInstance().getGroupInfo(groupId).getPortraitUri().toString());
    }

    /** J60/J63: friends picked for a new group (sorted, counted, at least one), its name and icon; the group chat opens. */
    @Test
    public void createGroupFromPickedFriends() throws IOException {
        main = openConversations(ME);
        click(main, R.id.btn_create_group);
        SelectMemberActivity select = follow(SelectMemberActivity.class);
        assertEquals("选择群组成员", title(select));
        ListView friends = select.findViewById(R.id.lv_friend_list);
        idleUntil(() -> texts(friends).contains("跑跑"));
        click(select, R.id.tv_right);
        // With nothing picked, confirming starts no screen.
        assertEquals(null, follow()); // nothing picked yet
        tapRow(friends, "跑跑");
        tapRow(friends, "阿杰");
        // After both picks, the list shows 跑跑 under P and 阿杰 under #.
        assertEquals(Arrays.asList("P", "跑跑", "#", "阿杰"), texts(friends));
        // The confirm label counts the picked friends, 2 here.
        assertEquals("确定（2）", ((TextView) select.findViewById(R.id.tv_right)).getText().toString());
        click(select, R.id.tv_right);
        CreateGroupActivity create = follow(CreateGroupActivity.class);

        // pickPicture returns the picked picture's file path, used later to compare bytes with the
        // served icon.
        String icon = pickPicture(create, R.id.iv_group_image);
        EditText name = create.findViewById(R.id.et_group_name);
        name.setText("  ");
        // A name of only spaces keeps the create button disabled.
        assertFalse(create.findViewById(R.id.btn_affirm).isEnabled());
        name.setText("晨跑小队");
        click(create, R.id.btn_affirm);
        awaitToast("创建成功");
        ConversationActivity chat = follow(ConversationActivity.class);
        assertEquals(Conversation.ConversationType.GROUP, chat.getConversationType());
        assertEquals("晨跑小队", title(chat));

        click(main, R.id.tv_tab_group);
        RecyclerView groups = main.findViewById(R.id.rv_group_list);
        idleUntil(() -> texts(groups).contains("晨跑小队"));
        // The new group gets id "3", and the server must serve exactly the bytes of the uploaded
        // picture.
        assertArrayEquals(Files.readAllBytes(new File(icon).toPath()), servedIcon("3"));
        click(chat, R.id.iv_right);
        GroupDetailActivity detail = follow(GroupDetailActivity.class);
        RecyclerView members = detail.findViewById(R.id.rv_group_member);
        idleUntil(() -> texts(members).size() == 3);
        // The creator comes first, then the two picked friends.
        assertEquals(Arrays.asList("小蜗", "跑跑", "阿杰"), texts(members));
    }

    /** J64/J70/J61/J62: the master sees all members, adds a friend who is not in the group, removes a member. */
    @Test
    public void membersAddedAndRemoved() {
        main = openConversations(ME);
        GroupDetailActivity detail = openGroup("周末跑团");
        RecyclerView grid = detail.findViewById(R.id.rv_group_member);
        assertEquals("群组信息（2）", title(detail));
        assertEquals(Arrays.asList("小蜗", "跑跑"), texts(grid));
        // The master's grid holds each member plus an add cell and a remove cell: 2 members + 2 =
        // 4 children.
        assertEquals(4, grid.getChildCount());
        // The master's quit action dismisses the group.
        assertEquals("解散并退出", ((TextView) detail.findViewById(R.id.btn_group_quit)).getText().toString());

        click(detail, R.id.ll_group_member);
        GroupMembersActivity all = follow(GroupMembersActivity.class);
        assertEquals("全部成员（2）", title(all));
        RecyclerView allGrid = all.findViewById(R.id.rv_group_member);
        tapRow(allGrid, "小蜗");
        SnailUserActivity me = follow(SnailUserActivity.class);
        idleUntil(() -> visibleTexts(me).contains("ID：WP100001"));
        for (int id : new int[] {R.id.ll_remark_name, R.id.btn_affirm, R.id.btn_delete_friend}) {
            // Remark, request or chat, and delete are hidden on one's own profile.
            assertEquals(View.GONE, me.findViewById(id).getVisibility()); // not on one's own profile
        }

        // With 2 members, the add cell is child 2.
        click(grid.getChildAt(2));
        SelectMemberActivity add = follow(SelectMemberActivity.class);
        assertEquals("添加群组成员", title(add));
        ListView candidates = add.findViewById(R.id.lv_friend_list);
        tapRow(candidates, "阿杰");
        // Only friends outside the group are offered, so 跑跑 is missing.
        assertEquals(Arrays.asList("#", "阿杰"), texts(candidates));
        click(add, R.id.tv_right);
        awaitToast("添加群成员成功");
        // The pick screen closes itself after the server accepts.
        assertTrue(add.isFinishing());
        idleUntil(() -> "群组信息（3）".equals(title(detail)));
        assertEquals(Arrays.asList("小蜗", "跑跑", "阿杰"), texts(grid));
        // The all-members screen, still open, refreshes to 3 as well.
        idleUntil(() -> texts(allGrid).size() == 3);

        // With 3 members, the add cell moves to 3 and the remove cell to 4.
        click(grid.getChildAt(4));
        SelectMemberActivity remove = follow(SelectMemberActivity.class);
        assertEquals("移除群组成员", title(remove));
        ListView removable = remove.findViewById(R.id.lv_friend_list);
        tapRow(removable, "跑跑");
        // Removable members exclude the master, leaving 跑跑 and 阿杰.
        assertEquals(Arrays.asList("P", "跑跑", "#", "阿杰"), texts(removable));
        click(remove, R.id.tv_right);
        awaitToast("移除群成员成功");
        idleUntil(() -> "群组信息（2）".equals(title(detail)));
        assertEquals(Arrays.asList("小蜗", "阿杰"), texts(grid));
    }

    /** J65–J69 (master): rename (not to nothing), new icon, mute, pin, clear the history, then dismiss the group. */
    @Test
    public void masterEditsAndDismisses() throws IOException {
        main = openConversations(ME);
        GroupDetailActivity detail = openGroup("周末跑团");
        // Kept so the test can check later that dismissing the group also closes its chat.
        ConversationActivity chat = shownChat;

        click(detail, R.id.ll_group_name);
        click(latestDialog().findViewById(R.id.tv_affirm));
        // An empty name is refused before any request is sent.
        awaitToast("群名称不能为空");
        ((EditText) latestDialog().findViewById(R.id.et_input_group_name)).setText("周末跑团二队");
        click(latestDialog().findViewById(R.id.tv_affirm));
        awaitToast("修改成功");
        assertEquals("周末跑团二队", ((TextView) detail.findViewById(R.id.tv_group_name)).getText().toString());
        RecyclerView groups = main.findViewById(R.id.rv_group_list);
        // The group list in the conversations screen picks up the new name.
        idleUntil(() -> texts(groups).contains("周末跑团二队"));

        String icon = pickPicture(detail, R.id.ll_group_header);
        awaitToast("修改成功");
        // Waits until the cached portrait points at group 1's uploaded media, so the download
        // below gets the new icon.
        idleUntil(() -> RongUserInfoManager.getInstance().getGroupInfo("1").getPortraitUri().toString().contains("media/group/1/"));
        assertArrayEquals(Files.readAllBytes(new File(icon).toPath()), servedIcon("1"));

        detail.findViewById(R.id.sw_message_ignore).performClick(); // a switch's tap has no click listener
        detail.findViewById(R.id.sw_talk_top).performClick();
        // Five unread messages, so clearing the history can be seen as a count of 0.
        RongIM.setUnreadCount(Conversation.ConversationType.GROUP, "1", 5);
        click(detail, R.id.ll_clean_talk);
        click(latestDialog().findViewById(R.id.tv_affirm));
        awaitToast("清除成功");
        // One-element arrays let the callbacks store their results.
        Conversation[] kept = new Conversation[1];
        Conversation.ConversationNotificationStatus[] status = new Conversation.ConversationNotificationStatus[1];
        RongIM.getInstance().getConversation(Conversation.ConversationType.GROUP, "1", callback(c -> kept[0] = c));
        RongIM.getInstance().getConversationNotificationStatus(Conversation.ConversationType.GROUP, "1", callback(s -> status[0] = s));
        // Runs the posted callbacks so both arrays are filled before the checks.
        idle();
        assertTrue(kept[0].isTop());
        assertEquals(0, kept[0].getUnreadMessageCount());
        // Pinning shows as isTop and muting as DO_NOT_DISTURB.
        assertEquals(Conversation.ConversationNotificationStatus.DO_NOT_DISTURB, status[0]);

        click(detail, R.id.btn_group_quit);
        awaitToast("解散并退出成功");
        assertTrue(detail.isFinishing());
        // Dismissing closes the group chat as well as the details screen.
        assertTrue(chat.isFinishing());
        // Only the other group remains in the list.
        idleUntil(() -> texts(groups).equals(Arrays.asList("夜跑群")));
    }

    /** Owner-only actions: another member gets no rename, icon or remove; leaving takes the group off the list. */
    @Test
    public void memberCannotEditButLeaves() {
        main = openConversations(ME);
        GroupDetailActivity detail = openGroup("夜跑群");
        RecyclerView grid = detail.findViewById(R.id.rv_group_member);
        assertEquals(Arrays.asList("跑跑", "小蜗", "健身达人"), texts(grid));
        // A plain member's grid has the add cell but no remove cell: 3 members + 1 = 4.
        assertEquals(4, grid.getChildCount());
        assertEquals("删除并退出", ((TextView) detail.findViewById(R.id.btn_group_quit)).getText().toString());
        Dialog before = ShadowDialog.getLatestDialog();
        click(detail, R.id.ll_group_name);
        click(detail, R.id.ll_group_header);
        // For a non-master, tapping the name or the icon opens no dialog and starts no screen.
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals(null, follow());

        // For a plain member the quit action leaves the group, labelled "删除并退出".
        click(detail, R.id.btn_group_quit);
        awaitToast("删除并退出成功");
        assertTrue(detail.isFinishing());
        RecyclerView groups = main.findViewById(R.id.rv_group_list);
        idleUntil(() -> texts(groups).equals(Arrays.asList("周末跑团")));
    }

    /**
     * Adapts a lambda to the IM library's result callback; errors are ignored, so a failed lookup
     * leaves its holder null.
     */
    private static <T> RongIMClient.ResultCallback<T> callback(java.util.function.Consumer<T> onSuccess) {
        return new RongIMClient.ResultCallback<T>() {
            @Override
            public void onSuccess(T t) {
                onSuccess.accept(t);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        };
    }
}
