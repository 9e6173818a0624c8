package cn.jiguang.gp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A coach-mark overlay: dims everything in bgColor except the highlighted rectangle. */
public class GuideLinearLayout extends LinearLayout {
    private final Paint paint = new Paint();
    private RectF highlight;

    public GuideLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setBgColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setHighlight(RectF rect) {
        highlight = rect;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path dim = new Path();
        dim.setFillType(Path.FillType.EVEN_ODD);
        dim.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (highlight != null) {
            dim.addRect(highlight, Path.Direction.CW);
        }
        canvas.drawPath(dim, paint);
    }
}
