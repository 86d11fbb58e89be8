/*
 * Covers the energy and credit ledgers reached from the Mine tab. energyLog rebuilds from the API
 * the rows the energy list should show, so the screen is compared with server data rather than
 * fixed text. profile reads one integer field of the member to check balances after each action.
 * openEnergy and openRecharge wait until their lists have loaded. The tests cover buying an energy
 * card, payments that fail and leave energy unchanged, the credit log, exchanging every credit for
 * energy, and the empty screens of a member with no history.
 */
package cm.hetao.wopao.order;

import static cm.hetao.wopao.TestSupport.fetch;
import static cm.hetao.wopao.TestSupport.row;
import static cm.hetao.wopao.TestSupport.text;
import static cm.hetao.wopao.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.CreditActivity;
import cm.hetao.wopao.activity.CreditToEnergyActivity;
import cm.hetao.wopao.activity.EnergyActivity;
import cm.hetao.wopao.activity.MineActivity;
import cm.hetao.wopao.activity.RechargeActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.tsy.sdk.pay.alipay.Alipay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Jobs 6–7: my energy log and buying energy, my credits log and exchanging credits for energy. */
public class LedgerTest extends OrderTestBase {

    /** The rows the energy log should show: the stand-in's log, newest first, as description, MM-dd, signed value. */
    private static List<List<String>> energyLog() {
        List<List<String>> rows = new ArrayList<>();
        JSONArray log = fetch("api/member/energy/log/").getJSONArray("data");
        for (int i = 0; i < log.size(); i++) {
            JSONObject row = log.getJSONObject(i);
            int value = row.getIntValue("value");
            // Characters 5 to 9 of a yyyy-MM-dd timestamp are its MM-dd part. Values from 0 up get
            // a "+" and negatives already carry "-", so 30 becomes "+30能量" and -30 stays "-30能量".
            rows.add(Arrays.asList(row.getString("description"), row.getString("create_time").substring(5, 10),
                    (value < 0 ? "" : "+") + value + "能量"));
        }
        return rows;
    }

    private int profile(String field) {
        // fastjson's getIntValue returns 0 for a missing field, so a misspelt field reads as 0
        // instead of failing.
        return fetch("api/member/profile/").getJSONObject("data").getIntValue(field);
    }

    private EnergyActivity openEnergy(MineActivity mine) {
        click(mine, R.id.ll_energy);
        EnergyActivity energy = follow(EnergyActivity.class);
        RecyclerView log = energy.findViewById(R.id.rv_energy_detail);
        // Waits on the adapter's item count, which rises before rows are laid out.
        idleUntil(() -> log.getAdapter().getItemCount() > 0);
        return energy;
    }

    private RechargeActivity openRecharge(EnergyActivity energy) {
        click(energy, R.id.btn_recharge);
        RechargeActivity recharge = follow(RechargeActivity.class);
        RecyclerView cards = recharge.findViewById(R.id.rv_energy_card_list);
        // Three laid-out children means all three cards are on screen to be read and tapped.
        idleUntil(() -> cards.getChildCount() == 3);
        return recharge;
    }

    @Test
    public void myEnergyLogShowsEachEntry() {
        signIn("13800138000");
        EnergyActivity energy = openEnergy(mine(launchApp()));
        List<List<String>> expected = energyLog();
        // Pins the two newest entries, a 30-energy credit exchange and then a 60-energy recharge,
        // so the test fails on changed data instead of passing by comparing two empty lists.
        assertEquals("积分兑换能量 +30能量|充能 +60能量", expected.get(0).get(0) + " " + expected.get(0).get(2)
                + "|" + expected.get(1).get(0) + " " + expected.get(1).get(2));
        assertEquals(expected, rows(energy.findViewById(R.id.rv_energy_detail)));
        assertTrue(shown(energy, R.id.load_success));
    }

    @Test
    public void buyingACardWithAlipayAddsItsEnergy() {
        signIn("13900139000");
        MineActivity mine = mine(launchApp());
        // This member starts with 100 energy.
        idleUntil(() -> "100".equals(text(mine, R.id.tv_energy)));
        EnergyActivity energy = openEnergy(mine);
        assertEquals(energyLog(), rows(energy.findViewById(R.id.rv_energy_detail)));
        RechargeActivity recharge = openRecharge(energy);
        assertEquals(Arrays.asList(Arrays.asList("10元30分钟"), Arrays.asList("20元65分钟"), Arrays.asList("50元180分钟")),
                rows(recharge.findViewById(R.id.rv_energy_card_list)));

        // Card row 1 is 20元 for 65 minutes.
        click(row(recharge.findViewById(R.id.rv_energy_card_list), 1));
        click(row(recharge.findViewById(R.id.rv_pay_mode), 1)); // 支付宝
        // Only with this approval does the next Alipay payment succeed; anUnpaidCardAddsNoEnergy
        // shows the payment failing without it.
        Alipay.approveNextPayment();
        click(recharge, R.id.btn_pay);
        awaitToast("支付成功");
        assertTrue(dialogShown("支付成功"));
        // The starting 100 plus the card's 65 gives 165.
        assertEquals(165, profile("energy"));
        idleUntil(() -> "165".equals(text(mine, R.id.tv_energy)));

        ((SmartRefreshLayout) energy.findViewById(R.id.rfl_energy_detail)).autoRefresh();
        RecyclerView log = energy.findViewById(R.id.rv_energy_detail);
        // The log now has two rows, newest first, with the +65 purchase on top.
        idleUntil(() -> log.getChildCount() == 2);
        assertEquals(energyLog(), rows(log));
        assertEquals("+65能量", texts(log.getChildAt(0)).get(2));
    }

