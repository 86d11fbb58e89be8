/*
 * Receives callbacks from the WeChat open SDK and forwards payment results to WechatPayManager.
 * Both the launching intent and any later one are handed to the API held by the manager, which
 * then calls onReq or onResp. onResp passes a pay response's error code to the manager and closes
 * the screen. Without a manager instance, onCreate finishes at once and later intents are ignored.
 */
package cm.hetao.wopao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cm.hetao.wopao.R;
import cm.hetao.wopao.util.WechatPayManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.xutils.common.util.LogUtil;

//接收微信支付结果回调
public class WXPayCallbackActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxpay_call_back);
        if (WechatPayManager.getInstance() != null) {
            WechatPayManager.getInstance().getApi().handleIntent(getIntent(), this);
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent returning the newest callback intent instead of the launching
        // one.
        setIntent(intent);
        if (WechatPayManager.getInstance() != null) {
            WechatPayManager.getInstance().getApi().handleIntent(intent, this);
        }
    }

    /**
     * 请求的回调
     */
    @Override
    public void onReq(BaseReq req) {
    }

    /**
     * 响应的结果回调
     */
    @Override
    public void onResp(BaseResp resp) {
        // 类型5为支付结果
        if (resp.getType() == 5) {
            if (WechatPayManager.getInstance() != null) {
                if (resp.errStr != null) {
                    LogUtil.e("wxpay :errstr=" + resp.errStr);
                }
                // The screen closes only here, after a pay response reached an existing manager;
                // other response types leave it open.
                WechatPayManager.getInstance().onPayResult(resp.errCode);
                finish();
            }
        }

    }
}
