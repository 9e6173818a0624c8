package cn.jiguang.gp.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.FrameLayout;

import cn.jiguang.gp.account.ServerListFragment;
import cn.jiguang.gp.account.StartFragment;

/**
 * Hosts the server list (extra page 1) or the automatic server choice (page 2). The rich
 * dialogs of the server list hand their actions to getMessageHandler(); action 2 (recharge)
 * closes this screen with result 1, which turns the main screen to the recharge page.
 */
public class ConnectActivity extends Activity {
	private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1 || msg.what == 2) {
				setResult(1);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		frame.setId(android.R.id.content + 1);
		setContentView(frame);
		if (savedInstanceState == null) {
			Fragment page = getIntent().getIntExtra("page", 1) == 2 ? new StartFragment() : new ServerListFragment();
			getFragmentManager().beginTransaction().add(frame.getId(), page).commit();
		}
	}

	/** VIP info's result 1 (go to recharge) closes this screen with result 1 as well. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == 1) {
			setResult(1);
			finish();
		}
	}

	public Handler getMessageHandler() {
		return messageHandler;
	}
}
