/*
 * Posts payment outcomes to a Handler as Messages: success sends what 2 with no payload, and
 * failure sends what 1 with an optional error text in obj, which may be null.
 */
package cn.jiguang.gp.pay;

import android.os.Handler;
import android.os.Message;

public class PayResultNotifier {

    public static void notifySuccess(Handler handler) {
        Message msg = handler.obtainMessage();
        msg.what = 2;
        handler.sendMessage(msg);
    }

    public static void notifyFailure(Handler handler, String obj) {
        Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.obj = obj;
        handler.sendMessage(msg);
    }
}
