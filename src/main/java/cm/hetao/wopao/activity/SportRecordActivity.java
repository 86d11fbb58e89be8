/*
 * Shows past sport records as two swipeable pages, outdoor and indoor, under a segment tab bar
 * kept in step with the pager. A tab click moves the pager, a page change moves the tab back, and
 * each newly selected page gets onRelease called. The first page gets that call from loadData,
 * because no selection event fires for the initial page. The adapter hands out the root views of
 * pages built once in initView.
 */
package cm.hetao.wopao.activity;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import cm.hetao.wopao.R;
import cm.hetao.wopao.album.IndoorSportRecordPager;
import cm.hetao.wopao.album.SportRecordPager;
import cm.hetao.wopao.album.OutdoorSportRecordPager;
import cm.hetao.wopao.util.SkinUtils;

import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 历史运动记录界面
 */
@ContentView(R.layout.activity_sport_record)
public class SportRecordActivity extends BaseActivity {
    /**
     * The order must match the pages list, index 0 outdoor and index 1 indoor, since the tab and
     * the pager share positions.
     */
    private String[] tabTitles = {"户外", "室内"};
    private SportPagerAdapter pagerAdapter;
    private List<SportRecordPager> pages;

    @ViewInject(R.id.tl_sport_record_indicate)
    private SegmentTabLayout tabLayout;
    @ViewInject(R.id.vp_sport_record_page)
    private ViewPager viewPager;

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("运动记录");
        tabLayout.setTabData(tabTitles);
        SkinUtils.applyTabSkin(context, tabLayout);

        // Pages are built once; the adapter reuses their root views instead of inflating new ones.
        pages = new ArrayList<>();
        OutdoorSportRecordPager outdoor = new OutdoorSportRecordPager(context, "outdoor");
        IndoorSportRecordPager indoor = new IndoorSportRecordPager(context, "indoor");
        pages.add(outdoor);
        pages.add(indoor);
        viewPager.setOffscreenPageLimit(0);
        pagerAdapter = new SportPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected void initListener() {
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab in step after a swipe; a pager move started by a tab tap also
                // arrives here.
                tabLayout.setCurrentTab(position);
                pages.get(position).onRelease();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void loadData() {
        // Index 0 is the outdoor page, the one shown first.
        pages.get(0).onRelease();
    }

    // ViewPager适配器
    private class SportPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Reports no pages before initView has built the list.
            return pages == null ? 0 : pages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View pageView = pages.get(position).getRootView();
            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Only detaches the view; the page object and its view stay in pages for reuse when
            // the position comes back.
            container.removeView((View) object);
        }
    }
}
