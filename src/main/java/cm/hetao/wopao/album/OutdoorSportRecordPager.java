/*
 * Lists a member's outdoor sport records for the given sport type page by page, under a header
 * showing the total distance and an empty-state message. initViews builds the list and header
 * before onInit wires refresh and load-more. Refresh, load-more and onRelease all call
 * loadRecords, whose SportRecordCallback updates the total, appends rows and closes the gesture.
 * pageNumber is shared: raised before a load-more request and stepped back when that page is empty
 * or fails.
 */
package cm.hetao.wopao.album;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.adapter.OutSportRecordAdapter;
import cm.hetao.wopao.entity.SportRecordInfo;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.RecyclerViewUtils;
import cm.hetao.wopao.util.DistanceUtils;

import com.alibaba.fastjson.JSON;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OutdoorSportRecordPager extends SportRecordPager {
    private int pageNumber=1;
    private List<SportRecordInfo> records;
    private OutSportRecordAdapter recordAdapter;
    private TextView totalSportText;
    private TextView totalUnitText;
    private LinearLayout noDataLayout;
    /**
     * Total distance in meters, read from the top-level total_meters key of the raw response
     * rather than from its data section.
     */
    private int totalMeters;

    public OutdoorSportRecordPager(Context activity, String sportType){
        super(activity, sportType);
    }

    @Override
    public void initViews() {
        super.initViews();
        RecyclerViewUtils.setupLinearLayout(recyclerView);
        records=new ArrayList<>();
        recordAdapter=new OutSportRecordAdapter(R.layout.item_outdoor_sport_record, records);
        recyclerView.setAdapter(recordAdapter);
        setupHeader();
    }

    private void setupHeader() {
        // The header is handed to the adapter and counts as one of its items; onRelease relies on
        // that when it treats a count of 1 as an empty list.
        final View view = LayoutInflater.from(activity).inflate(R.layout.sport_record_header, null);
        totalSportText=view.findViewById(R.id.tv_total_sport);
        totalUnitText=view.findViewById(R.id.tv_total_sport_unit);
        noDataLayout=view.findViewById(R.id.ll_no_data);
        TextView noDataText = view.findViewById(R.id.tv_no_data);

        totalUnitText.setText("公里");
        noDataLayout.setVisibility(View.GONE);
        noDataText.setText("暂无户外运动数据");

        recordAdapter.addHeaderView(view);
        // The no-data block is stretched to the inherited listHeight so the empty message fills
        // the list area below the header.
        ViewGroup.LayoutParams layoutParams = noDataLayout.getLayoutParams();
        layoutParams.height = listHeight;
        noDataLayout.setLayoutParams(layoutParams);
    }

    @Override
    public void onInit() {
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                noDataLayout.setVisibility(View.GONE);
                // The adapter's rows are replaced with a fresh empty list before page 1 is
                // requested, so no old rows stay on screen.
                records=new ArrayList<>();
                recordAdapter.setNewData(records);
                OutdoorSportRecordPager.this.refreshLayout.setNoMoreData(false);
                pageNumber=1;
                loadRecords();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                pageNumber++;
                loadRecords();
            }
        });
    }

    @Override
    public void onRelease() {
        // A count of 1 means only the header is present, so the first load runs with the loading
        // dialog shown and the no-more-data flag cleared.
        if (recordAdapter.getItemCount()==1) {
            loadingDialog.show();
            noDataLayout.setVisibility(View.GONE);
            refreshLayout.setNoMoreData(false);
            loadRecords();
        }
    }

    // 请求运动记录列表
    private void loadRecords() {
        String url=ApiUtils.buildSignedUrl(String.format("api/member/sport/%s/list/", sportType));
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(pageNumber));
        HttpClient.getInstance().postMultipart(url, params, null, new SportRecordCallback());
    }

    private class SportRecordCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess(String content) {
            // Reset first, so a body whose rows fail to parse counts as a failure and neither the
            // previous page's rows nor its total are shown again.
            records=null;
            try {
                String dataJson=ApiUtils.parseData(content);
                records= JSON.parseArray(dataJson, SportRecordInfo.class);

                JSONObject json=new JSONObject(content);
                totalMeters=json.getInt("total_meters");
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadingDialog.dismiss();
            noDataLayout.setVisibility(View.GONE);
            if (records!=null) {
                // Totals of 1000 meters or more go through DistanceUtils.formatDistance with the
                // kilometer unit; smaller ones show raw meters, e.g. 800 shows "800" with the
                // meter unit.
                if (totalMeters>=1000) {
                    totalSportText.setText(DistanceUtils.formatDistance(totalMeters));
                    totalUnitText.setText("公里");
                } else {
                    totalSportText.setText(String.valueOf(totalMeters));
                    totalUnitText.setText("米");
                }
            }

            if (records!=null&&records.size()>0) {
                recordAdapter.addData(records);
                if (pageNumber>1) {
                    refreshLayout.finishLoadMore(true);
                } else {
                    refreshLayout.finishRefresh(true);
                }
            } else {
                if (pageNumber>1) {
                    if (records==null) {
                        refreshLayout.finishLoadMore(false);
                    } else {
                        // finishLoadMore(0, true, true) ends load-more at once as a success and
                        // marks that no more data exists; pageNumber then steps back, e.g. from 4
                        // to 3.
                        refreshLayout.finishLoadMore(0, true, true);
                    }
                    pageNumber--;
                } else {
                    if (records==null) {
                        refreshLayout.finishRefresh(false);
                    } else {
                        // An empty first page shows the no-data block and also sets no-more-data,
                        // so load-more stays off until the next refresh clears it.
                        noDataLayout.setVisibility(View.VISIBLE);
                        refreshLayout.finishRefresh(true);
                        refreshLayout.setNoMoreData(true);
                    }
                }
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // The dialog and empty block are cleared on errors too, so a failed load leaves
            // neither the spinner nor an empty message behind.
            loadingDialog.dismiss();
            noDataLayout.setVisibility(View.GONE);
            if (pageNumber>1) {
                refreshLayout.finishLoadMore(false);
                pageNumber--;
            } else {
                refreshLayout.finishRefresh(false);
            }
        }
    }

}
