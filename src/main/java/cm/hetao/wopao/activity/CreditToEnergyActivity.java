package cm.hetao.wopao.activity;

import android.view.View;

import cm.hetao.wopao.R;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;

import java.util.HashMap;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

/**
 * 积分兑换能量页面
 */
@ContentView(R.layout.activity_credit_to_energy)
public class CreditToEnergyActivity extends BaseActivity {


    private int energy;

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("能量兑换");
    }

    @Override
    protected void loadData() {
        initData2();
    }

    @Event({2131296338, 2131296344})
    private void onClick(View view) {
        switch (view.getId()) {
            case 2:
                exchangeEnergy(energy);
                break;
        }
    }

    /**
     * 兑换能量
     */
    private void exchangeEnergy(int energy) {
        String url = ApiUtils.buildSignedUrl("api/member/point/to/energy/");
        Map<String, String> params = new HashMap<>();
        // The amount is sent as the form field "energy" in decimal text, e.g. 50 becomes "50".
        params.put("energy", String.valueOf(energy));
        HttpClient.getInstance().postMultipart(url, params, null, new EnergyExchangeCallback());
    }

    private class EnergyExchangeCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess2(String result) {

        }

        @Override
        public void onError2(Throwable ex, boolean isOnCallback) {

        }
    }

    private void initData2() {
    }
}
