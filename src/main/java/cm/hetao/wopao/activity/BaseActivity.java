/*
 * Supplies the shared page skeleton for the app's activities. onCreate registers the page with
 * MyApplication, injects its layout and views through xUtils, then calls initData, initView,
 * initListener and loadData in that order, which subclasses rely on. setPageState picks one of six
 * header and bottom-bar layouts and records it in currentState, which dispatchKeyEvent reads to
 * decide whether the back key exits the app through a two-press confirmation. Header and
 * bottom-bar views are looked up lazily with findViewById, so the badge and load-state helpers
 * only work after initBottomNav or initLoadingViews has run.
 */
package cm.hetao.wopao.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cm.hetao.wopao.MyApplication;
import cm.hetao.wopao.R;

import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * 基础页面，用来做页面状态及通用功能的处理
 */

public abstract class BaseActivity extends AppCompatActivity {

    /*********************************  变量定义  *******************************************/
    // 底部导航按钮
    protected LinearLayout sportLayout;
    protected LinearLayout nearbyLayout;
    protected LinearLayout snailSportLayout;
    protected LinearLayout conversationLayout;
    protected LinearLayout mineLayout;
    /**
     * Badge counts filled by setMessageCount; index 0 is sport, 1 nearby, 2 snail sport, 3
     * conversation and 4 mine.
     */
    protected TextView tvSnailSportMessageCount;
    protected TextView tvNearbyMessageCount;
    protected TextView tvSportMessageCount;
    protected TextView tvConversationMessageCount;
    protected TextView tvMineMessageCount;
    // 未读消息标识
    protected TextView tvSnailSportMessageHas;
    /**
     * Dot markers toggled by setMessageHasVisible, using the same indexes as the badge counts.
     */
    protected TextView tvNearbyMessageHas;
    protected TextView tvSportMessageHas;
    protected TextView tvConversationMessageHas;
    protected TextView tvMineMessageHas;
    // 页面状态变量
    protected int stateMain = 0x01;
    /**
     * States 1 to 6 each select a header and bottom-bar layout in setPageState; dispatchKeyEvent
     * treats only 1, 3 and 4 as main pages.
     */
    protected int stateTitleBack = 0x02;
    protected int stateMainWithRight = 0x03;
    protected int stateMainWithRightText = 0x04;
    protected int stateBackWithRight = 0x05;
    protected int stateBackWithRightText = 0x06;
    /**
     * 0 means no state has been set yet, so the back key keeps its default behaviour.
     */
    protected int currentState = 0x00;
    // 顶部相关按钮
    protected TextView titleView;
    /**
     * backButton, rightIcon, rightText and rightMessageText stay null until their first helper
     * call looks them up.
     */
    protected ImageView backButton;
    protected ImageView rightIcon;
    protected TextView rightText;
    protected TextView rightMessageText;

    // 加载状态页面
    protected View loadingView;
    /**
     * These load-state views are only bound by initLoadingViews; setLoadState assumes that has
     * already run.
     */
    protected ProgressBar progressBar;
    protected View successView;
    protected View errorView;
    protected Button reloadButton;
    protected View emptyView;

    /**
     * Points at the activity itself, so the bottom-bar listeners can test its type with instanceof
     * and skip reopening the current tab.
     */
    protected Context context = this;
    /**
     * True for two seconds after the first back press on a main page; a second press inside that
     * window leaves the app.
     */
    protected boolean backPressedOnce = false;

