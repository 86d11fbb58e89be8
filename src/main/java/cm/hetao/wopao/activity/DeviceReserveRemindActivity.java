/*
 * Shows a reminder dialog for a device reservation as soon as the screen is created. The dialog
 * offers three choices: start a sport session, cancel the reservation, or close. The branch and
 * device ids read from the launching intent feed both requests: starting posts them as JSON, while
 * cancelling sends only the device id as a GET parameter. Each request shows the shared loading
 * dialog first, and its callback dismisses it. On a non-empty parsed result the screen broadcasts
 * a device-state change and finishes. On destroy it dismisses the reminder dialog and stops the
 * reservation service if it is running.
 */
package cm.hetao.wopao.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.service.DeviceReserveService;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.ProcessUtils;
import cm.hetao.wopao.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.xutils.common.util.LogUtil;

public class DeviceReserveRemindActivity extends AppCompatActivity {
    
    /**
     * Created in showRemindDialog, which runs from onCreate, so it is already set when onDestroy
     * dismisses it.
     */
    private AlertDialog reserveDialog;
    /**
     * Shared by both requests: a button click shows it before the call, and whichever callback
     * answers dismisses it.
     */
    private AlertDialog loadingDialog;
    /**
     * Both ids default to 0 when the intent lacks the extra, and that 0 is then sent to the server
     * unchanged.
     */
    private int branchId;
    private int deviceId;
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras and the loading dialog must be ready before initView, because the dialog's button
        // handlers use them.
        loadExtras();
        initView();
    }
    
    private void loadExtras() {
        loadingDialog = DialogUtil.createLoadingDialog(this);
        branchId = getIntent().getIntExtra("branch_id", 0);
        deviceId = getIntent().getIntExtra("device_id", 0);
    }
    
    private void initView() {
        // No layout is set on the activity itself; the reminder dialog is its whole visible UI.
        showRemindDialog();
    }
    
    /**
     * 显示预约提醒弹窗
     */
    private void showRemindDialog() {
        
        View dialogView = getLayoutInflater().inflate(R.layout.reserve_remind_alert, null);
        Button startSportButton = dialogView.findViewById(R.id.btn_start_sport);
        Button cancelReserveButton = dialogView.findViewById(R.id.btn_cancel_reserve);
        ImageView closeView = dialogView.findViewById(R.id.iv_close_alert);
        reserveDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        
        Window window = reserveDialog.getWindow();
        if (window != null) {
            // A transparent window background lets the custom layout's own shape show instead of
            // the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.transparent)));
        }
        // Not cancelable, so the back key and outside taps do not close it; the only exits are the
        // three controls below.
        reserveDialog.setCancelable(false);
        reserveDialog.show();
        
        startSportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // StartSportCallback dismisses this on both success and error.
                loadingDialog.show();
                startSport();
            }
        });
        
        cancelReserveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingDialog.show();
                cancelReserve();
            }
        });
        
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing leaves the reservation as it is on the server, but finishing still runs
                // onDestroy, which stops the reservation service.
                finish();
            }
        });
    }
    
    /**
     * 开启运动
     */
    private void startSport() {
        // The body is a JSON object carrying both ids as numbers, for example branch_id 3 and
        // device_id 12.
        String url = ApiUtils.buildSignedUrl("api/order/sport/start/");
        Map<String, Object> params = new HashMap<>();
        params.put("branch_id", branchId);
        params.put("device_id", deviceId);
        HttpClient.getInstance().postJson(url, params, new StartSportCallback());
    }
    
    /**
     * 取消预约
     */
    private void cancelReserve() {
        String url = ApiUtils.buildSignedUrl("api/branch/device/reserve/cancel/");
        // Unlike startSport, this is a GET and sends only the device id, under the key id, as a
        // string.
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(deviceId));
        HttpClient.getInstance().get(url, params, new CancelReserveCallback());
    }
    
    /**
     * Success depends only on the parsed data being non-empty; a parse exception is logged and
     * leaves data null, which counts as failure.
     */
    private class StartSportCallback implements HttpClient.ResponseCallback {
        
        @Override
        public void onSuccess(String response) {
            String data = null;
            try {
                data = ApiUtils.parseData(response);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            // Dismissed before the outcome branch so the loading dialog closes whichever way it
            // goes.
            loadingDialog.dismiss();
            if (!TextUtils.isEmpty(data)) {
                ToastUtils.showToast("开启运动成功");
                // 发送设备状态发生改变广播
                sendStateChangeBroadcast();
                finish();
            } else {
                ToastUtils.showToast("开启运动失败");
            }
        }
        
        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // On a network error the reminder dialog stays open, so the user can try again or
            // choose another action.
            ToastUtils.showToast("开启运动失败");
            loadingDialog.dismiss();
        }
    }
    
    // 发送设备状态发生改变广播
    private void sendStateChangeBroadcast() {
        // Receivers registered for this action string are told that the device state changed; no
        // extras are attached.
        BroadcastUtils.sendBroadcast(this, "wopao.intent.action.DEVICE_STATE_CHANGE");
    }
    
    /**
     * Uses the same success rule as StartSportCallback: a non-empty parsed result means the cancel
     * worked.
     */
    private class CancelReserveCallback implements HttpClient.ResponseCallback {
        
        @Override
        public void onSuccess(String response) {
            String data = null;
            try {
                data = ApiUtils.parseData(response);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            loadingDialog.dismiss();
            
            if (!TextUtils.isEmpty(data)) {
                ToastUtils.showToast("取消成功");
                // 发送设备状态发生改变广播
                sendStateChangeBroadcast();
                finish();
            } else {
                ToastUtils.showToast("取消失败");
            }
        }
        
        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            ToastUtils.showToast("取消失败");
            loadingDialog.dismiss();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is tied to this activity's window, and a dialog still showing after its
        // activity is destroyed leaks that window.
        reserveDialog.dismiss();
        
        // 结束预约服务
        if (ProcessUtils.isServiceRunning(this, "cm.hetao.wopao.service.DeviceReserveService")) {
            stopService(new Intent(this, DeviceReserveService.class));
        }
    }
    
}
