/*
 * ViewPager whose swipe paging is off by default. While paging is disabled, touches are neither
 * intercepted nor consumed, so child views still receive them, and page changes can only come from
 * code.
 */
package cn.jiguang.gp.activities.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 *
 * 自定义的ViewPager，实现是否可以滑动
 *
 */
public class MainViewPager extends ViewPager {

    private boolean pagingEnabled = false;

    public MainViewPager(Context context) {
        super(context);
    }

    public MainViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (pagingEnabled) {
            return super.onInterceptTouchEvent(motionEvent);
        } else {
            // Returning false leaves the event to the children instead of starting a swipe.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (pagingEnabled) {
            return super.onTouchEvent(motionEvent);
        } else {
            return false;
        }
    }

    public void setPagingEnabled(boolean b) {
        pagingEnabled = b;
    }
}
