/*
 * Loads one article from the server by the title passed in the intent and shows its HTML in a
 * WebView with JavaScript on. loadData sets the loading state and sends a GET request. The
 * callback reads the content field and sets the loaded, empty or error state.
 */
package cm.hetao.wopao.activity;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import cm.hetao.wopao.R;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 功能：用户协议页
 * 说明：按上页传入的标题加载文章，以HTML显示
 */
@ContentView(R.layout.activity_register_protocol)
public class ProtocolActivity extends BaseActivity {
    /***********界面控件************/
    @ViewInject(R.id.wv_register_protocol)
    private WebView webView;

    /***********界面变量************/
    private String newsTitle;

    @Override
    protected void initData() {
        // Null when the extra is absent; it is still sent as the title query parameter.
        newsTitle = getIntent().getStringExtra("title");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("用户协议");
        initLoadingViews();

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
    }

    @Override
    protected void loadData() {
        setLoadState(0);    //加载中
        loadNewsContent();
    }

    private void loadNewsContent() {
        Map<String, String> params = new HashMap<>();
        params.put("title", newsTitle);
        String url = ApiUtils.buildSignedUrl("api/news/single/");
        HttpClient.getInstance().get(url, params, new NewsContentCallback());
    }

    private class NewsContentCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String response) {
            // newsContent stays null if unwrapping, parsing or a missing content key throws, so
            // those cases end in the empty state, not the error state.
            String data, newsContent = null;
            try {
                data = ApiUtils.parseData(response);
                JSONObject object = new JSONObject(data);
                newsContent = object.getString("content");
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            if (!TextUtils.isEmpty(newsContent)) {
                setLoadState(1);    //加载完成
                //如果图片过大，就把图片调整为手机宽度，高度自适应
                newsContent=newsContent.replace("<img","<img style='max-width:100%;height:auto;'");
                // With a null base URL, relative links in the content are not resolved against any
                // server.
                webView.loadDataWithBaseURL(null, newsContent, "text/html", "utf-8", null);
            } else {
                setLoadState(3);    //无内容
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            setLoadState(2);    //加载出错
        }
    }
}