    @Test
    public void anUnpaidCardAddsNoEnergy() {
        signIn("13900139000");
        RechargeActivity recharge = openRecharge(openEnergy(mine(launchApp())));

        // No approval is given, so the Alipay attempt fails with the payment-code message.
        click(row(recharge.findViewById(R.id.rv_pay_mode), 1)); // 支付宝
        click(recharge, R.id.btn_pay);
        awaitToast("支付失败:支付码支付失败");
        assertTrue(dialogShown("支付失败"));

        // Lets the work left by the failed attempt finish before WeChat is chosen.
        idle();
        click(row(recharge.findViewById(R.id.rv_pay_mode), 0)); // 微信
        click(recharge, R.id.btn_pay);
        awaitToast("未安装微信或微信版本过低");
        // Both failures leave energy at the starting 100.
        assertEquals(100, profile("energy"));
    }

    @Test
    public void myCreditsLog() {
        signIn("13800138000");
        MineActivity mine = mine(launchApp());
        click(mine, R.id.ll_credit);
        CreditActivity credit = follow(CreditActivity.class);
        RecyclerView log = credit.findViewById(R.id.rv_credit);
        // This member has seven credit entries and a balance of 73.
        idleUntil(() -> log.getAdapter().getItemCount() == 7);
        assertEquals("73", text(credit, R.id.tv_total_credit));
        // The -30 exchange at child 2 matches the +30 exchange entry at the top of the energy log.
        assertEquals("+16积分", texts(log.getChildAt(1)).get(2));
        assertEquals("积分兑换能量", texts(log.getChildAt(2)).get(0));
        assertEquals("-30积分", texts(log.getChildAt(2)).get(2));
    }

    @Test
    public void exchangingAllCreditsForEnergy() {
        signIn("13800138000");
        MineActivity mine = mine(launchApp());
        click(mine, R.id.ll_credit_to_energy);
        CreditToEnergyActivity exchange = follow(CreditToEnergyActivity.class);
        assertEquals("能量兑换", text(exchange, R.id.tv_title));
        idleUntil(() -> "73".equals(text(exchange, R.id.tv_point)));

        click(exchange, R.id.btn_exchange_energy); // 还没选：服务器拒绝
        awaitToast("请选择兑换的积分");
        // The refused request leaves all 73 credits in place.
        assertEquals(73, profile("point"));

        click(exchange, R.id.btn_exchange_all);
        click(exchange, R.id.btn_exchange_energy);
        awaitToast("兑换成功");
        idleUntil(() -> "0".equals(text(exchange, R.id.tv_point)));
        // The log entries below show the 73 credits becoming 73 energy; 163 is the new balance
        // that includes them.
        assertEquals(163, profile("energy"));
        idleUntil(() -> "0".equals(text(mine, R.id.tv_point)) && "163".equals(text(mine, R.id.tv_energy)));

        click(mine, R.id.ll_credit);
        RecyclerView credits = follow(CreditActivity.class).findViewById(R.id.rv_credit);
        // The new -73 entry is expected at child 1 of the credit list, while the matching +73
        // entry is child 0 of the energy list.
        idleUntil(() -> credits.getChildCount() > 1);
        assertEquals(Arrays.asList("积分兑换能量", "-73积分"), Arrays.asList(texts(credits.getChildAt(1)).get(0),
                texts(credits.getChildAt(1)).get(2)));
        EnergyActivity energy = openEnergy(mine);
        assertEquals(Arrays.asList("积分兑换能量", "+73能量"), Arrays.asList(
                texts(((RecyclerView) energy.findViewById(R.id.rv_energy_detail)).getChildAt(0)).get(0),
                texts(((RecyclerView) energy.findViewById(R.id.rv_energy_detail)).getChildAt(0)).get(2)));
    }

    @Test
    public void emptyEnergyAndCreditLogsShowTheirEmptyStates() {
        signIn("13700137000");
        MineActivity mine = mine(launchApp());
        click(mine, R.id.ll_energy);
        EnergyActivity energy = follow(EnergyActivity.class);
        // A member with no history gets load_empty on the energy screen and ll_no_data on the
        // credit screen, with a total of 0.
        idleUntil(() -> shown(energy, R.id.load_empty));

        click(mine, R.id.ll_credit);
        CreditActivity credit = follow(CreditActivity.class);
        idleUntil(() -> shown(credit, R.id.ll_no_data));
        assertEquals("0", text(credit, R.id.tv_total_credit));
    }
}
