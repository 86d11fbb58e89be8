/*
 * Shows one chat group's details and lets the user change its settings. The group id comes in
 * through the launching Intent. loadData and every later refresh call requestGroupDetail, and its
 * callback fills groupInfo, members, the member grid, the name and the header image. The two
 * switches read and write RongIM settings for the group. Most click handlers first check
 * groupInfo; while it is null they only start a new detail request. Rename, icon upload, dismiss
 * and quit go to the server through HttpClient. On success they send broadcasts so other screens
 * can refresh. A registered receiver reloads the details whenever a group-change broadcast
 * arrives.
 */
package cm.hetao.wopao.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.adapter.GroupMemberAdapter;
import cm.hetao.wopao.entity.GroupInfo;
import cm.hetao.wopao.entity.MemberInfo;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.LoginSession;
import cm.hetao.wopao.helper.RecyclerViewUtils;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.SkinUtils;
import cm.hetao.wopao.util.ToastUtils;
import cm.hetao.wopao.view.SelectableRoundedImageView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISListConfig;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_group_detail)
public class GroupDetailActivity extends BaseActivity {
    // 成员UI
    @ViewInject(R.id.tv_group_name)
    private TextView nameText;
    @ViewInject(R.id.tv_group_member_size)
    private TextView memberCountText;
    @ViewInject(R.id.rv_group_member)
    private RecyclerView memberList;
    @ViewInject(R.id.siv_group_header)
    SelectableRoundedImageView headerImage;
    @ViewInject(R.id.sw_message_ignore)
    private Switch ignoreSwitch;
    @ViewInject(R.id.sw_talk_top)
    private Switch topSwitch;
    @ViewInject(R.id.btn_group_quit)
    private Button quitButton;

    // 其他
    private String groupId;
    /**
     * One loading dialog is shared by every request in this screen. Each success or error callback
     * dismisses it, so a request that never calls back leaves it showing.
     */
    private AlertDialog loadingDialog;
    /**
     * Kept so onDestroy can unregister the same instance. Its null check in initListener stops a
     * second registration.
     */
    private GroupChangeReceiver receiver;
    /**
     * Null until a detail response parses. Click handlers use this as the sign that details are
     * loaded, and isGroupMaster reads it without a null check, so only call that method after this
     * is set.
     */
    private GroupInfo groupInfo;
    /**
     * Full member list from the server. The grid shows a trimmed copy, and this full list is what
     * gets passed to the member and selection screens.
     */
    private List<MemberInfo> members;
    /**
     * Holds the tiles drawn in the grid. These are real members plus the extra add and remove
     * tiles that DetailCallback appends.
     */
    private GroupMemberAdapter memberAdapter;

    @Override
    protected void initData() {
        // Created before any request so every later show or dismiss has a dialog.
        loadingDialog = DialogUtil.createLoadingDialog(context);
        // May be null or empty if the caller sent no extra. setConversationTopped returns early on
        // an empty id, but the other RongIM calls and server requests get it as is.
        groupId = getIntent().getStringExtra("group_id");

        // 初始化图片选择器设置
        ISNav.getInstance().init(new ImageLoader() {
            // The image selector library draws its thumbnails through this loader, so Glide
            // handles both list items and previews.
            @Override
            public void displayImage(Context context, String path, ImageView imageView) {
                Glide.with(context).load(path).into(imageView);
            }
        });
    }

    @Override
    protected void initView() {
        // 设置标题栏样式
        setPageState(stateTitleBack);
        setTitleText("群组信息");

        // Tints both switch tracks before their state is set.
        SkinUtils.applySwitchTrack(ignoreSwitch);
        SkinUtils.applySwitchTrack(topSwitch);
        setupMemberList();
        // Reads the mute and pin state from RongIM, not from the server, so the switches can show
        // before the group details arrive.
        loadConversationStates();
    }

