/*
 * Drives the body-record screens of member 13800138000 through the UI and checks the results on
 * screen and in the server's record list. Each test opens the list from the sport tab and waits
 * for the seed's newest record. It then opens the add form with the title bar's right button. fill
 * types into the form's six fields in a fixed order before the confirm button is pressed.
 */
package cm.hetao.wopao.sport;

import static cm.hetao.wopao.TestSupport.fetch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.BodyInfoActivity;
import cm.hetao.wopao.activity.BodyInfoAddActivity;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BodyInfoTest extends SportTestBase {

    /**
     * Order that fill and every value row follow: height, weight, fat rate, BMI, systolic,
     * diastolic.
     */
    private static final int[] FIELDS = {R.id.et_height, R.id.et_weight, R.id.et_fat_rate, R.id.et_bmi,
            R.id.et_high_pressure, R.id.et_low_pressure};

    private BodyInfoActivity openBodyInfo() {
        click(openSport("13800138000"), R.id.btn_body_info);
        BodyInfoActivity body = follow(BodyInfoActivity.class);
        // 68kg is the seed's newest weight; waiting for it makes sure the list has loaded before
        // any assertion.
        idleUntil(() -> visibleTexts(body).contains("68kg"));
        return body;
    }

    private BodyInfoAddActivity openAdd(BodyInfoActivity body) {
        click(body, R.id.tv_right);
        return follow(BodyInfoAddActivity.class);
    }

    /**
     * Needs at least six values; anything after the sixth, such as the expected toast at the end
     * of each refused row, is ignored.
     */
    private static void fill(BodyInfoAddActivity add, String... values) {
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) add.findViewById(FIELDS[i])).setText(values[i]);
        }
    }

    @Test
    public void browsesBodyRecordsAndAddsOne() {
        BodyInfoActivity body = openBodyInfo();
        // the newest record is unfolded, the older one folded until tapped
        assertShows(body, "身高", "175cm", "体重", "68kg", "体脂率", "----", "BMI", "----", "血压", "120mmHg,----",
                daysAgo(30, "yyyy-MM-dd"));
        assertFalse(visibleTexts(body).contains("70.5kg"));
        tapText(body, daysAgo(30, "yyyy-MM-dd"));
        assertShows(body, "175cm", "体重", "70.5kg", "体脂率", "22%", "BMI", "23.02", "血压", "125mmHg,82mmHg");

        BodyInfoAddActivity add = openAdd(body);
        // Blank fat rate and BMI are accepted and later shown as ----.
        fill(add, "180", "72.5", "", "", "118", "76");
        click(add, R.id.btn_affirm);
        awaitToast("上传成功");
        assertTrue(add.isFinishing());
        // The list reloads once the form closes; the wait lasts until the new weight appears.
        idleUntil(() -> visibleTexts(body).contains("72.5kg"));
        assertShows(body, daysAgo(0, "yyyy-MM-dd"), "身高", "180cm", "体重", "72.5kg", "体脂率", "----", "BMI", "----",
                "血压", "118mmHg,76mmHg");
    }

    @Test
    public void valuesAreFilteredAndOutOfRangeOnesRefused() throws Exception {
        BodyInfoActivity body = openBodyInfo();
        BodyInfoAddActivity add = openAdd(body);
        // no leading zero; one dot with at most two decimals
        fill(add, "0175", "065.505", "7.2.5", "", "", "");
        assertEquals("175", ((EditText) add.findViewById(R.id.et_height)).getText().toString());
        assertEquals("65.50", ((EditText) add.findViewById(R.id.et_weight)).getText().toString());
        assertEquals("7.25", ((EditText) add.findViewById(R.id.et_fat_rate)).getText().toString());

        // Each row puts one value just past a limit, followed by the toast expected; e.g. height
        // 49 and 251 sit on either side of the 50 to 250 range accepted further down.
        String[][] refused = {
                {"49", "", "", "", "", "", "请输入有效身高"}, {"251", "", "", "", "", "", "请输入有效身高"},
                {"", "9.99", "", "", "", "", "请输入有效体重"}, {"", "200.01", "", "", "", "", "请输入有效体重"},
                {"", "", "2.99", "", "", "", "请输入有效体脂率"}, {"", "", "50.01", "", "", "", "请输入有效体脂率"},
                {"", "", "", "4.99", "", "", "请输入有效BMI"}, {"", "", "", "50.01", "", "", "请输入有效BMI"},
                {"", "", "", "", "49", "", "请输入有效收缩压"}, {"", "", "", "", "251", "", "请输入有效收缩压"},
                {"", "", "", "", "", "19", "请输入有效舒张压"}, {"", "", "", "", "", "181", "请输入有效舒张压"}};
        for (String[] values : refused) {
            fill(add, values);
            // Cleared before each click so the latest toast can only come from this submit.
            ShadowToast.reset();
            click(add, R.id.btn_affirm);
            // The joined row is the failure message, so it names the case that failed.
            assertEquals(String.join(",", values), values[6], ShadowToast.getTextOfLatestToast());
        }
        // Still the seed's two records, so no refused submit reached the server.
        assertEquals(2, fetch("api/member/helath/list/").getJSONArray("data").size());

        // the limits themselves are taken
        fill(add, "50", "10", "3", "5", "50", "20");
        click(add, R.id.btn_affirm);
        awaitToast("上传成功");
        // The accepted form has closed, so a fresh one is opened for the upper limits.
        add = openAdd(body);
        fill(add, "250", "200", "50", "50", "250", "180");
        // Clears the first upload's toast, which would otherwise still be the latest one.
        ShadowToast.reset();
        click(add, R.id.btn_affirm);
        awaitToast("上传成功");
        // Index 0 is the newest record, the one just sent.
        JSONObject newest = fetch("api/member/helath/list/").getJSONArray("data").getJSONObject(0);
        assertEquals("250 200 50 50 250 180", String.join(" ", newest.getString("height"), newest.getString("weight"),
                newest.getString("fat_rate"), newest.getString("BMI"), newest.getString("blood_high"),
                newest.getString("blood_low")));
    }
}
