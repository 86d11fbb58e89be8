/*
 * Shows the member's album media as a paged list with pull-to-refresh and load-more, and lets each
 * item be shared. pageIndex is the shared state. Refresh resets it to 1 and load-more raises it.
 * loadMediaList then posts it with the media type, and AlbumListCallback uses pageIndex > 1 to
 * tell a load-more reply from a refresh reply. initViews has to run before onInit, because onInit
 * uses the adapter that initViews creates. onRelease starts the first load only while the list is
 * empty. Sharing writes the launcher icon to a local image and opens the one-key share panel, and
 * the outcome is shown as a toast on the UI thread.
 */
package cm.hetao.wopao.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cm.hetao.wopao.R;
import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.adapter.MediaAdapter;
import cm.hetao.wopao.entity.MediaInfo;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.RecyclerViewUtils;
import cm.hetao.wopao.util.FileUtils;

import cn.jzvd.Jzvd;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSON;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频
 * 照片
 */
public class AlbumListPage extends MediaPager {

    /**
     * Page number of the next or last request, counted from 1. A value of 1 means the pending
     * reply finishes a refresh, and any higher value means it finishes a load-more.
     */
    private int pageIndex = 1;// 当前页

    private MediaAdapter adapter;
    /**
     * Starts as the empty list handed to the adapter. AlbumListCallback then reassigns this field
     * to each parsed page, or to null on a parse failure, so it holds only the latest reply and
     * not everything shown.
     */
    private List<MediaInfo> mediaList;// 媒体列表

    public AlbumListPage(Context context, int type) {
        super(context, type);
    }

    @Override
    public void initViews() {
        super.initViews();

        RecyclerViewUtils.setupLinearLayout(recyclerView);
        mediaList = new ArrayList<>();
        adapter = new MediaAdapter(activity, mediaList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onInit() {
        // 下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                // Old items are cleared first so that page 1 of the refresh is not appended after
                // stale rows.
                adapter.clearMedia();
                adapter.notifyDataSetChanged();

                // An earlier empty load-more sets no-more-data (see AlbumListCallback). Clearing
                // it here lets load-more work again after a refresh.
                refreshLayout.setNoMoreData(false);
                pageIndex = 1;// 设置当前页为第1页
                loadMediaList();
            }
        });

