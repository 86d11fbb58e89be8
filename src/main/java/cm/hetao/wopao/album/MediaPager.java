/*
 * Base page for the media screen. It inflates a layout with four alternative panels (loading,
 * content, error and empty) around a refresh layout and a list, and switches between them through
 * showState. The constructor runs initViews and then onInit, so subclasses set up views and
 * listeners by overriding these hooks. onInit and onRelease do nothing here, and the page starts
 * in the loading state.
 */
package cm.hetao.wopao.album;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.MediaActivity;
import cm.hetao.wopao.util.SkinUtils;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

public class MediaPager {

    public View rootView;
    public int index;
    public RecyclerView recyclerView;
    public SmartRefreshLayout refreshLayout;

    public MediaActivity activity;

    public View errorView;
    public View emptyView;
    public View loadingView;
    public View successView;
    public ProgressBar loadingBar;
    public Button reloadButton;

    MediaPager(Context context, int index) {
        // The context must be a MediaActivity, or this cast throws ClassCastException.
        this.activity = (MediaActivity) context;
        this.index = index;
        // Called from the constructor, so subclass overrides run before the subclass's own field
        // initializers.
        initViews();
        onInit();
    }

    public void initViews() {
        rootView = View.inflate(activity, R.layout.pager_media, null);
        loadingView = rootView.findViewById(R.id.load_ing);
        loadingBar = rootView.findViewById(R.id.pb_loading);
        // Replaces the default spinner with the app's own indeterminate drawable.
        loadingBar.setIndeterminateDrawable(ContextCompat.getDrawable(activity, R.drawable.progress_run_man));
        successView = rootView.findViewById(R.id.load_success);
        refreshLayout = rootView.findViewById(R.id.rfl_media);
        recyclerView = rootView.findViewById(R.id.rv_media);
        errorView = rootView.findViewById(R.id.load_error);
        reloadButton = rootView.findViewById(R.id.btn_reloading);
        emptyView = rootView.findViewById(R.id.load_empty);
        setupRefresh();
        showState(0);
    }

    private void setupRefresh() {
        SkinUtils.applyRefreshSkin(activity, refreshLayout);
        // REFRESH_FOOTER_NOTHING is a static field of ClassicsFooter, so this text applies to
        // every classic footer in the app, including those of the other pagers that set the same
        // value.
        ClassicsFooter.REFRESH_FOOTER_NOTHING = "────── 我是有底线的 ──────";
    }

    // 0 = loading, 1 = content, 2 = error, 3 = empty
    public void showState(int state) {
        // All four panels are hidden first, so at most one is visible afterwards; a state outside
        // 0 to 3 leaves all of them hidden.
        loadingView.setVisibility(View.GONE);
        successView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        switch (state) {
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
            default:
                break;
        }
    }

    public View getRootView() {
        return rootView;
    }

    public void onInit() { }

    public void onRelease() { }

}
