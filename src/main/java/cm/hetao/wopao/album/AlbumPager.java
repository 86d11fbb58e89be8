/*
 * Shows one paged, three-column grid of album media from the album list API inside a MediaPager.
 * initViews must run before onInit, because the listeners wired there act on the adapter it
 * creates. Refresh, load-more, the reload button and onRelease all end in loadMediaList, whose
 * AlbumCallback appends the parsed page and closes the gesture. pageNumber is shared: load-more
 * raises it before the request and the callback steps it back when that page is empty or fails.
 */
package cm.hetao.wopao.album;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;

import cm.hetao.wopao.activity.PhotoPreviewActivity;
import cm.hetao.wopao.adapter.MediaPhotoAdapter;
import cm.hetao.wopao.entity.MediaInfo;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.RecyclerViewUtils;

import com.alibaba.fastjson.JSON;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumPager extends MediaPager {
    private List<MediaInfo> mediaList;
    private MediaPhotoAdapter albumAdapter;
    /**
     * Page sent by the next loadMediaList call; starts at 1 and refresh resets it to 1.
     */
    private int pageNumber=1;

    public AlbumPager(Context activity, int pagerIndex){
        super(activity, pagerIndex);
    }

    @Override
    public void initViews() {
        super.initViews();
        RecyclerViewUtils.setupLayoutManager(recyclerView, 3);
        mediaList = new ArrayList<>();
        // The adapter starts with this list, but the callback later reassigns mediaList to each
        // parsed page and appends it through addMedias, so the field holds the latest page, not
        // the whole grid.
        albumAdapter = new MediaPhotoAdapter(activity, mediaList);
        recyclerView.setAdapter(albumAdapter);
    }

    @Override
    public void onInit() {
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showState(0);
                loadMediaList();
            }
        });
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Clearing rows and the no-more-data flag lets a refreshed grid load from page 1
                // again after an earlier load-more reached the end.
                albumAdapter.clearMedias();
                albumAdapter.notifyDataSetChanged();
                AlbumPager.this.refreshLayout.setNoMoreData(false);
                pageNumber=1;
                loadMediaList();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                pageNumber++;
                loadMediaList();
            }
        });
        albumAdapter.setListener(new MediaPhotoAdapter.OnMediaClickListener() {
            @Override
            public void onMediaClick(int position, MediaInfo media) {
                Intent intent=new Intent(activity, PhotoPreviewActivity.class);
                // The preview gets every item in the adapter plus the tapped position; the cast
                // only succeeds if getMedias returns a Serializable list.
                intent.putExtra("photo_list", (Serializable) albumAdapter.getMedias());
                intent.putExtra("start_position", position);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public void onRelease() {
        // Loads only while the grid is empty, so returning to a filled pager keeps its rows
        // without a new request.
        if (albumAdapter.getItemCount()==0) {
            showState(0);
            loadMediaList();
        }
    }

    private void loadMediaList() {
        String url=ApiUtils.buildSignedUrl("api/member/album/list/");
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(pageNumber));
        // The inherited index goes out as the type, so pagers with different indexes ask the same
        // endpoint for different lists.
        params.put("type", String.valueOf(index));
        HttpClient.getInstance().postMultipart(url, params, null, new AlbumCallback());
    }

    private class AlbumCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess(String response) {
            try {
                String dataJson=ApiUtils.parseData(response);
                // A parse error leaves mediaList null, which the branches below treat as failure,
                // while a parsed empty array means the end of data.
                mediaList= JSON.parseArray(dataJson, MediaInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
                mediaList=null;
            }
            if (mediaList!=null&&mediaList.size()>0) {
                albumAdapter.addMedias(mediaList);
                albumAdapter.notifyDataSetChanged();
                if (pageNumber>1) {
                    refreshLayout.finishLoadMore(true);
                } else {
                    showState(1);
                    refreshLayout.finishRefresh(true);
                }
            } else {
                // For a later page, failure closes load-more unsuccessfully and an empty page
                // closes it with no-more-data set; both step pageNumber back, e.g. an empty page 4
                // leaves 3.
                if (pageNumber>1) {
                    if (mediaList==null) {
                        refreshLayout.finishLoadMore(false);
                    } else {
                        refreshLayout.finishLoadMore(0, true, true);
                    }
                    pageNumber--;
                } else {
                    if (mediaList==null) {
                        showState(2);
                        refreshLayout.finishRefresh(false);
                    } else {
                        showState(3);
                        refreshLayout.finishRefresh(true);
                    }
                }
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            if (pageNumber>1) {
                refreshLayout.finishLoadMore(false);
                pageNumber--;
            } else {
                showState(2);
                refreshLayout.finishRefresh(false);
            }
        }
    }

}
