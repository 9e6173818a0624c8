package cn.jiguang.gp;

import android.content.Context;

/** Converts density-independent pixels to pixels for the device's screen. */
public class DensityUtil {
    public static int dipToPx(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
