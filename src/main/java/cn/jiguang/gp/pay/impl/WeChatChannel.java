/*
 * Starts a WeChat payment by asking the backend's createShoppingOrder endpoint for a QR code URL
 * sized for the scan view, after the same registration and network checks as the other channels. A
 * non-empty codeurl opens ShoppingPayActivity with the order JSON and the URL. The code here
 * reports only failures to the Handler, through PayResultNotifier. Unlike the other channels, the
 * loading dialog is opened before the request is sent, and only when ServiceClient says the
 * session is not valid.
 */
package cn.jiguang.gp.pay.impl;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ErrorReporter;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.activities.ShoppingPayActivity;
import cn.jiguang.gp.pay.PayResultNotifier;
import cn.jiguang.gp.pay.api.PayProvider;
import cn.jiguang.gp.pay.model.PayOrder;
import cn.jiguang.gp.views.DialogFactory;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeChatChannel implements PayProvider {
    private Context context;
    /**
     * Set only when the session is not valid; every callback checks it for null before dismissing
     * it.
     */
    private Dialog progressDialog;

    public WeChatChannel(Context context) {
        this.context = context;
    }

    @Override
    public void pay(JSONObject wxOrder) {
    }

    @Override
    public void placeOrder(PayOrder order, Handler handler) {
        // Refusal for an unregistered user or a missing network shows a hint dialog and sends the
        // handler no message.
        if(context.getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean("user_registered", false) == true)
        {
            if (ServiceClient.isNetworkConnected(context)) {
                // The whole order is sent to the server; unlike the other channels, no price is
                // chosen here.
                requestQrCode(order, handler);
            } else {
                DialogFactory.createCustomDialog(context, R.string.vpn_hint, R.string.vpn_check_network);
            }
        }
        else
        {
            DialogFactory.createCustomDialog(context, R.string.vpn_hint, R.string.vpn_register_first);
        }
    }

    private void requestQrCode(final PayOrder order, final Handler handler) {
        // With a valid session no dialog is shown, so progressDialog can stay null for the whole
        // request.
        if (!ServiceClient.getSessionValid()) {
            progressDialog = DialogFactory.createLoadingDialog(context, R.string.vpn_loading);
        }
        // getDimension returns pixels as a float, and the int cast drops the fraction, so 240.75
        // px is sent as 240.
        int qrCodeWidth = (int) context.getResources().getDimension(R.dimen.wechat_scan_qrcode_width);
        int qrCodeHeight = (int) context.getResources().getDimension(R.dimen.wechat_scan_qrcode_heigh);

        String url = ServiceClient.localUrl + "createShoppingOrder";

        com.loopj.android.http.AsyncHttpClient asyncHttpClient;
        if (ServiceClient.isSslEnabled()) {
            asyncHttpClient = new com.loopj.android.http.AsyncHttpClient(ServiceClient.getSchemeRegistry(context));
        } else {
            asyncHttpClient = new com.loopj.android.http.AsyncHttpClient();
        }

        // 20 s overall, connect and response timeouts; up to 2 retries with a 10 s pause between
        // them.
        asyncHttpClient.setTimeout(20000);
        asyncHttpClient.setConnectTimeout(20000);
        asyncHttpClient.setResponseTimeout(20000);
        asyncHttpClient.setMaxRetriesAndTimeout(2, 10000);

        JSONObject userDeviceInfo = ServiceClient.buildUserDeviceInfo(context);

        StringEntity entity = null;
        // Declared outside the try so that onSuccess can pass this same JSON to
        // ShoppingPayActivity.
        JSONObject orderobj = new JSONObject();
        try {
            JSONObject jsonObject = new JSONObject();
            orderobj.put("plantype", order.planType);
            orderobj.put("id", order.id);
            orderobj.put("name", order.name);
            orderobj.put("price", order.price);
            orderobj.put("adjust", order.adjust);
            orderobj.put("adjustedprice", order.adjustedPrice);

            jsonObject.put("order", orderobj);
            jsonObject.put("userdeviceinfo", userDeviceInfo);
            jsonObject.put("width", qrCodeWidth);
            jsonObject.put("height", qrCodeHeight);

            entity = new StringEntity(jsonObject.toString(), "UTF-8");
        } catch (Exception e) {
            ErrorReporter.reportError(context, 153);
        }

        asyncHttpClient.post(context, url, entity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            // Each onFailure overload closes any open dialog, without the foreground check the
            // other channels use, and sends a failure with no text.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResultNotifier.notifyFailure(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResultNotifier.notifyFailure(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                super.onFailure(statusCode, headers, res, throwable);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResultNotifier.notifyFailure(handler, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String errDetail = null;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (statusCode == 200) {
                    // optBoolean yields false when result is missing or unreadable, so such a
                    // reply takes the error_message branch.
                    boolean result = response.optBoolean("result");
                    if (result) {
                        String codeUrl = response.optString("codeurl");
                        // Only a non-empty code URL starts the activity; the order JSON goes as
                        // the requestEntity extra and the URL as codeurl, both as strings.
                        if (codeUrl != null && !"".equals(codeUrl) && codeUrl.length() >= 1) {
                            Intent intent = new Intent(context, ShoppingPayActivity.class);
                            intent.putExtra("requestEntity", orderobj.toString());
                            intent.putExtra("codeurl", codeUrl);
                            context.startActivity(intent);
                        } else {
                            PayResultNotifier.notifyFailure(handler, null);
                        }
                    } else {
                        try {
                            // An absent error_message leaves errDetail null, so the failure
                            // carries no text.
                            errDetail = response.getString("error_message");
                        } catch (JSONException e) {
                        }

                        PayResultNotifier.notifyFailure(handler, errDetail);
                    }
                }
            }

            @Override
            public void onUserException(Throwable throwable) {                   // 请求失败
                // Closes any open dialog and reports a failure with no text, like the onFailure
                // overloads.
                super.onUserException(throwable);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResultNotifier.notifyFailure(handler, null);
            }

        });
    }
}
