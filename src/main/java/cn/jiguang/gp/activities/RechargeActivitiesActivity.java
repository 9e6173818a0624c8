package cn.jiguang.gp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jiguang.gp.access.ServiceClient;

/** The server's page of current recharge offers. */
public class RechargeActivitiesActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.postUrl(ServiceClient.localUrl + "getRechargeActivities",
				ServiceClient.buildUserDeviceInfo(this).toString().getBytes());
	}
}
