/*
 * Shows the member's profile header and a menu of account screens. fetchProfile requests the
 * profile, and ProfileLoadCallback parses it, keeps it in memberInfo and fills the header views.
 * The request runs from loadData, from the PERSON_INFO_CHANGE broadcast, and from the settings
 * item when no profile is held yet. onResume runs the same unpaid-order check as the other main
 * tabs. The activity observes unread chat counts until onDestroy removes it.
 */
package cm.hetao.wopao.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.MemberInfo;
import cm.hetao.wopao.entity.OrderInfo;
import cm.hetao.wopao.helper.ActivityLauncher;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;

import com.alibaba.fastjson.JSON;

import io.rong.imkit.RongIM;
import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imlib.model.Conversation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 我的
 */
@ContentView(R.layout.activity_mine)
public class MineActivity extends BaseActivity implements IUnReadMessageObserver {

    @ViewInject(R.id.iv_head_img)
    private ImageView headImage;
    @ViewInject(R.id.tv_name)
    private TextView nameText;
    @ViewInject(R.id.tv_gender)
    private TextView genderText;
    @ViewInject(R.id.tv_age)
    private TextView ageText;
    @ViewInject(R.id.tv_level)
    private TextView levelText;
    @ViewInject(R.id.tv_point)
    private TextView pointText;
    @ViewInject(R.id.tv_energy)
    private TextView energyText;
    @ViewInject(R.id.tv_album_count)
    private TextView albumCountText;

    /**
     * Null until the first successful parse. After that, only a non-null parse result replaces it,
     * so a failed refresh keeps the previous profile.
     */
    private MemberInfo memberInfo;
    /**
     * Registered at most once, guarded by the null check in initListener, and released and nulled
     * in onDestroy.
     */
    private PersonInfoReceiver personInfoReceiver;

    @Override
    protected void initView() {
        setPageState(stateMain);
        setTitleText("我的");
    }

    @Override
    protected void initListener() {
        // 注册个人信息变化广播
        if (personInfoReceiver == null) {
            personInfoReceiver = new PersonInfoReceiver();
            BroadcastUtils.registerReceiver(context, personInfoReceiver, "wopao.intent.action.PERSON_INFO_CHANGE");
        }
        // 注册未读消息数监听
        Conversation.ConversationType[] types = {Conversation.ConversationType.PRIVATE,
                Conversation.ConversationType.GROUP, Conversation.ConversationType.SYSTEM};
        RongIM.getInstance().addUnReadMessageCountChangedObserver(this, types);
    }

    @Override
    protected void loadData() {
        fetchProfile();
    }

    /**
     * 获取个人资料
     */
    private void fetchProfile() {
        String url = ApiUtils.buildSignedUrl("api/member/profile/");
        // The answer arrives later in ProfileLoadCallback. The header keeps its previous content
        // while the request runs.
        HttpClient.getInstance().get(url, null, new ProfileLoadCallback());
    }

    @Event({R.id.ll_person_info, R.id.ll_order, R.id.ll_energy, R.id.ll_credit, R.id.ll_credit_to_energy,
            R.id.ll_media, R.id.ll_message, R.id.ll_setting})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_person_info: // 个人资料
                ActivityLauncher.startActivity(context, PersonInfoActivity.class);
                break;
            case R.id.ll_order: // 订单
                ActivityLauncher.startActivity(context, OrderActivity.class);
                break;
            case R.id.ll_energy: // 能量
                ActivityLauncher.startActivity(context, EnergyActivity.class);
                break;
            case R.id.ll_credit: // 积分
                ActivityLauncher.startActivity(context, CreditActivity.class);
                break;
            case R.id.ll_credit_to_energy: // 积分兑换能量
                ActivityLauncher.startActivity(context, CreditToEnergyActivity.class);
                break;
            case R.id.ll_media: // 相册
                ActivityLauncher.startActivity(context, MediaActivity.class);
                break;
            case R.id.ll_message: // 消息
                ActivityLauncher.startActivity(context, MessageListActivity.class);
                break;
            case R.id.ll_setting: // 设置
                // The invisible state comes from the profile, so it is loaded first if missing.
                if (memberInfo == null) {
                    fetchProfile();
                    // Settings is not opened on this tap. The user has to tap again once the
                    // profile has loaded.
                    return;
                }
                Intent intent = new Intent(context, SettingActivity.class);
                // The flag comes from the profile held at tap time, which may predate changes made
                // since the last fetch.
                intent.putExtra("invisible", memberInfo.isInivisble());
                startActivity(intent);
                break;
        }
    }

    /**
     * 检查是否存在未支付的订单
     */
    private void checkUnpaidOrders() {
        String url = ApiUtils.buildSignedUrl("api/order/list/");
        Map<String, String> map = new HashMap<>();
        map.put("payment_status", "0");
        HttpClient.getInstance().postMultipart(url, map, null, new OrderCheckCallback());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the order badge is refreshed on resume. The profile is reloaded through loadData
        // and the broadcast receiver.
        checkUnpaidOrders();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check plus reset keeps a second onDestroy pass from unregistering twice.
        if (personInfoReceiver != null) {
            BroadcastUtils.unregisterReceiver(context, personInfoReceiver);
            personInfoReceiver = null;
        }
        // 移除未读消息数监听
        RongIM.getInstance().removeUnReadMessageCountChangedObserver(this);
    }

    @Override
    public void onCountChanged(int count) {
        setMessageCount(3, count);
    }

    /**
     * 个人信息变化时刷新头部
     */
    private class PersonInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the whole profile from the server rather than reading anything from the
            // intent.
            fetchProfile();
        }
    }

    /**
     * 个人资料回调
     */
    private class ProfileLoadCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess(String response) {
            // info stays null when parsing throws or yields nothing. The early return then leaves
            // memberInfo and every header view untouched.
            MemberInfo info = null;
            try {
                String data = ApiUtils.parseData(response);
                info = JSON.parseObject(data, MemberInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            if (info == null) {
                return;
            }
            memberInfo = info;
            // head_img is a path under webBaseUrl.
            HttpClient.getInstance().loadCircleImage(AppUrls.webBaseUrl + memberInfo.getHead_img(),
                    R.mipmap.header_icon, headImage);
            // Falls back to the username when the display name is null or empty. Example: name ""
            // and username "runner1" shows "runner1".
            String name = memberInfo.getName();
            if (TextUtils.isEmpty(name)) {
                name = memberInfo.getUsername();
            }
            nameText.setText(name);
            genderText.setText(memberInfo.getGender_text());
            // Numbers go through String.valueOf because TextView.setText(int) would treat an int
            // as a string resource id.
            ageText.setText(String.valueOf(memberInfo.getAge()));
            levelText.setText(memberInfo.getLevel_text());
            pointText.setText(String.valueOf(memberInfo.getPoint()));
            energyText.setText(String.valueOf(memberInfo.getEnergy()));
            albumCountText.setText(String.valueOf(memberInfo.getAlbum_count()));
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
        }
    }

    /**
     * 查询订单回调
     */
    private class OrderCheckCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess(String result) {
            // A parse failure leaves orderList null and the badge at index 4 unchanged. An empty
            // list hides it and any entry shows it.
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
