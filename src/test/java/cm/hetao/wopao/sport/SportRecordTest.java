/*
 * Opens the sport history from the sport tab and checks both tabs: the overall total, each day's
 * total and rows, and the empty message for a member without workouts.
 */
package cm.hetao.wopao.sport;

import android.view.ViewGroup;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.SportRecordActivity;

import org.junit.Test;

public class SportRecordTest extends SportTestBase {

    private SportRecordActivity openRecords(String mobile) {
        click(openSport(mobile), R.id.btn_sport_record);
        return follow(SportRecordActivity.class);
    }

    private void showIndoorTab(SportRecordActivity records) {
        // The second tab child is the indoor history.
        click(((ViewGroup) records.findViewById(R.id.tl_sport_record_indicate)).getChildAt(1));
    }

    @Test
    public void showsOutdoorAndIndoorHistoryWithTheirTotals() {
        SportRecordActivity records = openRecords("13800138000");
        idleUntil(() -> visibleTexts(records).contains("累计：3公里"));
        // The day two days back totals 3 km: 1.5 km walking, 1.5 km running and 0 m riding.
        assertShows(records, "累计：", "15", "公里", daysAgo(2, "MM-dd"), "累计：3公里",
                "1.5公里", "快走", "1.5公里", "跑步", "0米", "骑行", daysAgo(5, "MM-dd"), "累计：7公里");

        showIndoorTab(records);
        idleUntil(() -> visibleTexts(records).contains("1号跑步机"));
        assertShows(records, "累计：", "35", "分钟", daysAgo(2, "MM-dd"), "累计：35分钟", "1号跑步机", "35分钟");
    }

    @Test
    public void withoutWorkoutsBothTabsSayThereIsNoData() {
        // 13700137000 has no workouts in the seed.
        SportRecordActivity records = openRecords("13700137000");
        idleUntil(() -> visibleTexts(records).contains("暂无户外运动数据"));
        showIndoorTab(records);
        idleUntil(() -> visibleTexts(records).contains("暂无室内运动数据"));
        assertShows(records, "累计：", "0", "分钟", "暂无室内运动数据");
    }
}
