/*
 * Payment backend contract: placeOrder takes an order and a Handler, and pay takes JSON payment
 * data.
 */
package cn.jiguang.gp.pay.api;

import android.os.Handler;

import cn.jiguang.gp.pay.model.PayOrder;

import org.json.JSONObject;

public interface PayProvider {
    void placeOrder(PayOrder order, Handler handler);
    void pay(JSONObject payDataJson);
}
