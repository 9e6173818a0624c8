/*
 * Email-binding screen driven by the "username" in the "account" preferences. A username that is
 * already valid marks the mail as bound and is shown read-only. Otherwise the button validates the
 * typed address and, when online, passes it to a new AccountManager's bindEmail. Each failed check
 * shows a DialogFactory dialog instead.
 */
package cn.jiguang.gp.activities;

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

/**
 * 绑定邮箱
 */
public class VpnAccMailActivity extends VpnActivity {
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnaccbindmail);
		this.initToolbar();

		final EditText emailEdit = (EditText) findViewById(R.id.vpnaccbinmail_edittext);
		final Button btn_ok = (Button) findViewById(R.id.vpnaccbindmail_btn_ok);
		final TextView tv_hint = (TextView) findViewById(R.id.vpnaccbindmail_hint);

		SharedPreferences sharedPreferences = getSharedPreferences("account", MODE_PRIVATE);
		// A missing username yields null, which is passed to isEmailAddress as is.
		String email = sharedPreferences.getString("username", null);

		// If the stored username already passes isEmailAddress, the mail counts as bound.
		// "bindemail" is written synchronously with commit(), the field is locked and the button
		// hidden, so no click listener is attached.
		if (ServiceClient.isEmailAddress(email)) {
			sharedPreferences.edit().putBoolean("bindemail", true).commit();
		
			emailEdit.setText(email);
			emailEdit.setEnabled(false);
			btn_ok.setVisibility(View.INVISIBLE);
			
			tv_hint.setText(R.string.vpn_account_bindemail_success_notice);
		} else {
			btn_ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// This local email shadows the outer one, so validation uses only the text
					// currently typed.
					String email = emailEdit.getText().toString();
					// Checks run in order: empty text, then format through isEmailAddress, then
					// network. Each failure shows its own dialog and stops there, so "abc" fails
					// the format check and never reaches the network test.
					if (email.equals("")) {
						DialogFactory.createCustomDialog(VpnAccMailActivity.this, R.string.vpn_account_hint, R.string.vpn_account_bindemail_warning);
					} else if (ServiceClient.isEmailAddress(email)) {
						if (ServiceClient.isNetworkConnected(VpnAccMailActivity.this)) {
							AccountManager accountManager = new AccountManager(VpnAccMailActivity.this);
							accountManager.bindEmail(email);
						} else {
							DialogFactory.createCustomDialog(VpnAccMailActivity.this, R.string.vpn_hint, R.string.vpn_check_network);
						}
					} else {
						DialogFactory.createCustomDialog(VpnAccMailActivity.this, R.string.vpn_hint, R.string.vpn_account_bindemail_format);
					}
				}
			});
		}

		ImageButton back = (ImageButton) findViewById(R.id.actionbar_back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		TextView title = (TextView) findViewById(R.id.actionbar_title);
		title.setText(R.string.vpn_account_bindemail);

	}
}
