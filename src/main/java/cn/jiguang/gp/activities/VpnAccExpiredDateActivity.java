/*
 * Shows the expiry-date layout under a toolbar titled from vpn_expired_date_title, whose back
 * button calls onBackPressed, which simply defers to the default behaviour.
 */
package cn.jiguang.gp.activities;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jiguang.gp.R;

public class VpnAccExpiredDateActivity extends VpnActivity {
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnaccexpiredate);
		this.initToolbar();

		ImageButton back = (ImageButton) findViewById(R.id.actionbar_back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
				}
		});
		
		TextView title = (TextView) findViewById(R.id.actionbar_title);
		title.setText(R.string.vpn_expired_date_title);
	}
}
