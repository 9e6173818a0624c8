/*
 * Stand-in for the SwipeBackLayout library (not served by any registry): a layout that wraps an
 * activity's content, lets a drag that starts at the left edge slide the screen to the right, and
 * closes the activity when the drag is released past a third of the width.
 */
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {
	public static final int EDGE_LEFT = 1;

	private final int edgeSize;
	private int edges;
	private Activity activity;
	private View content;
	private float downX;
	private boolean dragging;

	public SwipeBackLayout(Context context) {
		super(context);
		edgeSize = (int) (20 * context.getResources().getDisplayMetrics().density);
	}

	public void setEdgeTrackingEnabled(int edgeFlags) {
		edges = edgeFlags;
	}

	/** Moves the activity's content into this layout, which then takes its place; the focus stays where it was. */
	public void attachToActivity(Activity activity) {
		this.activity = activity;
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		content = decor.getChildAt(0);
		View focused = content.findFocus();
		decor.removeView(content);
		addView(content);
		decor.addView(this);
		if (focused != null) {
			focused.requestFocus();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			dragging = (edges & EDGE_LEFT) != 0 && downX <= edgeSize;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging || content == null) {
			return super.onTouchEvent(ev);
		}
		float dx = Math.max(0, ev.getX() - downX);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				content.setTranslationX(dx);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				if (dx > getWidth() / 3f && activity != null) {
					content.setTranslationX(getWidth());
					activity.finish();
				} else {
					content.setTranslationX(0);
				}
				break;
		}
		return true;
	}
}
