package cn.jiguang.gp.core;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

/** Sets a screen's own toolbar insets, so its views reach the toolbar's edges. */
public class ToolbarHelper {
    public static void applyToolbarInsets(Activity activity, Toolbar toolbar, int left, int top, int right, int bottom) {
        if (toolbar == null) {
            return;
        }
        toolbar.setContentInsetsAbsolute(left, right);
        toolbar.setPadding(left, top, right, bottom);
    }
}
