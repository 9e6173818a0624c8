package cn.jiguang.gp.activities;

import android.net.Uri;
import android.webkit.WebView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ServiceClient;

/** Other pay methods: the server's pay page (otherpayurl) opened with the plan, in YohntlPayActivity's web view. */
public class OtherPayActivity extends YohntlPayActivity {
    @Override
    public void submitOrder(int plantype, int id, String name, String price, int adjust, String adjustedprice) {
        Uri page = Uri.parse(ServiceClient.otherPayUrl).buildUpon().appendQueryParameter("plantype", String.valueOf(plantype))
                .appendQueryParameter("id", String.valueOf(id)).appendQueryParameter("name", name)
                .appendQueryParameter("price", price).appendQueryParameter("adjust", String.valueOf(adjust))
                .appendQueryParameter("adjustedprice", adjustedprice).build();
        ((WebView) findViewById(R.id.vpn_yohntlpay_webview)).loadUrl(page.toString());
    }
}
