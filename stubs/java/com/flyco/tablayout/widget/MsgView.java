// Stand-in for FlycoTabLayout's MsgView: the small badge shown on a tab, a TextView drawn as a
// rounded shape whose fill and stroke the app sets.
package com.flyco.tablayout.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

public class MsgView extends TextView {

    private final GradientDrawable shape = new GradientDrawable();
    private int strokeWidth;
    private int strokeColor;

    public MsgView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        shape.setCornerRadius(1000);
        setBackground(shape);
    }

    @Override
    public void setBackgroundColor(int color) {
        shape.setColor(color);
        setBackground(shape);
    }

    /** Stroke width in dp. */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = (int) (strokeWidth * getResources().getDisplayMetrics().density);
        shape.setStroke(this.strokeWidth, strokeColor);
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        shape.setStroke(strokeWidth, strokeColor);
    }
}
