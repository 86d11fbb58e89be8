/*
 * Shows a web page inside the app: the launching Intent supplies a title and an address, the
 * header shows the title with a back button, and the page loads in an embedded WebView with
 * JavaScript on. Links clicked in the page load in the same view, and the back key steps back
 * through its history before leaving the page.
 */
package cm.hetao.wopao.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import cm.hetao.wopao.R;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_ad_details)
public class AdDetailsActivity extends BaseActivity {

    @ViewInject(R.id.wv_ad_detail)
    private WebView webView;
    private String title;
    private String url;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // Extras are read here because BaseActivity.onCreate runs initData before initView, which
        // needs the title for the header.
        title = intent.getStringExtra("name");
        url = intent.getStringExtra("object");
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void initView() {
        setPageState(stateTitleBack);
        // An empty title falls back to the generic 详情 heading, so the header is never blank for
        // that case.
        setTitleText("".equals(title) ? "详情" : title);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void initListener() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url); // 让点击网页中的超链接时，打开新链接继续显示而不是直接使用系统浏览器
                return true;
            }
        });
    }


    @Override
    protected void loadData() {
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) // 设置返回键可以回退网页
    {
        // This page uses stateTitleBack, so BaseActivity.dispatchKeyEvent lets the back key
        // through to here; once the history is used up, default handling closes the page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
