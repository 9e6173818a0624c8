/*
 * Account menu screen: its two rows open the account-switch and recharge-record activities through
 * the shared onClick, and the toolbar back button calls onBackPressed.
 */
package cn.jiguang.gp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jiguang.gp.R;

public class VpnAccActivity extends VpnActivity implements OnClickListener {

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id; both rows register this activity as their listener in onCreate,
		// and any other id does nothing.
		switch (v.getId()) {
		case R.id.maintab_account_switch:
			Intent switch_intent = new Intent(this, VpnAccSwitchActivity.class);
			this.startActivity(switch_intent);
			break;
		case R.id.maintab_account_rechargerecord:
			Intent rechargerecord_intent = new Intent(this, VpnAccRechargeRecordActivity.class);
			this.startActivity(rechargerecord_intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnacc);
		this.initToolbar();

		ImageButton back = (ImageButton) this.findViewById(R.id.actionbar_back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		TextView title = (TextView) findViewById(R.id.actionbar_title);
		title.setText(R.string.vpn_account_account);

		LinearLayout account_switch = (LinearLayout) this.findViewById(R.id.maintab_account_switch);
		LinearLayout account_rechargerecord = (LinearLayout) this.findViewById(R.id.maintab_account_rechargerecord);

		// The listeners are attached only after setContentView, because the rows are looked up in
		// the inflated layout.
		account_switch.setOnClickListener(this);
		account_rechargerecord.setOnClickListener(this);
	}
}
