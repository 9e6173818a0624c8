package cn.jiguang.gp.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** Draws the red badge at a view's top right corner: a number, or a plain dot for count 0. */
class Badge {
    private final View view;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    boolean visible;
    int count;

    Badge(View view) {
        this.view = view;
    }

    void draw(Canvas canvas) {
        if (!visible) {
            return;
        }
        float density = view.getResources().getDisplayMetrics().density;
        float radius = (count > 0 ? 8 : 4) * density;
        float cx = view.getWidth() - radius - view.getPaddingRight();
        float cy = radius + 2 * density;
        paint.setColor(Color.RED);
        canvas.drawCircle(cx, cy, radius, paint);
        if (count > 0) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(10 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(count > 99 ? "99+" : String.valueOf(count), cx, cy + 3.5f * density, paint);
        }
    }
}
