package cn.jiguang.gp.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ServiceClient;

/** UnionPay: the server's pay page (unionpayurl) opened with the price and the discount text. */
public class UnionPayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yohntl_pay);
        WebView webView = (WebView) findViewById(R.id.vpn_yohntlpay_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        Uri page = Uri.parse(ServiceClient.unionPayUrl).buildUpon()
                .appendQueryParameter("price", getIntent().getStringExtra("price"))
                .appendQueryParameter("discount", getIntent().getStringExtra("discount")).build();
        webView.loadUrl(page.toString());
    }
}
