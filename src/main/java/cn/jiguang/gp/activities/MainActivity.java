package cn.jiguang.gp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioGroup;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ServerApi;
import cn.jiguang.gp.account.ConnectFragment;
import cn.jiguang.gp.activities.adapter.MainPagerAdapter;
import cn.jiguang.gp.activities.adapter.MainViewPager;
import cn.jiguang.gp.activities.feedback.FeedbackManager;

/** The main screen: the four pages (connect, recharge, content, account) and their tab bar. */
public class MainActivity extends AppCompatActivity {
	private static final int[] TABS = { R.id.maintab_connect, R.id.maintab_recharge, R.id.maintab_webnavi,
			R.id.maintab_account };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		final MainViewPager pager = (MainViewPager) findViewById(R.id.maintab_viewpager);
		final RadioGroup tabs = (RadioGroup) findViewById(R.id.maintab_group);
		// The shared settings (help and share pages, contacts, e-mail state) for every screen.
		new ServerApi(this).requestGeneral();
		if (getSharedPreferences("account", 0).getBoolean("user_registered", false)) {
			new FeedbackManager(this).fetchUnreadFeedbacks();
		}
		pager.setOffscreenPageLimit(TABS.length - 1);
		pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < TABS.length; i++) {
					if (TABS[i] == checkedId) {
						pager.setCurrentItem(i, false);
					}
				}
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				tabs.check(TABS[position]);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// VIP info (rich dialog action 5) is started by this activity: its result 1 turns to recharge.
		if (requestCode == 1 && ConnectFragment.activeInstance != null) {
			ConnectFragment.activeInstance.onActivityResult(requestCode, resultCode, data);
		}
	}
}
