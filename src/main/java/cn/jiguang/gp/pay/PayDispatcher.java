/*
 * Forwards each order and its result Handler to the single PayProvider passed to the constructor,
 * which does the work and reports back through that Handler.
 */
package cn.jiguang.gp.pay;

import android.os.Handler;

import cn.jiguang.gp.pay.api.PayProvider;
import cn.jiguang.gp.pay.model.PayOrder;

public class PayDispatcher {
    private PayProvider channel;

    public PayDispatcher(PayProvider channel) {
        this.channel = channel;
    }

    // order是订单信息，handler返回支付结果
    public void dispatch(PayOrder order, Handler handler) {
        channel.placeOrder(order, handler);
    }
}
