/*
 * Lists nearby members page by page from a single location fix. loadData shows a loading dialog
 * and starts the location client; UserLocationListener stops the client at its first callback,
 * stores the position, hands it to the adapter and requests page 1. MemberLoadCallback appends
 * each page, minus the logged-in user's own entry, and switches between the list, the empty text
 * and a blank screen. Pull-to-refresh is off, and load-more is the only way to fetch further
 * pages. When a later page is empty or fails, pageIndex steps back so the next pull asks for the
 * same page.
 */
package cm.hetao.wopao.activity;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.adapter.NearbyUserAdapter;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.LoginSession;
import cm.hetao.wopao.helper.RecyclerViewUtils;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.SkinUtils;
import cm.hetao.wopao.entity.MemberInfo;
import cm.hetao.wopao.entity.UserInfo;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 附近的蜗友
 */
@ContentView(R.layout.activity_nearby_user)
public class NearbyUserActivity extends BaseActivity
{
    @ViewInject(R.id.rfl_nearby_user)
    private SmartRefreshLayout refreshLayout; // 刷新上拉控件
    @ViewInject(R.id.rv_nearby_user)
    private RecyclerView recyclerView; // 数据列表
    @ViewInject(R.id.tv_no_data)
    private TextView noDataView; // 无数据提示
    private AlertDialog loadingDialog; // 加载中的对话框
    private LocationClient locationClient; // 定位客户端
    private UserLocationListener locationListener; // 定位监听器
    private double latitude = 0.0; // 纬度
    private double longitude = 0.0; // 经度
    /**
     * 1-based page number; load-more raises it before requesting, and the callbacks lower it again
     * when that page brings nothing.
     */
    private int pageIndex = 1; // 页面索引
    private NearbyUserAdapter adapter;
    /**
     * Handed to the adapter in initList, but MemberLoadCallback reassigns the field to each parsed
     * page, so after the first response it no longer refers to the adapter's list.
     */
    private List<MemberInfo> memberList;

    @Override
    protected void initData()
    {
        loadingDialog = DialogUtil.createLoadingDialog(this);
    }

    @Override
    protected void initView()
    {
         setPageState(stateTitleBack);
         setTitleText("附近");
         initRefresh();
         initList();
         initLocation();
    }

    /**
     * 初始化刷新
     */
    private void initRefresh()
    {
        SkinUtils.applyRefreshSkin(context, refreshLayout); // 应用刷新皮肤
        // 设置到达底部的提示文案
        ClassicsFooter.REFRESH_FOOTER_NOTHING = "────── 我是有底线的 ──────";
    }

    /**
     * 初始化列表
     */
    private void initList()
    {
        // Only load-more stays enabled, so page 1 is fetched once per location fix.
        refreshLayout.setEnableRefresh(false);
        // 设置recyclerView管理器为线性管理器
        RecyclerViewUtils.setupLinearLayout(recyclerView);
        memberList = new ArrayList<>();
        adapter = new NearbyUserAdapter(context, memberList);
        recyclerView.setAdapter(adapter);
    }

    /**
     * 初始化定位
     */
    private void initLocation()
    {
        locationClient = new LocationClient(this);
        locationListener = new UserLocationListener();
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("gcj02"); // 国测局坐标
        // The listener stops the client after its first callback, so each start yields one fix
        // despite the 2000 ms span.
        option.setScanSpan(2000);
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(true);
        // Not started here; loadData starts it after showing the loading dialog.
        locationClient.setLocOption(option);
    }

