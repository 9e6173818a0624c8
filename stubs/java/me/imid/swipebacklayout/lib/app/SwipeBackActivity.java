/*
 * The SwipeBackLayout library's activity (the library is not served), as the app ships it.
 */
package me.imid.swipebacklayout.lib.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

/**
 * An AppCompat activity wired to SwipeBackActivityHelper. The helper is created in onCreate and
 * finished in onPostCreate, after the content view is set.
 */
public class SwipeBackActivity extends AppCompatActivity {

	private SwipeBackActivityHelper swipeBackHelper;

	/**
	 * Only valid after onCreate, since swipeBackHelper is null before then.
	 */
	public SwipeBackLayout getSwipeBackLayout() {
		return swipeBackHelper.getSwipeBackLayout();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		swipeBackHelper = new SwipeBackActivityHelper(this);
		swipeBackHelper.onActivityCreate();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		swipeBackHelper.onPostCreate();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends View> T findViewById(int id) {
		T v = super.findViewById(id);
		// If the activity's own tree lacks the id, the helper's lookup is tried. The null check
		// covers calls made before onCreate.
		if (v == null && swipeBackHelper != null)
			return (T) swipeBackHelper.findViewById(id);
		return v;
	}

}
