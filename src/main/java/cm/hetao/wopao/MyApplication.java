package cm.hetao.wopao;

import android.app.Activity;
import android.app.Application;

import cm.hetao.wopao.activity.ConversationActivity;
import cm.hetao.wopao.activity.LoginActivity;
import cm.hetao.wopao.helper.RongImInitializer;
import cm.hetao.wopao.util.FileUtils;

import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.mob.MobSDK;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;

import io.rong.imkit.MainActivity;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.push.RongPushClient;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.x;

import skin.support.SkinCompatManager;
import skin.support.app.SkinCardViewInflater;
import skin.support.constraint.app.SkinConstraintViewInflater;
import skin.support.design.app.SkinMaterialViewInflater;

/**
 * Application subclass that sets up the SDKs once per process and keeps a list of live activities
 * so they can be finished together.
 */
public class MyApplication extends Application {

    private static MyApplication instance;
    /**
     * Not synchronized and iterated directly by the finish methods. An add or remove during a loop
     * throws, the catch logs it, and the loop stops.
     */
    private List<Activity> activities = new LinkedList<>();

    private Date startTime;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the SDK setup runs, so getInstance() returns this object from then on.
        instance = this;

        // xUtils初始化
        x.Ext.init(this);

        // 初始化融云即时通讯
        initImSdk();

        // 初始化mob
        MobSDK.init(MyApplication.this);

        // 初始化地图SDK
        initMapSdk();

        initCrashAndX5();

        // 皮肤替换框架
        initSkin();

        // 创建应用缓存目录
        File appCacheDir = new File(FileUtils.getAppCacheDir());
        // mkdir creates only the last path segment and its result is ignored. If the parent is
        // missing, the directory is still absent afterwards.
        if (!appCacheDir.exists() || !appCacheDir.isDirectory())
            appCacheDir.mkdir();
        // 创建应用存储目录
        File storageDir = new File(FileUtils.getWoPaoDir());
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }

        // Records when this process's application object was created. Read back through
        // getStartTime.
        setStartTime(new Date());
    }

    private void initImSdk() {
        // Order is kept: the push channels are registered before RongIM.init, and the app's own IM
        // setup runs after it.
        RongPushClient.registerHWPush(this);
        RongPushClient.registerMiPush(this, "YOUR_MI_PUSH_APP_ID", "YOUR_MI_PUSH_APP_KEY");
        RongIM.init(this);
        RongImInitializer.init(this);
    }

    private void initMapSdk() {
        // 在使用 SDK 各组件之前初始化 context 信息
        SDKInitializer.initialize(this);
        // 设置使用的坐标类型为国测局坐标(GCJ02)
        SDKInitializer.setCoordType(CoordType.GCJ02);
    }

    private void initCrashAndX5() {
        // 崩溃上报
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // 预加载X5内核
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            // Both callbacks are empty, so the outcome of X5 preloading is not acted on.
            @Override
            public void onViewInitFinished(boolean isX5Core) {
                // x5内核初始化完成的回调
            }

            @Override
            public void onCoreInitFinished() {
            }
        };
        // x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(),  cb);
    }

    private void initSkin() {
        SkinCompatManager.withoutActivity(this)
                .addInflater(new SkinMaterialViewInflater())
                .addInflater(new SkinConstraintViewInflater())
                .addInflater(new SkinCardViewInflater())
                .setSkinStatusBarColorEnable(true)
                .setSkinWindowBackgroundEnable(true)
                .loadSkin();
    }

    /**
     * Once onCreate has run, instance is set and this returns the running application.
     */
    public static MyApplication getInstance(){
        if(instance == null){
            synchronized (MyApplication.class){
                if(instance == null){
                    instance = new MyApplication();
                }
            }
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    // 结束所有Activity
    public void finishAllActivities(){
        try {
            // Finishes every listed activity but leaves it in the list. Entries leave only through
            // removeActivity.
            for(Activity a : activities){
                if(a != null)
                    a.finish();
            }
        }catch (Exception ex) {
            LogUtil.e(ex.toString());
        }
    }

    // 结束当前Activity之外的Activity
    public void finishOtherActivities(Activity current) {
        try {
            for(Activity a : activities){
                // current is compared by identity, so only that exact instance is kept.
                if(a != null && a != current)
                    a.finish();
            }
        } catch (Exception ex) {
            LogUtil.e(ex.toString());
        } finally {
            // Runs even if the loop throws. current must be non-null or this throws
            // NullPointerException. With false, the task moves only when current is the task's
            // root activity.
            current.moveTaskToBack(false); // 让当前Activity回到后台
        }
    }

    // 结束所有活动并退出应用
    public void exitApp() {
        try {
            for(Activity a : activities){
                if(a != null)
                    a.finish();
            }
        } catch (Exception ex) {
            LogUtil.e(ex.toString());
        }

        // The process ends right after the finish() requests, so those activities may never reach
        // their later lifecycle callbacks.
        System.exit(0);
    }

    public void finishAllExceptLogin() {
        try {
            for(Activity a : activities){
                // Any LoginActivity, including subclasses, is kept.
                if(a != null && !(a instanceof LoginActivity))
                    a.finish();
            }
        } catch (Exception ex) {
            LogUtil.e(ex.toString());
        }
    }

    public void finishAllExceptMain() {
        try {
            for(Activity a : activities){
                // The kept type is the imported io.rong.imkit.MainActivity, not an activity from
                // this package.
                if(a != null && !(a instanceof MainActivity))
                    a.finish();
            }
        } catch (Exception ex) {
            LogUtil.e(ex.toString());
        }
    }

    public void finishPrivateConversations() {
        try {
            for(Activity a : activities){
                // getConversationType() must be non-null here, or equals throws and the catch ends
                // the loop early.
                if(a instanceof ConversationActivity && ((ConversationActivity) a).getConversationType().equals(Conversation.ConversationType.PRIVATE))
                    a.finish();
            }
        } catch (Exception ex) {
            LogUtil.e(ex.toString());
        }
    }

    public void finishSystemConversations() {
        try {
            for(Activity a : activities){
                // Same rule as above: a null conversation type stops the loop.
                if(a instanceof ConversationActivity && ((ConversationActivity) a).getConversationType().equals(Conversation.ConversationType.SYSTEM))
                    a.finish();
            }
        } catch (Exception ex) {
            LogUtil.e(ex.toString());
        }
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getStartTime() {
        return startTime;
    }
}
