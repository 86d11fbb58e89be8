/*
 * Tracks a workout: a one-second timer shows elapsed time while a location listener turns each
 * fix's speed into distance credited to walking, running or riding. Stopping either discards the
 * session or posts it to the server. The start button creates the timer, records startTime and
 * starts the location client configured in initLocation. The stop layout opens a confirmation
 * dialog that leads to resetSport or uploadSportData. The upload callback resets only on success,
 * so a failed upload leaves the totals and the clock running for another try.
 */
package cm.hetao.wopao.activity;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.util.DateUtils;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.DistanceUtils;
import cm.hetao.wopao.util.GpsUtils;
import cm.hetao.wopao.util.ToastUtils;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_start_sport)
public class StartSportActivity extends BaseActivity {

    @ViewInject(R.id.tv_sport_time)
    private TextView tvSportTime;
    @ViewInject(R.id.tv_fast_walk_distance)
    private TextView tvFastWalkDistance;
    @ViewInject(R.id.tv_fast_walk_unit)
    private TextView tvFastWalkUnit;
    @ViewInject(R.id.tv_running_distance)
    private TextView tvRunningDistance;
    @ViewInject(R.id.tv_running_distance_unit)
    private TextView tvRunningDistanceUnit;
    @ViewInject(R.id.tv_riding_distance)
    private TextView tvRidingDistance;
    @ViewInject(R.id.tv_riding_distance_unit)
    private TextView tvRidingDistanceUnit;
    @ViewInject(R.id.btn_start_sport)
    private Button btnStartSport;
    @ViewInject(R.id.ll_stop_sport)
    private LinearLayout llStopSport;
    @ViewInject(R.id.tv_sport_speed)
    private TextView tvSportSpeed;

    private LocationClient locationClient;
    private SportLocationListener locationListener;
    private Timer sportTimer;
    private int seconds = 0;
    /**
     * Last reported speed in km/h, shown in the speed label and used to pick the band that
     * receives distance.
     */
    private float currentSpeed;

    /**
     * Per-band totals are kept as floats so the sub-meter amount added by each fix is not lost;
     * they are rounded only for display and upload.
     */
    private float walkMeters = 0;
    private float runMeters = 0;
    private float rideMeters = 0;

    /**
     * Set on start and cleared to an empty string on reset; a non-empty value marks a running
     * session, which onBackPressed relies on.
     */
    private String startTime;
    private String endTime;

    private AlertDialog loadingDialog;
    private AlertDialog stopDialog;

    @Override
    protected void initData() {
        loadingDialog = DialogUtil.createLoadingDialog(context);
    }

    @Override
    protected void initView() {

        // Only configures the client here; tracking starts from the start button.
        initLocation();
    }

    private void initLocation() {
        locationClient = new LocationClient(this);
        locationListener = new SportLocationListener();
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);
        option.setCoorType("gcj02");
        // The listener adds speed/3.6 meters per fix, which matches the distance covered only
        // while fixes arrive about once a second, as this one-second span requests.
        option.setScanSpan(1000);
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(true);
        locationClient.setLocOption(option);
    }

    /**
     * 界面控件点击事件
     */
    @Event({R.id.btn_start_sport, R.id.ll_stop_sport})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_start_sport:
//                开始运动按钮
//                检测GPS是否开启
                if (!GpsUtils.isGpsOpen(context)) {
                    showOpenGpsDialog();
                } else {
                    llStopSport.setVisibility(View.VISIBLE);
                    btnStartSport.setVisibility(View.GONE);
//                    开始计时，同时记录开始时间
                    startTime = DateUtils.getCurrentTime();
                    // A fresh Timer is needed on each start because resetSport cancels the
                    // previous one, and a cancelled Timer rejects new tasks. The true flag runs it
                    // on a daemon thread.
                    sportTimer = new Timer(true);
                    // A zero delay makes the first tick fire at once, so the clock reads one
                    // second right after start.
                    sportTimer.schedule(new SportTimerTask(), 0, 1000);
//                    开始定位
                    locationClient.start();
                }

                break;
            case R.id.ll_stop_sport:
//                退出运动
                showStopSportDialog();
                break;
        }
    }

    /**
     * 显示开启GPS的弹窗
     */
    private void showOpenGpsDialog() {
        View view = getLayoutInflater().inflate(R.layout.open_gps_alert, null);
        TextView affirmTv = view.findViewById(R.id.tv_affirm);
        TextView cancelTv = view.findViewById(R.id.tv_cancel);
        final AlertDialog openGpsDialog = new AlertDialog.Builder(this).setView(view).create();
        Window window = openGpsDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R
                    .color.transparent)));
        }
        openGpsDialog.setCancelable(false);
        openGpsDialog.show();
        affirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGpsDialog.dismiss();
                GpsUtils.openGpsSettings(context);
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGpsDialog.dismiss();
            }
        });
    }

    /**
     * 提示是否真的停止运动
     */
    private void showStopSportDialog() {
        View view = getLayoutInflater().inflate(R.layout.up_sport_alert, null);
        TextView affirmTv = view.findViewById(R.id.tv_affirm);
        TextView cancelTv = view.findViewById(R.id.tv_cancel);
        // Kept in a field so the confirm listener below can dismiss it.
        stopDialog = new AlertDialog.Builder(this).setView(view).create();
        Window window = stopDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R
                    .color.transparent)));
            window.setGravity(Gravity.BOTTOM);
        }
        stopDialog.setCancelable(false);
        stopDialog.show();
        affirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//                三种运动的距离都不足100米时，不上传数据，直接重置
                if (walkMeters < 100 && runMeters < 100 && rideMeters < 100) {
                    stopDialog.dismiss();
                    resetSport();
                } else {
//                    运动结束，记录时间，并将运动数据上传至后台
                    endTime = DateUtils.getCurrentTime();
                    stopDialog.dismiss();
                    loadingDialog.show();
                    uploadSportData();
                }
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopDialog.dismiss();
            }
        });
    }

    /**
     * 设置数据模型，上传运动数据
     */
    private void uploadSportData() {
        // Rounds each band to the nearest meter and still zeroes any band under 100 m when another
        // band passed the threshold. For example, 150.4 m walked and 80 m run are sent as 150 and
        // 0.
        int newWalkMeters = walkMeters >= 100 ? (int) (walkMeters + 0.5f) : 0;
        int newRunMeters = runMeters >= 100 ? (int) (runMeters + 0.5f) : 0;
        int newRideMeters = rideMeters >= 100 ? (int) (rideMeters + 0.5f) : 0;
        String url = ApiUtils.buildSignedUrl("api/member/sport/submit/");
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("walk_meters", newWalkMeters);
        dataMap.put("run_meters", newRunMeters);
        dataMap.put("ride_meters", newRideMeters);
        dataMap.put("start_time", startTime);
        dataMap.put("end_time", endTime);
        // SportUploadCallback dismisses the loading dialog on both success and error.
        HttpClient.getInstance().postJson(url, dataMap, new SportUploadCallback());
    }

    /**
     * 重置运动数据
     */
    private void resetSport() {
        btnStartSport.setVisibility(View.VISIBLE);
        llStopSport.setVisibility(View.GONE);
//        停止计时，关闭定位
        sportTimer.cancel();
        // Stopping location ends the fixes, so nothing is added to the totals being cleared next.
        locationClient.stop();
//        重置依赖数据
        currentSpeed = 0;
        // TextUtils.isEmpty treats this empty string like the initial null, so the back key works
        // again after a reset.
        startTime = "";
        endTime = "";
        seconds = 0;
        walkMeters = 0;
        runMeters = 0;
        rideMeters = 0;
//        重置显示
        tvFastWalkDistance.setText("0");
        tvFastWalkUnit.setText("公里");
        tvRunningDistance.setText("0");
        tvRunningDistanceUnit.setText("公里");
        tvRidingDistance.setText("0");
        tvRidingDistanceUnit.setText("公里");
        tvSportTime.setText("00:00:00");
        tvSportSpeed.setText("0km/h");
    }

    @Override
    public void onBackPressed() {
//        保证在未结束运动时不能执行返回操作
        if (TextUtils.isEmpty(startTime)) {
            super.onBackPressed();
        } else {
            ToastUtils.showToast("请先结束运动！");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // sportTimer stays null if the screen closes before any session was started.
        if (sportTimer != null) {
            sportTimer.cancel();
        }
        locationClient.stop();
        locationClient.unRegisterLocationListener(locationListener);
    }

    /**
     * 定位监听
     */
    private class SportLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null) {
                return;
            }