    private void setupMemberList() {
        // Turns off nested scrolling so the grid does not take scroll gestures on its own.
        memberList.setNestedScrollingEnabled(false);
        RecyclerViewUtils.setupLayoutManager(memberList, 5);
        members = new ArrayList<>();
        // The adapter starts on the empty list made just above. Tiles are filled later through
        // clearMembers and addMembers.
        memberAdapter = new GroupMemberAdapter(context, members);
        memberList.setAdapter(memberAdapter);
    }

    private void loadConversationStates() {
        // Both reads are skipped when RongIM has no instance, and the switches then keep their
        // layout defaults.
        if (RongIM.getInstance() != null) {
            RongIM.getInstance().getConversationNotificationStatus(Conversation.ConversationType.GROUP, groupId, new RongIMClient.ResultCallback() {
                @Override
                public void onSuccess(Object o) {
                    // The result is cast without a check, so this assumes RongIM returns a
                    // ConversationNotificationStatus here. DO_NOT_DISTURB checks the switch; any
                    // other status unchecks it.
                    Conversation.ConversationNotificationStatus status = (Conversation.ConversationNotificationStatus) o;
                    if (status == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB) {
                        ignoreSwitch.setChecked(true);
                    } else {
                        ignoreSwitch.setChecked(false);
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                }
            });
            // A switch listener fires on setChecked only when the state changes. If these results
            // arrive after initListener has attached the listeners, the loaded value is written
            // back to RongIM through them.
            RongIM.getInstance().getConversation(Conversation.ConversationType.GROUP, groupId,
                    new RongIMClient.ResultCallback() {
                        @Override
                        public void onSuccess(Object o) {
                            Conversation conversation = (Conversation) o;
                            // A group with no local conversation returns null, and the pin switch
                            // then keeps its current state.
                            if (conversation == null) return;
                            if (conversation.isTop()) {
                                topSwitch.setChecked(true);
                            } else {
                                topSwitch.setChecked(false);
                            }
                        }
                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                        }
                    });
        }
    }

