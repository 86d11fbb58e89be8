package cm.hetao.wopao.order;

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

import java.util.Arrays;

import org.junit.Test;

/** Jobs 6–7: my energy log and the recharge screen, my credits log and the credit-to-energy screen. */
public class LedgerTest extends OrderTestBase {

    @Test
    public void myEnergyLogAndTheRechargeScreen() {
        signIn("13800138000");
        MineActivity mine = mine(launchApp());
        click(mine, R.id.ll_energy);
        EnergyActivity energy = follow(EnergyActivity.class);
        RecyclerView log = energy.findViewById(R.id.rv_energy_detail);
        idleUntil(() -> log.getAdapter().getItemCount() == 2);
        assertTrue(shown(energy, R.id.load_success));

        click(energy, R.id.btn_recharge);
        RechargeActivity recharge = follow(RechargeActivity.class);
        awaitToast("未获取到捐赠选项，请退出页面重试!");
        assertEquals(Arrays.asList(Arrays.asList("微信"), Arrays.asList("支付宝")),
                rows(recharge.findViewById(R.id.rv_pay_mode)));
    }

    @Test
    public void myCreditsLogAndTheCreditToEnergyScreen() {
        signIn("13800138000");
        MineActivity mine = mine(launchApp());
        click(mine, R.id.ll_credit);
        CreditActivity credit = follow(CreditActivity.class);
        RecyclerView log = credit.findViewById(R.id.rv_credit);
        idleUntil(() -> log.getAdapter().getItemCount() == 7);
        assertEquals("73", text(credit, R.id.tv_total_credit));
        assertEquals("+16积分", texts(log.getChildAt(1)).get(2));
        assertEquals("积分兑换能量", texts(log.getChildAt(2)).get(0));
        assertEquals("-30积分", texts(log.getChildAt(2)).get(2));

        click(mine, R.id.ll_credit_to_energy);
        CreditToEnergyActivity exchange = follow(CreditToEnergyActivity.class);
        assertEquals("能量兑换", text(exchange, R.id.tv_title));
    }

    @Test
    public void emptyEnergyAndCreditLogsShowTheirEmptyStates() {
        signIn("13700137000");
        MineActivity mine = mine(launchApp());
        click(mine, R.id.ll_energy);
        EnergyActivity energy = follow(EnergyActivity.class);
        idleUntil(() -> shown(energy, R.id.load_empty));

        click(mine, R.id.ll_credit);
        CreditActivity credit = follow(CreditActivity.class);
        idleUntil(() -> shown(credit, R.id.ll_no_data));
        assertEquals("0", text(credit, R.id.tv_total_credit));
    }
}
