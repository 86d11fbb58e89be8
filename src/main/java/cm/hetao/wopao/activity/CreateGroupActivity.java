/*
 * Lets the user name a new group chat, optionally pick one cropped square image as its icon, and
 * post both together with the member ids handed over by the launching screen. initData reads the
 * member list and gives the image picker a Glide-based loader, and the text watcher keeps the
 * confirm button and the clear icon in step with the name field. The picker's result arrives in
 * onActivityResult under request code 1000 and is kept in imagePath, which submitCreateGroup reads
 * when it builds the multipart request. When the response parses into a GroupInfo, the callback
 * broadcasts a group-list change, opens that group's chat and closes this screen; otherwise it
 * only shows a failure toast.
 */
package cm.hetao.wopao.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.SkinUtils;
import cm.hetao.wopao.util.ToastUtils;
import cm.hetao.wopao.entity.GroupInfo;
import cm.hetao.wopao.entity.MemberInfo;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISListConfig;

import io.rong.imkit.RongIM;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 创建群聊页面
 */
@ContentView(R.layout.activity_create_group)
public class CreateGroupActivity extends BaseActivity {

    @ViewInject(R.id.iv_group_image)
    private ImageView groupImageView;
    @ViewInject(R.id.et_group_name)
    private EditText groupNameEdit;
    @ViewInject(R.id.iv_clean_name)
    private ImageView cleanNameView;
    @ViewInject(R.id.btn_affirm)
    private Button affirmButton;

    private AlertDialog loadingDialog;
    /**
     * Filled from the "selected_friends" extra in initData; submitCreateGroup loops over it
     * without a null check, so the launching screen must supply that extra.
     */
    private List<MemberInfo> selectedMembers;
    /**
     * An empty string means no icon was chosen, and submitCreateGroup then sends no file part;
     * each non-empty path returned by the picker overwrites it.
     */
    private String imagePath = "";
    private String groupName;

    @Override
    protected void initData() {
        loadingDialog = DialogUtil.createLoadingDialog(context);
        // Unchecked cast: the extra must be a serialized List of MemberInfo for the member loop to
        // work.
        selectedMembers = (List<MemberInfo>) getIntent().getSerializableExtra("selected_friends");
        // The picker draws its thumbnails through this loader, so it is registered here, before
        // chooseImage can open the picker.
        ISNav.getInstance().init(new ImageLoader() {
            @Override
            public void displayImage(Context context, String path, ImageView imageView) {
                Glide.with(context).load(path).into(imageView);
            }
        });
    }

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("创建群组");
    }

    @Override
    protected void initListener() {
        groupNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A name of only spaces keeps the button disabled, which matches the trimmed check
                // in submitCreateGroup.
                if (!TextUtils.isEmpty(s.toString().trim())) {
                    affirmButton.setEnabled(true);
                } else {
                    affirmButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon appears with the first character and hides once the field is
                // empty; unlike the button check, spaces count as text here.
                if (!TextUtils.isEmpty(s) && cleanNameView.getVisibility() == View.GONE) {
                    cleanNameView.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(s)) {
                    cleanNameView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void loadData() {
    }

    @Event({R.id.iv_group_image, R.id.iv_clean_name, R.id.btn_affirm})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_group_image:
                chooseImage();
                break;
            case R.id.iv_clean_name:
                // Clearing the field fires the watcher, which disables the confirm button and
                // hides this icon again.
                groupNameEdit.setText("");
                break;
            case R.id.btn_affirm:
                submitCreateGroup();
                break;
        }
    }

    /**
     * 创建群聊
     */
    private void submitCreateGroup() {
        groupName = groupNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(groupName)) {
            ToastUtils.showToast("请输入群名称");
            return;
        }

        // Joins the ids with commas and no trailing comma: members with ids 3, 7 and 12 give
        // "3,7,12", and an empty member list sends "".
        String member_ids = "";
        for (MemberInfo member : selectedMembers) {
            int member_id = member.getMember_id();
            // After the first id is appended the string is never empty again, so each later id
            // gets a leading comma.
            if (TextUtils.isEmpty(member_ids))
                member_ids += member_id;
            else
                member_ids += ("," + member_id);
        }

        // Both callback paths dismiss this dialog, on success and on network error.
        loadingDialog.show();
        String url = ApiUtils.buildSignedUrl("api/im/group/add/");
        Map<String, String> params = new HashMap<>();
        params.put("name", groupName);
        params.put("member_ids", member_ids);
        Map<String, File> files = new HashMap<>();
        if (!TextUtils.isEmpty(imagePath)) {
            File imageFile = new File(imagePath);
            // A stored path whose file no longer exists is skipped without notice, and the group
            // is created without an icon.
            if (imageFile.exists()) {
                files.put("icon", imageFile);
            }
        }
        HttpClient.getInstance().postMultipart(url, params, files, new GroupCreateCallback());
    }

    private class GroupCreateCallback implements HttpClient.ResponseCallback {
        /**
         * Stays null when parsing throws, and onSuccess treats that the same as a failed creation.
         */
        private GroupInfo group;

        @Override
        public void onSuccess(String result) {
            try {
                String resultData = ApiUtils.parseData(result);
                group = JSON.parseObject(resultData, GroupInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            loadingDialog.dismiss();
            if (group != null) {
                ToastUtils.showToast("创建成功");
                // Other screens listening for this action can reload their group lists.
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.GROUP_LIST_CHANGE");
                // Opens the new group's conversation with the id and name the server returned;
                // finish then removes this screen from the back stack.
                RongIM.getInstance().startGroupChat(context, String.valueOf(group.getId()), group.getName());
                finish();
            } else {
                ToastUtils.showToast("创建失败");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            ToastUtils.showToast("创建失败");
            loadingDialog.dismiss();
        }
    }

    /**
     * 选择图片
     */
    private void chooseImage() {
        int themeColor = SkinUtils.getSkinColor(context);
        // Single selection with the camera available and a square crop of 200 by 200, coloured
        // with the current skin colour.
        ISListConfig config = new ISListConfig.Builder()
                .multiSelect(false)
                .btnText("确定")
                .btnTextColor(Color.WHITE)
                .statusBarColor(themeColor)
                .titleBgColor(themeColor)
                .backResId(R.mipmap.ico_top_left)
                .title("图片")
                .titleColor(Color.WHITE)
                .allImagesText("所有图片")
                .needCrop(true)
                .cropSize(1, 1, 200, 200)
                .needCamera(true)
                .maxNum(9)
                .build();
        // Request code 1000 is the value onActivityResult matches before reading the picked path.
        ISNav.getInstance().toListActivity(this, config, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or any other request code leaves imagePath and the preview unchanged.
        if (requestCode == 1000 && resultCode == RESULT_OK && data != null) {
            List<String> pathList = data.getStringArrayListExtra("result");
            // The loop variable hides the field, hence this.imagePath below; if several paths come
            // back, the last non-empty one wins both the field and the preview.
            for (String imagePath : pathList) {
                if (!TextUtils.isEmpty(imagePath)) {
                    this.imagePath = imagePath;
                    // header_icon is passed along as the fallback image for the preview.
                    HttpClient.getInstance().loadImage(imagePath, R.mipmap.header_icon, groupImageView);
                }
            }
        }
    }
}
