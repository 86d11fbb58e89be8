// Stand-in for SmartRefreshLayout's ClassicsFooter: the footer row SmartRefreshLayout shows under its
// content while no-more-data is set, reading its text from the static field REFRESH_FOOTER_NOTHING (the no-more text).
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class ClassicsFooter extends TextView {

    /** Text shown when there is no more data; shared by every footer. */
    public static String REFRESH_FOOTER_NOTHING;

    public ClassicsFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setTextColor(Color.GRAY);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
    }

    /** Shows the no-more text, or hides the row. */
    public void setNoMoreData(boolean noMoreData) {
        setText(noMoreData ? REFRESH_FOOTER_NOTHING : null);
        setVisibility(noMoreData ? VISIBLE : GONE);
    }
}
