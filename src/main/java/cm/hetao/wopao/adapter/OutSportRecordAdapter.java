/*
 * Binds daily outdoor sport records into rows of date, total distance and separate walk, run and
 * ride distances.
 */
package cm.hetao.wopao.adapter;

import android.support.annotation.Nullable;

import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.SportRecordInfo;
import cm.hetao.wopao.util.DateUtils;
import cm.hetao.wopao.util.DistanceUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class OutSportRecordAdapter extends BaseQuickAdapter {

    public OutSportRecordAdapter(int layoutResId, @Nullable List data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        SportRecordInfo sportRecordInfo = (SportRecordInfo) item;
        bindSportRecord(helper, sportRecordInfo);
    }

    protected void bindSportRecord(BaseViewHolder helper, SportRecordInfo item) {
        // Despite the view id, this view shows the record's date.
        helper.setText(R.id.tv_sport_duration, DateUtils.shortMonthDay(item.getDate()));
        // The total is the sum of the three meter counts and is formatted with the same threshold
        // as each part.
        int totalMeters = item.getWalk_meters() + item.getRun_meters() + item.getRide_meters();
        // From 1000 meters up, the value goes through DistanceUtils with a 公里 suffix. Below that,
        // the raw count shows with 米, so 999 prints 999米 and 1000 goes to the formatter.
        if (totalMeters >= 1000) {
            helper.setText(R.id.tv_total_distance, "累计：" + DistanceUtils.formatDistance(totalMeters) + "公里");
        } else {
            helper.setText(R.id.tv_total_distance, "累计：" + String.valueOf(totalMeters) + "米");
        }
        // Each part is classified on its own, so 400 + 400 + 400 gives a total shown in 公里 while
        // every part is shown in 米.
        int walkMeters = item.getWalk_meters();
        if (walkMeters >= 1000) {
            helper.setText(R.id.tv_walk_distance, DistanceUtils.formatDistance(walkMeters) + "公里");
        } else {
            helper.setText(R.id.tv_walk_distance, String.valueOf(walkMeters) + "米");
        }
        int runMeters = item.getRun_meters();
        if (runMeters >= 1000) {
            helper.setText(R.id.tv_run_distance, DistanceUtils.formatDistance(runMeters) + "公里");
        } else {
            helper.setText(R.id.tv_run_distance, String.valueOf(runMeters) + "米");
        }
        int rideMeters = item.getRide_meters();
        if (rideMeters >= 1000) {
            helper.setText(R.id.tv_ride_distance, DistanceUtils.formatDistance(rideMeters) + "公里");
        } else {
            helper.setText(R.id.tv_ride_distance, String.valueOf(rideMeters) + "米");
        }
    }
}
