/*
 * Shows one shop, identified by the shop_id intent extra: a header with a photo banner, name,
 * hours, open status, address and distance sits above a paged list of the shop's sports devices.
 * Shop details and device pages are fetched through HttpClient. Once details arrive, the Baidu
 * LocationClient is started, and each new location fix updates the distance text. Pull-to-refresh
 * reloads both from page 1, while load-more increments pageIndex and appends, stepping it back
 * when a page fails or comes back empty. A click on a device's child view reserves it, cancels a
 * reservation, joins or leaves its queue, or finishes the user's own session, depending on its
 * status; each successful action broadcasts a device-state change that this activity's own
 * receiver turns into a list reload from page 1.
 */
package cm.hetao.wopao.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.adapter.ShopDetailAdapter;
import cm.hetao.wopao.entity.MediaInfo;
import cm.hetao.wopao.entity.ShopInfo;
import cm.hetao.wopao.entity.SportDeviceInfo;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.LoginSession;
import cm.hetao.wopao.helper.RecyclerViewUtils;
import cm.hetao.wopao.service.DeviceReserveService;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.DistanceUtils;
import cm.hetao.wopao.util.ProcessUtils;
import cm.hetao.wopao.util.SkinUtils;
import cm.hetao.wopao.util.ToastUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 门店详情界面
 */
@ContentView(R.layout.activity_shop_detail)
public class ShopDetailActivity extends BaseActivity
{
    @ViewInject(R.id.rfl_snail_shop)
    private SmartRefreshLayout refreshLayout;

    @ViewInject(R.id.rv_snail_shop)
    private RecyclerView shopRecycler;

    /**
     * One loading dialog shared by every request and by the location listener. It is shown before
     * a request and dismissed in both the success and error paths of each callback, so whichever
     * callback finishes first closes it for all pending work.
     */
    private AlertDialog loadingDialog;

    private ConvenientBanner banner;
    private TextView bannerCount;
    private TextView shopName;
    private TextView shopHours;
    private TextView openStatusText;
    private ImageView openStatusIcon;
    private TextView shopAddress;

    private LinearLayout lookShopLayout;
    private TextView distanceText;
    private TextView noDataText;

    /**
     * Shop id read from the shop_id extra, 0 when the extra is absent. It is sent as id for the
     * detail request and as branch_id for device pages.
     */
    private int shopId;
    /**
     * Null until a detail response parses. It gates the distance calculation, restarting location
     * in onResume, and opening the map screen. A failed parse leaves any earlier value in place.
     */
    private ShopInfo shopInfo;
    /**
     * Photos of the last loaded shop, kept so the banner page-change listener can show position
     * and count.
     */
    private List<MediaInfo> photos;
    private LocationClient locationClient;
    private ShopLocationListener locationListener;
    /**
     * Last accepted fix. Starting at 0 lets the first valid fix through, and later fixes equal to
     * the stored pair are ignored.
     */
    private double currentLatitude = 0;         // 当前设备位置纬度
    private double currentLongitude = 0;        // 当前设备位置经度

    private ShopDetailAdapter deviceAdapter;

    /**
     * After a page loads, this holds only that page's parsed items, or null when parsing failed.
     * It does not hold everything the adapter shows, because the adapter's data grows through
     * addData.
     */
    private List<SportDeviceInfo> deviceList = null;
    /**
     * 1-based page number of the latest device-list request. It is reset to 1 by pull-to-refresh
     * and by state-change broadcasts.
     */
    private int pageIndex = 1;
    /**
     * Set by pull-to-refresh; while it is true, ShopDetailCallback does not reshow the loading
     * dialog before starting location.
     */
    private boolean isRefreshing = false;

    /**
     * Created and registered once in initListener, and unregistered and cleared in onDestroy.
     */
    private DeviceStateReceiver deviceStateReceiver;