    @Override
    protected void initListener() {
        // Each tile tap goes through this listener. The kind of tile is read from member_behavior,
        // not from its position.
        memberAdapter.setListener(new GroupMemberAdapter.GroupMemberClickListener() {
            @Override
            public void onMemberClick(int position) {
                // Before details load, a tap only starts a reload, because the add and remove
                // screens need groupInfo's id.
                if (groupInfo == null) {
                    loadingDialog.show();
                    requestGroupDetail();
                } else {
                    MemberInfo info = memberAdapter.getMember(position);
                    // 0 opens the member's profile, 1 opens SelectMemberActivity with
                    // selected_type 1, and 2 opens it with selected_type 2. Any other value does
                    // nothing.
                    switch (info.getMember_behavior()) {
                        case 0:
                            // 查看成员信息
                            Intent intent = new Intent(context, SnailUserActivity.class);
                            intent.putExtra("member_id", info.getMember_id());
                            startActivity(intent);
                            break;
                        case 1:
                            Intent addIntent = new Intent(context, SelectMemberActivity.class);
                            addIntent.putExtra("selected_type", 1);
                            addIntent.putExtra("group_id", groupInfo.getId());
                            // members can be null when the response had no member list, so an
                            // empty list is sent instead of a null extra.
                            if (members == null) {
                                addIntent.putExtra("group_members", new ArrayList<Serializable>());
                            } else {
                                // The cast relies on the runtime list being Serializable; the
                                // ArrayList built when the grid is set up is. The selection screen
                                // gets the full member list, not the trimmed grid list.
                                addIntent.putExtra("group_members", (Serializable) members);
                            }
                            startActivity(addIntent);
                            break;
                        case 2:
                            Intent delIntent = new Intent(context, SelectMemberActivity.class);
                            delIntent.putExtra("selected_type", 2);
                            delIntent.putExtra("group_id", groupInfo.getId());
                            if (members == null) {
                                delIntent.putExtra("group_members", new ArrayList<Serializable>());
                            } else {
                                delIntent.putExtra("group_members", (Serializable) members);
                            }
                            startActivity(delIntent);
                            break;
                    }
                }
            }
        });

        if (receiver == null) {
            receiver = new GroupChangeReceiver();
            // Registered here, not in onCreate, and removed in onDestroy.
            BroadcastUtils.registerReceiver(context, receiver, "wopao.intent.action.GROUP_DETAIL_CHANGE");
        }

        // Tapping the switch writes the new state at once. A failure only shows a toast and leaves
        // the switch as the user set it.
        ignoreSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setConversationMuted(Conversation.ConversationType.GROUP, groupId, true);
                } else {
                    setConversationMuted(Conversation.ConversationType.GROUP, groupId, false);
                }
            }
        });
        topSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setConversationTopped(Conversation.ConversationType.GROUP, groupId, true);
                } else {
                    setConversationTopped(Conversation.ConversationType.GROUP, groupId, false);
                }
            }
        });
    }

    /**
     * Static and free of activity state, so other screens can mute a conversation the same way.
     * Checked maps to DO_NOT_DISTURB and unchecked to NOTIFY.
     */
    public static void setConversationMuted(Conversation.ConversationType conversationType,
                                            String conversationId, boolean isChecked) {
        Conversation.ConversationNotificationStatus status;
        if (isChecked) {
            status = Conversation.ConversationNotificationStatus.DO_NOT_DISTURB;
        } else {
            status = Conversation.ConversationNotificationStatus.NOTIFY;
        }
        // Unlike setConversationTopped, this calls RongIM.getInstance() with no null check.
        RongIM.getInstance().setConversationNotificationStatus(conversationType, conversationId, status,
                new RongIMClient.ResultCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        Conversation.ConversationNotificationStatus status = (Conversation.ConversationNotificationStatus) o;
                        if (status == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB) {

                        } else if (status == Conversation.ConversationNotificationStatus.NOTIFY) {

                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        // The switch is not flipped back on failure, so the UI can differ from the
                        // stored setting until the screen reloads.
                        ToastUtils.showToast("设置失败");
                    }
                });
    }

    /**
     * Static like setConversationMuted. Here isChecked is the wanted pinned state.
     */
    public static void setConversationTopped(Conversation.ConversationType conversationType,
                                             String conversationId, final boolean isChecked) {
        // An empty or null id stops here with no request and no toast.
        if (TextUtils.isEmpty(conversationId)) {
            return;
        }
        if (RongIM.getInstance() != null) {
            // Skipped without notice when RongIM has no instance.
            RongIM.getInstance().setConversationToTop(conversationType, conversationId, isChecked, new RongIMClient.ResultCallback() {
                // 回调函数，表示该会话设置成功置顶或取消置顶
                @Override
                public void onSuccess(Object o) {
                }
                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    ToastUtils.showToast("设置失败");
                }
            });
        }
    }

    /**
     * xUtils routes clicks on these five views to this method by id.
     */
    @Event({R.id.btn_group_quit, R.id.ll_clean_talk, R.id.ll_group_member, R.id.ll_group_header, R.id.ll_group_name})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_group_name:
                // Each branch in this switch has the same pattern: a tap before details load
                // starts a fetch, and the user must tap again once it finishes.
                if (groupInfo == null) {
                    loadingDialog.show();
                    requestGroupDetail();
                } else {
                    // Renaming and changing the header image are offered only to the group master.
                    // For other members the tap does nothing.
                    if (isGroupMaster()) {
                        showChangeNameDialog();
                    }
                }
                break;
            case R.id.ll_group_header:
                if (groupInfo == null) {
                    loadingDialog.show();
                    requestGroupDetail();
                } else {
                    if (isGroupMaster()) {
                        openImagePicker();
                    }
                }
                break;
            case R.id.ll_group_member:
                if (groupInfo == null) {
                    loadingDialog.show();
                    requestGroupDetail();
                } else {
                    // Any member can open the full list, whatever their role.
                    Intent intent = new Intent(context, GroupMembersActivity.class);
                    if (members == null) {
                        intent.putExtra("group_members", new ArrayList<Serializable>());
                    } else {
                        intent.putExtra("group_members", (Serializable) members);
                    }
                    // Sends groupId, which DetailCallback has already replaced with the server's
                    // id.
                    intent.putExtra("group_id", groupId);
                    startActivity(intent);
                }
                break;
            case R.id.ll_clean_talk:
                if (groupInfo == null) {
                    loadingDialog.show();
                    requestGroupDetail();
                } else {
                    showClearHistoryDialog();
                }
                break;
            case R.id.btn_group_quit:
                if (groupInfo == null) {
                    loadingDialog.show();
                    requestGroupDetail();
                } else {
                    dismissOrQuit();
                }
                break;
        }
    }

    /**
     * Compares the logged-in member id from LoginSession with the group's master id. groupInfo
     * must be non-null.
     */
    private boolean isGroupMaster() {
        int masterId = groupInfo.getMaster_id();
        return LoginSession.getMemberId() == masterId;
    }

    @Override
    protected void loadData() {
        // First load. The dialog stays up until DetailCallback succeeds or fails.
        loadingDialog.show();
        requestGroupDetail();
    }

    private void requestGroupDetail() {
        // The endpoint path is signed by ApiUtils. The id goes as a multipart form field, and no
        // files are sent.
        String url = ApiUtils.buildSignedUrl("api/im/group/detail/");
        Map<String,String> param = new HashMap<>();
        param.put("id", groupId);
        HttpClient.getInstance().postMultipart(url, param, null, new DetailCallback());
    }

    /**
     * Fills this screen from the server data. Each call refreshes the whole screen, so the
     * receiver can reuse it.
     */
    private class DetailCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess(String response) {
            // If parsing throws, groupInfo keeps its earlier value. A failed refresh then redraws
            // the old data, and a failed first load leaves the screen empty.
            String json = null;
            try {
                json = ApiUtils.parseData(response);
                groupInfo = JSON.parseObject(json, GroupInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            // Dismissed before the UI work, so a later failure in this method does not leave the
            // dialog stuck.
            loadingDialog.dismiss();
            if (groupInfo != null) {
                // Replaces the id from the Intent with the server's id, so later edit, quit and
                // clear calls use that.
                groupId = String.valueOf(groupInfo.getId());
                members = groupInfo.getMembers();
                if (members != null) {
                    // The title and count show the full size. With 60 members both read 60, even
                    // though the grid shows only the first 48 or 49.
                    setTitleText("群组信息（" + members.size() + "）");
                    memberCountText.setText("全部成员（" + members.size() + "）");
                    // Removes earlier tiles, including the old add and remove tiles, so a refresh
                    // does not stack duplicates.
                    memberAdapter.clearMembers();
                    // 群主最多显示48位成员并追加两个操作项，其他成员最多显示49位并追加一个操作项
                    List<MemberInfo> show = new ArrayList<>(members);
                    // Example for 60 members: the master sees 48 members plus add and remove,
                    // which makes 50 tiles. Anyone else sees 49 plus add, also 50.
                    if (isGroupMaster()) {
                        if (show.size() > 48) {
                            // subList returns a view of the copied list, so the add calls below
                            // write into that copy and not into members.
                            show = show.subList(0, 48);
                        }
                        // Add and remove tiles are blank MemberInfo objects marked only by
                        // member_behavior, which the tile listener switches on.
                        MemberInfo addBtn = new MemberInfo();
                        addBtn.setMember_behavior(1);
                        show.add(addBtn);
                        MemberInfo delBtn = new MemberInfo();
                        delBtn.setMember_behavior(2);
                        show.add(delBtn);
                        // The quit button label matches the action that dismissOrQuit will choose
                        // for this user.
                        quitButton.setText("解散并退出");
                    } else {
                        if (show.size() > 49) {
                            show = show.subList(0, 49);
                        }
                        MemberInfo addBtn = new MemberInfo();
                        addBtn.setMember_behavior(1);
                        show.add(addBtn);
                        quitButton.setText("删除并退出");
                    }
                    // The grid is redrawn only when members is non-null. A response without
                    // members still updates the icon and name below.
                    memberAdapter.addMembers(show);
                    memberAdapter.notifyDataSetChanged();
                }
                String icon = groupInfo.getIcon();
                // The server's icon value is joined to webBaseUrl, and the group drawable is passed
                // as the fallback image.
                HttpClient.getInstance().loadImage(AppUrls.webBaseUrl + icon, R.mipmap.header_icon_group, headerImage);
                nameText.setText(groupInfo.getName());
            }
        }
        @Override
        public void onError(Throwable throwable, boolean isOnCallback) {
            // Only the dialog is closed. No toast is shown, and any groupInfo from an earlier load
            // stays.
            loadingDialog.dismiss();
        }
    }

    /**
     * Opens the selector for one image with the camera allowed, cropped to a 1:1 square at 200 by
     * 200. The result comes back in onActivityResult under request code 1000.
     */
    private void openImagePicker() {
        int color = SkinUtils.getSkinColor(context);
        ISListConfig config = new ISListConfig.Builder()
                .multiSelect(false)
                .btnText("确定")
                .btnTextColor(Color.WHITE)
                .statusBarColor(color)
                .titleBgColor(color)
                .backResId(R.mipmap.ico_top_left)
                .title("图片")
                .titleColor(Color.WHITE)
                .allImagesText("所有图片")
                .needCrop(true)
                .cropSize(1, 1, 200, 200)
                .needCamera(true)
                .maxNum(9)
                .build();
        // 1000 is the request code that onActivityResult checks for before uploading.
        ISNav.getInstance().toListActivity(this, config, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other requests, cancelled picks or missing data are ignored.
        if ((requestCode == 1000) && (resultCode == RESULT_OK) && (data != null)) {
            List<String> pathList = data.getStringArrayListExtra("result");
            // Each non-empty path gets its own upload, its own dialog show and its own
            // IconCallback. An empty path is skipped with no message.
            for (String path : pathList) {
                if (!TextUtils.isEmpty(path)) {
                    loadingDialog.show();
                    File file = new File(path);
                    // The group id is added to the signed URL as a query parameter, not as a form
                    // field. The image goes as the multipart part "icon".
                    String url = ApiUtils.buildSignedUrl("api/im/group/edit/") + "&id=" + groupId;
                    Map<String,File> files = new HashMap<>();
                    files.put("icon", file);
                    HttpClient.getInstance().postMultipart(url, null, files, new IconCallback(path));
                }
            }
        }
    }

    /**
     * Keeps the local path of the image being uploaded, so success can show it without fetching
     * the new server icon.
     */
    private class IconCallback implements HttpClient.ResponseCallback {
        private String iconPath;
        IconCallback(String path) {
            this.iconPath = path;
        }

        @Override
        public void onSuccess(String response) {
            String json = null;
            try {
                json = ApiUtils.parseData(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadingDialog.dismiss();
            // A response counts as a success only when ApiUtils.parseData gives non-empty text. A
            // parse exception leaves json null and shows the failure toast.
            if (!TextUtils.isEmpty(json)) {
                ToastUtils.showToast("修改成功");
                // Shows the local file. The server's new icon URL is read only on the next detail
                // load.
                HttpClient.getInstance().loadImage(iconPath, R.mipmap.header_icon_group, headerImage);
                // 通知群组列表和会话列表刷新
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.GROUP_LIST_CHANGE");
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.CONVERSATION_CHANGE");
            } else {
                ToastUtils.showToast("修改失败，请重试");
            }
        }
        @Override
        public void onError(Throwable throwable, boolean isOnCallback) {
            loadingDialog.dismiss();
            ToastUtils.showToast("修改失败，请重试");
        }
    }

    /**
     * Builds a custom rename dialog from its own layout. The confirm and cancel views get their
     * listeners after show.
     */
    private void showChangeNameDialog() {
        View view = getLayoutInflater().inflate(R.layout.change_group_name_alert, null);
        final EditText inputEdit = (EditText) view.findViewById(R.id.et_input_group_name);
        TextView affirmView = (TextView) view.findViewById(R.id.tv_affirm);
        TextView cancelView = (TextView) view.findViewById(R.id.tv_cancel);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        Window window = dialog.getWindow();
        if (window != null) {
            // Clears the window background so the layout's own shape is the only visible box.
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.transparent)));
        }
        dialog.show();
        affirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed, so a name of only spaces is rejected like an empty one.
                String name = inputEdit.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.showToast("群名称不能为空");
                } else {
                    // The isShowing check keeps a second confirm tap from dismissing the dialog
                    // twice.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    loadingDialog.show();
                    updateGroupName(name);
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Same edit endpoint and id query parameter as the icon upload, but the name goes as a form
     * field and no file is sent.
     */
    private void updateGroupName(String newName) {
        String url = ApiUtils.buildSignedUrl("api/im/group/edit/") + "&id=" + groupId;
        Map<String,String> params = new HashMap<>();
        params.put("name", newName);
        HttpClient.getInstance().postMultipart(url, params, null, new RenameCallback(newName));
    }

    /**
     * Keeps the submitted name so success can update the screen without reloading.
     */
    private class RenameCallback implements HttpClient.ResponseCallback {
        private String newName;
        RenameCallback(String newName) {
            this.newName = newName;
        }

        @Override
        public void onSuccess(String response) {
            String json = null;
            try {
                json = ApiUtils.parseData(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadingDialog.dismiss();
            if (!TextUtils.isEmpty(json)) {
                ToastUtils.showToast("修改成功");
                // Updates the cached groupInfo and the label together, so later reads match what
                // is shown.
                groupInfo.setName(newName);
                nameText.setText(newName);
                // 通知群组列表和会话列表刷新
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.GROUP_LIST_CHANGE");
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.CONVERSATION_CHANGE");
            } else {
                ToastUtils.showToast("修改失败，请重试");
            }
        }
        @Override
        public void onError(Throwable throwable, boolean isOnCallback) {
            loadingDialog.dismiss();
            ToastUtils.showToast("修改失败，请重试");
        }
    }

    /**
     * Unregisters the receiver, so no broadcast can call back into the finished activity. Clearing
     * the field keeps this from running twice.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            BroadcastUtils.unregisterReceiver(context, receiver);
            receiver = null;
        }
    }

    /**
     * Confirming closes the prompt, shows the loading dialog, and clears the group's history in
     * RongIM.
     */
    private void showClearHistoryDialog() {
        View view = getLayoutInflater().inflate(R.layout.clear_talk_alert, null);
        TextView affirmView = (TextView) view.findViewById(R.id.tv_affirm);
        TextView cancelView = (TextView) view.findViewById(R.id.tv_cancel);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.transparent)));
        }
        dialog.show();
        affirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                loadingDialog.show();
                if (RongIM.getInstance() != null) {
                    // The loading dialog follows only this local clear. The remote clear that
                    // comes after it runs at the same time with no callback, so its failure is
                    // never shown.
                    RongIM.getInstance().clearMessages(Conversation.ConversationType.GROUP, groupId,
                            new RongIMClient.ResultCallback() {
                                @Override
                                public void onSuccess(Object o) {
                                    loadingDialog.dismiss();
                                    ToastUtils.showToast("清除成功");
                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode errorCode) {
                                    loadingDialog.dismiss();
                                    ToastUtils.showToast("清除失败");
                                }
                            });
                    // 清除远程聊天记录
                    RongIMClient.getInstance().cleanRemoteHistoryMessages(Conversation.ConversationType.GROUP, groupId, System.currentTimeMillis(), null);
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Shows the dialog, then picks the endpoint by role: the master dismisses the group and anyone
     * else quits it.
     */
    private void dismissOrQuit() {
        loadingDialog.show();
        if (isGroupMaster()) {
            dismissGroup();
        } else {
            quitGroup();
        }
    }

    /**
     * Asks the server to dismiss the group. DismissCallback handles the cleanup.
     */
    private void dismissGroup() {
        String url = ApiUtils.buildSignedUrl("api/im/group/dismiss/");
        Map<String,String> params = new HashMap<>();
        params.put("id", groupId);
        HttpClient.getInstance().postMultipart(url, params, null, new DismissCallback());
    }

    /**
     * On success the group is gone, so the local conversation is cleared and this screen closes.
     */
    private class DismissCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess(String response) {
            String json = null;
            try {
                json = ApiUtils.parseData(response);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            loadingDialog.dismiss();
            // An empty or unparsable response counts as a failure, and the screen stays open.
            if (!TextUtils.isEmpty(json)) {
                ToastUtils.showToast("解散并退出成功");
                // Runs in the background. finish below does not wait for it.
                clearLocalConversation();
                // 通知群组列表刷新并关闭群会话
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.GROUP_LIST_CHANGE");
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.GROUP_CONVERSATION_CLOSE");
                // Called after both broadcasts are sent, so the receivers can close the group
                // conversation screen too.
                finish();
            } else {
                ToastUtils.showToast("解散并退出失败");
            }
        }
        @Override
        public void onError(Throwable throwable, boolean isOnCallback) {
            loadingDialog.dismiss();
            ToastUtils.showToast("解散并退出失败");
        }
    }

    /**
     * Same flow as dismissGroup but with the quit endpoint. It is used for members who are not the
     * master.
     */
    private void quitGroup() {
        String url = ApiUtils.buildSignedUrl("api/im/group/quit/");
        Map<String,String> params = new HashMap<>();
        params.put("id", groupId);
        HttpClient.getInstance().postMultipart(url, params, null, new QuitCallback());
    }

    /**
     * Same as DismissCallback, with quit messages.
     */
    private class QuitCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess(String response) {
            String json = null;
            try {
                json = ApiUtils.parseData(response);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            loadingDialog.dismiss();
            if (!TextUtils.isEmpty(json)) {
                ToastUtils.showToast("删除并退出成功");
                clearLocalConversation();
                // 通知群组列表刷新并关闭群会话
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.GROUP_LIST_CHANGE");
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.GROUP_CONVERSATION_CLOSE");
                finish();
            } else {
                ToastUtils.showToast("删除并退出失败");
            }
        }
        @Override
        public void onError(Throwable throwable, boolean isOnCallback) {
            loadingDialog.dismiss();
            ToastUtils.showToast("删除并退出失败");
        }
    }

    /**
     * Three RongIM steps run in order: look up the conversation, clear its messages, then remove
     * it. The chain stops quietly at the first error.
     */
    private void clearLocalConversation() {
        // 清除本地聊天记录
        RongIM.getInstance().getConversation(Conversation.ConversationType.GROUP, groupId, new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                // Messages are cleared before the conversation is removed, so the removal never
                // waits on stored history.
                RongIM.getInstance().clearMessages(Conversation.ConversationType.GROUP, groupId, new RongIMClient.ResultCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        // A null callback means the result of the removal is not checked.
                        RongIM.getInstance().removeConversation(Conversation.ConversationType.GROUP, groupId, null);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {

                    }
                });
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

            }
        });
    }

    /**
     * Reacts to the group-detail-change broadcast registered in initListener.
     */
    private class GroupChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs the same reload as the first load, so changes made elsewhere redraw the whole
            // screen.
            loadingDialog.show();
            requestGroupDetail();
        }
    }
}
