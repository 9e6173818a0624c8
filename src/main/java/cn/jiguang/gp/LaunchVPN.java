package cn.jiguang.gp;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import cn.jiguang.gp.core.OpenVPNService;
import cn.jiguang.gp.core.VpnStatus;

/**
 * Asks for the user's VPN consent when the system needs it, then starts OpenVPNService with the
 * profile (EXTRA_PROFILE, its JSON).
 */
public class LaunchVPN extends Activity {
	public static final String EXTRA_PROFILE = "cn.jiguang.gp.profile";
	private static final int REQUEST_CONSENT = 70;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent consent = VpnService.prepare(this);
		if (consent != null) {
			startActivityForResult(consent, REQUEST_CONSENT);
		} else {
			onActivityResult(REQUEST_CONSENT, RESULT_OK, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CONSENT) {
			return;
		}
		if (resultCode == RESULT_OK) {
			Intent start = new Intent(this, OpenVPNService.class);
			start.putExtra(EXTRA_PROFILE, getIntent().getStringExtra(EXTRA_PROFILE));
			startService(start);
		} else {
			VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.vpn_state_disconnected,
					VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);
		}
		finish();
	}
}
