/*
 * Lists the member's reservation and queue entries in a RecyclerView, one SportDeviceInfo per row.
 * onBindViewHolder picks the texts, the action colour and a once-a-second Timer from the row type,
 * the device status and the member's relation to the device, giving a shop-entry, running or
 * waiting clock or a reservation countdown. The Timer is kept as the time view's tag, which is how
 * a later bind or onViewRecycled finds and cancels it. Clicks on a row and on its action text
 * reach the optional listener by adapter position.
 */
package cm.hetao.wopao.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.ReserveOrQueueActivity;
import cm.hetao.wopao.entity.MediaInfo;
import cm.hetao.wopao.entity.SportDeviceInfo;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.LoginSession;
import cm.hetao.wopao.util.DateUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 预约/排队列表适配器
 */
public class ReserveQueueAdapter extends RecyclerView.Adapter {
    /**
     * Needed as an activity, not just a Context, because each timer task posts its update through
     * runOnUiThread.
     */
    private ReserveOrQueueActivity activity;
    private List<SportDeviceInfo> devices;
    private OnDeviceClickListener listener;  // 回调

    public ReserveQueueAdapter(ReserveOrQueueActivity activity, List<SportDeviceInfo> devices) {
        this.activity = activity;
        this.devices = devices;
    }

    /** 添加设备信息 */
    public void addDevices(List<SportDeviceInfo> devices) {
        // A null list adopts the passed list itself; otherwise its items are appended. Neither
        // this method nor clearDevices tells the RecyclerView, so the caller has to notify it
        // after changing the list.
        if (this.devices == null) this.devices = devices;
        else this.devices.addAll(devices);
    }

    /** 清除设备信息 */
    public void clearDevices() {
        // Empties the held list in place, which is also the caller's list when that list was
        // passed in.
        if (this.devices != null) this.devices.clear();
    }

