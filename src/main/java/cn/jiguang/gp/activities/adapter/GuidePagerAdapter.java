/*
 * Pages a list of guide views into a ViewPager. When the last page is built, its start button is
 * wired to open MainActivity, close the guide activity and store a first-run flag keyed by the
 * app's version code. A null list gives zero pages.
 */
package cn.jiguang.gp.activities.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.activities.MainActivity;

import java.util.List;

public class GuidePagerAdapter extends PagerAdapter {
	
	private List<View> views;
	private Activity activity;
	
	public GuidePagerAdapter(List<View> views, Activity activity){
		this.views = views;
		this.activity = activity;
	}
	
	// 销毁position位置的界面
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(views.get(position));
    }
    
    @Override
    public int getCount() {
    	// A null list counts as no pages instead of throwing.
    	if (views != null) {
    		return views.size();
    	}
        return 0;
    }
    
    // 初始化position位置的界面
    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(views.get(position), 0);
        // The button is wired only when the last page is instantiated. findViewById searches the
        // whole container, so the button must be inside one of the added views.
        if(position == views.size()-1){
        	Button btn = (Button)container.findViewById(R.id.guide_start_btn);
        	btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startMainActivity();
					markFirstInDone();
				}
			});
        }
        return views.get(position);
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is keyed by its own View, because instantiateItem returns that view.
        return (view == object);
    }
    
    @Override
    public Parcelable saveState() {
        // Returning null means the pager saves no adapter state.
        return null;
    }
    
    /**
     * 进入主页面并关闭引导页面
     */
	private void startMainActivity() {
		Intent intent = new Intent(activity,
				MainActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}
	
	/**
     * 写入首选项，标识程序已不是第一次启动
     */
	private void markFirstInDone() {
		// The key includes the version code, so a flag written under one version code does not
		// cover another.
		String key = "isFirstIn" + ServiceClient.getVersionCode(activity);
		SharedPreferences userInfo = activity.getSharedPreferences(
				"account", 0);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putBoolean(key, false);
		// commit writes synchronously, before this click returns.
		editor.commit();
	}
}
