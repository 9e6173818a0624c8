package cn.jiguang.gp.access;

import android.content.Context;
import android.util.Log;

/** Records an internal error by its code (153: a request or reply that could not be built or read). */
public class ErrorReporter {
    public static void reportError(Context context, int code) {
        Log.w("ErrorReporter", "error " + code + " in " + (context == null ? "?" : context.getClass().getSimpleName()),
                new Throwable());
    }
}
