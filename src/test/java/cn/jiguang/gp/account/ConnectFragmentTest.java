package cn.jiguang.gp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jiguang.gp.AppHost;
import cn.jiguang.gp.LaunchVPN;
import cn.jiguang.gp.R;
import cn.jiguang.gp.activities.MainActivity;
import cn.jiguang.gp.core.OpenVPNService;
import cn.jiguang.gp.core.VpnStatus;
import cn.jiguang.gp.core.VpnStatus.ConnectionLevel;
import cn.jiguang.gp.stub.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class ConnectFragmentTest {
	private BackendStub backend;
	private Activity main;
	private String user;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start();
		user = "vpn" + System.nanoTime();
		backend.addAccount(user, "pw");
	}

	private void signIn(String password) {
		RuntimeEnvironment.getApplication().getSharedPreferences("account", 0).edit().putBoolean("user_registered", true)
				.putString("username", user).putString("password", password).commit();
		main = Robolectric.setupActivity(MainActivity.class);
	}

	/** Taps connect and plays Android's part: VPN consent, LaunchVPN and the VPN service. */
	private void connect() throws Exception {
		main.findViewById(R.id.connect_action_textview).performClick();
		AppHost.grantVpnConsent(main);
		Intent[] launch = new Intent[1];
		assertTrue(AppHost.waitFor(() -> {
			Intent next = shadowOf(main).getNextStartedActivity();
			if (next != null && next.getComponent() != null && LaunchVPN.class.getName().equals(next.getComponent().getClassName())) {
				launch[0] = next;
			}
			return launch[0] != null;
		}));
		Activity launcher = Robolectric.buildActivity(LaunchVPN.class, launch[0]).create().get();
		AppHost.grantVpnConsent(launcher);
		AppHost.runStartedService(OpenVPNService.class);
	}

	@Test
	public void connectsThroughTunnelThenDisconnects() throws Exception {
		signIn("pw");
		connect();
		assertTrue(AppHost.waitFor(() -> VpnStatus.getConnectionLevel() == ConnectionLevel.LEVEL_CONNECTED));
		assertEquals(1, backend.vpnClients.size());
		TextView state = main.findViewById(R.id.connect_state_textview);
		assertTrue(AppHost.waitFor(() -> state.getText().toString().contains("本机线路一")));

		main.findViewById(R.id.connect_action_textview).performClick();
		AppHost.runStartedService(OpenVPNService.class);
		assertTrue(AppHost.waitFor(() -> VpnStatus.getConnectionLevel() == ConnectionLevel.LEVEL_NOTCONNECTED));
		assertTrue(AppHost.waitFor(() -> backend.vpnClients.isEmpty()));
	}

	@Test
	public void wrongPasswordReportsAuthFailed() throws Exception {
		signIn("wrong");
		java.util.List<ConnectionLevel> seen = new java.util.concurrent.CopyOnWriteArrayList<ConnectionLevel>();
		VpnStatus.addStateListener((state, message, resId, level) -> seen.add(level));
		connect();
		assertTrue(AppHost.waitFor(() -> seen.contains(ConnectionLevel.LEVEL_AUTH_FAILED)));
		assertTrue(AppHost.waitFor(() -> VpnStatus.getConnectionLevel() == ConnectionLevel.LEVEL_NOTCONNECTED));
		assertTrue(backend.vpnClients.isEmpty());
	}

	@Test
	public void serverListChoiceIsKept() throws Exception {
		signIn("pw");
		Activity list = Robolectric.buildActivity(cn.jiguang.gp.activities.ConnectActivity.class,
				new Intent().putExtra("page", 1)).setup().get();
		android.widget.ListView servers = list.findViewById(R.id.vpnserver_listview);
		assertTrue(AppHost.waitFor(() -> servers.getAdapter() != null && servers.getAdapter().getCount() >= 5));
		for (int i = 0; i < servers.getAdapter().getCount(); i++) {
			Object row = servers.getAdapter().getItem(i);
			if (row instanceof cn.jiguang.gp.Server && ((cn.jiguang.gp.Server) row).id == 3) {
				shadowOf(servers).performItemClick(i);
			}
		}
		assertTrue(AppHost.waitFor(() -> {
			cn.jiguang.gp.core.VpnManager.refresh(list);
			cn.jiguang.gp.Server chosen = cn.jiguang.gp.core.VpnManager.getInstance(list).getCurrentServer();
			return chosen != null && chosen.id == 3;
		}));
	}
}
