/*
 * Password-recovery form that may prefill the stored email. On submit it checks that the typed
 * text is non-empty, that it passes isEmailAddress and that the network is connected, and only
 * then calls AccountManager.findPassword. Each failure shows a DialogFactory dialog.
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

public class VpnAccPwdFindActivity extends VpnActivity {
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnaccpwd_find);
		this.initToolbar();

		final EditText emailEdit = (EditText) findViewById(R.id.vpnaccpwd_find_mail);
		final Button btn_ok = (Button) findViewById(R.id.vpnaccpwd_find_btn_ok);

		SharedPreferences sharedPreferences = getSharedPreferences("account", MODE_PRIVATE);
		String email = sharedPreferences.getString("username", null);
		boolean registered = sharedPreferences.getBoolean("user_registered", false);

		// The field is prefilled only for registered users whose username passes
		// isEmailAddress. The cursor is then moved to the end of the text.
		if (registered && ServiceClient.isEmailAddress(email)) {
			emailEdit.setText(email);
			emailEdit.setSelection(emailEdit.getText().length());
		}

		btn_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AccountManager accountManager = new AccountManager(VpnAccPwdFindActivity.this);
				// The typed text, not the stored preference value, is validated and sent, so any
				// edit to a prefilled address is honoured.
				String email = emailEdit.getText().toString();
				// Emptiness is checked before format, so a blank field gets its own warning rather
				// than the format dialog.
				if (email.equals("")) {
					DialogFactory.createCustomDialog(VpnAccPwdFindActivity.this, R.string.vpn_account_hint, R.string.vpn_account_bindemail_warning);
				} else if (ServiceClient.isEmailAddress(email)) {

					if (ServiceClient.isNetworkConnected(VpnAccPwdFindActivity.this)) {
						accountManager.findPassword(email);
					} else {
						DialogFactory.createCustomDialog(VpnAccPwdFindActivity.this, R.string.vpn_hint, R.string.vpn_check_network);
					}
				} else {
					DialogFactory.createCustomDialog(VpnAccPwdFindActivity.this, R.string.vpn_hint, R.string.vpn_account_bindemail_format);
				}
			}
		});

		ImageButton back = (ImageButton) findViewById(R.id.actionbar_back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});
		
		TextView title = (TextView) findViewById(R.id.actionbar_title);
		title.setText(R.string.vpn_account_find_title);
	}
}
