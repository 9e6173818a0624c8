package cn.jiguang.gp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.activities.adapter.GuidePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/** The launcher: the guide pages on the first run of a version, otherwise the main screen. */
public class GuideActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String key = "isFirstIn" + ServiceClient.getVersionCode(this);
		if (!getSharedPreferences("account", 0).getBoolean(key, true)) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}
		List<View> pages = new ArrayList<View>();
		for (int text : new int[] { R.string.guide_welcome, R.string.guide_servers }) {
			View page = getLayoutInflater().inflate(R.layout.guide_page, null);
			((TextView) page.findViewById(R.id.guide_text)).setText(text);
			pages.add(page);
		}
		pages.add(getLayoutInflater().inflate(R.layout.guide_last, null));
		ViewPager pager = new ViewPager(this);
		pager.setAdapter(new GuidePagerAdapter(pages, this));
		setContentView(pager);
	}
}
