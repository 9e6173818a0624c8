package cn.jiguang.gp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.jiguang.gp.R;
import cn.jiguang.gp.activities.adapter.MainViewPager;
import cn.jiguang.gp.AppHost;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
	@Test
	public void firstRunShowsGuideThenMainScreenWithFourTabs() throws Exception {
		AppHost.start();
		GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
		ViewGroup pager = (ViewGroup) guide.findViewById(android.R.id.content);
		assertTrue(pager.getChildCount() > 0);
		android.support.v4.view.ViewPager guidePager = (android.support.v4.view.ViewPager) pager.getChildAt(0);
		guidePager.setCurrentItem(2);
		guide.findViewById(R.id.guide_start_btn).performClick();

		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(guide.isFinishing());

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		MainViewPager viewPager = main.get().findViewById(R.id.maintab_viewpager);
		assertEquals(4, viewPager.getAdapter().getCount());
		main.get().findViewById(R.id.maintab_account).performClick();
		assertEquals(3, viewPager.getCurrentItem());

		// A second start goes straight to the main screen.
		GuideActivity again = Robolectric.setupActivity(GuideActivity.class);
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
