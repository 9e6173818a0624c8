/*
 * Starts an in-app WeChat payment for a PayOrder. placeOrder checks a stored registration flag and
 * the network, and picks adjustedPrice or price as the fee. It then routes by channel to one of
 * two nearly identical flows. Each flow registers an app id, checks the installed app's API level,
 * posts a JSON pre-order request asynchronously, and turns a good reply into a PayReq sent to the
 * payment app. Failures reach the caller through PayResultNotifier, a toast, or not at all,
 * depending on the case. The progressDialog field is shared by every request.
 */
package cn.jiguang.gp.pay.impl;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ErrorReporter;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.pay.PayResultNotifier;
import cn.jiguang.gp.pay.model.PayOrder;
import cn.jiguang.gp.pay.api.PayProvider;
import cn.jiguang.gp.views.DialogFactory;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WxPayHandler implements PayProvider {
    /**
     * Used for preferences, toasts, dialogs and the HTTP client; the async callbacks also reach
     * it, so it must outlive the request.
     */
    private Context context;
    /**
     * Set in each request's onStart, replacing any earlier dialog. It is dismissed and cleared
     * only while the app is in the foreground; otherwise it keeps its value.
     */
    private Dialog progressDialog;

    public WxPayHandler(Context context) {
        this.context = context;
    }

    /**
     * googleplay渠道下的微信支付
     * */
    private void startGooglePlayPay(final Handler handler, String subject, String body, String fee, PayOrder order) {
        // Google Play channel flow. It registers under ServiceClient.gpWeixinAppId, while
        // startWxPay uses ServiceClient.noGpWeixinAppId. The request is the same in both; they
        // differ in how failures reach the user.
        String WX_CREATE_PREORDER_URL = ServiceClient.localUrl + "createWxPreOrder";

        // The API object is created and registered under the Google Play app id before any request
        // is sent through it.
        final IWXAPI api = WXAPIFactory.createWXAPI(context, ServiceClient.gpWeixinAppId);
        api.registerApp(ServiceClient.gpWeixinAppId);

        // The installed app's reported API level is compared with a fixed minimum; below it the
        // flow stops with a toast and no request is made.
        boolean isPaySupported = api.getWXAppSupportAPI() >= 570425345;
        if (isPaySupported) {
            Toast.makeText(context, "获取订单中...", Toast.LENGTH_SHORT).show();
            com.loopj.android.http.AsyncHttpClient client;
            // With SSL on, the client uses the scheme registry from ServiceClient; otherwise it
            // uses the default registry.
            if (ServiceClient.isSslEnabled()) {
                client = new com.loopj.android.http.AsyncHttpClient(ServiceClient.getSchemeRegistry(context));
            } else {
                client = new com.loopj.android.http.AsyncHttpClient();
            }
            // Each attempt may take up to 30000 ms.
            client.setTimeout(30000);
            // This allows up to 3 retries with 10000 ms between tries, so one post can take
            // several minutes before a failure callback fires.
            client.setMaxRetriesAndTimeout(3, 10000);

            // If building the body fails, code 153 is reported and entity stays null.
            StringEntity entity = null;
            try {
                JSONObject userDeviceInfo = ServiceClient.buildUserDeviceInfo(context);
                JSONObject json = new JSONObject();
                json.put("userdeviceinfo", userDeviceInfo);
                json.put("subject", subject);
                json.put("body", body);
                json.put("total_fee", fee);
                // The order is nested as its own object. total_fee carries the chosen fee: with
                // adjust 1, price "30" and adjustedPrice "25", total_fee is "25" while order.price
                // stays "30".
                JSONObject orderJson = new JSONObject();
                orderJson.put("plantype", order.planType);
                orderJson.put("id", order.id);
                orderJson.put("name", order.name);
                orderJson.put("price", order.price);
                orderJson.put("adjustedprice", order.adjustedPrice);
                orderJson.put("adjust", order.adjust);
                json.put("order", orderJson);

                // The UTF-8 encoding keeps non-ASCII order names intact in the body.
                entity = new StringEntity(json.toString(), "utf-8");
            } catch (UnsupportedEncodingException | JSONException e) {
                ErrorReporter.reportError(context, 153);
            }

            client.post(context, WX_CREATE_PREORDER_URL, entity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    // The dialog is stored in the shared field, which every later callback checks
                    // before dismissing.
                    progressDialog = DialogFactory.createLoadingDialog(context, R.string.vpn_loading);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // When the app is in the background the dialog is left alone and the field is
                    // kept.
                    if (progressDialog != null && ServiceClient.isAppInForeground(context)) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Only exactly 200 counts as success here; any other status this callback
                    // receives goes to notifyFailure with no message.
                    if (statusCode == 200) {
                        try {
                            // A reply without "result" is treated the same as result false.
                            boolean hasResult = false;
                            if (response.has("result")) {
                                hasResult = response.getBoolean("result");
                            }

                            if (hasResult) {
                                // A "retcode" key marks the reply invalid even when result is
                                // true.
                                boolean isValid = response != null && !response.has("retcode");
                                if (isValid) {
                                    // All seven keys below are read with getString, so any missing
                                    // one throws JSONException and ends in notifyFailure with no
                                    // message.
                                    PayReq req = new PayReq();
                                    req.appId = response.getString("appid");
                                    req.partnerId = response.getString("partnerid");
                                    req.prepayId = response.getString("prepayid");
                                    req.nonceStr = response.getString("noncestr");
                                    req.timeStamp = response.getString("timestamp");
                                    req.packageValue = response.getString("package");
                                    req.sign = response.getString("sign");
                                    // extData is name#price, for example "Month#30"; it uses
                                    // order.price whatever the adjust flag.
                                    req.extData = order.name + "#" + order.price;
                                    // The request goes to the payment app; nothing in this class
                                    // reports the payment outcome through the handler.
                                    api.sendReq(req);
                                } else {
                                    // In this flow an invalid reply gives only a toast, and the
                                    // handler is not told.
                                    Toast.makeText(context, ServiceClient.payFailedText, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // The server's message is read with getString and passed to the
                                // handler.
                                if (response.has("error_message")) {
                                    String errorMsg = response.getString("error_message");
                                    PayResultNotifier.notifyFailure(handler, errorMsg);
                                } else {
                                    // Without an error_message the user gets a toast and the
                                    // handler gets nothing.
                                    Toast.makeText(context, "创建订单失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            // A JSONException from any key read above lands here.
                            PayResultNotifier.notifyFailure(handler, null);
                        }
                    } else {
                        // A non-200 status still in the success range is reported as a failure
                        // with no message.
                        PayResultNotifier.notifyFailure(handler, null);
                    }
                }

                // This and the next three callbacks share one pattern: they dismiss the dialog if
                // the app is in the foreground, then send notifyFailure with no message.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // The super call runs before dismissal, so the base handler sees the failure
                    // first.
                    super.onFailure(statusCode, headers, responseString, throwable);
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
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    if (progressDialog != null && ServiceClient.isAppInForeground(context)) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    PayResultNotifier.notifyFailure(handler, null);
                }

                @Override
                public void onUserException(Throwable e) {
                    super.onUserException(e);
                    if (progressDialog != null && ServiceClient.isAppInForeground(context)) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    PayResultNotifier.notifyFailure(handler, null);
                }
            });
        } else {
            Toast.makeText(context, "微信版本不支持", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 其他渠道下的微信支付
     * */
    private void startWxPay(final Handler handler, String subject, String body, String fee, PayOrder order) {
        // Flow for every channel other than googleplay; it registers under
        // ServiceClient.noGpWeixinAppId.
        String WX_CREATE_PREORDER_URL = ServiceClient.localUrl + "createWxPreOrder";

        // The same steps as startGooglePlayPay, but registered under the non-Google-Play app id.
        final IWXAPI api = WXAPIFactory.createWXAPI(context, ServiceClient.noGpWeixinAppId);
        api.registerApp(ServiceClient.noGpWeixinAppId);

        // This uses the same fixed minimum API level as the Google Play flow.
        boolean isPaySupported = api.getWXAppSupportAPI() >= 570425345;
        if (isPaySupported) {
            Toast.makeText(context, "获取订单中...", Toast.LENGTH_SHORT).show();
            com.loopj.android.http.AsyncHttpClient client;
            if (ServiceClient.isSslEnabled()) {
                client = new com.loopj.android.http.AsyncHttpClient(ServiceClient.getSchemeRegistry(context));
            } else {
                client = new com.loopj.android.http.AsyncHttpClient();
            }
            client.setTimeout(30000);
            // These are the same timeout and retry settings as the other flow.
            client.setMaxRetriesAndTimeout(3, 10000);

            StringEntity entity = null;
            try {
                JSONObject userDeviceInfo = ServiceClient.buildUserDeviceInfo(context);
                JSONObject json = new JSONObject();
                json.put("userdeviceinfo", userDeviceInfo);
                json.put("subject", subject);
                json.put("body", body);
                json.put("total_fee", fee);
                JSONObject orderJson = new JSONObject();
                orderJson.put("plantype", order.planType);
                orderJson.put("id", order.id);
                orderJson.put("name", order.name);
                orderJson.put("price", order.price);
                orderJson.put("adjustedprice", order.adjustedPrice);
                orderJson.put("adjust", order.adjust);
                json.put("order", orderJson);

                // On failure, as in the other flow, code 153 is reported and entity stays null.
                entity = new StringEntity(json.toString(), "utf-8");
            } catch (UnsupportedEncodingException | JSONException e) {
                ErrorReporter.reportError(context, 153);
            }

            client.post(context, WX_CREATE_PREORDER_URL, entity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    // This flow writes the same shared progressDialog field as the Google Play
                    // flow.
                    progressDialog = DialogFactory.createLoadingDialog(context, R.string.vpn_loading);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (progressDialog != null && ServiceClient.isAppInForeground(context)) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (statusCode == 200) {
                        try {
                            boolean hasResult = false;
                            if (response.has("result")) {
                                hasResult = response.getBoolean("result");
                            }

                            if (hasResult) {
                                // A "retcode" key marks the reply invalid even when result is
                                // true.
                                boolean isValid = response != null && !response.has("retcode");
                                if (isValid) {
                                    PayReq req = new PayReq();
                                    req.appId = response.getString("appid");
                                    req.partnerId = response.getString("partnerid");
                                    req.prepayId = response.getString("prepayid");
                                    req.nonceStr = response.getString("noncestr");
                                    req.timeStamp = response.getString("timestamp");
                                    req.packageValue = response.getString("package");
                                    req.sign = response.getString("sign");
                                    // As in the other flow, extData uses order.price, not the
                                    // charged fee.
                                    req.extData = order.name + "#" + order.price;
                                    api.sendReq(req);
                                } else {
                                    // Unlike the Google Play flow, an invalid reply is sent to the
                                    // handler rather than shown as a toast.
                                    PayResultNotifier.notifyFailure(handler, null);
                                }
                            } else {
                                if (response.has("error_message")) {
                                    // the handler shows the server's error_message
                                    PayResultNotifier.notifyFailure(handler, response.optString("error_message"));
                                } else {
                                    // With no error_message there is only a toast; the handler is
                                    // not notified.
                                    Toast.makeText(context, "创建订单失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            // A missing PayReq key or a non-boolean "result" ends here.
                            PayResultNotifier.notifyFailure(handler, null);
                        }
                    } else {
                        PayResultNotifier.notifyFailure(handler, null);
                    }
                }

                // The four failure callbacks below behave the same as in the Google Play flow.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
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
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    if (progressDialog != null && ServiceClient.isAppInForeground(context)) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    PayResultNotifier.notifyFailure(handler, null);
                }

                @Override
                public void onUserException(Throwable e) {
                    super.onUserException(e);
                    if (progressDialog != null && ServiceClient.isAppInForeground(context)) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Exceptions thrown inside these callbacks are reported with no message.
                    PayResultNotifier.notifyFailure(handler, null);
                }
            });
        } else {
            // An unsupported app version ends with a toast only; the handler receives nothing.
            Toast.makeText(context, "微信版本不支持", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The body is empty; every payment in this class starts from placeOrder.
     */
    @Override
    public void pay(JSONObject payDataJson) {
    }

    @Override
    public void placeOrder(PayOrder order, Handler handler) {
        // The "account" preferences are private to the app. A missing user_registered key reads as
        // false, so such users get the register-first dialog.
        SharedPreferences user = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        if (user.getBoolean("user_registered", false)) {
            // The network is checked before any channel or price logic, so offline users only see
            // a dialog.
            boolean isConnected = ServiceClient.isNetworkConnected(context);
            if (isConnected) {
                // Only adjust == 1 selects adjustedPrice; any other value charges price. With
                // adjust 0 and price "30", the fee is "30".
                if (order.adjust == 1) {
                    // The call is made on the constant, so a null channel is safe and falls
                    // through to startWxPay.
                    if ("googleplay".equals(ServiceClient.getChannel(context))) {
                        // order.name is used as both subject and body of the pre-order.
                        startGooglePlayPay(handler, order.name, order.name, order.adjustedPrice, order);
                    } else {
                        startWxPay(handler, order.name, order.name, order.adjustedPrice, order);
                    }
                } else {
                    if ("googleplay".equals(ServiceClient.getChannel(context))) {
                        startGooglePlayPay(handler, order.name, order.name, order.price, order);
                    } else {
                        startWxPay(handler, order.name, order.name, order.price, order);
                    }
                }
            } else {
                // The offline case shows only a dialog; the handler is never called.
                DialogFactory.createCustomDialog(context, R.string.vpn_hint, R.string.vpn_check_network);
            }
        } else {
            // An unregistered user gets a dialog and no request is made.
            DialogFactory.createCustomDialog(context, R.string.vpn_hint, R.string.vpn_register_first);
        }
    }
}
