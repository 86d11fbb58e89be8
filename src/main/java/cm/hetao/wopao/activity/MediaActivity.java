/*
 * Shows a photo and video album as two pages in a ViewPager, driven by a two-segment tab bar. Each
 * page object builds its own root view, and MediaPagerAdapter adds that view to the pager and
 * removes it again, so the list holds plain page objects rather than fragments. Tab taps move the
 * pager and page changes move the tab, keeping the two in step. Every page change and every pause
 * releases all videos through Jzvd, and the back key is offered to Jzvd before the activity
 * handles it.
 */
package cm.hetao.wopao.activity;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import cm.hetao.wopao.R;
import cm.hetao.wopao.album.AlbumListPage;
import cm.hetao.wopao.album.AlbumPager;
import cm.hetao.wopao.album.MediaPager;
import cm.hetao.wopao.util.SkinUtils;

import cn.jzvd.Jzvd;

import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_media)
public class MediaActivity extends BaseActivity {

    @ViewInject(R.id.tl_media_indicate)
    private SegmentTabLayout tabLayout;
    /**
     * The order must match the order the pages are added to fragments, because tab index and page
     * index are used interchangeably.
     */
    private String[] tabTitles = {"照片", "视频"};

    @ViewInject(R.id.vp_media_page)
    private ViewPager viewPager;
    private List<MediaPager> fragments;
    private MediaPagerAdapter pagerAdapter;

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("相册");

        tabLayout.setTabData(tabTitles);
        SkinUtils.applyTabSkin(context, tabLayout);

        fragments = new ArrayList<>();
        AlbumPager photoPager = new AlbumPager(context, 0);
        AlbumListPage videoPager = new AlbumListPage(context, 1);
        fragments.add(photoPager);
        fragments.add(videoPager);

        // ViewPager raises any limit below 1 to 1, so the neighbouring page is still kept alive.
        viewPager.setOffscreenPageLimit(0);
        pagerAdapter = new MediaPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected void initListener() {
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // This fires onPageSelected, which sets the tab to the same position again.
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabLayout.setCurrentTab(position);
                // onRelease is called on the page being shown, not on the page being left.
                fragments.get(position).onRelease();
                Jzvd.releaseAllVideos();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
    }

    @Override
    protected void loadData() {
        // The first page is shown without a page-change event, so it gets the same onRelease call
        // here that onPageSelected gives later pages.
        fragments.get(0).onRelease();
    }

    @Override
    public void onBackPressed() {
        // When Jzvd.backPress() returns true, the back press is consumed and the activity stays open.
        if (Jzvd.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any playing video when the activity leaves the foreground.
        Jzvd.releaseAllVideos();
    }

    private class MediaPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The page's root view is added directly and returned as the page key;
            // isViewFromObject then matches it by identity.
            View view = fragments.get(position).getRootView();
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // object is the view that instantiateItem returned for this position.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