    /*********************************  页面信息  *******************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeActivity in onDestroy.
        MyApplication.getInstance().addActivity(this);
        // Injection reads the @ContentView layout and @ViewInject fields; a failure is only
        // logged, so the later steps may meet null views.
        try {
            x.view().inject(this);
        } catch(Exception e) {
            LogUtil.e(e.toString());
        }
        // Fixed order: data first so views can use it, views before listeners so widgets and
        // adapters exist, and loading last once everything is wired.
        initData();
        initView();
        initListener();
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 限制竖屏显示
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    // 初始化数据
    protected void initData() {
    }

    // 设置页面状态
    protected void setPageState(int pageState) {
        // Recorded before the branches so dispatchKeyEvent can tell main pages from detail pages;
        // an unknown value is stored but changes nothing on screen.
        currentState = pageState;
        if (pageState == stateMain) {
            // 主页（显示底部按钮，不显示返回按钮和右侧按钮）
            setBackButtonVisible(false);
            // Only main states bind the bottom bar, so the badge helpers must not be called on
            // detail pages.
            initBottomNav();
        } else if (pageState == stateTitleBack) {
            // 标题页（显示返回按钮，不显示底部按钮和右侧按钮）
            setBackButtonVisible(true);
        } else if (pageState == stateMainWithRight) {
            // 主页（显示底部按钮、右侧图标，不显示返回按钮）
            setBackButtonVisible(false);
            // Only the icon is made visible; its click handling is left to the subclass.
            showRightIcon();
            initBottomNav();
        } else if (pageState == stateMainWithRightText) {
            // 主页（显示底部按钮、右侧文字，不显示返回按钮）
            setBackButtonVisible(false);
            showRightText();
            initBottomNav();
        } else if (pageState == stateBackWithRight) {
            // 详情页面（显示返回按钮和右侧图标）
            setBackButtonVisible(true);
            showRightIcon();
        } else if (pageState == stateBackWithRightText) {
            // 详情页面（显示返回按钮和右侧文字）
            setBackButtonVisible(true);
            showRightText();
        }
    }

    // 设置头部标题
    protected void setTitleText(String text) {
        // Looked up again on every call and made visible before the text is set.
        titleView = findViewById(R.id.tv_title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(text);
    }

    // 设置头部返回图标
    protected void setBackButtonVisible(boolean visible) {
        if (backButton == null) {
            backButton = findViewById(R.id.iv_back);
        }
        // The listener is reattached on every call and closes only this page, even while the
        // button is hidden.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (visible) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }
    }

    // 显示头部右侧图标
    protected void showRightIcon() {
        // Only makes the view visible; nothing in this class hides it again, so a later state
        // change does not remove it.
        if (rightIcon == null) {
            rightIcon = findViewById(R.id.iv_right);
        }
        rightIcon.setVisibility(View.VISIBLE);
    }

    // 设置头部右侧消息提示是否显示
    protected void setRightMessageVisible(boolean visible) {
        // Toggled independently of setPageState, which never touches this view.
        if (rightMessageText == null) {
            rightMessageText = findViewById(R.id.tv_right_message);
        }
        if (visible) {
            rightMessageText.setVisibility(View.VISIBLE);
        } else {
            rightMessageText.setVisibility(View.GONE);
        }
    }
    // 设置头部按钮文字
    protected void showRightText() {
        if (rightText == null) {
            rightText = findViewById(R.id.tv_right);
        }
        rightText.setVisibility(View.VISIBLE);
    }

    // 得到头部按钮文字
    protected TextView getRightText() {
        // Lets a subclass set text or a click handler on the right header text even before
        // showRightText makes it visible.
        if (rightText == null) {
            rightText = findViewById(R.id.tv_right);
        }
        return rightText;
    }

    // 初始化底部导航栏的切换按钮和事件
    protected void initBottomNav() {
        // Every view here is looked up on each call; the layout must contain all of them, or
        // setting the listeners below fails on a null view.
        snailSportLayout = findViewById(R.id.ll_snail_sport);
        nearbyLayout = findViewById(R.id.ll_nearby);
        sportLayout = findViewById(R.id.ll_sport);
        conversationLayout = findViewById(R.id.ll_conversation);
        mineLayout = findViewById(R.id.ll_mine);
        // 消息未读数量
        tvSnailSportMessageCount = findViewById(R.id.tv_snail_sport_message_count);
        tvNearbyMessageCount = findViewById(R.id.tv_nearby_message_count);
        tvSportMessageCount = findViewById(R.id.tv_sport_message_count);
        tvConversationMessageCount = findViewById(R.id.tv_conversation_message_count);
        tvMineMessageCount = findViewById(R.id.tv_mine_message_count);
        // 是否有新消息
        tvSnailSportMessageHas = findViewById(R.id.tv_snail_sport_message_has);
        tvNearbyMessageHas = findViewById(R.id.tv_nearby_message_has);
        tvSportMessageHas = findViewById(R.id.tv_sport_message_has);
        tvConversationMessageHas = findViewById(R.id.tv_conversation_message_has);
        tvMineMessageHas = findViewById(R.id.tv_mine_message_has);
        // 切换页面
        sportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching tabs opens the target and finishes this page, so main pages do not
                // pile up; tapping the current tab does nothing.
                if (!(context instanceof SportActivity)) {
                    Intent intent = new Intent();
                    intent.setClass(context, SportActivity.class);
                    context.startActivity(intent);
                    finish();
                }
            }
        });
        nearbyLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (!(context instanceof NearbyActivity)) {
                    Intent intent = new Intent();
                    intent.setClass(context, NearbyActivity.class);
                    context.startActivity(intent);
                    finish();
                }
            }
        });
        snailSportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(context instanceof SnailSportActivity)) {
                    Intent intent = new Intent();
                    intent.setClass(context, SnailSportActivity.class);
                    context.startActivity(intent);
                    finish();
                }
            }
        });
        conversationLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // This tab opens the conversation page without finishing the current one, so the
                // current page stays on the back stack.
                if (!(context instanceof ConversationMainActivity)) {
                    Intent intent = new Intent();
                    intent.setClass(context, ConversationMainActivity.class);
                    context.startActivity(intent);
                }
            }
        });
        mineLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (!(context instanceof MineActivity)) {
                    Intent intent = new Intent();
                    intent.setClass(context, MineActivity.class);
                    context.startActivity(intent);
                    finish();
                }
            }
        });
    }

    // 设置底部消息数
    protected void setMessageCount(int index, int count) {
        // Each badge follows one rule: 0 makes it invisible but keeps its space, 1 to 99 shows the
        // number, and anything else, such as 150 or a negative count, shows 99+; unknown indexes
        // are ignored.
        switch (index) {
            case 0:
                if (count == 0) {
                    tvSportMessageCount.setVisibility(View.INVISIBLE);
                } else if (count > 0 && count < 100) {
                    tvSportMessageCount.setVisibility(View.VISIBLE);
                    tvSportMessageCount.setText(String.valueOf(count));
                } else {
                    tvSportMessageCount.setVisibility(View.VISIBLE);
                    tvSportMessageCount.setText("99+");
                }
                break;
            case 1:
                if (count == 0) {
                    tvNearbyMessageCount.setVisibility(View.INVISIBLE);
                } else if (count > 0 && count < 100) {
                    tvNearbyMessageCount.setVisibility(View.VISIBLE);
                    tvNearbyMessageCount.setText(String.valueOf(count));
                } else {
                    tvNearbyMessageCount.setVisibility(View.VISIBLE);
                    tvNearbyMessageCount.setText("99+");
                }
                break;
            case 2:
                if (count == 0) {
                    tvSnailSportMessageCount.setVisibility(View.INVISIBLE);
                } else if (count > 0 && count < 100) {
                    tvSnailSportMessageCount.setVisibility(View.VISIBLE);
                    tvSnailSportMessageCount.setText(String.valueOf(count));
                } else {
                    tvSnailSportMessageCount.setVisibility(View.VISIBLE);
                    tvSnailSportMessageCount.setText("99+");
                }
                break;
            case 3:
                if (count == 0) {
                    tvConversationMessageCount.setVisibility(View.INVISIBLE);
                } else if (count > 0 && count < 100) {
                    tvConversationMessageCount.setVisibility(View.VISIBLE);
                    tvConversationMessageCount.setText(String.valueOf(count));
                } else {
                    tvConversationMessageCount.setVisibility(View.VISIBLE);
                    tvConversationMessageCount.setText("99+");
                }
                break;
            case 4:
                if (count == 0) {
                    tvMineMessageCount.setVisibility(View.INVISIBLE);
                } else if (count > 0 && count < 100) {
                    tvMineMessageCount.setVisibility(View.VISIBLE);
                    tvMineMessageCount.setText(String.valueOf(count));
                } else {
                    tvMineMessageCount.setVisibility(View.VISIBLE);
                    tvMineMessageCount.setText("99+");
                }
                break;
            default:
                break;
        }
    }

    // 设置未读消息标识
    protected void setMessageHasVisible(int index, boolean visible) {
        // true shows the dot, false makes it invisible while keeping its space; indexes match
        // setMessageCount.
        switch (index) {
            case 0:
                if (visible) {
                    tvSportMessageHas.setVisibility(View.VISIBLE);
                } else {
                    tvSportMessageHas.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                if (visible) {
                    tvNearbyMessageHas.setVisibility(View.VISIBLE);
                } else {
                    tvNearbyMessageHas.setVisibility(View.INVISIBLE);
                }
                break;
            case 2:
                if (visible) {
                    tvSnailSportMessageHas.setVisibility(View.VISIBLE);
                } else {
                    tvSnailSportMessageHas.setVisibility(View.INVISIBLE);
                }
                break;
            case 3:
                if (visible) {
                    tvConversationMessageHas.setVisibility(View.VISIBLE);
                } else {
                    tvConversationMessageHas.setVisibility(View.INVISIBLE);
                }
                break;
            case 4:
                if (visible) {
                    tvMineMessageHas.setVisibility(View.VISIBLE);
                } else {
                    tvMineMessageHas.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                break;
        }
    }

    // 初始化加载页面（运动动画）
    protected void initLoadingViews() {
        loadingView = findViewById(R.id.load_ing);
        progressBar = findViewById(R.id.pb_loading);
        // Replaces the default spinner with the running-figure animation from the drawables.
        progressBar.setIndeterminateDrawable(ContextCompat.getDrawable(context, R.drawable.progress_run_man));
        successView = findViewById(R.id.load_success);
        errorView = findViewById(R.id.load_error);
        reloadButton = findViewById(R.id.btn_reloading);
        emptyView = findViewById(R.id.load_empty);
    }

    // 设置加载页面状态（加载中、加载成功、加载失败、无数据）
    protected void setLoadState(int loadState) {
        // All four are hidden first so exactly one shows for 0 loading, 1 success, 2 error or 3
        // empty; any other value leaves all four hidden.
        loadingView.setVisibility(View.GONE);
        successView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        switch (loadState) {
            case 0:
                loadingView.setVisibility(View.VISIBLE);
                break;
            case 1:
                successView.setVisibility(View.VISIBLE);
                break;
            case 2:
                errorView.setVisibility(View.VISIBLE);
                break;
            case 3:
                emptyView.setVisibility(View.VISIBLE);
                break;
        }
    }

    // 初始化页面布局
    protected abstract void initView();

    // 初始化页面监听器
    protected void initListener() {
    }

    // 加载页面数据
    protected void loadData() {
    }

    /*********************************  退出App  *******************************************/
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the press-down event is handled, so one tap counts once; on detail states the event
        // falls through to normal dispatch, which lets a subclass such as AdDetailsActivity handle
        // it in onKeyDown.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (currentState == stateMain || currentState == stateMainWithRight || currentState == stateMainWithRightText) {
                exitApp();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // 退出App，点击两次则退出
    public void exitApp() {
        // Example: a press at 0 s shows the toast and starts the 2000 ms timer; a press at 1.5 s
        // calls finishOtherActivities, while a press at 2.5 s only shows the toast again.
        if (!backPressedOnce) {
            backPressedOnce = true;
            Toast.makeText(getApplicationContext(), R.string.app_exit, Toast.LENGTH_SHORT).show();
            exitHandler.sendEmptyMessageDelayed(0, 2000);//延时两秒发送信息
        } else {
            MyApplication.getInstance().finishOtherActivities(this);
        }
    }

    // 2秒后取消状态
    protected Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The delayed message from exitApp lands here and ends the two-second window.
            backPressedOnce = false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the addActivity call made in onCreate.
        MyApplication.getInstance().removeActivity(this);
    }
}
