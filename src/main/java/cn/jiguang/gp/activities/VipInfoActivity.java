package cn.jiguang.gp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jiguang.gp.R;

/** What VIP gives, with a button that ends this screen with result 1: go to the recharge page. */
public class VipInfoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setText(R.string.vip_info);
		text.setPadding(32, 32, 32, 32);
		Button recharge = new Button(this);
		recharge.setText(R.string.vpn_recharge);
		recharge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(1);
				finish();
			}
		});
		layout.addView(text);
		layout.addView(recharge);
		setContentView(layout);
	}
}
