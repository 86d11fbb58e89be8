/*
 * Schedules one delayed reminder on the main thread. Each start command replaces any pending
 * reminder with a new one that, after reserve_timeout seconds, opens DeviceReserveRemindActivity
 * with the branch and device ids. Stopping the service drops a reminder that has not fired, and
 * the service never stops itself.
 */
package cm.hetao.wopao.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cm.hetao.wopao.activity.DeviceReserveRemindActivity;

/**
 * 设备预约提醒服务：预约有效时长（reserve_timeout 秒）到时打开预约提醒界面；
 * 取消预约、退出登录或提醒界面关闭时被停止，未到时的提醒随之取消
 */
public class DeviceReserveService extends Service {

    /**
     * The handler is bound to the main looper, so the reminder runs on the UI thread.
     * removeCallbacks only finds a task posted through this same handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the pending reminder, or null once it has fired or been cancelled; onDestroy relies on
     * this.
     */
    private Runnable remindTask;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final int branchId = intent.getIntExtra("branch_id", 0);
            final int deviceId = intent.getIntExtra("device_id", 0);
            // If the extra is missing the timeout is 0, so the reminder fires on the next pass of
            // the looper.
            int reserveTimeout = intent.getIntExtra("reserve_timeout", 0);
            // Removing the earlier task first keeps at most one reminder pending.
            if (remindTask != null) {
                handler.removeCallbacks(remindTask);
            }
            remindTask = new Runnable() {
                @Override
                public void run() {
                    remindTask = null;
                    Intent remindIntent = new Intent(DeviceReserveService.this, DeviceReserveRemindActivity.class);
                    remindIntent.putExtra("branch_id", branchId);
                    remindIntent.putExtra("device_id", deviceId);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                    // context.
                    remindIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(remindIntent);
                }
            };
            // The long multiplication keeps large values from overflowing; for example, 900 s
            // becomes 900000 ms, where an int would overflow above about 2147483 s.
            handler.postDelayed(remindTask, reserveTimeout * 1000L);
        }
        // If the process is killed, the service is not recreated, so a pending reminder is lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (remindTask != null) {
            handler.removeCallbacks(remindTask);
            remindTask = null;
        }
        super.onDestroy();
    }
}