    @Override
    protected void initData()
    {
        loadingDialog = DialogUtil.createLoadingDialog(this);

        // Read before any request is built, because every detail and device-list request sends
        // this id.
        shopId = getIntent().getIntExtra("shop_id", 0);
    }


    @Override
    protected void initView()
    {
        setPageState(stateTitleBack);

        // initRecycler must run before initHeader, because the header is added to deviceAdapter.
        // initLocation only configures the client; it is started later by the detail callback or
        // onResume.
        initRefresh();
        initRecycler();
        initHeader();
        initLocation();
    }


    private void initRefresh()
    {
        SkinUtils.applyRefreshSkin(context, refreshLayout);

        // This is a static field of the footer class, so the end-of-list text is set process-wide
        // rather than for this layout only.
        ClassicsFooter.REFRESH_FOOTER_NOTHING = "────── 我是有底线的 ──────";
    }


    private void initRecycler()
    {
        RecyclerViewUtils.setupLinearLayout(shopRecycler);

        deviceList = new ArrayList<>();
        // The adapter starts with the same list instance that deviceList points to. Refreshes
        // later swap in fresh lists through setNewData.
        deviceAdapter = new ShopDetailAdapter(R.layout.item_device_list, deviceList);
        shopRecycler.setAdapter(deviceAdapter);
    }


    private void initHeader()
    {
        // Inflated without a parent and attached below as the adapter header, so the shop info
        // scrolls together with the device list.
        View view = LayoutInflater.from(this).inflate(R.layout.shop_detail_header, null);

        banner = (ConvenientBanner) view.findViewById(R.id.ban_sport_equipment);
        bannerCount = (TextView) view.findViewById(R.id.tv_banner_count);
        shopName = (TextView) view.findViewById(R.id.tv_shop_name);
        shopHours = (TextView) view.findViewById(R.id.tv_shop_hours);
        openStatusText = (TextView) view.findViewById(R.id.tv_is_open);
        openStatusIcon = (ImageView) view.findViewById(R.id.iv_is_open_icon);
        shopAddress = (TextView) view.findViewById(R.id.tv_shop_address);

        lookShopLayout = (LinearLayout) view.findViewById(R.id.ll_look_shop);
        distanceText = (TextView) view.findViewById(R.id.tv_shop_distance);

        noDataText = (TextView) view.findViewById(R.id.tv_no_data);

        deviceAdapter.addHeaderView(view);

        // Looping is enabled before any pages exist; pages are supplied later by
        // ShopDetailCallback through setPages.
        banner.setCanLoop(true);
    }


    private void initLocation()
    {
        // 获取地图定位对象，注册定位监听器
        locationClient = new LocationClient(this);
        locationListener = new ShopLocationListener();
        // The listener is unregistered in onDestroy; stopping the client is left to onPause.
        locationClient.registerLocationListener(locationListener);

        // 配置定位参数
        LocationClientOption option = new LocationClientOption();
        // High-accuracy mode with gcj02 coordinates. These are the values later passed, together
        // with the shop's lat/lng, to DistanceUtils.
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("gcj02");
        //设置发起定位请求的间隔
        option.setScanSpan(5000);
        //设置需要地址信息
        option.setIsNeedAddress(true);
        //设置需要设备方向信息
        option.setNeedDeviceDirect(true);

        // The option is applied once here. The client does not deliver fixes until start() is
        // called after shop details load.
        locationClient.setLocOption(option);
    }