    @Override
    public int getItemCount() {
        // A null list counts as no rows.
        return devices == null ? 0 : devices.size();
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.item_reserve_list, parent, false);
        return new DeviceViewHolder(view);
    }

    /**
     * Every timed state stores its Timer as the tag of timeText; that tag is the only handle to
     * the running Timer. The next bind or the recycling of the same holder uses it to cancel the
     * Timer.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only makes DeviceViewHolder instances.
        DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
        SportDeviceInfo device = devices.get(position);

        // 停掉复用行上一行的计时器并清掉上一行的文字，没有计时的行不再显示旧的时间和状态
        Object oldTag = deviceViewHolder.timeText.getTag();
        if (oldTag instanceof Timer) ((Timer) oldTag).cancel();
        deviceViewHolder.timeText.setText("");
        deviceViewHolder.statusText.setText("");
        deviceViewHolder.actionText.setText("");

        /******************** 设备照片 ********************/
        String url = AppUrls.webBaseUrl;
        List<MediaInfo> photos = device.getPhotos();
        if (photos != null && photos.size() > 0) url += photos.get(0).getImage();
        HttpClient.getInstance().loadRoundImage(url, R.mipmap.header_icon_machine, 5, deviceViewHolder.deviceImage);

        /******************** 门店名称 ********************/
        deviceViewHolder.shopName.setText(device.getBranch_text());

        /******************** 预约/排队设备信息 ********************/
        switch (device.getRow_type()) {
            // getRow_type must not be null, because a switch on a null String throws
            // NullPointerException. Row types other than SERVICE and DEVICE set no texts here, so
            // their status, action and time stay empty.
            case "SERVICE":  // 线下门店
                deviceViewHolder.deviceName.setText("店铺门禁");
                deviceViewHolder.statusText.setText("进行中");
                deviceViewHolder.actionText.setText("扫码结束");
                deviceViewHolder.actionText.setBackgroundResource(R.drawable.rectangle_green_shallow_bg);  // 固定的绿色背景

                // 计算并显示从进店到当前的时间（秒级刷新）
                Object tag0 = deviceViewHolder.timeText.getTag();
                String startTime = device.getStart_time();
                // After the first bind the tag is never null, because the cancelled Timer stays
                // stored there; both branches then make a fresh daemon Timer that ticks at once
                // and every 1000 ms, and calling cancel again on a cancelled Timer does nothing.
                // The same pattern repeats for the other timed states.
                if (tag0 == null) {
                    Timer timer0 = new Timer(true);
                    deviceViewHolder.timeText.setTag(timer0);
                    timer0.schedule(new ShopEntryTimerTask(deviceViewHolder.timeText, startTime), 0, 1000);
                } else {
                    if (tag0 instanceof Timer) ((Timer) tag0).cancel();
                    Timer timer0 = new Timer(true);
                    deviceViewHolder.timeText.setTag(timer0);
                    timer0.schedule(new ShopEntryTimerTask(deviceViewHolder.timeText, startTime), 0, 1000);
                }
                break;
            case "DEVICE":  // 线下设备
                // Shown as category text and device name joined by a full-width colon.
                deviceViewHolder.deviceName.setText(device.getCategory_text() + "：" + device.getName());
                // Only statuses 1 and 2 set status and action texts. A device in either status
                // that is neither run by this member, queued nor reserved gets no texts or timer.
                switch (device.getStatus()) {
                    case 1:  // 运动中
                        // Running the device oneself is checked first, so a member who is both
                        // running and queued sees the running state.
                        if (LoginSession.getMemberId() == device.getRunning_by_member_id()) {
                            deviceViewHolder.statusText.setText("运动中");
                            deviceViewHolder.actionText.setText("结束运动");
                            deviceViewHolder.actionText.setBackgroundResource(R.drawable.rectangle_green_shallow_bg);

                            // 计算并显示从开始运动到当前的时间（秒级刷新）
                            Object tag1 = deviceViewHolder.timeText.getTag();
                            // Counts up from running_start_time, not from start_time as the shop
                            // row does.
                            String runningStartTime = device.getRunning_start_time();
                            if (tag1 == null) {
                                Timer timer1 = new Timer(true);
                                deviceViewHolder.timeText.setTag(timer1);
                                timer1.schedule(new RunningTimerTask(deviceViewHolder.timeText, runningStartTime), 0, 1000);
                            } else {
                                if (tag1 instanceof Timer) ((Timer) tag1).cancel();
                                Timer timer1 = new Timer(true);
                                deviceViewHolder.timeText.setTag(timer1);
                                timer1.schedule(new RunningTimerTask(deviceViewHolder.timeText, runningStartTime), 0, 1000);
                            }
                        } else if (device.isInline()) {
                            deviceViewHolder.statusText.setText("排队中");
                            deviceViewHolder.actionText.setText("取消排队");
                            deviceViewHolder.actionText.setBackgroundResource(R.drawable.rectangle_orange_shallow_bg);

                            // 计算并显示从开始排队到当前的时间（秒级刷新）
                            Object tag2 = deviceViewHolder.timeText.getTag();
                            String joinTime = device.getJoin_time();
                            if (tag2 == null) {
                                Timer timer2 = new Timer(true);
                                deviceViewHolder.timeText.setTag(timer2);
                                timer2.schedule(new WaitingTimerTask(deviceViewHolder.timeText, joinTime), 0, 1000);
                            } else {
                                if (tag2 instanceof Timer) ((Timer) tag2).cancel();
                                Timer timer2 = new Timer(true);
                                deviceViewHolder.timeText.setTag(timer2);
                                timer2.schedule(new WaitingTimerTask(deviceViewHolder.timeText, joinTime), 0, 1000);
                            }
                        }
                        break;
                    case 2:  // 被预约
                        // Reservation is checked before queueing, so a member with both flags sees
                        // the countdown.
                        if (device.isReserve()) {
                            deviceViewHolder.statusText.setText("预约中");
                            deviceViewHolder.actionText.setText("取消预约");
                            deviceViewHolder.actionText.setBackgroundResource(R.drawable.rectangle_red_shallow_bg);

                            // 计算并显示预约剩余时间（秒级刷新）
                            Object tag3 = deviceViewHolder.timeText.getTag();
                            // The countdown length is the reserve timeout minus the confirm
                            // seconds; e.g. 600 and 60 give 540 seconds counted from reserve_time.
                            // The task is handed its own Timer so it can stop it when time runs
                            // out.
                            int reserveTimeout = device.getDevice_reserve_timeout();
                            int reserveConfirmSeconds = device.getDevice_reserve_confirm_seconds();
                            String reserveTime = device.getReserve_time();
                            if (tag3 == null) {
                                Timer timer3 = new Timer(true);
                                deviceViewHolder.timeText.setTag(timer3);
                                timer3.schedule(new ReserveCountdownTask(deviceViewHolder.timeText, timer3, reserveTimeout - reserveConfirmSeconds, reserveTime), 0, 1000);
                            } else {
                                if (tag3 instanceof Timer) ((Timer) tag3).cancel();
                                Timer timer3 = new Timer(true);
                                deviceViewHolder.timeText.setTag(timer3);
                                timer3.schedule(new ReserveCountdownTask(deviceViewHolder.timeText, timer3, reserveTimeout - reserveConfirmSeconds, reserveTime), 0, 1000);
                            }
                        } else if (device.isInline()) {
                            deviceViewHolder.statusText.setText("排队中");
                            deviceViewHolder.actionText.setText("取消排队");
                            deviceViewHolder.actionText.setBackgroundResource(R.drawable.rectangle_orange_shallow_bg);

                            // 计算并显示从开始排队到当前的时间（秒级刷新）
                            Object tag4 = deviceViewHolder.timeText.getTag();
                            String joinTime = device.getJoin_time();
                            if (tag4 == null) {
                                Timer timer4 = new Timer(true);
                                deviceViewHolder.timeText.setTag(timer4);
                                timer4.schedule(new WaitingTimerTask(deviceViewHolder.timeText, joinTime), 0, 1000);
                            } else {
                                if (tag4 instanceof Timer) ((Timer) tag4).cancel();
                                Timer timer4 = new Timer(true);
                                deviceViewHolder.timeText.setTag(timer4);
                                timer4.schedule(new WaitingTimerTask(deviceViewHolder.timeText, joinTime), 0, 1000);
                            }
                        }
                        break;
                }
                break;
        }
    }

    /**
     * 行被回收（列表清空、页面销毁）时停掉它的计时器
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // The tag is left in place; a later bind of this holder finds the cancelled Timer, cancels
        // it again without effect and starts a new one.
        Object tag = ((DeviceViewHolder) holder).timeText.getTag();
        if (tag instanceof Timer) ((Timer) tag).cancel();
    }

    /**
     * 返回设备信息
     */
    public SportDeviceInfo getDevice(int position) {
        // Returns null for a missing or empty list and any position outside it, including the -1
        // that getAdapterPosition reports as RecyclerView.NO_POSITION.
        if (devices == null || devices.size() <= 0 || position < 0 || position >= devices.size()) return null;
        return devices.get(position);
    }


    /**
     * ViewHolder
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {
        private ImageView deviceImage;  // 设备图片
        private TextView deviceName;  // 设备名称
        private TextView shopName;  // 所属门店
        /**
         * Besides showing time, carries the row's running Timer as its view tag.
         */
        private TextView timeText;  // 时间
        private TextView statusText;  // 设备状态
        private TextView actionText;  // 操作

        private DeviceViewHolder(View view) {
            super(view);
            deviceImage = view.findViewById(R.id.iv_device_image);
            deviceName = view.findViewById(R.id.tv_device_name);
            shopName = view.findViewById(R.id.tv_shop_name);
            timeText = view.findViewById(R.id.tv_device_time);
            statusText = view.findViewById(R.id.tv_device_status);
            actionText = view.findViewById(R.id.tv_state_perform);

            // 设备点击事件
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time so the position tracks changes since binding; it may be
                    // NO_POSITION, which getDevice turns into null.
                    int position = getAdapterPosition();
                    if (listener != null) listener.onDeviceItemClick(position);
                }
            });
            // 状态按钮点击事件
            actionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (listener != null) listener.onDeviceStateClick(position);
                }
            });
        }
    }

    /**
     * 设备点击事件回调
     */
    public interface OnDeviceClickListener {
        /**
         * Called with the adapter position of a tapped row; the receiver can look the row up with
         * getDevice.
         */
        void onDeviceItemClick(int position);

        /**
         * Called when the action text is tapped; its label, set during binding, tells which action
         * the row offers.
         */
        void onDeviceStateClick(int position);
    }

    public void setListener(OnDeviceClickListener listener) {
        this.listener = listener;
    }

    /**
     * 进店计时器任务
     */
    private class ShopEntryTimerTask extends TimerTask {
        private TextView timeView;
        private long startMillis;

        ShopEntryTimerTask(TextView timeView, String startTime) {
            this.timeView = timeView;
            // The start is parsed once when the task is made; later data changes reach the row
            // only through a new bind, which makes a new task.
            this.startMillis = DateUtils.parseDate(startTime).getTime();
        }

        @Override
        public void run() {
            // TimerTask.run executes on the Timer's own thread, while a TextView may only be
            // changed on the UI thread, so each tick posts the update to the activity.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Integer division truncates, so 125,999 ms since the start gives 125 seconds;
                    // a start in the future gives a negative count.
                    String elapsedTime = DateUtils.formatSeconds((int) ((DateUtils.currentMillis() - startMillis) / 1000));
                    timeView.setText("已进店 " + elapsedTime);
                }
            });
        }
    }

    /**
     * 运动计时器任务
     */
    private class RunningTimerTask extends TimerTask {
        private TextView timeView;
        private long startMillis;

        RunningTimerTask(TextView timeView, String startTime) {
            this.timeView = timeView;
            this.startMillis = DateUtils.parseDate(startTime).getTime();
        }

        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same elapsed-second count as the shop entry task, starting from the running
                    // start time.
                    String elapsedTime = DateUtils.formatSeconds((int) ((DateUtils.currentMillis() - startMillis) / 1000));
                    timeView.setText("已运动 " + elapsedTime);
                }
            });
        }
    }

    /**
     * 排队计时器任务
     */
    private class WaitingTimerTask extends TimerTask {
        private TextView timeView;
        private long joinMillis;

        WaitingTimerTask(TextView timeView, String joinTime) {
            this.timeView = timeView;
            this.joinMillis = DateUtils.parseDate(joinTime).getTime();
        }

        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same count again, starting from the time the member joined the queue.
                    String elapsedTime = DateUtils.formatSeconds((int) ((DateUtils.currentMillis() - joinMillis) / 1000));
                    timeView.setText("已等待 " + elapsedTime);
                }
            });
        }
    }

    /**
     * 预约倒计时任务
     */
    private class ReserveCountdownTask extends TimerTask {
        private TextView countdownView;
        private Timer timer;  // 运行本任务的计时器
        /**
         * Countdown length in seconds, measured from reserveMillis.
         */
        private int timeoutSeconds;
        private long reserveMillis;

        ReserveCountdownTask(TextView countdownView, Timer timer, int timeoutSeconds, String reserveTime) {
            this.countdownView = countdownView;
            this.timer = timer;
            this.timeoutSeconds = timeoutSeconds;
            this.reserveMillis = DateUtils.parseDate(reserveTime).getTime();
        }

        @Override
        public void run() {
            // As in the other tasks the work runs on the UI thread; cancelling the Timer from
            // there is allowed because Timer.cancel may be called from any thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // elapsedMillis is the time since reserve_time, in milliseconds.
                    long elapsedMillis = DateUtils.currentMillis() - reserveMillis;

                    // The check runs before formatting, so no negative remainder is ever shown; at
                    // exactly the timeout the remainder is zero and formats normally.
                    if (elapsedMillis > timeoutSeconds * 1000) {
                        // Cancels this task's own Timer, so ticking stops once the countdown shows
                        // 00:00; a Timer of another row bound to the view since keeps running.
                        timer.cancel();
                        countdownView.setText("预约倒计时 00:00");
                        return;
                    }
                    // Example: a 540 s countdown with 100,500 ms elapsed leaves 439,500 ms, which
                    // truncates to 439 seconds; substring(3) drops the first three characters of
                    // the formatted text before display.
                    String countdown = DateUtils.formatSeconds((int) ((timeoutSeconds * 1000 - elapsedMillis) / 1000));
                    countdownView.setText("预约倒计时 " + countdown.substring(3));
                }
            });
        }
    }
}
