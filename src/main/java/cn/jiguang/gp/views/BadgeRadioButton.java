package cn.jiguang.gp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RadioButton;

/** A RadioButton with a badge: a count, or a plain dot when the count is 0. */
public class BadgeRadioButton extends RadioButton {
    private final Badge badge = new Badge(this);

    public BadgeRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBadgeVisible(boolean visible) {
        badge.visible = visible;
        invalidate();
    }

    public boolean isBadgeVisible() {
        return badge.visible;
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
