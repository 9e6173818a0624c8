/*
 * Change-password form that compares the typed original password with the "password" stored in the
 * "account" preferences. Only when every check passes does it call AccountManager.updatePassword
 * for the stored "username". Each failed check shows a DialogFactory dialog and sends nothing, and
 * a text link opens the password-recovery screen.
 */
package cn.jiguang.gp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.AccountManager;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.views.DialogFactory;

public class VpnAccPwdChgActivity extends VpnActivity {
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnaccpwd_chg);
		this.initToolbar();
		
		ImageButton back = (ImageButton) findViewById(R.id.actionbar_back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
				}
		});
		
		TextView title = (TextView) findViewById(R.id.actionbar_title);
		title.setText(R.string.vpn_account_change_password);
		
		final EditText ori=(EditText)this.findViewById(R.id.account_pwd_chgpwd_ori);
		final EditText now=(EditText)this.findViewById(R.id.account_pwd_chgpwd_new);
		final EditText again=(EditText)this.findViewById(R.id.account_pwd_chgpwd_again);
		Button button=(Button)this.findViewById(R.id.vpnaccpwd_chg_btn_ok);
		TextView textView = (TextView)this.findViewById(R.id.vpnaccpwd_chg_find);
		
		button.setOnClickListener(new  OnClickListener() {
			@Override
			public void onClick(View v) {
				// Preferences are read at click time, so the comparison uses the currently stored
				// password rather than one captured in onCreate.
				SharedPreferences sharedPreferences =getSharedPreferences("account",MODE_PRIVATE);
				String email = sharedPreferences.getString("username", null);
				String password = sharedPreferences.getString("password", null);
				boolean b_registered =sharedPreferences.getBoolean("user_registered", false);
				if(b_registered){
					// Checks run in a fixed order: any empty field, wrong original, mismatched new
					// entries, then network. Example: a correct original with new "abc1" and again
					// "abc2" passes the first two checks and stops at the mismatch dialog.
					if(now.getText().toString().equals("")||(again.getText().toString().equals("")||ori.getText().toString().equals(""))){
						DialogFactory.createCustomDialog(VpnAccPwdChgActivity.this, R.string.vpn_account_hint, R.string.vpn_account_change_password_hint);
					} else if (!password.equals(ori.getText().toString())) {
						DialogFactory.createCustomDialog(VpnAccPwdChgActivity.this, R.string.vpn_account_hint, R.string.vpn_account_change_password_ori_wrong);
					}else if(!now.getText().toString().equals(again.getText().toString())) {
						DialogFactory.createCustomDialog(VpnAccPwdChgActivity.this, R.string.vpn_account_hint, R.string.vpn_account_change_password_not_equal);
					}else {
						if (ServiceClient.isNetworkConnected(VpnAccPwdChgActivity.this)) {
							AccountManager accountManager =new AccountManager(VpnAccPwdChgActivity.this);
							// The "again" text is sent; it equals the "now" text once the previous
							// check has passed.
							accountManager.updatePassword(email, again.getText().toString());
						}else {
							DialogFactory.createCustomDialog(VpnAccPwdChgActivity.this, R.string.vpn_hint, R.string.vpn_check_network);
						}
					}
				} else {
					// Unregistered users get the register-first dialog before any field is
					// checked.
					DialogFactory.createCustomDialog(VpnAccPwdChgActivity.this, R.string.vpn_hint, R.string.vpn_register_first);
				}
			}
		});
		
		textView.setOnClickListener(new OnClickListener(){
			@Override
		    public void onClick(View v) {
		    	Intent intent =new Intent(VpnAccPwdChgActivity.this,VpnAccPwdFindActivity.class);
		    	startActivity(intent);
		    }});
	}

}
