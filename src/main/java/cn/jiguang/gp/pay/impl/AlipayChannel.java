/*
 * Runs an Alipay payment in two steps. placeOrder checks the stored registration flag and the
 * network, then requestAlipaySign posts the order and device info to the backend's getAliSign
 * endpoint. On a positive reply, pay() hands the signed order string to the Alipay SDK on a worker
 * thread. Outcomes reach the caller's Handler through PayResultNotifier as success or failure
 * messages. The loading dialog lives in the progressDialog field: it is set in onStart and cleared
 * by the callback that ends the request. The context must be an Activity, because the SDK calls
 * and the toast both cast it.
 */
package cn.jiguang.gp.pay.impl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ErrorReporter;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.pay.PayResultNotifier;
import cn.jiguang.gp.pay.api.PayProvider;
import cn.jiguang.gp.pay.model.PayOrder;
import cn.jiguang.gp.views.DialogFactory;

import com.alipay.sdk.app.PayTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlipayChannel implements PayProvider {
    private Context context;
    /**
     * Shared by the async callbacks; it is set when the request starts and nulled after dismissal,
     * so a later callback does not dismiss the same dialog again.
     */
    private Dialog progressDialog;

    public AlipayChannel(Context context) {
        this.context = context;
    }

    @Override
    public void pay(JSONObject AlipayOrderStr) {
    }

    @Override
    public void placeOrder(PayOrder order, Handler handler) {
        // Only a stored user_registered value of true in the account preferences lets the order go
        // on; a missing flag counts as unregistered. Both refusal branches show a hint dialog and
        // send no message to the handler.
        if(context.getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean("user_registered", false) == true)
        {
            if (ServiceClient.isNetworkConnected(context)) {
                // With adjust equal to 1 the discounted adjustedPrice goes out as total_fee, and
                // any other value sends the list price; the order name is used as both subject and
                // body.
                if(order.adjust == 1) { // 折扣打开
                    requestAlipaySign(getSdkVersion(), handler, order.name, order.name, order.adjustedPrice, order);
                }
                else {
                    requestAlipaySign(getSdkVersion(), handler, order.name, order.name, order.price, order);
                }
            } else {
                DialogFactory.createCustomDialog(context, R.string.vpn_hint, R.string.vpn_check_network);
            }
        }
        else
        {
            DialogFactory.createCustomDialog(context, R.string.vpn_hint, R.string.vpn_register_first);
        }
    }

    /**
     * Builds the JSON body, posts it asynchronously and returns before any reply arrives;
     * everything after that happens in the callbacks below, on the HTTP client's callback thread.
     */
    private void requestAlipaySign(String alisdkversion, final Handler handler, String subject, String body, String totalFee, PayOrder order) {
        String url = ServiceClient.localUrl + "getAliSign";

        com.loopj.android.http.AsyncHttpClient asyncHttpClient;
        if (ServiceClient.isSslEnabled()) {
            asyncHttpClient = new com.loopj.android.http.AsyncHttpClient(ServiceClient.getSchemeRegistry(context));
        } else {
            asyncHttpClient = new com.loopj.android.http.AsyncHttpClient();
        }

        // 10 s socket timeout; the next line allows up to 2 retries with a 10 s pause between
        // them.
        asyncHttpClient.setTimeout(10000);
        asyncHttpClient.setMaxRetriesAndTimeout(2, 10000);

        StringEntity entity = null;
        try {
            // The body nests the full order, with both prices and the adjust flag, under "order",
            // next to the SDK version, device info and the chosen fee, so the server can see which
            // price was picked.
            JSONObject object = ServiceClient.buildUserDeviceInfo(context);

            JSONObject mJsonObject = new JSONObject();
            mJsonObject.put("alisdkversion", alisdkversion);
            mJsonObject.put("userdeviceinfo", object);
            mJsonObject.put("subject", subject);
            mJsonObject.put("body", body);
            mJsonObject.put("total_fee", totalFee);

            JSONObject orderobj = new JSONObject();
            orderobj.put("plantype", order.planType);
            orderobj.put("id", order.id);
            orderobj.put("name", order.name);
            orderobj.put("price", order.price);
            orderobj.put("adjustedprice", order.adjustedPrice);
            orderobj.put("adjust", order.adjust);

            mJsonObject.put("order", orderobj);

            entity = new StringEntity(mJsonObject.toString(), "utf-8");
        } catch (UnsupportedEncodingException | JSONException e) {
            ErrorReporter.reportError(context, 153);
        }

        asyncHttpClient.post(context, url, entity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Created when the request starts and kept in the field so whichever callback ends
                // the request can close it.
                progressDialog = DialogFactory.createLoadingDialog(context, R.string.vpn_loading);
            }

            // Each of the three onFailure overloads is picked by how the error body parsed, and
            // all of them end the same way: close the dialog, then send a failure with no text.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // The dialog is dismissed only while the app is in the foreground; otherwise the
                // field keeps its reference.
                if (progressDialog != null && ServiceClient.isAppInForeground(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResultNotifier.notifyFailure(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (progressDialog != null && ServiceClient.isAppInForeground(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResultNotifier.notifyFailure(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                super.onFailure(statusCode, headers, res, throwable);
                if (progressDialog != null && ServiceClient.isAppInForeground(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResultNotifier.notifyFailure(handler, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String errDetail = null;
                if (progressDialog != null && ServiceClient.isAppInForeground(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Only status 200 is read; any other status reports a failure without detail.
                if (statusCode == 200) {
                    boolean result = false;
                    try {
                        // If result is missing or not a boolean, the error is reported and result
                        // stays false, so the else branch below then looks for error_message.
                        result = response.getBoolean("result");
                    } catch (JSONException e) {
                        ErrorReporter.reportError(context, 153);
                    }

                    if (result) {
                        try
                        {
                            // sign, sign_type and content are all required; a missing key or an
                            // encoding failure goes to the catch before pay() is reached.
                            String alisign = response.getString("sign");
                            String signType = response.getString("sign_type");
                            // The sign is URL-encoded as UTF-8 before it is embedded in the order
                            // string.
                            String urlSign =  URLEncoder.encode(alisign, "UTF-8");

                            String orderId = response.getString("content");
                            pay(orderId, urlSign, signType, handler);
                        }
                        catch (UnsupportedEncodingException | JSONException e)
						{
							ErrorReporter.reportError(context, 153);
						}
                    } else {
                        try
                        {
                            // An absent error_message leaves errDetail null, so the failure
                            // message then carries no text.
                            errDetail = response.getString("error_message");
                        }
                        catch(JSONException e)
                        { }

                        PayResultNotifier.notifyFailure(handler, errDetail);
                    }
                } else {
                    PayResultNotifier.notifyFailure(handler, null);
                }
            }

            @Override
            public void onUserException(Throwable throwable) {                  //请求失败
                super.onUserException(throwable);
                if (progressDialog != null && ServiceClient.isAppInForeground(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResultNotifier.notifyFailure(handler, null);
            }
        });
    }

    private void pay(final String content, String sign, String signType, final Handler handler) {
        // Example: content a=1, sign xyz and signType RSA give a=1&sign="xyz"&sign_type="RSA",
        // with both appended values wrapped in double quotes.
        final String orderInfo = content + "&sign=\"" + sign + "\"&sign_type=\"" + signType + "\"";

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // PayTask needs an Activity, so this cast fails if the channel was built with
                // another kind of Context. alipay.pay returns only when the SDK has a result,
                // which is why it runs on the thread started below.
                PayTask alipay = new PayTask((Activity)context);
                String result = alipay.pay(orderInfo, true);

                com.alipay.sdk.g.b_2 payResult = new com.alipay.sdk.g.b_2(result);
                payResult.b();
                String resultStatus = payResult.a();

                // The code treats status 9000 as success. Status 8000 only shows a toast and sends
                // the handler nothing. Every other status, including null, reports a failure.
                if (TextUtils.equals(resultStatus, "9000")) {
                    PayResultNotifier.notifySuccess(handler);
                } else {
                    if (TextUtils.equals(resultStatus, "8000")) { // 支付结果确认中
                        // The pay thread has no Looper, so the toast is shown on the main thread.
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "支付结果确认中", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                    } else {
                        PayResultNotifier.notifyFailure(handler, null);
                    }
                }
            }
        };

            // The payment runs off the calling thread; results come back through the Handler,
            // which delivers them on its own Looper's thread.
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }

    /**
     * Asks a new PayTask for the SDK version string that requestAlipaySign sends as alisdkversion;
     * like pay(), this needs the context to be an Activity.
     */
    public String getSdkVersion() {
		Activity activity = (Activity)context;
        PayTask payTask = new PayTask(activity);
        return payTask.getVersion();
    }
}
