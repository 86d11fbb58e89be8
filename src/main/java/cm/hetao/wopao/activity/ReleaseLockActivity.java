/*
 * Runs a scan-to-login or scan-to-unlock flow: the scanned string is decrypted into a type and
 * request id, and one of three panels is shown (action, progress, result). Pressing the button
 * starts a location request, and the first usable fix sends either a login confirmation or a
 * door-open request with the coordinates. For door types, an open response without unpaid orders
 * starts a 10-second timeout and a WebSocket keyed by the returned IMEI, which sends an unlock
 * command and waits for a reply containing "/0A/". The unlockSucceeded flag and the two timers tie
 * the socket callbacks, the timeout and the result panel together. Results are logged to the
 * server, and the exit timer then closes the page.
 */
package cm.hetao.wopao.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.OpenResultInfo;
import cm.hetao.wopao.entity.SystemConfigInfo;
import cm.hetao.wopao.entity.UserInfo;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.PermissionHelper;
import cm.hetao.wopao.helper.WebSocketManager;
import cm.hetao.wopao.util.CipherUtils;
import cm.hetao.wopao.util.DeviceUtils;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.ToastUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import permissions.dispatcher.PermissionRequest;

@ContentView(R.layout.activity_release_lock)
public class ReleaseLockActivity extends BaseActivity {
    @ViewInject(R.id.tv_charge_standard)
    private TextView chargeStandardView;
    @ViewInject(R.id.ll_open_login) // 开锁/登录界面
    private LinearLayout openLoginLayout;
    @ViewInject(R.id.tv_open_login)
    private TextView openLoginText;
    @ViewInject(R.id.btn_open_login)
    private Button openLoginButton;
    @ViewInject(R.id.ll_open_progress) // 进度界面
    private LinearLayout openProgressLayout;
    @ViewInject(R.id.tv_open_progress)
    private TextView openProgressText;
    @ViewInject(R.id.ll_open_login_result) // 开锁/登录结果
    private LinearLayout openResultLayout;
    @ViewInject(R.id.iv_open_login_result)
    private ImageView openResultImage;
    @ViewInject(R.id.tv_open_login_result)
    private TextView openResultText;

    /**
     * Raw encrypted scan text from the intent. It is decrypted for parsing and also sent unchanged
     * as the door-open payload.
     */
    private String scanResult;
    /**
     * Holds "0" for login, "1" for enter or "2" for exit, or "-1" after any parse failure. The
     * click handler, location listener, retry receiver, log and config callback all switch on it.
     */
    private String lockType; // 扫码类型
    /**
     * Used only in the login confirmation request.
     */
    private String requestId; // 扫码得到的请求号
    /**
     * Started only after a successful door-open response and cancelled by every socket callback.
     * It is nulled in onDestroy, and each use checks for null.
     */
    private UnlockTimeoutTimer unlockTimeoutTimer;
    private ExitTimer exitTimer;
    private LocationClient locationClient; // 定位请求
    private LocationListener locationListener;
    /**
     * Stays 0 until the location listener accepts a fix, and the requests read the values only
     * after that.
     */
    private double latitude;
    private double longitude;
    private RetryReceiver retryReceiver;
    private OpenResultInfo openResultInfo; // 开门返回信息
    /**
     * Assigned from the door-open response before the socket connects, so it is set by the time
     * any unlock log is sent.
     */
    private String imei; // 设备IMEI
    /**
     * Set once, by the first "/0A/" reply. It stops a second reply, the timeout and a disconnect
     * from reporting failure.
     */
    private boolean unlockSucceeded; // 是否已开锁成功
    private List<String> permissionList; // 动态申请的权限
    /**
     * Non-null only after the permission check has produced a dialog, which is what onResume
     * relies on.
     */
    private AlertDialog permissionDialog; // 权限缺失警告框
    private AlertDialog loadingDialog;
    /**
     * Stays null if the config request or parsing fails, so the charge text is then left as laid
     * out.
     */
    private SystemConfigInfo systemConfig;

