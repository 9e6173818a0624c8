package cn.jiguang.gp.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ErrorReporter;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.views.DialogFactory;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class YohntlPayActivity extends Activity {
    private final String TAG = "YohntlPayActivity";

    private WebView webView;
    private Intent intent;
    private Dialog loadingDialog;

    /**
     * Sets up the WebView in the layout; onCreate calls it after setContentView.
     */
    public void initWebView(){
        webView = findViewById(R.id.vpn_yohntlpay_webview);
        WebSettings settings = webView.getSettings();
        // setMixedContentMode exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            //5.0+
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // JavaScript is on, file access is off, and there is no cache, so each load goes to the
        // network.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // 获取焦点
        webView.requestFocus();

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other URL returns false and the WebView loads it itself. The pay link
                // returns true, so the WebView does not load the weixin scheme.
                boolean result = false;
                //如果是支付页面通知系统启动weichat支付
                if(url.startsWith("weixin://wap/pay?")){
                    if(loadingDialog !=null){
                        loadingDialog.dismiss();
                        loadingDialog=null;
                    }

                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // the payment app is not installed: the order is not paid
                        Toast.makeText(YohntlPayActivity.this, ServiceClient.payFailedText, Toast.LENGTH_SHORT).show();
                    }
                    // The screen closes whether or not the payment app started.
                    finish();
                    result = true;
                    return result;
                }
                return result;
            }

        });
    }

    /**
     * 用户提交支付订单
     * @param plantype
     * @param id
     * @param name
     * @param price
     * @param adjust
     * @param adjustedprice
     */
    public void submitOrder(int plantype, int id, String name, String price, int adjust, String adjustedprice){
        // The dialog exists only when the session is not valid; without it, the 10 s timeout and
        // the dismiss calls do nothing.
        if (!ServiceClient.getSessionValid()) {
            loadingDialog = DialogFactory.createLoadingDialog(this, R.string.vpn_loading);
        }
        // orderEndpoint is the one part of the URL a subclass can swap.
        String url = ServiceClient.localUrl + orderEndpoint();

        com.loopj.android.http.AsyncHttpClient httpClient = null;
        if (ServiceClient.isSslEnabled()) {
            // Uses ServiceClient's scheme registry when SSL is enabled.
            httpClient = new com.loopj.android.http.AsyncHttpClient(ServiceClient.getSchemeRegistry(this));
        } else {
            httpClient = new com.loopj.android.http.AsyncHttpClient();
        }

        // Connect and response timeouts are 10000 ms, and failed requests are retried up to 2
        // times with 5000 ms between tries.
        httpClient.setTimeout(10000);
        httpClient.setConnectTimeout(10000);
        httpClient.setResponseTimeout(10000);
        httpClient.setMaxRetriesAndTimeout(2, 5000);

        JSONObject userdeviceinfo = ServiceClient.buildUserDeviceInfo(this);

        StringEntity stringentity=null;
        try {
            // Body shape: {"order": {plantype, id, name, price, adjust, adjustedprice},
            // "userdeviceinfo": {...}}.
            JSONObject params = new JSONObject();
            JSONObject orderJson = new JSONObject();
            orderJson.put("plantype",plantype);
            orderJson.put("id", id);
            orderJson.put("name", name);
            orderJson.put("price", price);
            orderJson.put("adjust", adjust);
            orderJson.put("adjustedprice", adjustedprice);
            params.put("order", orderJson);

            params.put("userdeviceinfo", userdeviceinfo);
            stringentity = new StringEntity(params.toString(),"UTF-8");
        } catch (Exception e) {
            // A failure building the body is reported with code 153.
            ErrorReporter.reportError(this, 153);
        }

        httpClient.post(this, url, stringentity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {

            public void onStart() {
                super.onStart();
            }

            // Each failure overload, for a string, array or object error body, dismisses the
            // dialog and closes the screen.
            public void onFailure(int statusCode, Header[] headers, String responseBody,
                          Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                if(loadingDialog != null){
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                          JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                finish();
            }

            public void onFailure(int statusCode, Header[] headers,
                          Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                          JSONObject response) {
                //成功请求到数据
                if (statusCode == 200) {
                    if (response.optBoolean("result")) {
                        String payurl=response.optString("payurl");
                        if(payurl != null){
                             // A literal '+' is percent-encoded so the page does not read it as a
                             // space.
                             payurl = payurl.replace("+", "%2B");
                        }

                        // The dialog stays up while the page loads, until the pay link or the
                        // timeout clears it.
                        webView.loadUrl(payurl);
                    }
                }else { //失败，请求不到数据
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                }
            }

            @Override
            public void onUserException(Throwable error) {
                // Same cleanup as the failure callbacks.
                super.onUserException(error);
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                finish();
            }
        });
    }

    /** The server endpoint that creates this channel's order. */
    protected String orderEndpoint() {
        return "createYohntlOrder";
    }

    /**
     * 返回按钮
     */
    @Override
    public void onBackPressed() {
        finish();
    }


    /**
     * Built on the main thread with the activity; it carries only the timeout.
     */
    private Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 去掉Activity上面的标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before this call.
        setContentView(R.layout.activity_yohntl_pay);

        intent = this.getIntent();

        // Absent int extras read as 0, and absent string extras read as null.
        int plantype = intent.getIntExtra("plantpe", 0);
        int id = intent.getIntExtra("id", 0);
        String name = intent.getStringExtra("name");
        String price = intent.getStringExtra("price");
        int adjust = intent.getIntExtra("adjust", 0);
        String adjustedprice = intent.getStringExtra("adjustedprice");

        webView = findViewById(R.id.vpn_yohntlpay_webview);

        initWebView();

        // After 10 s, if the loading dialog is still up, it is dismissed, a toast shows
        // ServiceClient.payFailedText and the screen closes. Once a callback has cleared the dialog
        // this does nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                    loadingDialog = null;

                    Toast.makeText(YohntlPayActivity.this, ServiceClient.payFailedText, Toast.LENGTH_SHORT).show();

                    finish();
                }
            }
        }, 10000);

        // Sent last, after the WebView and the timeout are ready.
        submitOrder(plantype, id, name, price, adjust, adjustedprice);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The 10 s timeout and the loading dialog end with the screen.
        handler.removeCallbacksAndMessages(null);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (webView != null) {

            // Child views are removed before destroy, and any error from destroy is ignored.
            webView.removeAllViews();

            try {
                webView.destroy();
            } catch (Throwable ex) {

            }

            webView = null;
        }
    }
}
