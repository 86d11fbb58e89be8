/*
 * Sets a RecyclerView's layout manager from a column count, using the application context from
 * xUtils.
 */
package cm.hetao.wopao.helper;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.xutils.x;

/**
 * RecyclerView工具类
 */
public class RecyclerViewUtils {

    /**
     * 设置布局管理器
     */
    public static void setupLayoutManager(RecyclerView view, int cell) {
        // 0 gives a vertical list; any other value is used as the span count, so 2 gives a
        // two-column grid.
        if (cell == 0) {
            view.setLayoutManager(new LinearLayoutManager(x.app()));
        } else {
            view.setLayoutManager(new GridLayoutManager(x.app(), cell));
        }
    }

    /**
     * 设置线性也布局管理器
     */
    public static void setupLinearLayout(RecyclerView view) {
        setupLayoutManager(view, 0);
    }

}
