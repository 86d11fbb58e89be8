/*
 * Base page for the sport record screen. It creates a loading dialog, inflates a refresh layout
 * and list, styles the refresh layout, and works out listHeight, the space left below the fixed
 * top area. The constructor runs createLoadingDialog, initViews and onInit in that order, so
 * subclass overrides of initViews and onInit can use the dialog and the views. onInit and
 * onRelease do nothing here.
 */
package cm.hetao.wopao.album;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.SportRecordActivity;
import cm.hetao.wopao.util.DeviceUtils;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.SkinUtils;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

import org.xutils.common.util.DensityUtil;

public class SportRecordPager {

    public SportRecordActivity activity;
    private View rootView;
    public SmartRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public AlertDialog loadingDialog;
    int listHeight;
    String sportType;

    SportRecordPager(Context context, String sportType) {
        // The context must be a SportRecordActivity, or this cast throws ClassCastException.
        this.activity = (SportRecordActivity) context;
        this.sportType = sportType;
        // Created before initViews, so overridden setup code can already show it.
        createLoadingDialog();
        initViews();
        onInit();
    }

    public void createLoadingDialog() {
        loadingDialog = DialogUtil.createLoadingDialog(this.activity);
    }

    public void initViews() {
        rootView = View.inflate(activity, R.layout.pager_sport_record, null);
        refreshLayout = rootView.findViewById(R.id.rfl_sport_record);
        recyclerView = rootView.findViewById(R.id.rv_sport_record);
        setupRefresh();
        computeListHeight();
    }

    private void setupRefresh() {
        SkinUtils.applyRefreshSkin(activity, refreshLayout);
        ClassicsFooter.REFRESH_FOOTER_NOTHING = "────── 我是有底线的 ──────";
    }

    // Screen height minus status bar, fixed header area and the card (width / 2.8)
    private void computeListHeight() {
        int[] size = DeviceUtils.getRealScreenSize(activity);
        int statusHeight = DeviceUtils.getStatusBarHeight(activity);
        // Example: a 1080 by 1920 screen with a 60 px status bar, where 110 dp is 330 px at
        // density 3, gives 1920 - 60 - 330 = 1530. The card is (int)(1080 / 2.8 + 0.5) = 386,
        // which leaves 1144.
        listHeight = size[1] - statusHeight - DensityUtil.dip2px(110);
        double cardHeight = (int) (size[0] / 2.8 + 0.50);
        // The compound assignment narrows the double result back to int.
        listHeight -= cardHeight;
    }

    public View getRootView() {
        return rootView;
    }

    public void onInit() { }

    public void onRelease() { }

}
