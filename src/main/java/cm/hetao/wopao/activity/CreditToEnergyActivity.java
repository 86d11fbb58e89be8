/*
 * Shows the member's points from the profile endpoint and posts an energy exchange request. The
 * "exchange all" button only copies the loaded points into energy, and the exchange button sends
 * whatever energy holds at that moment. After every successful exchange response the points are
 * loaded again, and an accepted exchange also broadcasts a profile change.
 */
package cm.hetao.wopao.activity;

import android.view.View;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.MemberInfo;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.util.ToastUtils;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 积分兑换能量页面
 */
@ContentView(R.layout.activity_credit_to_energy)
public class CreditToEnergyActivity extends BaseActivity {

    @ViewInject(R.id.tv_point)
    private TextView pointView;

    private int point;
    /**
     * Amount sent by the exchange button; only the "exchange all" button sets it, so it is 0 until
     * that button is pressed and then holds the point value from that moment.
     */
    private int energy;

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("能量兑换");
    }

    @Override
    protected void loadData() {
        loadPoint();
    }

    @Event({R.id.btn_exchange_all, R.id.btn_exchange_energy})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_exchange_all:
                // No request is made here; the amount is sent only when the exchange button is
                // pressed.
                energy = point;
                break;
            case R.id.btn_exchange_energy:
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
        params.put("energy", String.valueOf(energy));
        HttpClient.getInstance().postMultipart(url, params, null, new EnergyExchangeCallback());
    }

    private class EnergyExchangeCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess(String result) {
            // Server errors are toasted by parseData.
            if (ApiUtils.parseData(result) != null) {
                ToastUtils.showToast("兑换成功");
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.PERSON_INFO_CHANGE");
            }
            // Points are reloaded whether or not the server accepted the exchange, so the shown
            // balance follows the server's value.
            loadPoint();
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            ToastUtils.showToast("兑换失败，请重试");
        }
    }

    // 加载积分
    private void loadPoint() {
        String url = ApiUtils.buildSignedUrl("api/member/profile/");
        HttpClient.getInstance().get(url, null, new PointCallback());
    }

    private class PointCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess(String result) {
            // The shown value changes only when a profile object is parsed; otherwise the previous
            // points stay on screen.
            MemberInfo info = JSON.parseObject(ApiUtils.parseData(result), MemberInfo.class);
            if (info != null) {
                point = info.getPoint();
                pointView.setText(String.valueOf(point));
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
        }
    }
}
