/*
 * Builds the add-friend page: a search entry plus a short list of nearby users found from the
 * device's current position. Loading runs as a chain: loadData shows a loading dialog and starts
 * the location client, the first location callback stops it and posts the coordinates to the
 * nearby-members API, and the HTTP callback filters and shows up to four users or a no-data label.
 * The location client and listener are created in initView and released in onDestroy. The adapter
 * must exist before initListener attaches its click handler, which BaseActivity's call order
 * ensures.
 */
package cm.hetao.wopao.activity;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.adapter.NearbyUserAdapter;
import cm.hetao.wopao.entity.MemberInfo;
import cm.hetao.wopao.entity.UserInfo;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.LoginSession;
import cm.hetao.wopao.helper.RecyclerViewUtils;
import cm.hetao.wopao.util.DialogUtil;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 添加好友
 */
@ContentView(R.layout.activity_add_friend)
public class AddFriendActivity extends BaseActivity {
    @ViewInject(R.id.tv_search_input)
    private TextView tvSearchInput;
    @ViewInject(R.id.ll_nearby_user)
    private LinearLayout llNearbyUser;
    @ViewInject(R.id.rv_nearby_user)
    private RecyclerView rvNearbyUser;
    @ViewInject(R.id.tv_nearby_more)
    private TextView tvNearbyMore;
    @ViewInject(R.id.tv_no_data)
    private TextView tvNoData;

    /**
     * Shown from loadData until the location step or the network step ends the chain.
     */
    private AlertDialog loadingDialog;
    private NearbyLocationListener locationListener;
    private List<MemberInfo> memberList;

    private LocationClient locationClient;
    private NearbyUserAdapter adapter;
    /**
     * Last fix from the location listener; 0 until one arrives, then sent as lat and lng to the
     * nearby API.
     */
    private double latitude = 0D;
    private double longitude = 0D;

    @Override
    protected void initData() {
        loadingDialog = DialogUtil.createLoadingDialog(this);
    }

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("添加");
        initRecyclerView();
        initLocation();
    }

    // 初始化附近的人列表
    private void initRecyclerView() {
        rvNearbyUser.setNestedScrollingEnabled(false);
        RecyclerViewUtils.setupLinearLayout(rvNearbyUser);
        // The adapter is built on this empty list; results later reach it through
        // adapter.addMembers, not by reassigning this field.
        memberList = new ArrayList<>();
        adapter = new NearbyUserAdapter(context, memberList);
        rvNearbyUser.setAdapter(adapter);
    }

    // 初始化定位服务
    private void initLocation() {
        locationClient = new LocationClient(this);
        locationListener = new NearbyLocationListener();
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // Coordinates come back in the gcj02 system, and these are the values sent to the server.
        option.setCoorType("gcj02");
        // Requests a fix every 2000 ms, but the listener stops the client on its first callback,
        // so each loadData uses one fix.
        option.setScanSpan(2000);
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(true);
        locationClient.setLocOption(option);
    }

    @Override
    protected void initListener() {
        // 搜索用户
        tvSearchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SearchUserActivity.class);
                startActivity(intent);
            }
        });
        // 打开用户页面
        adapter.setOnMemberClickListener(new NearbyUserAdapter.OnMemberClickListener() {
            @Override
            public void onMemberClick(int position) {
                // Passes the chosen member's id to the profile page under the member_id extra.
                int member_id = adapter.getMember(position).getMember_id();
                Intent intent = new Intent(context, SnailUserActivity.class);
                intent.putExtra("member_id", member_id);
                startActivity(intent);
            }
        });
        // 查看更多附近的人
        tvNearbyMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, NearbyUserActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void loadData() {
        // Both result areas are hidden while loading, so an earlier result is not shown beside the
        // dialog.
        loadingDialog.show();
        llNearbyUser.setVisibility(View.GONE);
        tvNoData.setVisibility(View.GONE);
        locationClient.start();
    }

    // 请求附近的人
    private void requestNearbyMembers() {
        String url = ApiUtils.buildSignedUrl("api/lbs/member/nearby/");
        Map<String, String> params = new HashMap<String, String>();
        params.put("lat", String.valueOf(latitude));
        params.put("lng", String.valueOf(longitude));

        HttpClient.getInstance().postMultipart(url, params, null, new NearbyMembersCallback());
    }

    // 定位到当前位置
    private class NearbyLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Stopping first keeps the 2000 ms scan span from firing again and repeating the
            // request.
            locationClient.stop();
            // A null location or a zero latitude or longitude counts as no fix: the dialog closes,
            // both result areas stay hidden and no request is sent.
            if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
                loadingDialog.dismiss();
                llNearbyUser.setVisibility(View.GONE);
                tvNoData.setVisibility(View.GONE);
                return;
            }
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // The adapter receives the device position before the request, so it is already set
            // when members arrive.
            adapter.setLocation(latitude, longitude);
            requestNearbyMembers();
        }
    }

    // 显示附近的人
    private class NearbyMembersCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess(String result) {
            // A parse failure leaves memberList null, which later hides both the list and the
            // no-data label, the same as onError.
            try {
                String data = ApiUtils.parseData(result);
                memberList = JSON.parseArray(data, MemberInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
                memberList = null;
            }
            loadingDialog.dismiss();
            llNearbyUser.setVisibility(View.GONE);
            tvNoData.setVisibility(View.GONE);
            if (memberList != null && memberList.size() > 0) {
                llNearbyUser.setVisibility(View.VISIBLE);
                UserInfo session = LoginSession.getUserInfo();
                // With no login session the id is 0, so only a member whose id is 0 would be
                // dropped.
                int member_id = session == null ? 0 : session.getMember().getMember_id();
                List<MemberInfo> subMemberList = new ArrayList<>();
                // Skips the current user and stops once four others are kept; for six results with
                // the user at index 1, indexes 0, 2, 3 and 4 are shown.
                for (int i = 0; i < memberList.size(); i++) {
                    MemberInfo member = memberList.get(i);
                    if (member_id != member.getMember_id()) {
                        subMemberList.add(member);
                    }
                    if (subMemberList.size() >= 4) {
                        break;
                    }
                }
                adapter.addMembers(subMemberList);
                adapter.notifyDataSetChanged();
            } else if (memberList != null) {
                tvNoData.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // A network failure hides both areas, so the page keeps only the search entry and
            // shows no error text.
            loadingDialog.dismiss();
            llNearbyUser.setVisibility(View.GONE);
            tvNoData.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the client and unregisters the listener so no fix arrives after the page is gone.
        locationClient.stop();
        locationClient.unRegisterLocationListener(locationListener);
    }
}