    @Override
    protected void initListener()
    {
        // 上拉加载监听
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout)
            {
                // If this page comes back empty or fails, the callback lowers pageIndex again, so
                // the next pull retries the same number.
                pageIndex++; // 页码递增
                requestNearbyMembers(); // 加载下一页内容
            }
        });
        // 点击监听器
        adapter.setOnMemberClickListener(new NearbyUserAdapter.OnMemberClickListener() {
            @Override
            public void onMemberClick(int position)
            {
                int memberId = adapter.getMember(position).getMember_id();
                Intent intent = new Intent(context, SnailUserActivity.class);
                intent.putExtra("member_id", memberId);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void loadData()
    {
        loadingDialog.show(); // 显示加载中的对话框
        // The list and the empty text both stay hidden until the first page or an invalid fix
        // settles what to show.
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        // 开始定位
        locationClient.start();
    }
    /**
     * 根据我的位置请求附近的蜗友
     */
    private void requestNearbyMembers()
    {
        String url = ApiUtils.buildSignedUrl("api/lbs/member/nearby/");
        Map<String, String> map = new HashMap<>();
        map.put("lat", String.valueOf(latitude)); // 请求我的纬度
        map.put("lng", String.valueOf(longitude)); // 请求我的经度
        map.put("page", String.valueOf(pageIndex)); // 请求的页码
        HttpClient.getInstance().postMultipart(url, map, null, new MemberLoadCallback());
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // 停止定位
        locationClient.stop();
        locationClient.unRegisterLocationListener(locationListener);
    }

    /**
     * 定位监听器
     */
    private class UserLocationListener extends BDAbstractLocationListener
    {
        @Override
        public void onReceiveLocation(BDLocation location)
        {
            // 停止定位
            locationClient.stop();

            // Any fix with a coordinate of exactly 0.0 ends loading with both views hidden and no
            // request sent.
            if (location == null || location.getLatitude() == 0.0
                || location.getLongitude() == 0.0)
            {
                loadingDialog.dismiss(); // 隐藏加载中的对话框
                refreshLayout.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
                return;
            }

            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // The adapter gets the position before the request so it already has it when the
            // members arrive.
            adapter.setLocation(latitude, longitude);
            // 根据我的位置请求附近的蜗友
            requestNearbyMembers();
        }
    }

    /**
     * 加载蜗友列表回调
     */
    private class MemberLoadCallback implements HttpClient.ResponseCallback
    {
        @Override
        public void onSuccess(String result)
        {
            try
            {
                // 解析蜗友列表
                String response = ApiUtils.parseData(result);
                // Replaces the field with this page only; earlier pages live in the adapter.
                memberList = JSON.parseArray(response, MemberInfo.class);
            }
            catch (Exception e)
            {
                LogUtil.e(e.toString());
                // Null marks a parse failure, which the branches below treat differently from an
                // empty list.
                memberList = null;
            }
            if (memberList != null && memberList.size() > 0)
            {
                // 判断List对象是否包含我自己，包含就删除我
                UserInfo userInfo = LoginSession.getUserInfo();
                if (userInfo != null)
                {
                    MemberInfo member = userInfo.getMember();
                    // Relies on MemberInfo.equals; remove drops the first matching entry.
                    if (memberList.contains(member))
                    {
                        memberList.remove(member);
                    }
                }
                adapter.addMembers(memberList);
                adapter.notifyDataSetChanged();
                // A pageIndex above 1 means this response answers a load-more, not the first page.
                if (pageIndex > 1)
                {
                    // 加载下一页成功
                    refreshLayout.finishLoadMore(true);
                }
                else
                {
                    loadingDialog.dismiss(); // 隐藏加载中的对话框
                    noDataView.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                    refreshLayout.finishRefresh(true);
                }
            }
            else
            {
                if (pageIndex > 1)
                {
                    if (memberList == null)
                    {
                        refreshLayout.finishLoadMore(false);
                    }
                    else
                    {
                        // Zero delay, success, and no more data, so the footer shows the
                        // end-of-list text set in initRefresh.
                        refreshLayout.finishLoadMore(0, true, true);
                    }
                    // E.g. page 3 comes back empty: pageIndex returns to 2, and the next pull
                    // requests page 3 again.
                    pageIndex--; // 页码递减
                }
                else
                {
                    // A first page that failed to parse leaves both views hidden, while an empty
                    // first page shows the no-data text.
                    if (memberList == null)
                    {
                        loadingDialog.dismiss(); // 隐藏加载中的对话框
                        refreshLayout.setVisibility(View.GONE);
                        noDataView.setVisibility(View.GONE);
                        refreshLayout.finishRefresh(false);
                    }
                    else // 显示“暂无列表数据”
                    {
                        loadingDialog.dismiss(); // 隐藏加载中的对话框
                        refreshLayout.setVisibility(View.GONE);
                        noDataView.setVisibility(View.VISIBLE);
                        refreshLayout.finishRefresh(true);
                    }
                }
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback)
        {
            // Mirrors a failed parse: load-more steps the page back, and the first page leaves
            // both views hidden.
            if (pageIndex > 1)
            {
                // 加载下一页失败
                refreshLayout.finishLoadMore(false);
                pageIndex--; // 页码递减
            }
            else
            {
                loadingDialog.dismiss(); // 隐藏加载中的对话框
                refreshLayout.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
                refreshLayout.finishRefresh(false);
            }
        }
    }
}