//            步速范围（km/h）
//            步行：4~6
//            跑步：6~12
//            骑行：12~16
            currentSpeed = Math.abs(location.getSpeed());
            tvSportSpeed.setText(String.valueOf(currentSpeed) + "km/h");
            // The walking and running bands are half-open and riding is closed: 4 ≤ v < 6 walks, 6
            // ≤ v < 12 runs, 12 ≤ v ≤ 16 rides. Fixes below 4 or above 16 km/h update the speed
            // label but add no distance.
            if (currentSpeed >= 4 && currentSpeed < 6) {
//                时速换算成每秒米数
                float meters = currentSpeed / 3.6f;
                walkMeters = walkMeters + meters;
                // Rounded to the nearest meter for display only; walkMeters keeps the unrounded
                // sum.
                int newWalkMeters =  (int)(walkMeters + 0.5f);

                // From 1000 m up the label shows kilometers formatted by DistanceUtils; below that
                // it shows whole meters.
                if (newWalkMeters >= 1000) {
                    tvFastWalkDistance.setText(DistanceUtils.formatDistance(newWalkMeters));
                    tvFastWalkUnit.setText("公里");
                } else {
                    tvFastWalkDistance.setText(String.valueOf(newWalkMeters));
                    tvFastWalkUnit.setText("米");
                }
            } else if (currentSpeed >= 6 && currentSpeed < 12) {
//                时速换算成每秒米数
                float meters = currentSpeed / 3.6f;
                // Running uses the same rounding and 1000 m unit switch as walking, on its own
                // total and labels.
                runMeters = runMeters + meters;
                int newRunMeters = (int) (runMeters + 0.5f);

                if (newRunMeters >= 1000) {
                    tvRunningDistance.setText(DistanceUtils.formatDistance(newRunMeters));
                    tvRunningDistanceUnit.setText("公里");
                } else {
                    tvRunningDistance.setText(String.valueOf(newRunMeters));
                    tvRunningDistanceUnit.setText("米");
                }
            } else if (currentSpeed >= 12 && currentSpeed <= 16) {
//                时速换算成每秒米数
                float meters = currentSpeed / 3.6f;
                // Riding likewise mirrors walking with its own total and labels.
                rideMeters = rideMeters + meters;
                int newRideMeters = (int) (rideMeters + 0.5f);

                if (newRideMeters >= 1000) {
                    tvRidingDistance.setText(DistanceUtils.formatDistance(newRideMeters));
                    tvRidingDistanceUnit.setText("公里");
                } else {
                    tvRidingDistance.setText(String.valueOf(newRideMeters));
                    tvRidingDistanceUnit.setText("米");
                }
            }
        }
    }

    /**
     * 运动计时
     */
    private class SportTimerTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on the timer's own thread, so the counter and the label are changed
            // on the UI thread. resetSport also writes seconds from the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    seconds = seconds + 1;
//                    按秒累加计数
                    String time = DateUtils.formatSeconds(seconds);
                    tvSportTime.setText(time);
                }
            });
        }
    }

    /**
     * 上传运动数据的回调
     */
    private class SportUploadCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            // Stays null if parsing throws, which is then handled as a failed upload.
            String data = null;
            try {
                data = ApiUtils.parseData(result);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            loadingDialog.dismiss();
            // Null or empty data counts as failure. The session is kept, so confirming stop again
            // retries with the same totals.
            if (!TextUtils.isEmpty(data)) {
                ToastUtils.showToast("上传成功");
                resetSport();
                // Announces the change with this action string so receivers elsewhere can refresh
                // their sport data.
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.SPORT_DATA_CHANGE");
            } else {
                ToastUtils.showToast("上传失败，请重试");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // A network failure keeps the session intact, just like a failed parse.
            loadingDialog.dismiss();
            ToastUtils.showToast("上传失败，请重试");
        }
    }
}
