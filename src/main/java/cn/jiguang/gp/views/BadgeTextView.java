package cn.jiguang.gp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView with a badge: a count, or a plain dot when the count is 0. */
public class BadgeTextView extends TextView {
    private final Badge badge = new Badge(this);

    public BadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBadgeVisible(boolean visible) {
        badge.visible = visible;
        invalidate();
    }

    public void setBadgeCount(int count) {
        badge.count = count;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        badge.draw(canvas);
    }
}
