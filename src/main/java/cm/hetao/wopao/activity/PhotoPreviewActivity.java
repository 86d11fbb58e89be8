/*
 * Shows a list of media items from the previous screen as swipeable full-screen images, starting
 * at a given index. The title reads "n/total" and follows the current page. Each page loads its
 * image over HTTP and closes the activity when tapped. The right title button saves the launcher
 * icon as a share image and opens the ShareSDK one-key share panel with a link built from the
 * current photo. Results are shown as toasts on the UI thread. currentPosition is the state shared
 * by the pager listener, the title and the share action.
 */
package cm.hetao.wopao.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.MediaInfo;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.util.FileUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import java.util.HashMap;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 相册预览
 * 功能：显示上页传递过来的相册，支持滑动切换、点击图片可返回
 * 分享：在相册预览页点击分享按钮，设置分享参数，显示分享选择界面ShareSDK
 */
@ContentView(R.layout.activity_photo_preview)
public class PhotoPreviewActivity extends BaseActivity {
    /********************界面控件*********************/
    @ViewInject(R.id.vp_photo_preview)
    private ViewPager photoPager;

    /********************界面变量***********************/
    private PhotoPagerAdapter photoAdapter;
    /**
     * Read from a serializable extra; initView calls size() on it, so the screen needs that extra.
     */
    private List<MediaInfo> photoList;
    /**
     * Zero-based index of the visible photo; the title shows it plus one, so index 2 of 5 reads
     * 3/5.
     */
    private int currentPosition;

    @Override
    protected void initData() {
        //获取从上页传过来的数据：显示的照片列表
        Intent intent = getIntent();
        photoList = (List<MediaInfo>) intent.getSerializableExtra("photo_list");
        currentPosition = intent.getIntExtra("start_position", 0);
    }

    @Override
    protected void initView() {
        //标题显示：显示位置/总数
        setPageState(stateTitleBack);
        setTitleText((currentPosition + 1) + "/" + photoList.size());
        showRightText();
        // Called before rightText is used below and in initListener.
        getRightText();
        rightText.setText("分享");
        //相册显示
        photoAdapter = new PhotoPagerAdapter();
        photoPager.setAdapter(photoAdapter);
        // Jumps to the start index after the adapter is set; ViewPager clamps an index past the
        // end to the last page.
        photoPager.setCurrentItem(currentPosition);    //显示选中位置
    }

    @Override
    protected void initListener() {
        /**
         * 监听右侧标题按钮点击事件，显示分享界面
         * 监听图片滑动事件，设置当前显示标题“1/5”
         */
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharePhoto();
            }
        });
        photoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Kept in step with the pager so sharePhoto picks the photo that is on screen.
                currentPosition = position;
                setTitleText((currentPosition + 1) + "/" + photoList.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /*************************照片分享**************************/
    /**
     * 功能：点击分享时 开始分享照片，调用ShareSDK分享照片接口
     * 分享时传分享标题，截取地址、分享内容
     */
    private void sharePhoto() {
        // On every share the app icon is written as logo.png into the image directory, and that
        // file path is given to the share panel as the image.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        FileUtils.saveBitmap(bitmap, "logo.png");
        //设置分享地址
        MediaInfo photo = photoList.get(currentPosition);
        // The share link uses webBaseUrl, while the pager loads the image itself from apiBaseUrl.
        String shareUrl = AppUrls.webBaseUrl + photo.getFile();    //分享的网络照片
        if (TextUtils.isEmpty(shareUrl)) {
            shareUrl = "http://www.sport-app.example";
        }

        //设置ShareSDK分享参数键
        OnekeyShare ks = new OnekeyShare();
        ks.setTitle("蜗跑运动APP");
        ks.setTitleUrl(shareUrl);
        ks.setText("蜗跑是一款集成运动，交友的强大app");
        ks.setImagePath(FileUtils.getImageDir() + "logo.png");
        ks.setUrl(shareUrl);   //分享链接
        ks.setComment("非常不错");
        ks.setSite("蜗跑");
        ks.setSiteUrl(shareUrl);
        ks.setCallback(new ShareCallback());  //回调信息，按需使用
        ks.show(context);  //显示ShareSDK分享界面
    }
    //分享结果的回调函数，在主线程提示分享结果
    private class ShareCallback implements PlatformActionListener {
        @Override
        public void onComplete(Platform plat, int action, HashMap<String, Object> hashMap) {
            // Each callback posts its toast through runOnUiThread, so the toast is shown on the
            // main thread whatever thread calls back.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "成功", Toast.LENGTH_LONG).show();
                }
            });
        }
        @Override
        public void onError(Platform platform, int action, Throwable throwable) {
            // Turned into a final String before posting, so the runnable captures only the
            // message.
            final String error = throwable.toString();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "失败" + error, Toast.LENGTH_LONG).show();
                }
            });
        }
        @Override
        public void onCancel(Platform platform, int action) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "取消了", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * 相册Pager适配器
     */
    class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // The null check makes the adapter report zero pages instead of throwing when no list
            // was passed.
            return photoList == null ? 0 : photoList.size();
        }

        //显示照片
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Inflated with attachToRoot false and added explicitly below, so the returned view is
            // the object that isViewFromObject compares.
            View view = LayoutInflater.from(context).inflate(R.layout.item_photo_pager, container, false);
            ImageView contentView = view.findViewById(R.id.iv_pager);
            MediaInfo photo = photoList.get(position);
            String photoUrl = AppUrls.apiBaseUrl + photo.getFile();
            // The photo URL uses apiBaseUrl; the machine header icon is the placeholder passed
            // with the request.
            HttpClient.getInstance().loadImage(photoUrl, R.mipmap.header_icon_machine, contentView);
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the image closes the whole preview.
                    finish();
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            // Clears any Glide request tied to this page view once the page leaves the pager.
            com.bumptech.glide.Glide.with(context).clear(view);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping the
            // old ones.
            return POSITION_NONE;
        }
    }
}
