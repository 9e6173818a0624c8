/*
 * Shows the error text passed in the "error_message" extra and collects an email address for a
 * registration-failure mail. The OK button checks the address: an empty one gives a warning
 * dialog, and a matching one with a network connection goes to
 * AccountManager.sendRegisterFailedMail. No network, or an address that does not match, gives a
 * hint dialog.
 */
package cn.jiguang.gp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.AccountManager;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.views.DialogFactory;

import java.util.regex.Pattern;

public class VpnRegisterFailedActivity extends VpnActivity {
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnregister_failed);

		initToolbar();

		Intent intent = getIntent();
		String message = intent.getStringExtra("error_message");

		final EditText emailEdit = (EditText) findViewById(R.id.vpn_register_failed_mail);

		Button registerFailedBtn = (Button) findViewById(R.id.vpn_register_failed_btn_ok);
		TextView registerFailedHint = (TextView) findViewById(R.id.vpn_register_failed_hint);
		// If the extra is absent, the hint shows no text.
		registerFailedHint.setText(message);

		registerFailedBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountManager accountManager = new AccountManager(VpnRegisterFailedActivity.this);
				String email = emailEdit.getText().toString();

				// Only the exact empty string counts as empty; an address of spaces falls through
				// to the pattern and fails it.
				if (email.equals("")) {
					DialogFactory.createCustomDialog(VpnRegisterFailedActivity.this, R.string.vpn_account_hint, R.string.vpn_account_bindemail_warning);
				} else if (Pattern.compile("^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")
						.matcher(email).matches()) {
					if (ServiceClient.isNetworkConnected(VpnRegisterFailedActivity.this))
						accountManager.sendRegisterFailedMail(email);
					else
						DialogFactory.createCustomDialog(VpnRegisterFailedActivity.this, R.string.vpn_hint, R.string.vpn_check_network);
				} else {
					DialogFactory.createCustomDialog(VpnRegisterFailedActivity.this, R.string.vpn_hint, R.string.vpn_account_bindemail_format);
				}
			}
		});

		ImageButton backBtn = (ImageButton) findViewById(R.id.actionbar_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				VpnRegisterFailedActivity.this.onBackPressed();
			}
		});

		TextView title = (TextView) findViewById(R.id.actionbar_title);
		title.setText(R.string.vpn_account_register_failed);
	}
}
