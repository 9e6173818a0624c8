package cn.jiguang.gp;

import android.webkit.WebView;
import android.widget.Toast;

import cn.jiguang.gp.access.ServiceClient;

/** The methods the web recharge page may call as HostApp.*. */
public class HostJsScope {
	public static void toast(WebView webView, String message) {
		Toast.makeText(webView.getContext(), message, Toast.LENGTH_SHORT).show();
	}

	public static String getDeviceInfo(WebView webView) {
		return ServiceClient.buildUserDeviceInfo(webView.getContext()).toString();
	}
}
