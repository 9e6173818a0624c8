package cn.jiguang.gp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.jiguang.gp.AppHost;
import cn.jiguang.gp.LaunchVPN;
import cn.jiguang.gp.R;
import cn.jiguang.gp.activities.MainActivity;
import cn.jiguang.gp.core.OpenVPNService;
import cn.jiguang.gp.core.VpnStatus;
import cn.jiguang.gp.core.VpnStatus.ConnectionLevel;
import cn.jiguang.gp.stub.BackendStub;
import cn.jiguang.gp.stub.ShadowTunBuilder;

@RunWith(RobolectricTestRunner.class)
public class ConnectFragmentTest {
	private BackendStub backend;
	private Activity main;
	private String user;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start();
		user = "vpn" + System.nanoTime();
	}

	@org.junit.After
	public void tearDown() throws Exception {
		// The app's VPN processes end with it, so none reports into the next test's app.
		cn.jiguang.gp.core.ProcessHelper.clear();
		AppHost.waitFor(() -> VpnStatus.getConnectionLevel() == ConnectionLevel.LEVEL_NOTCONNECTED);
	}

	private void signIn(String password) throws Exception {
		AppHost.signIn(backend, user, password);
		main = Robolectric.setupActivity(MainActivity.class);
	}

	/** Taps connect and plays Android's part: VPN consent, LaunchVPN and the VPN service. */
	private void connect() throws Exception {
		main.findViewById(R.id.connect_action_textview).performClick();
		AppHost.grantVpnConsent(main);
		Intent launch = AppHost.started(main, LaunchVPN.class);
		assertTrue(launch != null);
		Activity launcher = Robolectric.buildActivity(LaunchVPN.class, launch).create().get();
		AppHost.grantVpnConsent(launcher);
		AppHost.runStartedService(OpenVPNService.class);
	}

	/** Waits for the server list page's rows and taps each server that matches. */
	private static void tapServer(Activity list, java.util.function.Predicate<cn.jiguang.gp.Server> match) throws InterruptedException {
		android.widget.ListView servers = list.findViewById(R.id.vpnserver_listview);
		assertTrue(AppHost.waitFor(() -> servers.getAdapter() != null && servers.getAdapter().getCount() >= 5));
		for (int i = 0; i < servers.getAdapter().getCount(); i++) {
			Object row = servers.getAdapter().getItem(i);
			if (row instanceof cn.jiguang.gp.Server && match.test((cn.jiguang.gp.Server) row)) {
				shadowOf(servers).performItemClick(i);
			}
		}
	}

	private String richDialogTitle() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || d.findViewById(R.id.alertrichdialog_title) == null ? ""
				: ((TextView) d.findViewById(R.id.alertrichdialog_title)).getText().toString();
	}

	@Test
	public void connectsThroughTunnelThenDisconnects() throws Exception {
		// An unticked app in the per-app filter, and one that is no longer installed.
		android.content.pm.PackageInfo mail = new android.content.pm.PackageInfo();
		mail.packageName = "com.example.mail";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mail);
		RuntimeEnvironment.getApplication().getSharedPreferences("AllowedApps", 0).edit()
				.putStringSet("apps", new java.util.HashSet<String>(java.util.Arrays.asList("com.example.mail", "com.example.gone"))).commit();
		signIn("pw");
		connect();
		assertTrue(AppHost.waitFor(() -> VpnStatus.getConnectionLevel() == ConnectionLevel.LEVEL_CONNECTED));
		assertEquals(1, backend.vpnClients.size());
		assertEquals(java.util.Arrays.asList("com.example.mail"), ShadowTunBuilder.last.disallowed);
		assertEquals(java.util.Arrays.asList("10.0.0.0/8"), ShadowTunBuilder.last.routes);
		TextView state = main.findViewById(R.id.connect_state_textview);
		assertTrue(AppHost.waitFor(() -> state.getText().toString().contains("本机线路一")));

		main.findViewById(R.id.connect_action_textview).performClick();
		AppHost.runStartedService(OpenVPNService.class);
		assertTrue(AppHost.waitFor(() -> VpnStatus.getConnectionLevel() == ConnectionLevel.LEVEL_NOTCONNECTED));
		assertTrue(AppHost.waitFor(() -> backend.vpnClients.isEmpty()));
	}

	@Test
	public void wrongPasswordReportsAuthFailed() throws Exception {
		java.time.Instant start = java.time.Instant.now();
		signIn("wrong");
		backend.account(user).put("password", "pw");
		java.util.List<ConnectionLevel> seen = new java.util.concurrent.CopyOnWriteArrayList<ConnectionLevel>();
		VpnStatus.addStateListener((state, message, resId, level) -> seen.add(level));
		connect();
		assertTrue(AppHost.waitFor(() -> seen.contains(ConnectionLevel.LEVEL_AUTH_FAILED)));
		assertTrue(AppHost.waitFor(() -> VpnStatus.getConnectionLevel() == ConnectionLevel.LEVEL_NOTCONNECTED));
		assertTrue(backend.vpnClients.isEmpty());
		// No tunnel process outlives the refused login.
		assertTrue(AppHost.waitFor(() -> ProcessHandle.current().descendants().noneMatch(p -> p.info().commandLine()
				.orElse("").contains("tunnel -s") && p.info().startInstant().map(start::isBefore).orElse(false))));
	}

	@Test
	public void serverListChoiceIsKept() throws Exception {
		signIn("pw");
		Activity list = Robolectric.buildActivity(cn.jiguang.gp.activities.ConnectActivity.class,
				new Intent().putExtra("page", 1)).setup().get();
		tapServer(list, server -> server.id == 3);
		assertTrue(AppHost.waitFor(() -> {
			cn.jiguang.gp.core.VpnManager.refresh(list);
			cn.jiguang.gp.Server chosen = cn.jiguang.gp.core.VpnManager.getInstance(list).getCurrentServer();
			return chosen != null && chosen.id == 3;
		}));
	}

	@Test
	public void serverListShowsStoredProfilesAndOutlivesLateReply() throws Exception {
		signIn("pw");
		cn.jiguang.gp.VpnProfile stored = new cn.jiguang.gp.VpnProfile();
		stored.name = "本机线路一";
		stored.type = 1;
		cn.jiguang.gp.core.VpnManager.saveProfile(main, stored);
		// The server's answer, held until the user has left the page.
		String answer = AppHost.post(backend.base + "getconfig3", cn.jiguang.gp.access.ServiceClient.buildUserDeviceInfo(main).toString());
		java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
		cn.jiguang.gp.access.ServiceClient.localUrl = AppHost.server(answer, gate);
		org.robolectric.android.controller.ActivityController<cn.jiguang.gp.activities.ConnectActivity> page = Robolectric
				.buildActivity(cn.jiguang.gp.activities.ConnectActivity.class, new Intent().putExtra("page", 1)).setup();
		android.widget.ListView servers = page.get().findViewById(R.id.vpnserver_listview);
		// Before the server answers, the stored profile is listed under its group's header.
		assertEquals(2, servers.getAdapter().getCount());
		page.pause().stop().destroy();
		gate.countDown();
		AppHost.runFor(1000);
	}

	@Test
	public void pingResultsReachPreauth() throws Exception {
		signIn("pw");
		connect();
		assertEquals(3, new cn.jiguang.gp.cache.PingDao(main).loadAll().size());
		org.json.JSONArray sent = backend.lastPreauth.getJSONArray("pingarray");
		assertEquals(3, sent.length());
		for (int i = 0; i < sent.length(); i++) {
			org.json.JSONObject ping = sent.getJSONObject(i);
			// Only VIP servers (type 1) are measured; the VPN server stand-in listens on theirs.
			assertEquals(ping.getInt("type") == 1 ? 1 : 0, ping.getInt("dialup"));
		}
	}

	@Test
	public void connectPageViewIsMadeAgainAfterDetach() throws Exception {
		signIn("pw");
		android.support.v4.app.FragmentManager fm = ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager();
		android.support.v4.app.Fragment page = fm.findFragmentByTag("android:switcher:" + R.id.maintab_viewpager + ":0");
		fm.beginTransaction().detach(page).commitNow();
		fm.beginTransaction().attach(page).commitNow();
		assertTrue(page.getView().findViewById(R.id.connect_action_textview) != null);
	}

	@Test
	public void udpPingGoesOnPastAnUnknownHost() throws Exception {
		org.json.JSONObject settings = new org.json.JSONObject().put("type", 1).put("port", "").put("udpnumber", 1).put("udptimeout", 2000)
				.put("udplength", 64).put("clientudpon", 1).put("pinginterval", "0.2").put("pingcount", "2").put("pingtimeout", "2");
		org.json.JSONArray hosts = new org.json.JSONArray().put(new org.json.JSONObject(settings.toString()).put("id", 1).put("ip", "unknown.invalid"))
				.put(new org.json.JSONObject(settings.toString()).put("id", 2).put("ip", "127.0.0.1"));
		cn.jiguang.gp.access.ServiceClient.localUrl = AppHost.server(hosts.toString(), new java.util.concurrent.CountDownLatch(0));
		// The ping server's part: each packet is sent back.
		try (java.net.DatagramSocket echo = new java.net.DatagramSocket(2524, java.net.InetAddress.getLoopbackAddress())) {
			Thread echoing = new Thread(() -> {
				java.net.DatagramPacket p = new java.net.DatagramPacket(new byte[64], 64);
				try {
					while (true) {
						echo.receive(p);
						echo.send(p);
					}
				} catch (java.io.IOException closed) {
				}
			});
			echoing.start();
			cn.jiguang.gp.ping.PingService ping = Robolectric.setupService(cn.jiguang.gp.ping.PingService.class);
			ping.startPing();
			cn.jiguang.gp.cache.PingDao results = new cn.jiguang.gp.cache.PingDao(RuntimeEnvironment.getApplication());
			assertTrue(AppHost.waitFor(() -> results.loadAll().size() == 2));
			assertEquals("100%", results.loadAll().get(0).getLoss());
			assertEquals("0%", results.loadAll().get(1).getLoss());
		}
	}

	@Test
	public void noNetworkShowsCheckNetwork() throws Exception {
		signIn("pw");
		shadowOf((android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		main.findViewById(R.id.connect_action_textview).performClick();
		TextView text = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_content);
		assertEquals(main.getString(R.string.vpn_check_network), text.getText().toString());
	}

	@Test
	public void entriesOpenSignInAndAutoSelect() throws Exception {
		signIn("pw");
		main.findViewById(R.id.maintab_connect_sign).performClick();
		assertEquals(cn.jiguang.gp.activities.VpnSignActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		cn.jiguang.gp.core.VpnManager.saveServer(main, new cn.jiguang.gp.Server());
		Activity auto = Robolectric.buildActivity(cn.jiguang.gp.activities.ConnectActivity.class,
				new Intent().putExtra("page", 2)).setup().get();
		assertTrue(auto.isFinishing());
		assertEquals(null, cn.jiguang.gp.core.VpnManager.getInstance(main).getCurrentServer());
	}

	@Test
	public void noBridgeAndNoBackupAbandonsTheConnection() throws Exception {
		backend.socksPort = "8100";
		try {
			signIn("pw");
			main.findViewById(R.id.connect_action_textview).performClick();
			AppHost.grantVpnConsent(main);
			TextView button = main.findViewById(R.id.connect_action_textview);
			assertTrue(AppHost.waitFor(() -> backend.requests().contains("preauth3") && button.isClickable()));
			Intent next;
			while ((next = shadowOf(main).getNextStartedActivity()) != null) {
				assertTrue(next.getComponent() == null || !LaunchVPN.class.getName().equals(next.getComponent().getClassName()));
			}
		} finally {
			backend.socksPort = "8099";
		}
	}

	@Test
	public void backupConfigUsesTheTunnelsPort() throws Exception {
		backend.socksPort = "8101";
		backend.backupSocksPort = "8099";
		try (java.net.ServerSocket busy = new java.net.ServerSocket(8099, 1, java.net.InetAddress.getLoopbackAddress())) {
			signIn("pw");
			connect();
			assertTrue(AppHost.waitFor(() -> VpnStatus.getConnectionLevel() == ConnectionLevel.LEVEL_CONNECTED));
		} finally {
			backend.socksPort = "8099";
			backend.backupSocksPort = null;
		}
	}

	@Test
	public void launchNoticeRunsItsAction() throws Exception {
		signIn("pw");
		TextView notice = main.findViewById(R.id.tv_notice_info);
		assertTrue(AppHost.waitFor(() -> notice.isShown()));
		assertEquals("新线路上线", notice.getText().toString());
		notice.performClick();
		assertEquals(2, ((cn.jiguang.gp.activities.adapter.MainViewPager) main.findViewById(R.id.maintab_viewpager)).getCurrentItem());
	}

	@Test
	public void serverListRechargeActionsTurnToRechargePage() throws Exception {
		signIn("pw");
		backend.account(user).put("traffic", 0);
		main.findViewById(R.id.connect_server).performClick();
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		cn.jiguang.gp.activities.ConnectActivity list = Robolectric.buildActivity(cn.jiguang.gp.activities.ConnectActivity.class, open).setup().get();
		// A VIP line once the traffic is used up: the server's dialog, whose button goes to recharge.
		tapServer(list, server -> server.type == 1);
		assertEquals("流量已用完", richDialogTitle());
		ShadowDialog.getLatestDialog().findViewById(R.id.alertrichdialog_one_btn).performClick();
		assertTrue(AppHost.waitFor(() -> list.isFinishing()));
		assertEquals(1, shadowOf(list).getResultCode());

		cn.jiguang.gp.activities.ConnectActivity again = Robolectric.buildActivity(cn.jiguang.gp.activities.ConnectActivity.class, open).setup().get();
		// A server dialog whose button opens VIP info (action 5).
		org.json.JSONObject vip = new org.json.JSONObject(backend.data.getJSONObject("dialogs").getJSONObject("hotkey").toString())
				.put("dialog_button_action", 5);
		new cn.jiguang.gp.views.DialogFactory().createRichDialog(again, vip, again.getMessageHandler(), 1)
				.findViewById(R.id.alertrichdialog_one_btn).performClick();
		shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, 1, null);
		assertTrue(again.isFinishing());
		shadowOf(main).receiveResult(open, shadowOf(again).getResultCode(), null);
		assertEquals(1, ((cn.jiguang.gp.activities.adapter.MainViewPager) main.findViewById(R.id.maintab_viewpager)).getCurrentItem());
	}

	@Test
	public void accountOnlineElsewhereShowsServersDialog() throws Exception {
		signIn("pw");
		try (java.net.Socket other = new java.net.Socket("127.0.0.1", BackendStub.VPN_PORT)) {
			other.getOutputStream().write(("AUTH " + user + " pw\n").getBytes());
			assertTrue(AppHost.waitFor(() -> backend.vpnClients.size() == 1));
			main.findViewById(R.id.connect_action_textview).performClick();
			AppHost.grantVpnConsent(main);
			assertTrue(AppHost.waitFor(() -> "在线设备已满".equals(richDialogTitle())));
			assertTrue(main.findViewById(R.id.connect_action_textview).isClickable());
		}
	}
}