    @Override
    protected void initData() {
        scanResult = getIntent().getStringExtra("scan_result");
        loadingDialog = DialogUtil.createLoadingDialog(context);
        // 10 000 ms total with 1 000 ms ticks. onTick is empty, so only the end after 10 s
        // matters.
        unlockTimeoutTimer = new UnlockTimeoutTimer(10000, 1000);
        // Gives the user 5 s to read the result before the page finishes.
        exitTimer = new ExitTimer(5000, 1000);
        permissionList = new ArrayList<>();
        // Only this permission is passed to the missing-permission dialog check.
        permissionList.add(Manifest.permission.READ_PHONE_STATE);
        ReleaseLockPermissions.requestReleaseLockPermissions(this);
    }

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("开锁/登录");
        // lockType must be set here before any button press, retry broadcast or location result
        // can switch on it.
        parseScanResultAndShowState();
        // Only configures the client. Locating begins when the button is pressed or a retry
        // broadcast arrives.
        setupLocation();
    }

    @Override
    protected void initListener() {
        // The null check keeps the receiver from being registered twice. onDestroy unregisters it
        // and resets it to null.
        if (retryReceiver == null) {
            retryReceiver = new RetryReceiver();
            BroadcastUtils.registerReceiver(context, retryReceiver, "wopao.intent.action.ORDER_PAY_SUCCESS");
        }
    }

    @Override
    protected void loadData() {
        // Dismissed in both branches of SystemConfigCallback, whether the request succeeds or
        // fails.
        loadingDialog.show();
        fetchSystemConfig();
    }

    private void fetchSystemConfig() {
        String url = ApiUtils.buildSignedUrl("api/system/configs/");
        HttpClient.getInstance().postMultipart(url, null, null, new SystemConfigCallback());
    }

    /**
     * 根据扫码结果判断显示开锁、登录功能界面或者提示二维码错误
     */
    private void parseScanResultAndShowState() {
        try {
            // Any failure here, such as decryption, invalid JSON or a missing key, lands in the
            // catch block. That includes a missing "value" after "type" was already read.
            String frontRequestJson = CipherUtils.decrypt(scanResult);
            JSONObject object = new JSONObject(frontRequestJson);
            lockType = object.getString("type");
            requestId = object.getString("value");
        } catch (Exception e) {
            e.printStackTrace();
            // Forces the error branch below, so a bad code shows the error panel and closes after
            // 5 s.
            lockType = "-1";
        }
        switch (lockType) {
            case "0":
                showStatePanel(0);
                openLoginText.setText("点击下方按钮进行登录操作");
                openLoginButton.setText("登录");
                break;
            case "1":
                showStatePanel(0);
                openLoginText.setText("点击下方按钮进行开锁进门操作");
                openLoginButton.setText("进门");
                break;
            case "2":
                showStatePanel(0);
                openLoginText.setText("点击下方按钮进行开锁出门操作");
                openLoginButton.setText("出门");
                break;
            default:
                showStatePanel(2);
                openResultImage.setImageResource(R.mipmap.an_fail_zf);
                openResultText.setText("出问题了，请重新扫码");
                if (exitTimer != null) {
                    exitTimer.start();
                }
                break;
        }
    }

    /**
     * 设置百度定位
     */
    private void setupLocation() {
        locationClient = new LocationClient(this);
        locationListener = new LocationListener();
        locationClient.registerLocationListener(locationListener); //注册监听函数
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("gcj02"); // 设置坐标类型为gcj02
        // Requests would repeat every 5 s, but the listener stops the client on its first result,
        // so each start yields one fix.
        option.setScanSpan(5000); // 设置发起定位请求的时间间隔为5000ms
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(true);
        locationClient.setLocOption(option);
    }

    /**
     * 点击事件：登录、开锁进门、开锁出门
     *
     * @param view 被点击的视图
     */
    @Event(R.id.btn_open_login)
    private void onClick(View view) {
        if (view.getId() == R.id.btn_open_login) {
            int type;
            // The progress panel stays up until the location listener or a request callback
            // replaces it.
            showStatePanel(1);
            switch (lockType) {
                case "0":
                    type = 0;
                    break;
                case "1":
                    type = 1;
                    break;
                case "2":
                    type = 2;
                    break;
                default:
                    type = -1;
                    break;
            }
            // The button is reachable only from panel 0, which is shown only for types 0 to 2. The
            // progress text is therefore set for every press that can happen.
            switch (type) {
                case 0:
                    openProgressText.setText("登录中，请稍后");
                    break;
                case 1:
                case 2:
                    openProgressText.setText("开锁中，请稍后");
                    break;
            }
            // Control continues in LocationListener.onReceiveLocation.
            locationClient.start();
        }
    }

    /**
     * 请求确认设备连接，也即登录
     */
    private void confirmDeviceConnect() {
        String url = ApiUtils.buildSignedUrl("api/device/connect/confirm/");
        Map<String, String> params = new HashMap<>();
        params.put("request_id", requestId);
        // Coordinates are gcj02 values from the accepted fix, sent as strings.
        params.put("lat", String.valueOf(latitude));
        params.put("lng", String.valueOf(longitude));
        HttpClient.getInstance().postMultipart(url, params, null, new LoginCallback());
    }

    /**
     * 请求开门接口
     */
    private void openDoor() {
        // The coordinates go on the query string, after the signed URL's own parameters, while the
        // JSON body carries the scan data.
        String url = ApiUtils.buildSignedUrl("api/door/open/") + "&lat=" + latitude + "&lng=" + longitude;
        Map<String, Object> params = new HashMap<>();
        // Sends the encrypted scan text as received, not the parsed requestId.
        params.put("data", scanResult);
        HttpClient.getInstance().postJson(url, params, new OpenDoorCallback());
    }

    /**
     * 构造开锁指令
     *
     * @param cmdContent 指令内容
     * @return 开锁指令对应的JSON字符串
     * @throws JSONException 指令对象构造异常
     */
    private String buildUnlockCommand(String cmdContent) throws JSONException {
        // Every command shares these fixed fields and only CmdContent differs: "0101" is sent when
        // the socket headers arrive, and "0100" after the first success reply.
        JSONObject cmd = new JSONObject();
        cmd.put("CmdType", "01");
        cmd.put("CmdLength", "00");
        cmd.put("TerminalType", "nb01");
        cmd.put("queueName", "7080");
        cmd.put("SerialNo", "1");
        cmd.put("CmdKey", "0A");
        cmd.put("CmdContent", cmdContent);
        return cmd.toString();
    }

    /**
     * 校验权限
     * @param requestCode 权限请求码
     * @param permissions 权限名称列表
     * @param grantResults 权限状态列表
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the request code and results on to ReleaseLockPermissions to handle.
        ReleaseLockPermissions.onReleaseLockPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * 继续权限请求
     * @param request 权限请求
     */
    void proceedPermissionRequest(PermissionRequest request) {
        // Lets the pending permission request go on to the system prompt.
        request.proceed();
    }

    void requestPhonePermission() {
        ReleaseLockPermissions.requestReleaseLockPermissions(this);

    }

    void showPermissionDialog() {
        // checkPermissions may return null. A returned dialog is stored, which also lets onResume
        // ask again later.
        permissionDialog = PermissionHelper.getInstance().checkPermissions(this, permissionList);
        if (permissionDialog != null && !permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    void onPermissionGranted() {

    }

    /**
     * 记录开锁、登录操作日志
     *
     * @param status 操作结果：1成功，0失败
     * @param notes 备注
     */
    private void recordLockLog(int status, String notes) {
        int action;
        // The action code comes from lockType, and an unknown type is logged with the same code as
        // "1".
        switch (lockType) {
            case "0":
                action = 10;
                break;
            case "1":
                action = 8;
                break;
            case "2":
                action = 9;
                break;
            default:
                action = 8;
                break;
        }
        String url = ApiUtils.buildSignedUrl("api/door/locker/log/add/");
        Map<String, Object> params = new HashMap<>();
        params.put("action", action);
        params.put("status", status);
        params.put("notes", notes);
        // May be null for login, but this method is only called from the unlock socket callbacks
        // and the timeout, which run after imei is assigned.
        params.put("IMEI", imei);
        params.put("mobile_UUID", DeviceUtils.getUniqueId(context));
        // Success and failure both start the exit timer, so the page closes 5 s after the log
        // attempt whatever its outcome.
        HttpClient.getInstance().postJson(url, params, new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                if (exitTimer != null) {
                    exitTimer.start(); // 倒计时自动关闭页面
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (exitTimer != null) {
                    exitTimer.start(); // 倒计时自动关闭页面
                }
            }
        });
    }

    /**
     * 显示指定状态的面板
     * @param state 状态：0开锁/登录，1进度，2结果
     */
    private void showStatePanel(int state) {
        // Each valid state shows exactly one of the three layouts. Any other value leaves
        // visibility as it was.
        switch (state) {
            case 0:
                openLoginLayout.setVisibility(View.VISIBLE);
                openProgressLayout.setVisibility(View.GONE);
                openResultLayout.setVisibility(View.GONE);
                break;
            case 1:
                openLoginLayout.setVisibility(View.GONE);
                openProgressLayout.setVisibility(View.VISIBLE);
                openResultLayout.setVisibility(View.GONE);
                break;
            case 2:
                openLoginLayout.setVisibility(View.GONE);
                openProgressLayout.setVisibility(View.GONE);
                openResultLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the permission request on return, for example from settings, once a dialog
        // exists and is no longer visible.
        if (permissionDialog != null && !permissionDialog.isShowing()) { // 前提：申请过权限
            ReleaseLockPermissions.requestReleaseLockPermissions(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (retryReceiver != null) {
            BroadcastUtils.unregisterReceiver(context, retryReceiver);
            retryReceiver = null;
        }
        if (locationClient != null) {
            locationClient.stop();
            locationClient.unRegisterLocationListener(locationListener); //注销掉监听
            locationClient = null;
        }
        // Timers are cancelled and nulled so that late network or socket callbacks, which
        // null-check them, cannot restart them after the activity is gone.
        if (unlockTimeoutTimer != null) {
            unlockTimeoutTimer.cancel();
            unlockTimeoutTimer = null;
        }
        if (exitTimer != null) {
            exitTimer.cancel();
            exitTimer = null;
        }
        // Closes any unlock socket so no further messages reach this activity's callbacks.
        WebSocketManager.getInstance().disconnectAll();
    }

    /**
     * 倒计时关闭器
     */
    class ExitTimer extends CountDownTimer {
        ExitTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            finish();
        }
    }

    /**
     * 开锁超时器：10秒未收到后台开门信号表示失败
     */
    class UnlockTimeoutTimer extends CountDownTimer {
        UnlockTimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // 关闭WebSocket
            WebSocketManager.getInstance().disconnectAll();

            // If success was already reported, the timeout changes nothing on screen.
            if (!unlockSucceeded) {
                showStatePanel(2);
                openResultImage.setImageResource(R.mipmap.an_fail_zf);
                openResultText.setText("开锁失败，请重新扫码");
                // The failure log's callbacks then start the exit timer.
                recordLockLog(0, "超过10秒未能打开门锁");
            }
        }
    }

    /**
     * 开门回调
     */
    private class OpenDoorCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess(String result) {
            try {
                String data = ApiUtils.parseData(result);
                // Any parse error leaves openResultInfo null, which takes the failure branch
                // below.
                openResultInfo = JSON.parseObject(data, OpenResultInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
                openResultInfo = null;
            }
            if (openResultInfo != null) { // unpay_order_ids不为空表示有未支付订单
                List<String> unpayOrderIds = openResultInfo.getUnpay_order_ids();
                // Unpaid orders block unlocking. The first id is opened in the order detail
                // screen, and no exit timer starts, so the page stays for the payment retry.
                if ((unpayOrderIds != null) && (unpayOrderIds.size() > 0)) {
                    showStatePanel(2);
                    openResultImage.setImageResource(R.mipmap.an_fail_zf);
                    openResultText.setText("开锁失败，请完成支付后重新扫码");
                    ToastUtils.showToast("您有未支付的订单，请完成支付后重新扫码");
                    Intent intent = new Intent(context, OrderDetailActivity.class);
                    intent.putExtra("order_id", Integer.parseInt(unpayOrderIds.get(0)));
                    startActivity(intent);
                    // Other screens are told that device and order state changed.
                    BroadcastUtils.sendBroadcast(context, "wopao.intent.action.DEVICE_STATE_CHANGE");
                    BroadcastUtils.sendBroadcast(context, "wopao.intent.action.ORDER_STATE_CHANGE");
                } else { // 完成开锁初始化：开启倒计时和建立WebSocket连接
                    if (unlockTimeoutTimer != null) {
                        // Started before connecting, so connection time counts toward the 10 s.
                        unlockTimeoutTimer.start();
                    }
                    imei = openResultInfo.getImei();
                    // UnlockCallback receives every event of this connection.
                    WebSocketManager.getInstance().connect(imei, new UnlockCallback());
                }
            } else { // 开门失败
                showStatePanel(2);
                openResultImage.setImageResource(R.mipmap.an_fail_zf);
                openResultText.setText("开锁失败，请重新扫码");
                if (exitTimer != null) {
                    exitTimer.start();
                }
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            showStatePanel(2);
            openResultImage.setImageResource(R.mipmap.an_fail_zf);
            openResultText.setText("开锁失败，请重新扫码");
            if (exitTimer != null) {
                exitTimer.start();
            }
        }
    }

    /**
     * WebSocket连接回调
     */
    private class UnlockCallback implements WebSocketManager.SocketEventListener {
        @Override
        public void onTextMessage(WebSocket webSocket, String text) {
            // Any message containing the substring "/0A/" counts as the unlock reply, and other
            // messages are ignored.
            if (!TextUtils.isEmpty(text) && text.contains("/0A/")) { // 返回开锁指令成功回复
                if (!unlockSucceeded) {
                    unlockSucceeded = true;
                    if (unlockTimeoutTimer != null) {
                        unlockTimeoutTimer.cancel();
                    }
                    // Socket callbacks may arrive off the main thread, so view changes are posted
                    // to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showStatePanel(2);
                            openResultImage.setImageResource(R.mipmap.an_win_zf);
                            openResultText.setText("开锁成功");
                        }
                    });
                    recordLockLog(1, "开锁成功：" + text);
                    try {
                        // Answers the success reply with the "0100" command.
                        webSocket.sendText(buildUnlockCommand("0100"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        WebSocketManager.getInstance().disconnectAll(); // 停止计时器在disconnect的回调中
                    }
                } else { // 已开锁成功后再次收到开锁回复时断开连接
                    // A duplicate reply after success closes the connection.
                    WebSocketManager.getInstance().disconnectAll(); // 停止计时器在disconnect的回调中
                }
            }
        }

        @Override
        public void onHeadersReceived(WebSocket webSocket, Map<String, List<String>> headers) {
            try {
                // Sends the "0101" command as soon as the handshake response headers arrive.
                webSocket.sendText(buildUnlockCommand("0101"));
            } catch (JSONException e) {
                e.printStackTrace();
                if (unlockTimeoutTimer != null) {
                    unlockTimeoutTimer.cancel();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showStatePanel(2);
                        openResultImage.setImageResource(R.mipmap.an_fail_zf);
                        openResultText.setText("开锁失败，请重新扫码");
                    }
                });
                recordLockLog(0, "发送开锁指令异常：" + e.toString());
                WebSocketManager.getInstance().disconnectAll(); // 停止计时器在disconnect的回调中
            }
        }

        /**
         * Reports failure and logs it. No exit timer is started here, because recordLockLog's
         * callbacks start it.
         */
        @Override
        public void onError(WebSocket webSocket, Exception exception) {
            if (unlockTimeoutTimer != null) {
                unlockTimeoutTimer.cancel();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showStatePanel(2);
                    openResultImage.setImageResource(R.mipmap.an_fail_zf);
                    openResultText.setText("开锁失败，请重新扫码");
                }
            });
            recordLockLog(0, "连接失败：" + exception.toString());
        }

        @Override
        public void onDisconnected(WebSocket webSocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
            // Cancelled here too, so a closed connection does not also hit the 10 s timeout.
            if (unlockTimeoutTimer != null) {
                unlockTimeoutTimer.cancel();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // After a success, the exit timer is already started by the success log's
                    // callback, so nothing is shown here.
                    if (!unlockSucceeded) {
                        showStatePanel(2);
                        openResultImage.setImageResource(R.mipmap.an_fail_zf);
                        openResultText.setText("开锁失败，请重新扫码");
                        if (exitTimer != null) {
                            exitTimer.start();
                        }
                    }
                }
            });
        }
    }

    /**
     * 登录回调
     */
    private class LoginCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess(String result) {
            // Stays null if parsing fails, which counts as a failed login.
            UserInfo userInfo = null;
            try {
                String data = ApiUtils.parseData(result);
                userInfo = JSON.parseObject(data, UserInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            if (userInfo != null) {
                showStatePanel(2);
                openResultImage.setImageResource(R.mipmap.an_win_zf);
                openResultText.setText("登录成功");
            } else {
                showStatePanel(2);
                openResultImage.setImageResource(R.mipmap.an_fail_zf);
                openResultText.setText("登录失败，请重新扫码");
            }
            // Both login outcomes close the page 5 s after the result is shown.
            if (exitTimer != null) {
                exitTimer.start();
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            showStatePanel(2);
            openResultImage.setImageResource(R.mipmap.an_fail_zf);
            openResultText.setText("登录失败，请重新扫码");
            if (exitTimer != null) {
                exitTimer.start();
            }
        }
    }

    /**
     * 定位结果回调,开锁开门前获取经纬度后台用，或者登录确认用
     */
    private class LocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Stopping right away means one fix per start, despite the 5 s scan span.
            locationClient.stop();
            // Rejects null, zero or negative coordinates by looking for "-" in the printed value.
            // A latitude of -33.8 fails, and so does a tiny value printed as "1.0E-5".
            if ((location == null) || (location.getLatitude() == 0 || location.getLongitude() == 0) || (
                    String.valueOf(location.getLatitude()).contains("-") || String.valueOf(location.getLongitude()).contains("-"))) {
                showStatePanel(2);
                openResultImage.setImageResource(R.mipmap.an_fail_zf);
                openResultText.setText("出问题了，请重新扫码");
                if (exitTimer != null) {
                    exitTimer.start();
                }
            } else {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                int type;
                switch (lockType) {
                    case "0":
                        type = 0;
                        break;
                    case "1":
                        type = 1;
                        break;
                    case "2":
                        type = 2;
                        break;
                    default:
                        type = -1;
                        break;
                }
                // Type 0 confirms the login and types 1 and 2 open the door. For -1 nothing is
                // sent and the progress panel stays.
                switch (type) {
                    case 0:
                        confirmDeviceConnect();
                        break;
                    case 1:
                    case 2:
                        openDoor();
                        break;
                }
            }
        }
    }

    /**
     * 订单支付成功的广播，收到后重新发起开锁/登录
     */
    private class RetryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type;
            showStatePanel(1);
            switch (lockType) {
                case "0":
                    type = 0;
                    break;
                case "1":
                    type = 1;
                    break;
                case "2":
                    type = 2;
                    break;
                default:
                    type = -1;
                    break;
            }
            switch (type) {
                case 0:
                    openProgressText.setText("登录中，请稍后");
                    break;
                case 1:
                case 2:
                    openProgressText.setText("开锁中，请稍后");
            }
            // locationClient is nulled only in onDestroy, which first unregisters this receiver.
            locationClient.start();
        }
    }

    private class SystemConfigCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess(String result) {
            try {
                String data = ApiUtils.parseData(result);
                systemConfig = JSON.parseObject(data, SystemConfigInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            // The loading dialog closes whether or not parsing succeeded.
            loadingDialog.dismiss();
            if (systemConfig != null) {
                switch (lockType) {
                    case "0":
                        // For login the view is made visible, but its text is left unchanged.
                        chargeStandardView.setVisibility(View.VISIBLE);
                        break;
                    case "1":
                    case "2":
                        chargeStandardView.setVisibility(View.VISIBLE);
                        // If the getters return 5, 30 and 0.2, the text reads 门禁最低消费5元，包含30分钟,
                        // then a new line and 超出最低消费时长，每分钟0.2元.
                        String standard = "门禁最低消费" + systemConfig.getService_fee_lower() + "元，包含" +
                                systemConfig.getService_minutes_lower() + "分钟\n超出最低消费时长，每分钟" +
                                systemConfig.getService_price_of_minute() + "元";
                        chargeStandardView.setText(standard);
                        break;
                    default:
                        // An invalid scan type hides the charge text.
                        chargeStandardView.setVisibility(View.GONE);
                        break;
                }
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            loadingDialog.dismiss();
        }
    }
}
