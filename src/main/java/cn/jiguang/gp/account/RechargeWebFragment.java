/*
 * Shows a server-rendered recharge page in a WebView that has JavaScript enabled and a HostJsScope
 * bridge named "HostApp". The request body is the user's device info, sent as a POST. When no
 * session id is stored, or after any load error, the page is hidden and a tappable hint that
 * retries the load is shown instead. SSL errors are settled by a separate OkHttp POST to the
 * failing URL, which proceeds only when HttpsClientFactory reports the same certificate was
 * served. A static instance field points to the live fragment between view creation and
 * destruction.
 */
package cn.jiguang.gp.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import cn.jiguang.gp.HostJsScope;
import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.core.HttpsClientFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class RechargeWebFragment extends Fragment {

	/**
	 * Set in onCreateView and cleared in onDestroyView only if it still refers to this fragment,
	 * so a newer fragment's reference is not wiped.
	 */
	public static RechargeWebFragment instance = null;
	private WebView webView = null;
	private TextView errorHint = null;
	/**
	 * Set by onReceivedError and cleared only by tapping the hint. It stops onPageFinished from
	 * revealing the view after a failure, including for the blank page loaded in its place.
	 */
	private boolean loadFailed = false;

	private void setupWebView(View view) {
		webView = (WebView) view.findViewById(R.id.recharge_webview);
		WebSettings webSettings = webView.getSettings();
		// Caching is off, so each load goes to the server.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);

		webView.setWebChromeClient(new cn.pedant.SafeWebViewBridge.InjectedChromeClient("HostApp", HostJsScope.class));
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (view.getVisibility() == View.GONE && !loadFailed) {
					view.setVisibility(View.VISIBLE);
					errorHint.setVisibility(View.GONE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				loadFailed = true;
				// A blank page replaces the WebView's own error page. Its finish callback sees
				// loadFailed set and leaves the view hidden.
				String data = "<!DOCTYPE html>\n" + "<html>\n" + "<head>\n" + "</head>\n"
						+ "<body>\n" + "</body>\n" + "</html>\n";
				view.loadData(data, "text/html; charset=UTF-8", null);
				webView.setVisibility(View.GONE);
				errorHint.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				handleSslError(handler, error);
			}
		});
		reloadRecharge();
	}

	// proceeds only if the failing resource can be reached with the app's own HTTP client, which
	// is served the same certificate
	private void handleSslError(final SslErrorHandler handler, final SslError error) {
		OkHttpClient.Builder client = null;
		try {
			HttpsClientFactory certHelper = new HttpsClientFactory();
			client = certHelper.createClientBuilder(getActivity());
		} catch (Exception e) {
			// If the factory throws, a default builder is used instead.
			client = new OkHttpClient.Builder();
		}

		String parameter = ServiceClient.buildUserDeviceInfo(getActivity()).toString();
		RequestBody requestBody = RequestBody.create(
				MediaType.parse("text/plain; charset=utf-8"), parameter);
		Request request = new Request.Builder().url(error.getUrl())
				.post(requestBody).build();
		client.build().newCall(request).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response response) {
				// The response is closed before the certificate check, so it is released whichever
				// way the check goes.
				response.close();
				if (HttpsClientFactory.servedSameCertificate(response, error))
					handler.proceed();
				else
					handler.cancel();
			}

			@Override
			public void onFailure(Call call, IOException e) {
				// A network failure cancels the load.
				handler.cancel();
			}
		});
	}

	public void reloadRecharge() {
		SharedPreferences sp = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
		String session_id = sp.getString("session_id", "");
		// Without a stored session_id the hint is shown and no request is made.
		if (!"".equals(session_id)) {
			webView.setVisibility(View.VISIBLE);
			errorHint.setVisibility(View.GONE);
			String url = ServiceClient.localUrl + "getRechargeList";
			String parameterJson = ServiceClient.buildUserDeviceInfo(getActivity()).toString();
			try {
				// The UTF-8 bytes of the JSON device info become the POST body.
				webView.postUrl(url, parameterJson.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
			}
		} else {
			webView.setVisibility(View.GONE);
			errorHint.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.rechargeweb_layout, null);
		errorHint = (TextView) view.findViewById(R.id.vpnrecharge_web_error_hint);
		Drawable[] drawables = errorHint.getCompoundDrawables();
		int loadingDimen = (int) getResources().getDimension(R.dimen.vpn_update_icon);
		// Index 1 of getCompoundDrawables is the top drawable. It is sized to a vpn_update_icon
		// square and set back as the only compound drawable.
		drawables[1].setBounds(0, 0, loadingDimen, loadingDimen);
		errorHint.setCompoundDrawables(null, drawables[1], null, null);
		errorHint.setCompoundDrawablePadding(40);
		errorHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing loadFailed lets the next onPageFinished reveal the page again.
				loadFailed = false;
				reloadRecharge();
			}
		});
		// The instance is published before setupWebView starts the first load.
		instance = this;
		setupWebView(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (instance == this)
			instance = null;
		if (webView != null) {
			// Child views are removed before destroy, any error from destroy is ignored, and the
			// field is nulled so later checks see no WebView.
			webView.removeAllViews();
			try {
				webView.destroy();
			} catch (Throwable ex) {
			}
			webView = null;
		}
	}
}
