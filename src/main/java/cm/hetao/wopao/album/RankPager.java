/*
 * Builds and drives one ranking page: a three-column grid whose first page sets the top three
 * members side by side above full-width rows, with a header showing the current member's own rank.
 * The constructor inflates views and adapter, then binds listeners that need them. Every load ends
 * in requestRanking and RankCallback, which fill the header, append rows and switch among the
 * loading, success, error and empty views through showState. For the "nearby" type a load first
 * starts the location client, and LocationCallback stores the fix before requesting.
 */
package cm.hetao.wopao.album;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.SnailUserActivity;
import cm.hetao.wopao.adapter.UserRankAdapter;
import cm.hetao.wopao.entity.MemberInfo;
import cm.hetao.wopao.entity.RankInfo;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.RecyclerViewUtils;
import cm.hetao.wopao.util.DateUtils;
import cm.hetao.wopao.util.SkinUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankPager {
    private Context context;
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private List<MemberInfo> members;
    private UserRankAdapter rankAdapter;
    private String rankType;
    /**
     * Page for the next requestRanking call; refresh resets it to 1, load-more raises it first and
     * RankCallback steps it back when that page is empty or fails.
     */
    private int pageNumber=1;

    private View rootView;
    private View loadingView;
    private ProgressBar progressBar;
    private View successView;
    private View errorView;
    private View emptyView;
    private Button reloadButton;

    private LocationClient locationClient;
    private LocationCallback locationCallback;
    /**
     * Last parsed response, kept so a tap on the own-rank row can open that member's page.
     */
    private RankInfo rankInfo;
    private View mineRankLayout;
    private TextView rankingText;
    private ImageView headerImage;
    private TextView nameText;
    private TextView ageText;
    private TextView sportTimeText;
    /**
     * Coordinates of the last location fix, sent only for "nearby"; they stay 0.0 until a fix
     * arrives.
     */
    private double latitude;
    private double longitude;

    public RankPager(Context activity, String rankType){
        // initViews must finish before bindListeners, since the listeners go on the refresh
        // layout, adapter, reload button and own-rank row it creates.
        this.context=activity;
        this.rankType=rankType;
        initViews();
        bindListeners();
    }

    private void initViews() {
        rootView=View.inflate(context, R.layout.pager_rank_list, null);
        loadingView=rootView.findViewById(R.id.load_ing);
        progressBar= rootView.findViewById(R.id.pb_loading);
        progressBar.setIndeterminateDrawable(ContextCompat.getDrawable(context, R.drawable.progress_run_man));
        successView=rootView.findViewById(R.id.load_success);
        refreshLayout= rootView.findViewById(R.id.rfl_rank_list);

        recyclerView= rootView.findViewById(R.id.rv_rank_list);
        errorView=rootView.findViewById(R.id.load_error);
        reloadButton= rootView.findViewById(R.id.btn_reloading);
        emptyView=rootView.findViewById(R.id.load_empty);

        configureRefresh();
        initAdapter();
        initHeader();
        // Only "nearby" creates a location client; for other types locationClient stays null and
        // each start() call sits behind the same type check.
        if ("nearby".equals(rankType)) {
            initLocation();
        }
        showState(0);
    }

    // setup smart refresh layout skin
    private void configureRefresh() {
        SkinUtils.applyRefreshSkin(context, refreshLayout);
        // REFRESH_FOOTER_NOTHING is static, so this end-of-list text is shared by every classic
        // footer in the app, not just this pager's.
        ClassicsFooter.REFRESH_FOOTER_NOTHING = "────── 我是有底线的 ──────";
    }

    // 初始化适配器
    private void initAdapter() {
        RecyclerViewUtils.setupLayoutManager(recyclerView, 3);
        members = new ArrayList<>();
        rankAdapter = new UserRankAdapter(members);
        rankAdapter.setSpanSizeLookup(new BaseQuickAdapter.SpanSizeLookup() {
            @Override
            public int getSpanSize(GridLayoutManager gridLayoutManager, int position) {
                // Each member's own span size sets its width in the three-column grid: span 1 lets
                // three top-ranked members share a row, span 3 fills a whole row.
                return rankAdapter.getData().get(position).getSpanSize();
            }
        });
        recyclerView.setAdapter(rankAdapter);
    }

    // 初始化表头
    private void initHeader() {
        View header = View.inflate(context, R.layout.item_rank_list_header, null);

        mineRankLayout = header.findViewById(R.id.ll_mine_rank);
        rankingText = header.findViewById(R.id.tv_rank_ranking);
        headerImage= header.findViewById(R.id.iv_rank_header);
        nameText = header.findViewById(R.id.tv_rank_level_text);
        ageText = header.findViewById(R.id.tv_rank_age);
        sportTimeText = header.findViewById(R.id.tv_rank_sport_time);

        // The header counts as one adapter item, which is why loadIfEmpty treats a count of 1 as
        // an empty list.
        rankAdapter.addHeaderView(header);
        showState(0);
    }

    // 初始化位置信息客户端
    private void initLocation(){
        locationClient=new LocationClient(context);
        locationCallback =new LocationCallback();
        locationClient.registerLocationListener(locationCallback);
        LocationClientOption option=new LocationClientOption();
        // High accuracy with GCJ-02 coordinates and a 5000 ms scan interval; the callback stops
        // the client after its first fix, so each start leads to one request.
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("gcj02");
        option.setScanSpan(5000);
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(true);
        locationClient.setLocOption(option);
    }

    private void bindListeners() {
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                mineRankLayout.setVisibility(View.GONE);
                // A fresh list replaces the old rows and the own-rank row hides until page 1
                // answers; "nearby" takes a new location fix instead of requesting right away.
                members = new ArrayList<>();
                rankAdapter.setNewData(members);
                RankPager.this.refreshLayout.setNoMoreData(false);
                pageNumber=1;
                if ("nearby".equals(rankType)) {
                    locationClient.start();
                } else {
                    requestRanking();
                }
            }
        });
        // Load-more asks for the next page (nearby: at the last location fix); the callback steps
        // pageNumber back when that page yields nothing or fails.
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                pageNumber++;
                requestRanking();
            }
        });
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showState(0);
                if ("nearby".equals(rankType)) {
                    locationClient.start();
                } else {
                    requestRanking();
                }
            }
        });
        rankAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                MemberInfo info = rankAdapter.getItem(position);
                Intent intent=new Intent(context, SnailUserActivity.class);
                if (info!=null) {
                    intent.putExtra("member_id", info.getMember_id());
                }
                context.startActivity(intent);
            }
        });
        mineRankLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rankInfo!=null) {
                    MemberInfo info = rankInfo.getMine();
                    if (info!=null) {
                        Intent intent=new Intent(context, SnailUserActivity.class);
                        intent.putExtra("member_id", info.getMember_id());
                        context.startActivity(intent);
                    }
                }
            }
        });
    }

    public void loadIfEmpty() {
        // Loads only while the grid holds just the header, so returning to a filled page does not
        // fetch again.
        if (rankAdapter.getItemCount()==1) {
            showState(0);
            if ("nearby".equals(rankType)) {
                locationClient.start();
            } else {
                requestRanking();
            }
        }
    }

    private void requestRanking() {
        String url=ApiUtils.buildSignedUrl(String.format("api/member/ranking/%s/", rankType));
        Map<String, String> params = new HashMap<>();
        // Nearby requests carry the stored latitude and longitude as strings next to the page
        // number; other types send only the page.
        if ("nearby".equals(rankType)) {
            params.put("lat", String.valueOf(latitude));
            params.put("lng", String.valueOf(longitude));
        }
        params.put("page", String.valueOf(pageNumber));
        HttpClient.getInstance().postMultipart(url, params, null, new RankCallback());
    }

    private class RankCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess(String content) {
            try {
                String dataJson=ApiUtils.parseData(content);
                rankInfo= JSON.parseObject(dataJson, RankInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
                rankInfo=null;
            }
            if (rankInfo!=null) {
                MemberInfo info = rankInfo.getMine();
                // The own-rank row is refreshed from every response, load-more included, and hides
                // when there is no own entry or its ranking is 0 or less; e.g. 150 shows "99+", 42
                // shows "42".
                if (info==null||info.getRanking()<=0) {
                    mineRankLayout.setVisibility(View.GONE);
                } else {
                    mineRankLayout.setVisibility(View.VISIBLE);
                    if (info.getRanking()<=99) {
                        rankingText.setText(String.valueOf(info.getRanking()));
                    } else {
                        rankingText.setText("99+");
                    }
                    String headUrl = AppUrls.webBaseUrl + info.getHead_img();
                    HttpClient.getInstance().loadCircleImage(headUrl, R.mipmap.header_icon, headerImage);
                    String nickname=info.getName();
                    if (!TextUtils.isEmpty(nickname)) {
                        nameText.setText(nickname);
                    } else {
                        String username = info.getUsername();
                        // Without a nickname the username is masked, keeping its first three
                        // characters and everything from index 7 on, e.g. "abcdefghijk" becomes
                        // "abc****hijk".
                        nameText.setText(username.substring(0, 3)+"****"+username.substring(7));
                    }
                    int age= DateUtils.yearsSince(info.getBirthday());
                    ageText.setText(age+"岁");
                    int sportTime = info.getSport_duration();
                    // The duration is divided by 60 and rounded up before formatting, e.g. 125
                    // becomes 3 and 120 becomes 2.
                    if (sportTime %60>0) {
                        sportTime = sportTime /60+1;
                    } else {
                        sportTime = sportTime /60;
                    }
                    sportTimeText.setText("运动"+ DateUtils.formatMinutes(sportTime));
                }
                members =rankInfo.getRows();
                if (members !=null&& members.size()>0) {
                    // Rows after the first page are all full-width item type 2 rows.
                    if (pageNumber>1) { // 列表
                        for (MemberInfo user : members) {
                            user.setItemType(2);
                            user.setSpanSize(3);
                        }
                    } else {    // 前三
                        // The first two rows swap, so rows arriving in rank order 1, 2, 3 show as
                        // 2, 1, 3 across the top grid row, putting first place in the middle.
                        if (members.size() >=2) {
                            MemberInfo tmp = members.get(0);
                            members.set(0, members.get(1));
                            members.set(1, tmp);
                        }
                        for (MemberInfo user : members) {
                            // Members ranked 3 or better become item type 1 with span 1 and share
                            // the top row; all others get a full-width type 2 row.
                            if (user.getRanking()<=3) {
                                user.setItemType(1);
                                user.setSpanSize(1);
                            } else {
                                user.setItemType(2);
                                user.setSpanSize(3);
                            }
                        }
                    }
                    rankAdapter.addData(members);
                    if (pageNumber>1) {
                        refreshLayout.finishLoadMore(true);
                    } else {
                        showState(1);
                        refreshLayout.finishRefresh(true);
                    }
                } else {
                    // A missing row list counts as failure and an empty one as the end of data;
                    // for a later page both close load-more and step pageNumber back, e.g. from 3
                    // to 2.
                    if (pageNumber>1) {
                        if (members ==null) {
                            refreshLayout.finishLoadMore(false);
                        } else {
                            refreshLayout.finishLoadMore(0, true, true);
                        }
                        pageNumber--;
                    } else {
                        if (members ==null) {
                            showState(2);
                            refreshLayout.finishRefresh(false);
                        } else {
                            showState(3);
                            refreshLayout.finishRefresh(true);
                        }
                    }
                }
            } else {
                // A response that could not be parsed at all is handled like a network error.
                if (pageNumber>1) {
                    refreshLayout.finishLoadMore(false);
                    pageNumber--;
                } else {
                    showState(2);
                    refreshLayout.finishRefresh(false);
                }
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // For load-more only the gesture fails and the page number is restored; a first-page
            // error switches to the error view.
            if (pageNumber>1) {
                refreshLayout.finishLoadMore(false);
                pageNumber--;
            } else {
                showState(2);
                refreshLayout.finishRefresh(false);
            }
        }
    }

    // 0 加载中, 1 成功, 2 出错, 3 无数据
    private void showState(int state) {
        // All four views are hidden first so at most one shows; a code outside 0 to 3 leaves them
        // all hidden.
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
        }
    }

    public View getRootView(){
        return rootView;
    }

    private class LocationCallback extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // Stopping first means one fix is handled per start() call, even though the option
            // asks for periodic scans.
            locationClient.stop();
            // A missing location or a zero latitude or longitude counts as no fix and shows the
            // error view; the reload button's handler starts the client again for "nearby".
            if (bdLocation==null
                    ||bdLocation.getLatitude()==0.0
                    ||bdLocation.getLongitude()==0.0) {
                showState(2);
            } else {
                latitude = bdLocation.getLatitude();
                longitude = bdLocation.getLongitude();
                requestRanking();
            }
        }
    }

}
