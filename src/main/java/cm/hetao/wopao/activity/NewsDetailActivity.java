/*
 * Loads one news article by id from the server and renders its HTML in an in-app WebView. The id
 * and title come from the starting intent. loadData posts to the article path, and
 * NewsDetailCallback writes the returned content into the WebView. Links clicked inside the page
 * open in the same WebView, and the back key steps back through that history before leaving the
 * screen.
 */
package cm.hetao.wopao.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.NewsDetailInfo;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;

import com.alibaba.fastjson.JSON;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_news_detail)
public class NewsDetailActivity extends BaseActivity {

    @ViewInject(R.id.wv_news_detail_content)
    private WebView webView;
    private String title;
    private int newsId = 0;

    @Override
    protected void initData() {
        Intent intent = getIntent();
        title = intent.getStringExtra("name");
        // A missing extra gives 0, so the request path becomes "api/news/0/".
        newsId = intent.getIntExtra("id", 0);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        // Falls back to a generic title when the intent has no name.
        setTitleText(TextUtils.isEmpty(title) ? "详情" : title);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void initListener() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                //点击应用内超链接后在应用内打开
                webView.loadUrl(url);
                // Returning true keeps the navigation in this WebView, building the history that
                // onKeyDown walks back through.
                return true;
            }
        });
    }

    @Override
    protected void loadData() {
        // For id 15 the path is "api/news/15/" before signing.
        String url = String.format("api/news/%s/", newsId);
        String signedUrl = ApiUtils.buildSignedUrl(url);
        HttpClient.getInstance().postMultipart(signedUrl, null, null, new NewsDetailCallback());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private class NewsDetailCallback implements HttpClient.ResponseCallback {
        NewsDetailInfo detail;

        @Override
        public void onSuccess(String response) {
            try {
                String data = ApiUtils.parseData(response);
                detail = JSON.parseObject(data, NewsDetailInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }

            if (detail != null) {
                String content = detail.getContent();
                // 网页图片大小自适应
                content = content.replace("<img", "<img style='max-width:100%;height:auto;'");
                // Example: "<img src=a.jpg>" becomes "<img style='max-width:100%;height:auto;'
                // src=a.jpg>", so images shrink to the screen width and keep their aspect ratio.
                webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
            }
        }

        /**
         * A failed request leaves the WebView empty and shows no message.
         */
        @Override
        public void onError(Throwable ex, boolean isOnCallback) {

        }
    }
}
