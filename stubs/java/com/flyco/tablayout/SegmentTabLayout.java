// Stand-in for FlycoTabLayout's SegmentTabLayout: a row of segment tabs (one TextView per title,
// each with a hidden MsgView badge) inside a stroked bar; a click selects the tab and reports it to
// the listener, setCurrentTab selects without reporting. The selected tab is filled with the
// indicator colour.
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.OnTabSelectListener;
import com.flyco.tablayout.widget.MsgView;

import java.util.ArrayList;
import java.util.List;

public class SegmentTabLayout extends LinearLayout {

    private final List<TextView> titles = new ArrayList<>();
    private final List<MsgView> badges = new ArrayList<>();
    private final GradientDrawable bar = new GradientDrawable();
    private final GradientDrawable divider = new GradientDrawable();
    private final int strokeWidth;
    private OnTabSelectListener listener;
    private int currentTab;
    private int indicatorColor = Color.parseColor("#222831");
    private int textSelectColor = Color.WHITE;
    private int textUnselectColor = Color.parseColor("#222831");

    public SegmentTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;
        strokeWidth = Math.max(1, (int) density);
        bar.setCornerRadius(4 * density);
        bar.setStroke(strokeWidth, indicatorColor);
        setBackground(bar);
        divider.setSize(strokeWidth, 0);
        divider.setColor(indicatorColor);
        setDividerDrawable(divider);
        setShowDividers(SHOW_DIVIDER_MIDDLE);
    }

    public void setTabData(String[] titleArray) {
        removeAllViews();
        titles.clear();
        badges.clear();
        for (int n = 0; n < titleArray.length; n++) {
            final int position = n;
            FrameLayout tab = new FrameLayout(getContext());
            TextView title = new TextView(getContext());
            title.setGravity(Gravity.CENTER);
            title.setText(titleArray[n]);
            tab.addView(title, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            MsgView badge = new MsgView(getContext());
            badge.setVisibility(GONE);
            tab.addView(badge, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.END));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == currentTab) {
                        if (listener != null) {
                            listener.onTabReselect(position);
                        }
                    } else {
                        setCurrentTab(position);
                        if (listener != null) {
                            listener.onTabSelect(position);
                        }
                    }
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            titles.add(title);
            badges.add(badge);
        }
        if (currentTab >= titleArray.length) {
            currentTab = 0;
        }
        updateTabs();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
        updateTabs();
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        updateTabs();
    }

    public void setTextUnselectColor(int textUnselectColor) {
        this.textUnselectColor = textUnselectColor;
        updateTabs();
    }

    public void setBarStrokeColor(int barStrokeColor) {
        bar.setStroke(strokeWidth, barStrokeColor);
    }

    public void setDividerColor(int dividerColor) {
        divider.setColor(dividerColor);
        invalidate();
    }

    public MsgView getMsgView(int position) {
        return badges.get(position);
    }

    public void hideMsg(int position) {
        badges.get(position).setVisibility(GONE);
    }

    private void updateTabs() {
        for (int n = 0; n < titles.size(); n++) {
            boolean selected = n == currentTab;
            titles.get(n).setTextColor(selected ? textSelectColor : textUnselectColor);
            titles.get(n).setBackgroundColor(selected ? indicatorColor : Color.TRANSPARENT);
        }
    }
}
