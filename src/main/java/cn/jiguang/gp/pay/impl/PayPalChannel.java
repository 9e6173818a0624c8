/*
 * Runs a PayPal payment in three stages. placeOrder checks registration and the network.
 * createPayPalOrder then posts the order to the backend, copies the returned currency and rate
 * onto the PayOrder, and passes the reply to pay(). pay() converts the price into that currency
 * and launches PayPal's PaymentActivity for a result. verifyPayment posts a PayPal confirmation
 * and trade number to payPalVerify, and it is the only path here that reports success. The
 * constructor starts PayPalService with the shared config. Both HTTP requests reuse the
 * progressDialog field.
 */
package cn.jiguang.gp.pay.impl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ErrorReporter;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.pay.PayResultNotifier;
import cn.jiguang.gp.pay.api.PayProvider;
import cn.jiguang.gp.pay.model.PayOrder;
import cn.jiguang.gp.views.DialogFactory;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayPalChannel implements PayProvider {
    private Context context;
    /**
     * Non-null only when the channel was built from a Fragment; pay() then starts the PayPal
     * activity from it, so the result is delivered to that fragment rather than to its activity.
     */
    private Fragment fragment;
    /**
     * Shared by both HTTP requests; set in onStart and nulled after dismissal in the ending
     * callback.
     */
    private Dialog progressDialog = null;

    /**
     * Environment and client id come from ServiceClient; the constructor turns off card payments
     * on this same instance before it goes into the service intent.
     */
    PayPalConfiguration config = new PayPalConfiguration()
            .environment(ServiceClient.paypalEnvironment)
            .clientId(ServiceClient.paypalClientId);

    /**
     * Accepts a Fragment, an Activity or any Context; any other object fails the final cast. For a
     * Fragment the context is its current activity, which is null while the fragment is detached;
     * in that case the service start below is skipped.
     */
    public PayPalChannel(Object object) {
        if (object instanceof Fragment) {
            this.fragment = (Fragment) object;
            this.context = ((Fragment) object).getActivity();
        } else if (object instanceof Activity) {
            this.fragment = null;
            this.context = (Activity) object;
        } else {
            this.fragment = null;
            this.context = (Context) object;
        }

        // Card acceptance is switched off before the config is attached to the service intent
        // under the PayPal SDK's configuration key.
        config.acceptCreditCards(false);
        Intent intent = new Intent(context, PayPalService.class);
        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", config);
        if(context != null) {
            context.startService(intent);
        }
    }

    @Override
    public void placeOrder(PayOrder order, Handler handler) {
        // Same gate as the other channels: a stored user_registered value of true and a network
        // connection are both required, otherwise a hint dialog is shown and the handler gets no
        // message.
        if(context.getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean("user_registered", false) == true)
        {
            if (ServiceClient.isNetworkConnected(context)) {
                // The chosen amount is sent in the local price; conversion to the PayPal currency
                // happens later in pay(), using the rate from the server's reply.
                if(order.adjust == 1) { // 打开折扣
                    createPayPalOrder(handler, order.name, order.name, order.adjustedPrice, order);  // 直接用打折后的价格
                }
                else {
                    createPayPalOrder(handler, order.name, order.name, order.price, order);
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
     * Posts the same order and device JSON as the Alipay channel, minus the SDK version, and
     * continues to pay() only on a 200 reply whose result is true.
     */
    private void createPayPalOrder(final Handler handler, String subject, String body, String total_fee, final PayOrder order) {
        String url = ServiceClient.localUrl + "createPayPalOrder";

        com.loopj.android.http.AsyncHttpClient asyncHttpClient;
        if (ServiceClient.isSslEnabled()) {
            asyncHttpClient = new com.loopj.android.http.AsyncHttpClient(ServiceClient.getSchemeRegistry(context));
        } else {
            asyncHttpClient = new com.loopj.android.http.AsyncHttpClient();
        }
        // 30 s socket timeout; up to 2 retries with a 1 s pause between them.
        asyncHttpClient.setTimeout(30000);
        asyncHttpClient.setMaxRetriesAndTimeout(2, 1000);

        StringEntity entity = null;
        try {
            JSONObject object = ServiceClient.buildUserDeviceInfo(context);

            JSONObject mJsonObject = new JSONObject();
            mJsonObject.put("userdeviceinfo", object);
            mJsonObject.put("subject", subject);
            mJsonObject.put("body", body);
            mJsonObject.put("total_fee", total_fee);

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
                // The dialog is kept in the shared field so that the success or failure callback
                // can close it.
                progressDialog = DialogFactory.createLoadingDialog(context, R.string.vpn_loading);
            }

            @Override
            public void onSuccess(int statusCode, Header[] header, JSONObject response) {
                String errDetail = null;
                // The dialog is dismissed only while the app is in the foreground; otherwise the
                // reference stays in the field.
                if (progressDialog != null && ServiceClient.isAppInForeground(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if(statusCode == 200)
                {
                    // The keys are read in order, and the first missing one jumps to the catch,
                    // leaving later fields of order as they were; paypal_rate arrives as text, so
                    // "6.9" becomes 6.9f.
                    boolean result = false;
                    try {
                        result = response.getBoolean("result");
                        String currency = response.getString("currency");
                        String paypal_rate = response.getString("paypal_rate");
                        order.currency = currency;
                        order.rate = Float.parseFloat(paypal_rate);
                    }catch(JSONException e){
                        ErrorReporter.reportError(context, 153);
                    }

                    if(result){
                        try {
                            // The PayOrder object itself, not a JSON copy, is stored under "order"
                            // so pay() can read it back with opt(); any exception thrown by pay()
                            // is reported as a failure with no text.
                            response.put("order", order);
                            pay(response);
                        }catch(Exception e){
                            PayResultNotifier.notifyFailure(handler, null);
                        }
                    }
                    else{
                        try {
                            errDetail = response.getString("error_message");
                        }catch(JSONException e)
                        {}

                        // When the server refuses, its error_message, or null if absent, is
                        // forwarded to the handler.
                        PayResultNotifier.notifyFailure(handler, errDetail);
                    }
                }
                else {
                    // A status other than 200 ends with a failure that carries no detail.
                    PayResultNotifier.notifyFailure(handler, null);
                }
            }

            // The three onFailure overloads differ only in how the error body parsed; each closes
            // the dialog and sends a failure with no text.
            @Override
            public void onFailure(int statusCode, Header[] header, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, header, throwable, errorResponse);
                if (progressDialog != null && ServiceClient.isAppInForeground(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResultNotifier.notifyFailure(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] header, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, header, throwable, errorResponse);
                if (progressDialog != null && ServiceClient.isAppInForeground(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResultNotifier.notifyFailure(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] header, String res, Throwable throwable) {
                super.onFailure(statusCode, header, res, throwable);
                if (progressDialog != null && ServiceClient.isAppInForeground(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResultNotifier.notifyFailure(handler, null);
            }

            @Override
            public void onUserException(Throwable throwable) {                  // 请求失败
                super.onUserException(throwable);
                if (progressDialog != null && ServiceClient.isAppInForeground(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResultNotifier.notifyFailure(handler, null);
            }

        });
    }

    @Override
    public void pay(JSONObject PayPalOrder) {
        // Expects the createPayPalOrder reply with the PayOrder added under "order"; outtradeno is
        // the server's trade number, which is passed on to PayPal below.
        String custom = PayPalOrder.optString("outtradeno");
        PayOrder order = (PayOrder)PayPalOrder.opt("order");
        // Divides the chosen local price by the rate and rounds half-up to the currency's usual
        // number of decimals. The rate passes through Float.toString, so 6.9f becomes 6.9 rather
        // than its longer binary expansion. Example: 100 at rate 6.9 in USD is 14.4927..., stored
        // as 14.49; in JPY, which has no decimals, it becomes 14.
        try
        {
            // 按下单金额与汇率换算, exactly, to the currency's cents
            String value = new BigDecimal(order.adjust == 1 ? order.adjustedPrice : order.price).divide(new BigDecimal(Float.toString(order.rate)),
                    java.util.Currency.getInstance(order.currency).getDefaultFractionDigits(), java.math.RoundingMode.HALF_UP).toPlainString();
            // The converted amount replaces order.price, the field read for the PayPalPayment
            // below, even when it was adjustedPrice that was converted.
            order.price = value;
        }catch(Exception e)
        { }
        // If the conversion threw, for example on a zero rate or an unknown currency code,
        // order.price keeps its earlier value here; "sale" requests an immediate payment rather
        // than an authorization.
        PayPalPayment payPalPayment = new PayPalPayment(new BigDecimal(order.price), order.currency, order.name, "sale");
        // The server's trade number goes out as both custom and bnCode, so it travels with the
        // PayPal payment.
        payPalPayment.custom(custom).bnCode(custom);
        Intent intent = new Intent(context, PaymentActivity.class);
        intent.putExtra("com.paypal.android.sdk.payment", payPalPayment);
        if (fragment != null) {
            // Request code 1 marks this result in onActivityResult. A Fragment receives the result
            // itself; otherwise the context is cast to Activity.
            fragment.startActivityForResult(intent, 1);
        } else if(context != null){
            ((Activity) context).startActivityForResult(intent, 1);
        }
    }

    /**
     * Adds outTradeNo to the confirmation, posts it to payPalVerify, and turns the backend's
     * verdict into a success or failure message on the handler.
     */
    public void verifyPayment(JSONObject PayPalConfirmation, final Handler handler, String outTradeNo) {
        String url = ServiceClient.localUrl + "payPalVerify";
        com.loopj.android.http.AsyncHttpClient asyncHttpClient;
        if (ServiceClient.isSslEnabled()) {
            asyncHttpClient = new com.loopj.android.http.AsyncHttpClient(ServiceClient.getSchemeRegistry(context));
        } else {
            asyncHttpClient = new com.loopj.android.http.AsyncHttpClient();
        }
        // 10 s socket timeout; one retry after a 1 s pause.
        asyncHttpClient.setTimeout(10000);
        asyncHttpClient.setMaxRetriesAndTimeout(1, 1000);

        StringEntity entity = null;
        try {
            // This adds the key to the caller's own JSONObject, so the caller sees outtradeno
            // afterwards.
            PayPalConfirmation.put("outtradeno", outTradeNo);
            entity = new StringEntity(PayPalConfirmation.toString(), "utf-8");
        } catch (UnsupportedEncodingException |JSONException e) {
        }

        asyncHttpClient.post(context, url, entity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressDialog = DialogFactory.createLoadingDialog(context, R.string.vpn_loading);
            }

            @Override
            public void onFailure(int statusCode, Header[] header, Throwable throwable, JSONObject errorResponse) {
                // Each onFailure overload closes the dialog when the app is in the foreground and
                // sends a failure with no text.
                super.onFailure(statusCode, header, throwable, errorResponse);
                if (progressDialog != null && ServiceClient.isAppInForeground(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResultNotifier.notifyFailure(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] header, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, header, throwable, errorResponse);
                if (progressDialog != null && ServiceClient.isAppInForeground(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResultNotifier.notifyFailure(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] header, String res, Throwable throwable) {
                super.onFailure(statusCode, header, res, throwable);
                if (progressDialog != null && ServiceClient.isAppInForeground(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResultNotifier.notifyFailure(handler, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] header, JSONObject response) {
                if (progressDialog != null && ServiceClient.isAppInForeground(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (statusCode == 200) {
                    try {
                        // A missing or non-boolean result lands in the catch as a failure. With
                        // result true, the success toast is shown before success goes to the
                        // handler. With result false, error_message is forwarded if the reply has
                        // it, and null otherwise.
                        boolean result = response.getBoolean("result");
                        if (result) {
                            Toast.makeText(context, ServiceClient.paymentSuccessMsg, Toast.LENGTH_SHORT).show();
                            PayResultNotifier.notifySuccess(handler);
                        } else {
                            if(response.has("error_message"))
                            {
                                String msg  =  response.getString("error_message");
                                PayResultNotifier.notifyFailure(handler, msg);
                            }
                            else{
                                PayResultNotifier.notifyFailure(handler, null);
                            }
                        }
                    } catch (JSONException e) {
                        PayResultNotifier.notifyFailure(handler, null);
                    }
                } else {
                    // A status other than 200 reports a failure without detail.
                    PayResultNotifier.notifyFailure(handler, null);
                }
            }

            @Override
            public void onUserException(Throwable throwable) {  // 请求失败
                // Ends the request like the failure callbacks: the dialog closes in the foreground
                // and a failure with no text is sent.
                super.onUserException(throwable);
                if (progressDialog != null && ServiceClient.isAppInForeground(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResultNotifier.notifyFailure(handler, null);
            }
        });
    }
}
