/*
 * ImageView that sizes itself from its drawable's aspect ratio when exactly one measure-spec size
 * is 0, and otherwise takes the spec sizes as given.
 */
package cn.jiguang.gp.content;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {  
    public ScaleImageView(Context context) {  
        super(context);  
    }  
    public ScaleImageView(Context context, AttributeSet attrs)  
    {  
        super(context, attrs);  
    }  
  
    public ScaleImageView(Context context, AttributeSet attrs, int defStyle)  
    {  
        super(context, attrs, defStyle);  
    }  
  
    /**
     * With no drawable, or with both sizes 0, it measures 0 by 0. The spec mode is ignored, so a
     * nonzero size is always used as it stands.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)  
    {  
        try  
        {  
            Drawable drawable = getDrawable();  
            if (drawable == null)  
            {  
                setMeasuredDimension(0, 0);  
            }  
            else  
            {  
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);  
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);  
                if ((heightSize == 0) && (widthSize == 0))  
                {  
                    setMeasuredDimension(widthSize, heightSize);  
                }  
                else  
                {  
                    if (heightSize == 0)  
                    {  
                        // The height follows the width by ratio. Width 300 with a 200×100 drawable
                        // gives 300·100/200 = 150.
                        heightSize = widthSize * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();  
                        setMeasuredDimension(widthSize, heightSize);  
                    }  
                    else if (widthSize == 0) 
                    {  
                        // The width follows the height by ratio. Height 150 with a 200×100
                        // drawable gives 150·200/100 = 300.
                        widthSize = heightSize * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();  
                        setMeasuredDimension(widthSize, heightSize);  
                    }  
                    else  
                    {  
                        setMeasuredDimension(widthSize, heightSize);  
                    }  
                }  
            }  
        }  
        catch(Exception e)  
        {  
            // Any exception, such as integer division by zero when an intrinsic size is 0, falls
            // back to ImageView's own measurement.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);  
        }  
    }  
}
