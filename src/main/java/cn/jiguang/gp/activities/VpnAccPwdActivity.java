/*
 * Password menu screen: its rows lead to changing or recovering the password, and the change row
 * is gated on the "user_registered" flag in the "account" preferences.
 */
package cn.jiguang.gp.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.views.DialogFactory;

public class VpnAccPwdActivity extends VpnActivity implements OnClickListener{
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onClick(View v) {
		SharedPreferences sharedPreferences = this.getSharedPreferences("account",Activity.MODE_PRIVATE);
		// The flag is read again on every click, so a registration made since onCreate takes
		// effect without recreating the activity.
		boolean b_registered =sharedPreferences.getBoolean("user_registered", false);
		switch (v.getId()) {			
		case R.id.account_changepwd:
			if(b_registered){
				Intent intent =new Intent(this,VpnAccPwdChgActivity.class);
				startActivity(intent);
			}else{
				DialogFactory.createCustomDialog(this, R.string.vpn_hint, R.string.vpn_register_first);
				}
			break;
		case R.id.account_findpwd:
			// Password recovery opens whatever the registration state.
			startActivity(new Intent(this, VpnAccPwdFindActivity.class));
			break;

		default:
			break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnaccpwd);
		this.initToolbar();
		
		ImageButton back = (ImageButton) findViewById(R.id.actionbar_back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
				}
		});
		
		TextView title = (TextView) findViewById(R.id.actionbar_title);
		title.setText(R.string.vpn_account_password);
		
		TextView textView = (TextView) this.findViewById(R.id.account_pwd);
		LinearLayout account_changepwd = (LinearLayout) this.findViewById(R.id.account_changepwd);
		LinearLayout account_findpwd = (LinearLayout) this.findViewById(R.id.account_findpwd);
		account_changepwd.setOnClickListener(this);
		account_findpwd.setOnClickListener(this);
	
		SharedPreferences sharedPreferences = this.getSharedPreferences("account",Activity.MODE_PRIVATE);
		boolean b_registered =sharedPreferences.getBoolean("user_registered", false);
		// Registered users see the fixed literal "123456" in the password field rather than any
		// stored value; unregistered users keep the layout text.
		if(b_registered){
			textView.setText("123456");

		}    	
	}
}
