/*
 * Shows indoor sport records for one sport type, page by page, under a header that shows total
 * minutes and holds a no-data panel. Each daily record from the server is flattened into a heading
 * section with its date and duration, followed by one section per detail entry, and these sections
 * are appended to a sectioned adapter. Pull-to-refresh starts a fresh list at page 1, and
 * load-more increments page. Both then call loadRecords, whose IndoorRecordCallback fills the list
 * and ends the refresh or load. A failed or empty load-more rolls page back, so the next attempt
 * asks for the same page again.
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
import cm.hetao.wopao.adapter.IndoorSportRecordAdapter;
import cm.hetao.wopao.entity.IndoorRecordDetailInfo;
import cm.hetao.wopao.entity.IndoorRecordInfo;
import cm.hetao.wopao.entity.IndoorRecordSection;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.RecyclerViewUtils;

import com.alibaba.fastjson.JSON;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class IndoorSportRecordPager extends SportRecordPager {

    /**
     * The superclass constructor calls initViews and onInit before this initializer runs, so page
     * becomes 1 only after them. The fields set in initViews have no initializers, which is why
     * they keep their values; giving them one would wipe them.
     */
    private int page = 1;
    private int totalMinutes;
    private TextView totalMinutesView;
    private TextView totalUnitView;
    private LinearLayout noDataLayout;
    private IndoorSportRecordAdapter adapter;
    private List<IndoorRecordSection> sections;

    public IndoorSportRecordPager(Context context, String sportType) {
        super(context, sportType);
    }

    @Override
    public void initViews() {
        // Must run first: the superclass inflates the layout, assigns recyclerView and computes
        // listHeight, which setupHeader uses.
        super.initViews();
        RecyclerViewUtils.setupLinearLayout(recyclerView);
        sections = new ArrayList<>();
        // The adapter starts on the same list object that sections refers to here.
        adapter = new IndoorSportRecordAdapter(R.layout.item_indoor_sport_content, R.layout.item_indoor_sport_head, sections);
        recyclerView.setAdapter(adapter);
        setupHeader();
    }

    private void setupHeader() {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.sport_record_header, null);
        totalMinutesView = itemView.findViewById(R.id.tv_total_sport);
        totalUnitView = itemView.findViewById(R.id.tv_total_sport_unit);
        noDataLayout = itemView.findViewById(R.id.ll_no_data);
        TextView noDataView = itemView.findViewById(R.id.tv_no_data);
        totalUnitView.setText("分钟");
        noDataLayout.setVisibility(View.GONE);
        noDataView.setText("暂无室内运动数据");
        // The header counts as an adapter item, so an item count of 1 means that no records are
        // loaded.
        adapter.addHeaderView(itemView);
        ViewGroup.LayoutParams layoutParams = noDataLayout.getLayoutParams();
        // The no-data panel is stretched to listHeight so it fills the space left under the header
        // and card.
        layoutParams.height = listHeight;
        noDataLayout.setLayoutParams(layoutParams);
    }

    @Override
    public void onInit() {
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                noDataLayout.setVisibility(View.GONE);
                // The adapter gets a new empty list instead of having its old one cleared, so page
                // 1 starts from nothing.
                sections = new ArrayList<>();
                adapter.setNewData(sections);
                // Re-enables load-more after an earlier empty page marked the list as finished.
                IndoorSportRecordPager.this.refreshLayout.setNoMoreData(false);
                page = 1;
                loadRecords();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Incremented before the request; the callback decrements it again if this page
                // brings nothing.
                page++;
                loadRecords();
            }
        });
    }

    @Override
    public void onRelease() {
        // Only the header is present, so nothing has been loaded yet
        if (adapter.getItemCount() == 1) {
            // The dialog is dismissed by the callback on both success and error.
            loadingDialog.show();
            noDataLayout.setVisibility(View.GONE);
            refreshLayout.setNoMoreData(false);
            loadRecords();
        }
    }

    private class IndoorRecordCallback implements HttpClient.ResponseCallback {

        /**
         * Set once for each request, since each load creates a new callback; it stays null when
         * parsing fails.
         */
        private List<IndoorRecordInfo> records;

        @Override
        public void onSuccess(String result) {
            try {
                // If parseData or parseArray throws, records stays null; if only reading
                // total_minutes throws, records is kept and totalMinutes keeps its previous value.
                String data = ApiUtils.parseData(result);
                records = JSON.parseArray(data, IndoorRecordInfo.class);
                JSONObject resultObject = new JSONObject(result);
                totalMinutes = resultObject.getInt("total_minutes");
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadingDialog.dismiss();
            noDataLayout.setVisibility(View.GONE);
            if (records != null) {
                // total_minutes holds seconds like the records' durations, which
                // IndoorSportRecordAdapter rounds up to whole minutes the same way: 125 gives 3,
                // 120 gives 2, 0 gives 0.
                int roundedMinutes = totalMinutes % 60 > 0 ? totalMinutes / 60 + 1 : totalMinutes / 60;
                totalMinutesView.setText(String.valueOf(roundedMinutes));
            }
            // Four outcomes: records found are appended; on a later page, a parse failure fails
            // the load while an empty list ends loading with no more data; on page 1, a failure
            // fails the refresh while an empty list shows the no-data panel.
            if (records != null && records.size() > 0) {
                // A new list for each batch, which addData appends after the sections already in
                // the adapter.
                sections = new ArrayList<>();
                for (IndoorRecordInfo record : records) {
                    IndoorRecordSection section = new IndoorRecordSection(true, record.getDate(), record.getDuration());
                    sections.add(section);
                    for (IndoorRecordDetailInfo detail : record.getDetails()) {
                        IndoorRecordSection detailSection = new IndoorRecordSection(detail);
                        sections.add(detailSection);
                    }
                }
                adapter.addData(sections);
                if (page > 1) refreshLayout.finishLoadMore(true);
                else refreshLayout.finishRefresh(true);
            } else if (page > 1) {
                if (records == null) refreshLayout.finishLoadMore(false);
                else refreshLayout.finishLoadMore(0, true, true);
                // Restores page so a later load-more asks for this page again.
                page--;
            } else {
                if (records == null) {
                    refreshLayout.finishRefresh(false);
                } else {
                    noDataLayout.setVisibility(View.VISIBLE);
                    refreshLayout.finishRefresh(true);
                    // Page 1 was empty, so load-more is disabled until the next refresh.
                    refreshLayout.setNoMoreData(true);
                }
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            loadingDialog.dismiss();
            noDataLayout.setVisibility(View.GONE);
            // Network errors follow the same split as parse failures: a later page fails its load
            // and rolls page back, while page 1 fails the refresh.
            if (page > 1) {
                refreshLayout.finishLoadMore(false);
                page--;
            } else {
                refreshLayout.finishRefresh(false);
            }
        }
    }

    private void loadRecords() {
        // The sport type given to the constructor fills the path, so each pager lists one type
        // only.
        String url = ApiUtils.buildSignedUrl(String.format("api/member/sport/%s/list/", sportType));
        Map<String, String> param = new HashMap<>();
        param.put("page", String.valueOf(page));
        HttpClient.getInstance().postMultipart(url, param, null, new IndoorRecordCallback());
    }

}
