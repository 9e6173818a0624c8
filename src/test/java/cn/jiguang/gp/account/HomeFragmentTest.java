package cn.jiguang.gp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.jiguang.gp.AppHost;
import cn.jiguang.gp.R;
import cn.jiguang.gp.activities.GoogleSearchActivity;
import cn.jiguang.gp.activities.MainActivity;
import cn.jiguang.gp.activities.adapter.MainViewPager;
import cn.jiguang.gp.cache.ContentDetailDao;
import cn.jiguang.gp.content.ImageViewActivity;
import cn.jiguang.gp.core.VpnStatus;
import cn.jiguang.gp.stub.BackendStub;
import cn.jiguang.gp.views.BadgeRadioButton;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
	private BackendStub backend;
	private Activity main;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start();
		main = Robolectric.setupActivity(MainActivity.class);
		list = main.findViewById(R.id.content_pullablelistview);
		assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
	}

	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void feedLoadsIntoCacheAndLoadsMore() throws Exception {
		assertEquals(3, new ContentDetailDao(main).loadAll().size());
		// A pull-up past the last row: the page's own listener asks for the next page.
		cn.jiguang.gp.content.PullToRefreshLayout layout = (cn.jiguang.gp.content.PullToRefreshLayout) list.getParent();
		java.lang.reflect.Field listener = layout.getClass().getDeclaredField("refreshListener");
		listener.setAccessible(true);
		((cn.jiguang.gp.content.PullToRefreshLayout.OnRefreshListener) listener.get(layout)).onLoadMore(layout);
		assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 4));
		assertEquals("一段视频", ((TextView) row(3).findViewById(R.id.maintab_content_big_listitem_title)).getText().toString());
		assertEquals(View.VISIBLE, row(3).findViewById(R.id.maintab_content_big_listitem_startplay).getVisibility());
	}

	@Test
	public void rowsShowHeaderAndCards() {
		View header = row(0);
		assertTrue(header.findViewById(R.id.maintab_content_icon_youtube) != null);
		assertEquals("本地新闻一则", ((TextView) row(1).findViewById(R.id.maintab_content_big_listitem_title)).getText().toString());
		assertEquals(View.GONE, row(1).findViewById(R.id.maintab_content_big_listitem_startplay).getVisibility());
	}

	@Test
	public void openingItemsNeedsVpnAndCountsPlays() throws Exception {
		shadowOf(list).performItemClick(1);
		TextView hint = ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_content);
		assertEquals(main.getString(R.string.first_connect_vpn), hint.getText().toString());

		cn.jiguang.gp.VpnProfile profile = new cn.jiguang.gp.VpnProfile();
		profile.name = "本机线路一";
		cn.jiguang.gp.core.VpnManager.selectProfile(profile);
		VpnStatus.updateStateString("CONNECTED", "", R.string.vpn_state_conected, VpnStatus.ConnectionLevel.LEVEL_CONNECTED);
		shadowOf(list).performItemClick(1);
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://127.0.0.1:8765/page/1", web.getDataString());
		assertTrue(AppHost.waitFor(() -> backend.playTimes.getOrDefault(1, 0) == 1));
		shadowOf(list).performItemClick(2);
		assertEquals(ImageViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void hotKeywordsFeedTheSearchPage() throws Exception {
		main.findViewById(R.id.maintab_webnavi).performClick();
		assertTrue(AppHost.waitFor(() -> "天气,新闻,翻译".equals(main.getSharedPreferences("account", 0).getString("googletodayhot", ""))));
		assertTrue(main.getSharedPreferences("account", 0).getBoolean("isshowwebguide", false));
		android.view.ViewGroup decor = (android.view.ViewGroup) main.getWindow().getDecorView();
		assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof cn.jiguang.gp.views.GuideLinearLayout);
		GoogleSearchActivity search = Robolectric.buildActivity(GoogleSearchActivity.class,
				new Intent().putExtra("googletodayhot", "天气,新闻,翻译")).setup().get();
		ListView words = (ListView) ((android.view.ViewGroup) ((android.view.ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		assertEquals(3, words.getAdapter().getCount());
		shadowOf(words).performItemClick(1);
		assertTrue(shadowOf(search).getNextStartedActivity().getDataString().endsWith("q=%E6%96%B0%E9%97%BB"));
	}

	@Test
	public void hotKeyDialogShowsWhileConnectedAtMostEveryFiveMinutes() throws Exception {
		cn.jiguang.gp.VpnProfile profile = new cn.jiguang.gp.VpnProfile();
		profile.name = "本机线路一";
		cn.jiguang.gp.core.VpnManager.selectProfile(profile);
		VpnStatus.updateStateString("CONNECTED", "", R.string.vpn_state_conected, VpnStatus.ConnectionLevel.LEVEL_CONNECTED);
		main.findViewById(R.id.maintab_webnavi).performClick();
		assertTrue(AppHost.waitFor(() -> main.getSharedPreferences("vpntmp", 0).getLong("hottime", 0) > 0));
		assertEquals("今日热搜", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertrichdialog_title)).getText().toString());
		int asked = java.util.Collections.frequency(backend.requests(), "getHotKeyWordInfo");
		main.findViewById(R.id.maintab_connect).performClick();
		main.findViewById(R.id.maintab_webnavi).performClick();
		Thread.sleep(1000);
		AppHost.waitFor(() -> true);
		assertEquals(asked, java.util.Collections.frequency(backend.requests(), "getHotKeyWordInfo"));
	}

	@Test
	public void newItemsBadgeTheHiddenContentTab() throws Exception {
		BadgeRadioButton tab = main.findViewById(R.id.maintab_webnavi);
		assertTrue(tab.isBadgeVisible());
		main.findViewById(R.id.maintab_webnavi).performClick();
		assertEquals(2, ((MainViewPager) main.findViewById(R.id.maintab_viewpager)).getCurrentItem());
	}

	@Test
	public void contentOrAccountPageShownFirstOpens() throws Exception {
		// A pager marks the page it shows first visible before that page is attached.
		for (int page : new int[] { 2, 3 }) {
			android.support.v4.app.FragmentActivity host = Robolectric.setupActivity(android.support.v4.app.FragmentActivity.class);
			host.setContentView(R.layout.activity_main);
			MainViewPager pager = host.findViewById(R.id.maintab_viewpager);
			pager.setAdapter(new cn.jiguang.gp.activities.adapter.MainPagerAdapter(host.getSupportFragmentManager()));
			pager.setCurrentItem(page);
			String tag = "android:switcher:" + R.id.maintab_viewpager + ":" + page;
			assertTrue(AppHost.waitFor(() -> host.getSupportFragmentManager().findFragmentByTag(tag) != null
					&& host.getSupportFragmentManager().findFragmentByTag(tag).isResumed()));
		}
	}

	@Test
	public void refreshingHeaderStaysAtItsThreshold() throws Exception {
		Activity host = Robolectric.setupActivity(Activity.class);
		host.setContentView(R.layout.maintab_content);
		cn.jiguang.gp.content.PullToRefreshLayout layout = host.findViewById(R.id.content_pullablelist_layout);
		// A refresh that is still running when the header has come back to its threshold.
		layout.setOnRefreshListener(new cn.jiguang.gp.content.PullToRefreshLayout.OnRefreshListener() {
			public void onRefresh(cn.jiguang.gp.content.PullToRefreshLayout l, int type) {
			}

			public void onLoadMore(cn.jiguang.gp.content.PullToRefreshLayout l) {
			}
		});
		layout.autoRefresh();
		AppHost.runFor(2000);
		android.view.ViewGroup header = (android.view.ViewGroup) layout.getChildAt(0);
		assertEquals(header.getChildAt(0).getMeasuredHeight(), header.getBottom());
	}
}