    @Override
    protected void initListener()
    {
        refreshLayout.setOnRefreshListener(new OnRefreshListener()
        {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout)
            {
                // Marks that the detail reload below comes from pull-to-refresh, so the detail
                // callback skips showing the dialog.
                isRefreshing = true;

                // 刷新门店详情和设备列表
                requestShopDetail();

                // The adapter is reset to an empty list before page 1 is requested, because
                // DeviceListCallback appends with addData and would otherwise keep the old items.
                // No-more-data is cleared so load-more works again.
                noDataText.setVisibility(View.GONE);
                deviceList = new ArrayList<>();
                deviceAdapter.setNewData(deviceList);
                refreshLayout.setNoMoreData(false);

                pageIndex = 1;
                requestDeviceList();
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener()
        {
            @Override
            public void onLoadMore(@NonNull RefreshLayout layout)
            {
                // Incremented before the request. DeviceListCallback decrements it again when the
                // page fails or is empty; for example, a failed load of page 3 leaves pageIndex at
                // 2, so the next load-more asks for page 3 again.
                pageIndex++;
                requestDeviceList();
            }
        });

        // 设置banner图点击的监听
        banner.setOnItemClickListener(new com.bigkoo.convenientbanner.listener.OnItemClickListener()
        {
            @Override
            public void onItemClick(int position)
            {
            }
        });

        // 设置页面切换监听
        banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }


            @Override
            public void onPageSelected(int position)
            {
                // Guards against a missing or empty photo list. For example, selecting position 2
                // with 5 photos shows 3/5.
                if (photos != null && photos.size() > 0)
                    bannerCount.setText((position + 1) + "/" + photos.size());
            }


            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

        // 进入门店位置界面
        lookShopLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Without details there is no position to show, so the tap only reloads details
                // with the dialog visible, and the user must tap again once they have arrived.
                if (shopInfo == null)
                {
                    loadingDialog.show();

                    requestShopDetail();
                    return;
                }

                // Name, address, coordinates and category icon are handed over as extras for the
                // map screen.
                Intent intent = new Intent(context, MapShopPositionActivity.class);

                intent.putExtra("shop_name", shopInfo.getName());
                intent.putExtra("shop_address", shopInfo.getAddress());
                intent.putExtra("shop_lat", shopInfo.getLat());
                intent.putExtra("shop_lng", shopInfo.getLng());
                intent.putExtra("category_icon", shopInfo.getCategory_icon());

                startActivity(intent);
            }
        });

        // 进入设备详情界面
        deviceAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position)
            {
                // A null item from the adapter is ignored.
                SportDeviceInfo deviceInfo = deviceAdapter.getItem(position);
                if (deviceInfo == null)
                {
                    return;
                }

                Intent intent = new Intent(context, DeviceDetailActivity.class);
                intent.putExtra("device_id", deviceInfo.getId());
                startActivity(intent);
            }
        });

        // 设备预约或进入排队
        deviceAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener()
        {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position)
            {
                SportDeviceInfo deviceInfo = deviceAdapter.getItem(position);
                if (deviceInfo == null)
                {
                    return;
                }

                // The action depends only on the device's status and flags, not on which child
                // view was clicked. Status values other than 0, 1 and 2 match no case, so nothing
                // is sent and no dialog is shown.
                int deviceStatus = deviceInfo.getStatus();
                int deviceId = deviceInfo.getId();
                switch (deviceStatus)
                {
                    case 0:     // 可以预约
                        int branchId = deviceInfo.getBranch();
                        // Reservation lifetime handed to DeviceReserveService: the reserve timeout
                        // minus the confirm seconds, for example 900 − 300 = 600.
                        int validDuration = deviceInfo.getDevice_reserve_timeout() - deviceInfo.getDevice_reserve_confirm_seconds();

                        loadingDialog.show();
                        reserveDevice(branchId, deviceId, validDuration);
                        break;

                    case 1:     // 正在使用
                        int memberId = LoginSession.getMemberId();
                        int usingMemberId = deviceInfo.getRunning_by_member_id();

                        loadingDialog.show();
                        // Matching member ids mean the current member is the one running the
                        // device, so the click ends that member's session through the running
                        // order id instead of queueing.
                        if (memberId == usingMemberId)      // 判断是否是自己
                        {
                            int orderId = deviceInfo.getRunning_by_order_id();
                            finishSport(orderId);
                        } else if (deviceInfo.isInline())    // 判断是否已经排队
                        {
                            leaveQueue(deviceId);
                        } else
                        {
                            joinQueue(deviceId);
                        }
                        break;

                    case 2:     // 正在预定
                        // isReserve marks the reservation as this member's, so a click cancels it;
                        // otherwise the click toggles the member's place in the queue.
                        boolean isReserved = deviceInfo.isReserve();

                        loadingDialog.show();
                        if (isReserved)     // 判断是否是自己
                        {
                            cancelReserve(deviceId);
                        } else if (deviceInfo.isInline())    // 判断是否已经排队
                        {
                            leaveQueue(deviceId);
                        } else
                        {
                            joinQueue(deviceId);
                        }
                        break;
                }
            }
        });

        // The null check prevents a second registration if initListener runs again; onDestroy
        // unregisters the receiver and resets it to null.
        if (deviceStateReceiver == null)
        {
            deviceStateReceiver = new DeviceStateReceiver();
            BroadcastUtils.registerReceiver(context, deviceStateReceiver, "wopao.intent.action.DEVICE_STATE_CHANGE");
        }
    }


    @Override
    protected void loadData()
    {
        // The detail request and the page-1 device request run in parallel. Both callbacks dismiss
        // the same dialog, and the detail callback may show it again while waiting for location.
        loadingDialog.show();
        requestShopDetail();

        noDataText.setVisibility(View.GONE);
        requestDeviceList();
    }


    /**
     * 请求门店详情信息
     */
    private void requestShopDetail()
    {
        // The endpoint path is passed through ApiUtils.buildSignedUrl, and the shop id goes in the
        // multipart form as id.
        String url = ApiUtils.buildSignedUrl("api/branch/detail/");
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(shopId));

        HttpClient.getInstance().postMultipart(url, params, null, new ShopDetailCallback());
    }


    /**
     * 请求运动设备列表信息
     */
    private void requestDeviceList()
    {
        String url = ApiUtils.buildSignedUrl("api/branch/device/list/");
        Map<String, String> params = new HashMap<>();
        // page is the current pageIndex, so load-more and refresh share this method and differ
        // only in that counter.
        params.put("page", String.valueOf(pageIndex));
        params.put("branch_id", String.valueOf(shopId));

        HttpClient.getInstance().postMultipart(url, params, null, new DeviceListCallback());
    }


    /**
     * 预约设备
     *
     * @param branchId       门店id
     * @param deviceId       设备id
     * @param reserveTimeout 预约有效时长
     */
    private void reserveDevice(int branchId, int deviceId, int reserveTimeout)
    {
        String url = ApiUtils.buildSignedUrl("api/branch/device/reserve/");
        Map<String, String> params = new HashMap<>();
        // Reservation is keyed by device id only; the branch id and lifetime travel in the
        // callback for the service.
        params.put("id", String.valueOf(deviceId));

        HttpClient.getInstance().postMultipart(url, params, null, new ReserveCallback(branchId, deviceId, reserveTimeout));
    }


    /**
     * 取消预约
     *
     * @param deviceId 设备id
     */
    private void cancelReserve(int deviceId)
    {
        // Counterpart of reserveDevice. Success stops DeviceReserveService if it is running.
        String url = ApiUtils.buildSignedUrl("api/branch/device/reserve/cancel/");
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(deviceId));

        HttpClient.getInstance().postMultipart(url, params, null, new CancelReserveCallback());
    }


    /**
     * 设备排队
     *
     * @param deviceId 设备id
     */
    private void joinQueue(int deviceId)
    {
        // Queue join and leave send only the device id, and both report success through a
        // state-change broadcast.
        String url = ApiUtils.buildSignedUrl("api/branch/device/queue/join/");
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(deviceId));

        HttpClient.getInstance().postMultipart(url, params, null, new JoinQueueCallback());
    }


    /**
     * 取消排队
     *
     * @param deviceId 设备id
     */
    private void leaveQueue(int deviceId)
    {
        String url = ApiUtils.buildSignedUrl("api/branch/device/queue/leave/");
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(deviceId));

        HttpClient.getInstance().postMultipart(url, params, null, new LeaveQueueCallback());
    }


    /**
     * 结束运动
     *
     * @param orderId 订单id
     */
    private void finishSport(int orderId)
    {
        String url = ApiUtils.buildSignedUrl("api/order/sport/finish/");
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(orderId));

        // orderId is also kept in the callback so the order detail screen can be opened after a
        // successful finish.
        HttpClient.getInstance().postMultipart(url, params, null, new FinishSportCallback(orderId));
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Restarts only when details are loaded and the client is not already running. Before
        // details arrive, the detail callback starts the client itself.
        if (!locationClient.isStarted() && shopInfo != null)
            locationClient.start();
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // Stops periodic fixes while the screen is not visible; onResume restarts them.
        locationClient.stop();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        locationClient.unRegisterLocationListener(locationListener);

        if (deviceStateReceiver != null)
        {
            // Unregistered here so broadcasts sent after destruction no longer reach this
            // activity's views.
            BroadcastUtils.unregisterReceiver(context, deviceStateReceiver);
            deviceStateReceiver = null;
        }
    }


    /**
     * Parses the shop detail and fills the header views, then starts location so the distance can
     * be computed against the shop's coordinates.
     */
    private class ShopDetailCallback implements HttpClient.ResponseCallback
    {
        @Override
        public void onSuccess(String result)
        {
            try
            {
                // Any unwrap or parse exception is logged and swallowed, which leaves shopInfo as
                // it was: null on first load, or the previous shop on refresh.
                result = ApiUtils.parseData(result);
                shopInfo = JSON.parseObject(result, ShopInfo.class);
            } catch (Exception e)
            {
                LogUtil.e(e.toString());
            }

            loadingDialog.dismiss();

            if (shopInfo != null)
            {
                // Banner URLs are taken from each photo's image path. A null photo list yields an
                // empty banner.
                List<String> imageUrlList = new ArrayList<>();

                photos = shopInfo.getPhotos();
                if (photos != null)
                {
                    for (int i = 0; i < photos.size(); i++)
                    {
                        imageUrlList.add(photos.get(i).getImage());
                    }
                }

                banner.setPages(new CBViewHolderCreator()
                {
                    @Override
                    public Object createHolder()
                    {
                        return new BannerImageHolder();
                    }
                }, imageUrlList);

                // The counter starts at 1/n to match the banner's first page, or shows 0/0 when
                // there are no photos.
                if (imageUrlList.size() > 0)
                    bannerCount.setText("1/" + imageUrlList.size());
                else
                    bannerCount.setText("0/0");
                shopName.setText(shopInfo.getName());

                // Per the texts, 0 means open, 1 means closed for the day and 2 means suspended.
                // Any other value keeps the previous icon and label.
                switch (shopInfo.getStatus())
                {
                    case 0:
                        openStatusIcon.setImageResource(R.mipmap.wyd_store_yy);
                        openStatusText.setText("营业中");
                        openStatusText.setTextColor(ContextCompat.getColor(context, R.color.green));
                        openStatusText.setBackgroundResource(R.drawable.shop_is_open_bg);
                        break;

                    case 1:
                        openStatusIcon.setImageResource(R.mipmap.wyd_store_wyy);
                        openStatusText.setText("已打烊");
                        openStatusText.setTextColor(ContextCompat.getColor(context, R.color.text_weak_nine));
                        openStatusText.setBackgroundResource(R.drawable.shop_is_close_bg);
                        break;

                    case 2:
                        openStatusIcon.setImageResource(R.mipmap.wyd_store_wyy);
                        openStatusText.setText("停业中");
                        openStatusText.setTextColor(ContextCompat.getColor(context, R.color.text_weak_nine));
                        openStatusText.setBackgroundResource(R.drawable.shop_is_close_bg);
                        break;
                }
                shopHours.setText("（" + shopInfo.getOn_time() + " ─ " + shopInfo.getOff_time() + "）");

                shopAddress.setText(shopInfo.getAddress());

                // The dialog stays up until the first location callback dismisses it. start() then
                // delivers fixes every 5000 ms as configured.
                if (!isRefreshing) loadingDialog.show();
                locationClient.start();
            }
        }


        @Override
        public void onError(Throwable ex, boolean isOnCallback)
        {
            // A failed detail request only closes the dialog. shopInfo and the header keep their
            // previous contents, and location is not started.
            loadingDialog.dismiss();
        }
    }


    /**
     * Appends one page of devices and settles the refresh or load-more state, using pageIndex to
     * tell which of the two gestures is pending.
     */
    private class DeviceListCallback implements HttpClient.ResponseCallback
    {
        @Override
        public void onSuccess(String result)
        {
            try
            {
                result = ApiUtils.parseData(result);
                // A parse failure sets deviceList to null, which below is treated as a failed
                // load. That differs from an empty array, which means there is no more data.
                deviceList = JSON.parseArray(result, SportDeviceInfo.class);
            } catch (Exception e)
            {
                e.printStackTrace();
                deviceList = null;
            }

            loadingDialog.dismiss();

            noDataText.setVisibility(View.GONE);
            if (deviceList != null && deviceList.size() > 0)
            {
                // Appends to the adapter's data; after a reset, page 1 lands in the fresh empty
                // list.
                deviceAdapter.addData(deviceList);

                // Page numbers above 1 can only come from load-more, so that gesture is finished;
                // page 1 comes from the initial load, refresh or a broadcast.
                if (pageIndex > 1)
                    refreshLayout.finishLoadMore(true);
                else
                    refreshLayout.finishRefresh(true);
            } else
            {
                if (pageIndex > 1)
                {
                    if (deviceList == null)
                    {
                        refreshLayout.finishLoadMore(false);
                    } else
                    {
                        // Finishes immediately, marks success and sets no-more-data, so the footer
                        // shows the end-of-list text.
                        refreshLayout.finishLoadMore(0, true, true);
                    }

                    // The empty or failed page did not advance the list, so the counter steps back
                    // and the next load-more asks for the same page.
                    pageIndex--;
                } else
                {
                    if (deviceList == null)
                    {
                        refreshLayout.finishRefresh(false);
                    } else
                    {
                        // An empty first page shows the no-data text in the header and disables
                        // further load-more.
                        noDataText.setVisibility(View.VISIBLE);
                        refreshLayout.finishRefresh(true);
                        refreshLayout.setNoMoreData(true);
                    }
                }
            }
        }


        @Override
        public void onError(Throwable ex, boolean isOnCallback)
        {
            loadingDialog.dismiss();
            noDataText.setVisibility(View.GONE);

            // Same rollback as a failed parse: load-more errors step pageIndex back, while page-1
            // errors just end the refresh as failed.
            if (pageIndex > 1)
            {
                refreshLayout.finishLoadMore(false);
                pageIndex--;
            } else
            {
                refreshLayout.finishRefresh(false);
            }
        }
    }


    /**
     * Carries the reservation's branch, device and lifetime so they can be handed to
     * DeviceReserveService once the server accepts it.
     */
    private class ReserveCallback implements HttpClient.ResponseCallback
    {
        private int branchId;
        private int deviceId;
        private int reserveTimeout;


        ReserveCallback(int branchId, int deviceId, int reserveTimeout)
        {
            this.branchId = branchId;
            this.deviceId = deviceId;
            this.reserveTimeout = reserveTimeout;
        }


        @Override
        public void onSuccess(String result)
        {
            try
            {
                result = ApiUtils.parseData(result);
            } catch (Exception e)
            {
                LogUtil.e(e.toString());
                result = null;
            }

            loadingDialog.dismiss();

            // Success means parseData returned non-empty data. An exception or empty data shows
            // the failure toast and sends no broadcast.
            if (!TextUtils.isEmpty(result))
            {
                ToastUtils.showToast("预约成功");

                // The service is started only if it is not already running; when it is running,
                // this reservation's extras are not passed to it.
                if (!ProcessUtils.isServiceRunning(context, "cm.hetao.wopao.service.DeviceReserveService"))
                {
                    Intent intent = new Intent(context, DeviceReserveService.class);
                    intent.putExtra("branch_id", branchId);
                    intent.putExtra("device_id", deviceId);
                    intent.putExtra("reserve_timeout", reserveTimeout);
                    startService(intent);
                }

                // Received by this activity's DeviceStateReceiver, which reloads the device list
                // from page 1 so the new status appears.
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.DEVICE_STATE_CHANGE");
            } else
            {
                ToastUtils.showToast("预约失败");
            }
        }


        @Override
        public void onError(Throwable ex, boolean isOnCallback)
        {
            loadingDialog.dismiss();

            ToastUtils.showToast("预约失败");
        }
    }


    private class CancelReserveCallback implements HttpClient.ResponseCallback
    {
        @Override
        public void onSuccess(String result)
        {
            try
            {
                result = ApiUtils.parseData(result);
            } catch (Exception e)
            {
                LogUtil.e(e.toString());
                result = null;
            }

            loadingDialog.dismiss();

            // Success rule is the same as for reservations: non-empty parsed data.
            if (!TextUtils.isEmpty(result))
            {
                ToastUtils.showToast("取消预约成功");

                // The running reservation service is stopped by class, not by device, so a single
                // service instance is assumed.
                if (ProcessUtils.isServiceRunning(context, "cm.hetao.wopao.service.DeviceReserveService"))
                {
                    Intent intent = new Intent(context, DeviceReserveService.class);
                    stopService(intent);
                }

                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.DEVICE_STATE_CHANGE");
            } else
            {
                ToastUtils.showToast("取消预约失败");
            }
        }


        @Override
        public void onError(Throwable ex, boolean isOnCallback)
        {
            loadingDialog.dismiss();

            ToastUtils.showToast("取消预约失败");
        }
    }


    private class JoinQueueCallback implements HttpClient.ResponseCallback
    {
        @Override
        public void onSuccess(String result)
        {
            try
            {
                result = ApiUtils.parseData(result);
            } catch (Exception e)
            {
                LogUtil.e(e.toString());
                result = null;
            }

            loadingDialog.dismiss();

            // Success rule as above. The broadcast reloads the list so the device's inline flag
            // flips for the next click.
            if (!TextUtils.isEmpty(result))
            {
                ToastUtils.showToast("排队成功");

                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.DEVICE_STATE_CHANGE");
            } else
            {
                ToastUtils.showToast("排队失败");
            }
        }


        @Override
        public void onError(Throwable ex, boolean isOnCallback)
        {
            loadingDialog.dismiss();

            ToastUtils.showToast("排队失败");
        }
    }


    private class LeaveQueueCallback implements HttpClient.ResponseCallback
    {
        @Override
        public void onSuccess(String result)
        {
            try
            {
                result = ApiUtils.parseData(result);
            } catch (Exception e)
            {
                LogUtil.e(e.toString());
                result = null;
            }

            loadingDialog.dismiss();

            // Success rule as above. The reload clears the inline flag, so the next click joins
            // the queue again.
            if (!TextUtils.isEmpty(result))
            {
                ToastUtils.showToast("取消排队成功");

                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.DEVICE_STATE_CHANGE");
            } else
            {
                ToastUtils.showToast("取消排队失败");
            }
        }


        @Override
        public void onError(Throwable ex, boolean isOnCallback)
        {
            loadingDialog.dismiss();

            ToastUtils.showToast("取消排队失败");
        }
    }


    private class FinishSportCallback implements HttpClient.ResponseCallback
    {
        private int orderId;

        FinishSportCallback(int orderId)
        {
            this.orderId = orderId;
        }


        @Override
        public void onSuccess(String result)
        {
            try
            {
                result = ApiUtils.parseData(result);
            } catch (Exception e)
            {
                LogUtil.e(e.toString());
                result = null;
            }

            loadingDialog.dismiss();

            if (!TextUtils.isEmpty(result))
            {
                ToastUtils.showToast("结束运动成功");

                // Both device-state and order-state broadcasts go out before the order detail
                // screen opens for the finished order.
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.DEVICE_STATE_CHANGE");
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.ORDER_STATE_CHANGE");

                Intent intent = new Intent(context, OrderDetailActivity.class);
                intent.putExtra("order_id", orderId);
                startActivity(intent);
            } else
            {
                ToastUtils.showToast("结束运动失败");
            }
        }


        @Override
        public void onError(Throwable ex, boolean isOnCallback)
        {
            loadingDialog.dismiss();

            ToastUtils.showToast("结束运动失败");
        }
    }


    /**
     * Receives periodic fixes after start(), shows the distance from the device to the shop, and
     * closes the dialog on the first callback.
     */
    private class ShopLocationListener extends BDAbstractLocationListener
    {
        /**
         * 定位结果回调
         *
         * @param location 百度定位坐标
         */
        @Override
        public void onReceiveLocation(BDLocation location)
        {
            // Every callback, valid or not, closes the dialog that was shown before start().
            loadingDialog.dismiss();

            // 判断是否返回有效值
            if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0)
            {
                // A null location or a 0 latitude or longitude is treated as no usable fix.
                return;
            }

            // 刷新当前设备位置
            double newLatitude = location.getLatitude();
            double newLongitude = location.getLongitude();
            // Unchanged coordinates skip recomputing the distance; the 5000 ms scan span repeats
            // the same fix while the device is still.
            if (newLatitude == currentLatitude && newLongitude == currentLongitude) return;
            currentLatitude = newLatitude;
            currentLongitude = newLongitude;

            // 如果门店数据为空，则无法计算
            if (shopInfo == null) return;

            // 计算并显示设备当前位置与当前门店位置的距离
            String distance = DistanceUtils.getDistanceText(String.valueOf(currentLatitude),
                    String.valueOf(currentLongitude), String.valueOf(shopInfo.getLat()),
                    String.valueOf(shopInfo.getLng()));
            // DistanceUtils receives all four coordinates as strings and returns the text shown in
            // the header.
            distanceText.setText(distance);
        }
    }


    /**
     * Reloads the device list from page 1 when the device-state action arrives. This is the same
     * reset as pull-to-refresh, except that shop details are not requested and the dialog is shown
     * instead of the refresh header.
     */
    private class DeviceStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            loadingDialog.show();

            noDataText.setVisibility(View.GONE);
            // The empty list is installed before requesting page 1 so the callback's addData does
            // not append to stale items.
            deviceList = new ArrayList<>();
            deviceAdapter.setNewData(deviceList);
            refreshLayout.setNoMoreData(false);

            pageIndex = 1;
            requestDeviceList();
        }
    }


    /**
     * One holder is created for each banner page by the CBViewHolderCreator. createView builds its
     * ImageView first, then UpdateUI casts the page's data to the image path string and loads it.
     */
    private class BannerImageHolder implements com.bigkoo.convenientbanner.holder.Holder
    {
        private ImageView imageView;


        @Override
        public void UpdateUI(Context context, int position, Object data)
        {
            loadImage(context, position, (String) data);
        }


        @Override
        public View createView(Context context)
        {
            imageView = new ImageView(context);
            // FIT_CENTER scales the whole photo into the banner without cropping.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            return imageView;
        }


        public void loadImage(final Context context, final int position, String imageUrl)
        {
            // The image path is appended to AppUrls.webBaseUrl, and R.mipmap.def_advertising is
            // passed as the default image for this holder's ImageView.
            HttpClient.getInstance().loadImage(AppUrls.webBaseUrl + imageUrl, R.mipmap.def_advertising, imageView);
        }
    }
}
