/*
 * Applies the app's colour skin. setSkin loads a built-in skin through skin-support, and the other
 * methods colour widgets by the skin name stored under "current_skin_type" in PrefsUtils,
 * defaulting to "green". setSkin does not write that key, so the stored name has to be kept in
 * step elsewhere for widget colours to match the loaded skin.
 */
package cm.hetao.wopao.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.Switch;

import cm.hetao.wopao.R;

import com.flyco.tablayout.SegmentTabLayout;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import skin.support.SkinCompatManager;

/**
 * 换肤工具
 */

public class SkinUtils {
    /**
     * @param skinType green=>绿; blue=>蓝; pink=>粉; red=>红
     */
    public static void setSkin(String skinType) {
        // The build-in strategy takes skin resources from inside the app, found by the skin name
        // as a suffix, matching names such as colorPrimary_blue used below.
        SkinCompatManager.getInstance().loadSkin(skinType, SkinCompatManager.SKIN_LOADER_STRATEGY_BUILD_IN);
    }

    /**
     * 应用标签皮肤样式
     */
    public static void applyTabSkin(Context context, SegmentTabLayout tabLayout) {
        // One skin colour is applied to the indicator, unselected text, bar stroke and dividers.
        int color = getSkinColor(context);
        tabLayout.setIndicatorColor(color);
        tabLayout.setTextUnselectColor(color);
        tabLayout.setBarStrokeColor(color);
        tabLayout.setDividerColor(color);
    }

    /**
     * 应用刷新皮肤样式
     */
    public static void applyRefreshSkin(Context context, SmartRefreshLayout refreshLayout) {
        int color = getSkinColor(context);
        int[] colorArray = {color};
        // A single-colour array sets only the primary (background) colour of the refresh header
        // and footer.
        refreshLayout.setPrimaryColors(colorArray);
    }

    /**
     * 应用开关皮肤
     */
    public static void applySwitchTrack(Switch switchView) {
        String skinType = PrefsUtils.getString("current_skin_type", "green");
        // An unrecognised name leaves the track as it is, unlike getSkinColor, which falls back to
        // green.
        switch (skinType) {
            case "green":// 默认配色为绿色
                switchView.setTrackResource(R.drawable.switch_custom_track_selector);
                break;
            case "blue":
                switchView.setTrackResource(R.drawable.switch_custom_track_selector_blue);
                break;
            case "red":
                switchView.setTrackResource(R.drawable.switch_custom_track_selector_red);
                break;
            case "pink":
                switchView.setTrackResource(R.drawable.switch_custom_track_selector_pink);
                break;
        }
    }

    /**
     * 获取主题颜色
     */
    public static int getSkinColor(Context context) {
        String skinType = PrefsUtils.getString("current_skin_type", "green");
        // Green is preset so that an unknown stored name, such as "yellow", still yields
        // colorPrimary.
        int color = ContextCompat.getColor(context, R.color.colorPrimary);// 默认配色为绿色
        switch (skinType) {
            case "green":
                color = ContextCompat.getColor(context, R.color.colorPrimary);
                break;
            case "blue":
                color = ContextCompat.getColor(context, R.color.colorPrimary_blue);
                break;
            case "red":
                color = ContextCompat.getColor(context, R.color.colorPrimary_red);
                break;
            case "pink":
                color = ContextCompat.getColor(context, R.color.colorPrimary_pink);
                break;
        }

        return color;
    }
}
