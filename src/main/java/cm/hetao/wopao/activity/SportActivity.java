/*
 * Sport tab that, on creation, fills a list of location, storage, camera and microphone
 * permissions and starts the request through SportPermissions. The helper in the same package can
 * reach the package-private methods showRationale, showPermissionDialog, onPermissionGranted and
 * onPermissionDenied. A grant creates the app directories, a denial requests again, and
 * PermissionHelper may supply a dialog for what is still missing. onResume re-requests once that
 * dialog exists and is hidden, then checks for unpaid orders. Four buttons open the sport screens,
 * and unread chat counts are observed until onDestroy.
 */
package cm.hetao.wopao.activity;

import android.Manifest;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;

import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.OrderInfo;
import cm.hetao.wopao.helper.ActivityLauncher;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.PermissionHelper;
import cm.hetao.wopao.util.FileUtils;

import com.alibaba.fastjson.JSON;

import io.rong.imkit.RongIM;
import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

import permissions.dispatcher.PermissionRequest;

/**
 * 运动
 */
@ContentView(R.layout.activity_sport)
public class SportActivity extends BaseActivity implements IUnReadMessageObserver {

    // 需要申请的危险的权限列表
    private List<String> permissionList;
    /**
     * Null until showPermissionDialog assigns it and never cleared. From then on, each resume with
     * the dialog hidden requests again.
     */
    private AlertDialog permissionDialog;

    /**
     * permissionList is filled before the request, because showPermissionDialog checks against it.
     */
    @Override
    protected void initData() {
        permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.CAMERA);
        permissionList.add(Manifest.permission.RECORD_AUDIO);

        // 请求权限
        SportPermissions.requestSportPermissions(this);
    }

    @Override
    protected void initView() {
        setPageState(stateMain);
        setTitleText("运动");
    }

    @Override
    protected void initListener() {
        // 注册未读消息数监听
        Conversation.ConversationType[] types = {Conversation.ConversationType.PRIVATE,
                Conversation.ConversationType.GROUP, Conversation.ConversationType.SYSTEM};
        // Removed again in onDestroy. Counts arrive in onCountChanged.
        RongIM.getInstance().addUnReadMessageCountChangedObserver(this, types);
    }

    @Event({R.id.btn_start_sport, R.id.btn_sport_record, R.id.btn_rank_list, R.id.btn_body_info})
    private void onClick(View v) {
        // Each button opens one screen and passes no extras.
        switch (v.getId()) {
            case R.id.btn_start_sport: // 开始运动
                ActivityLauncher.startActivity(context, StartSportActivity.class);
                break;
            case R.id.btn_sport_record: // 运动记录
                ActivityLauncher.startActivity(context, SportRecordActivity.class);
                break;
            case R.id.btn_rank_list: // 运动排行
                ActivityLauncher.startActivity(context, RankListActivity.class);
                break;
            case R.id.btn_body_info: // 身体档案
                ActivityLauncher.startActivity(context, BodyInfoActivity.class);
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
        // The order list is requested with payment_status "0". OrderCheckCallback maps the answer
        // to the badge at index 4.
        HttpClient.getInstance().postMultipart(url, map, null, new OrderCheckCallback());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-requests only after the settings dialog was created and is no longer on screen.
        if (permissionDialog != null && !permissionDialog.isShowing()) {
            // Skipped while the dialog is still showing, so the request does not run again on top
            // of it.
            SportPermissions.requestSportPermissions(this);
        }
        // Runs on every resume, independent of the permission branch above.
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
        // Forwards the unread count to badge index 3, as the other main tabs do.
        setMessageCount(3, count);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper gets the request code and grant results after the super call.
        SportPermissions.onSportPermissionsResult(this, requestCode, grantResults);
    }

    void showRationale(PermissionRequest request) {
        // Continues the pending request straight away, without showing any explanation.
        request.proceed();
    }

    void showPermissionDialog() {
        // 检查是否还有权限没有授予，如果有的话提示
        permissionDialog = PermissionHelper.getInstance().checkPermissions(this, permissionList);
        // Nothing is shown for a null result, and an already visible dialog is left as it is.
        if (permissionDialog != null && !permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    // Called by SportPermissions when all permissions are granted.
    void onPermissionGranted() {
        // 初始化目录结构
        FileUtils.createDirs();
    }

    // Called by SportPermissions when a permission was denied and a rationale is due.
    void onPermissionDenied() {
        // 说明有未授予的权限，提示授权
        SportPermissions.requestSportPermissions(this);
    }

    /**
     * 查询订单回调
     */
    private class OrderCheckCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess(String result) {
            // A parse failure keeps orderList null and leaves the badge alone. Otherwise an empty
            // list hides the dot and any entry shows it.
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
