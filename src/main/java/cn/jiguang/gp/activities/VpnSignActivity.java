/*
 * Shows a seven-day sign-in streak and lets a registered user sign in through
 * ServerApi.requestSignResult, passing it the Handler that reads the reply. onCreate draws the
 * count saved as the string "sign_continous_days" in the "account" preferences. The sign button
 * needs a network connection and the "user_registered" flag before sending. An accepted sign-in
 * saves and draws the new count and shows the server's titled HTML alert; a refused one shows that
 * alert alone, and a failure or unreadable reply shows the sign_failed dialog.
 */
package cn.jiguang.gp.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ServerApi;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.views.DialogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class VpnSignActivity extends VpnActivity {
	private TextView[] dayViews;

	/**
	 * Resets all seven circles, then marks the first min(days, 7): 3 marks days 1 to 3, 10 marks
	 * all seven, and 0 or less marks none.
	 */
	private void updateSignDays(int days) {
		for (int i = 0; i < dayViews.length; i++)
			dayViews[i].setBackgroundResource(R.drawable.unsign_circle_shape);

		for (int i = 0; i < days && i < dayViews.length; i++)
			dayViews[i].setBackgroundResource(R.drawable.sign_circle_shape);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnsign);

		initToolbar();

		ImageButton backBtn = (ImageButton) findViewById(R.id.actionbar_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				VpnSignActivity.this.onBackPressed();
			}
		});

		TextView title = (TextView) findViewById(R.id.actionbar_title);
		title.setText(R.string.sign_title);

		Button signBtn = (Button) findViewById(R.id.sign_btn);
		signBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ServiceClient.isNetworkConnected(VpnSignActivity.this)) {
					SharedPreferences preferences = getSharedPreferences("account", Context.MODE_PRIVATE);
					// Unregistered users get a hint dialog, and no request is sent.
					boolean userRegistered = preferences.getBoolean("user_registered", false);
					if (userRegistered){
						new ServerApi(VpnSignActivity.this).requestSignResult(handler);
					}else {
						DialogFactory.createCustomDialog(VpnSignActivity.this, R.string.vpn_hint, R.string.vpn_click_to_gen_user);
					}

				} else {
					DialogFactory.createCustomDialog(VpnSignActivity.this, R.string.vpn_hint, R.string.vpn_check_network);
				}
			}
		});

		dayViews = new TextView[7];
		dayViews[0] = (TextView) findViewById(R.id.sign_day_1);
		dayViews[1] = (TextView) findViewById(R.id.sign_day_2);
		dayViews[2] = (TextView) findViewById(R.id.sign_day_3);
		dayViews[3] = (TextView) findViewById(R.id.sign_day_4);
		dayViews[4] = (TextView) findViewById(R.id.sign_day_5);
		dayViews[5] = (TextView) findViewById(R.id.sign_day_6);
		dayViews[6] = (TextView) findViewById(R.id.sign_day_7);

		SharedPreferences preferences = getSharedPreferences("account", Context.MODE_PRIVATE);
		// Defaults to "0" when nothing is stored, so no day is marked.
		int sign_continous_days = Integer.parseInt(preferences.getString("sign_continous_days", "0"));
		updateSignDays(sign_continous_days);
	}

	/**
	 * These are constant values, so the switch can use them as case labels for msg.what.
	 */
	private final int successCode = 1;
	private final int failureCode = 2;

	/**
	 * Created while the activity is built on the main thread, so replies are handled there and may
	 * touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any other what value is ignored.
			switch (msg.what) {
				case successCode:
					JSONObject resultJSON = (JSONObject) msg.obj;
					try {
						// Only the exact string "true" counts as signed in.
						boolean resultBoolean = "true".equals(resultJSON.getString("sign_result"));
						if (resultBoolean) {
							String sign_continous_days = resultJSON.getString("sign_continous_days");
							// The new count is stored before the alert keys are read, so a reply
							// missing those keys keeps the count but shows sign_failed.
							SharedPreferences preferences = getSharedPreferences("account", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("sign_continous_days", sign_continous_days);
							editor.commit();
							updateSignDays(Integer.parseInt(sign_continous_days));
							String title = resultJSON.getString("sign_alert_title");
							String content = resultJSON.getString("sign_alert_message");
							DialogFactory.createTitledHtmlDialog(VpnSignActivity.this, title, content);
						} else {
							String title = resultJSON.getString("sign_alert_title");
							String content = resultJSON.getString("sign_alert_message");
							DialogFactory.createTitledHtmlDialog(VpnSignActivity.this, title, content);
						}
					} catch (JSONException e) {
						DialogFactory.createCustomDialog(VpnSignActivity.this, R.string.vpn_hint, R.string.sign_failed);
					}
					break;

				case failureCode:
					DialogFactory.createCustomDialog(VpnSignActivity.this, R.string.vpn_hint, R.string.sign_failed);
					break;
			}
		}
	};
}