        // 上拉加载更多
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout layout) {
                // The page is raised before the request. AlbumListCallback steps it back when the
                // reply fails or is empty, so the same page is asked for again next time.
                pageIndex++;
                loadMediaList();
            }
        });

        // 子项移出窗口时，释放正在播放的JZVD视频
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                Jzvd jzvd = view.findViewById(R.id.video_player);
                // Release only when the row leaving the window holds the player for the URL that
                // is playing now. Rows with other or idle players are left alone.
                if (jzvd != null && jzvd.jzDataSource.containsTheUrl(cn.jzvd.JZMediaManager.getCurrentUrl())) {
                    Jzvd currentJzvd = cn.jzvd.JzvdMgr.getCurrentJzvd();
                    // A player in fullscreen keeps running even if its row scrolls out of the
                    // list.
                    if (currentJzvd != null && currentJzvd.currentScreen != Jzvd.SCREEN_WINDOW_FULLSCREEN) {
                        Jzvd.releaseAllVideos();
                    }
                }
            }
        });

        adapter.setListener(new MediaAdapter.OnMediaActionListener() {
            @Override
            public void onItemClick(int position, MediaInfo mediaInfo) {
            }

            @Override
            public void onShareClick(int position, MediaInfo mediaInfo) {
                shareMedia(mediaInfo);
            }
        });
    }

    @Override
    public void onRelease() {
        // Loads only when nothing is shown yet. State 0 is set before the request, and the
        // callback later moves the view to 1 (data), 2 (failure) or 3 (empty).
        if (adapter.getItemCount() == 0) {
            showState(0);
            loadMediaList();
        }
    }

    /**
     * 开始请求媒体列表数据
     */
    private void loadMediaList() {
        String path = ApiUtils.buildSignedUrl("api/member/album/list/");

        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(pageIndex));
        // index comes from MediaPager and is sent as the media type filter next to the page
        // number.
        params.put("type", String.valueOf(index));

        // No files are attached to the multipart post. The reply is handled by AlbumListCallback,
        // which reads pageIndex as it stands when the reply arrives.
        HttpClient.getInstance().postMultipart(path, params, null, new AlbumListCallback());
    }

    /**
     * 分享视频
     */
    private void shareMedia(MediaInfo mediaInfo) {
        // 保存一张本地图片，作为分享图片
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
        // saveBitmap skips the write when logo.png already exists, so the icon is written once and
        // then reused as the share image path below.
        FileUtils.saveBitmap(bitmap, "logo.png");

        String shareUrl = AppUrls.webBaseUrl + mediaInfo.getFile();
        if (TextUtils.isEmpty(shareUrl)) {
            shareUrl = "http://www.share.example";
        }

        OnekeyShare share = new OnekeyShare();
        // title标题
        share.setTitle("蜗跑运动APP");
        // titleUrl标题链接
        share.setTitleUrl(shareUrl);
        // text是分享文本
        share.setText("蜗跑是一款集成运动，交友的强大app");
        // imagePath是图片的本地路径
        share.setImagePath(FileUtils.getImageDir() + "logo.png");
        // url分享链接
        share.setUrl(shareUrl);
        // comment是我对这条分享的评论
        share.setComment("非常不错");
        // site是分享此内容的网站名称
        share.setSite("蜗跑");
        // siteUrl是分享此内容的网站地址
        share.setSiteUrl(shareUrl);

        share.setCallback(new ShareCallback());
        // The panel is shown over the page's activity. Results come back through ShareCallback.
        share.show(activity);
    }

    /**
     * Each callback posts its toast through runOnUiThread, so the toast appears on the UI thread
     * whichever thread the share SDK calls back on.
     */
    private class ShareCallback implements PlatformActionListener {
        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "成功", Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onError(Platform platform, int action, final Throwable throwable) {
            // The text is copied into a final local so the Runnable can use it.
            final String message = throwable.toString();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "失败" + message, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onCancel(Platform platform, int action) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "取消了", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private class AlbumListCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess(String result) {
            try {
                // A parse exception sets mediaList to null. Below, null means failure while an
                // empty list means the server had no items, and the two lead to different states.
                String data = ApiUtils.parseData(result);
                mediaList = JSON.parseArray(data, MediaInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
                mediaList = null;
            }
            if (mediaList != null && mediaList.size() > 0) {
                adapter.addMediaList(mediaList);
                adapter.notifyDataSetChanged();

                // For example, page 3 with items only finishes the footer, while page 1 with items
                // also switches the view to state 1 and finishes the header.
                if (pageIndex > 1) {// “加载更多”完成
                    refreshLayout.finishLoadMore(true);
                } else {// “刷新”完成
                    showState(1);
                    refreshLayout.finishRefresh(true);
                }
            } else {
                if (pageIndex > 1) {
                    if (mediaList == null) {
                        refreshLayout.finishLoadMore(false);
                    } else {
                        // This finishes the load-more at once (delay 0) as a success with
                        // noMoreData set, so the footer stops offering more until a refresh clears
                        // it.
                        refreshLayout.finishLoadMore(0, true, true);
                    }

                    // For example, an empty page 3 sets pageIndex back to 2, so the next pull asks
                    // for page 3 again.
                    pageIndex--;// “加载更多”没有得到数据时，页码回退到上一页
                } else {
                    if (mediaList == null) {// 没有解析出数据
                        showState(2);
                        refreshLayout.finishRefresh(false);
                    } else {// 数据为空
                        showState(3);
                        refreshLayout.finishRefresh(true);
                    }
                }
            }
        }

        @Override
        public void onError(Throwable throwable, boolean isOnCallback) {
            // Follows the same split as onSuccess. A failed load-more keeps the rows already shown
            // and steps the page back, while a failed first page shows state 2.
            if (pageIndex > 1) {
                refreshLayout.finishLoadMore(false);
                pageIndex--;// “加载更多”失败时，页码回退到上一页
            } else {
                showState(2);
                refreshLayout.finishRefresh(false);
            }
        }
    }
}
