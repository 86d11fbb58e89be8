/*
 * Shows two ranking lists, nearby and friends, as ViewPager pages under a segmented tab bar, and
 * keeps the tab and the page in step both ways. Each page is a RankPager built once in initView
 * and kept in rankPages; the adapter only attaches and detaches their root views. Loading is lazy:
 * loadData asks the first page to load, and each later page selection asks that page to load.
 */
package cm.hetao.wopao.activity;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import cm.hetao.wopao.R;
import cm.hetao.wopao.album.RankPager;
import cm.hetao.wopao.util.SkinUtils;

import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 功能：运动排行榜页
 * 显示附近和好友两个排行榜Pager
 */
@ContentView(R.layout.activity_rank_list)
public class RankListActivity extends BaseActivity {
    /*************界面控件*********************/
    @ViewInject(R.id.tl_rank_list_indicate)//榜单切换指示器
    private SegmentTabLayout tabLayout;
    @ViewInject(R.id.vp_rank_list_page)//榜单页面ViewPager
    private ViewPager viewPager;
    /*********界面变量************/
    private String[] tabTitles = new String[]{"附近", "好友"};    //指示器Tab标签
    /**
     * Built once and reused, so each list keeps its loaded data while the user switches tabs.
     */
    private List<RankPager> rankPages;  //排行榜列表，显示附近和好友排行榜
    private RankPagerAdapter pagerAdapter;  //排行榜Pager适配器

    @Override
    protected void initView() {
        //标题行显示：返回箭头、标题
        setPageState(stateTitleBack);
        setTitleText("运动排行");
        //顶部显示附近和好友切换榜单
        tabLayout.setTabData(tabTitles);
        SkinUtils.applyTabSkin(context, tabLayout);
        //滑动榜单显示Pager，附近和好友两个Pager
        rankPages = new ArrayList<>();
        RankPager nearbyPager = new RankPager(context, "nearby");
        RankPager friendPager = new RankPager(context, "friend");
        rankPages.add(nearbyPager);
        rankPages.add(friendPager);
        viewPager.setOffscreenPageLimit(0);
        pagerAdapter = new RankPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected void initListener() {
        //监听Tab标签点击 -> 页面切换
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Moves the pager, which fires onPageSelected below when the page changes, and
                // that starts the load for the page.
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {
            }
        });
        //监听页面切换 -> 同步Tab标签并刷新排行榜
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            //滑动榜单时，刷新排行
            @Override
            public void onPageSelected(int position) {
                // Keeps the tab highlight in step when the user swipes instead of tapping a tab.
                tabLayout.setCurrentTab(position);
                // Every selection loads the page, unless it is already loaded.
                rankPages.get(position).loadIfEmpty();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void loadData() {
        //打开榜单显示，默认显示附近排行榜,自动刷新
        rankPages.get(0).loadIfEmpty();
    }

    /**
     * 排行榜Pager适配器
     */
    private class RankPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // The null check reports zero pages if the adapter is asked before rankPages is built.
            return rankPages == null ? 0 : rankPages.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Returns the same long-lived root view each time the page is created; destroyItem
            // only detaches it, so the view has no parent when it is added again.
            View contentView = rankPages.get(position).getRootView();
            container.addView(contentView);
            return contentView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

}
