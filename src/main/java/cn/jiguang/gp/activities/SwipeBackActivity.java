/*
 * Base screen for activities that use the SwipeBackLayout library. onCreate stores the activity
 * itself in context and limits the back swipe to the left edge. Subclasses call initToolbar once
 * their layout is set.
 */
package cn.jiguang.gp.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import cn.jiguang.gp.R;
import cn.jiguang.gp.core.ToolbarHelper;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

public class SwipeBackActivity extends me.imid.swipebacklayout.lib.app.SwipeBackActivity {
	protected Toolbar toolbar;
	protected Context context;

	protected String className = getClass().getSimpleName();

	private SwipeBackLayout swipeBackLayout;

	protected void initToolbar() {
		// The layout must be set first, or head_toolbar is not found.
		toolbar = findViewById(R.id.head_toolbar);
		ToolbarHelper.applyToolbarInsets(this, toolbar, 0, 0, 0, 0);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;

        swipeBackLayout = getSwipeBackLayout();
		// Swipe-back works from the left edge only.
		swipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
    }
}
