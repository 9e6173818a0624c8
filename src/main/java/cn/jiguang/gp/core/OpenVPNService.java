package cn.jiguang.gp.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import cn.jiguang.gp.LaunchVPN;
import cn.jiguang.gp.R;
import cn.jiguang.gp.VpnProfile;
import cn.jiguang.gp.access.ServiceClient;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.InetAddress;

/**
 * The VPN: builds the tun interface from the profile, runs the VPN engine on it and reports the
 * engine's states through VpnStatus. Action STOP_SERVICE takes it down.
 */
public class OpenVPNService extends VpnService {
	public interface VpnStateListener {
		void onVpnStopped();
	}

	private static VpnStateListener stateListener;
	private ParcelFileDescriptor tun;
	private Process engine;

	public static void setVpnStateListener(VpnStateListener listener) {
		stateListener = listener;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "STOP_SERVICE".equals(intent.getAction())) {
			stopVpn();
			stopSelf();
			return START_NOT_STICKY;
		}
		try {
			VpnProfile profile = VpnProfile.fromJson(new JSONObject(intent.getStringExtra(LaunchVPN.EXTRA_PROFILE)));
			if (engine != null) {
				stopVpn();
			}
			report("CONNECTING", VpnStatus.ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
			tun = buildInterface(profile).establish();
			if (tun == null) {
				VpnStatus.logError(R.string.tun_open_error);
				report("NOPROCESS", VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);
				return START_NOT_STICKY;
			}
			startEngine(profile);
		} catch (Exception e) {
			report("NOPROCESS", VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);
		}
		return START_NOT_STICKY;
	}

	/** Routes of the profile, the excluded routes and bypass flag the connect page stored, and the apps kept out. */
	Builder buildInterface(VpnProfile profile) throws Exception {
		Builder builder = new Builder();
		builder.setSession(profile.name);
		builder.addAddress(InetAddress.getByName("10.8.0.2"), 24);
		builder.addDnsServer(InetAddress.getByName("8.8.8.8"));
		if (profile.routes.isEmpty()) {
			builder.addRoute("0.0.0.0", 0);
		}
		for (String route : profile.routes) {
			String[] r = route.split(" ");
			builder.addRoute(r[0], r.length > 1 ? maskLength(r[1]) : 32);
		}
		SharedPreferences prefs = getSharedPreferences("account", MODE_PRIVATE);
		String excluded = prefs.getString("excluderoute", "");
		if (!"".equals(excluded)) {
			for (String cidr : AddressCipher.decrypt(ServiceClient.userKey, excluded).trim().split("\\s+")) {
				String[] c = cidr.split("/");
				if (c[0].length() > 0 && !"null".equals(c[0])) {
					builder.excludeRoute(new IpPrefix(InetAddress.getByName(c[0]), Integer.parseInt(c[1])));
				}
			}
		}
		if (prefs.getBoolean("vpnbypass", false)) {
			builder.allowBypass();
		}
		for (String app : profile.disallowedApps) {
			try {
				builder.addDisallowedApplication(app);
			} catch (PackageManager.NameNotFoundException e) {
				// an app that is not installed needs no exclusion
			}
		}
		return builder;
	}

	private static int maskLength(String mask) throws Exception {
		int bits = 0;
		for (byte b : InetAddress.getByName(mask).getAddress()) {
			bits += Integer.bitCount(b & 0xff);
		}
		return bits;
	}

	/**
	 * Runs the engine (dataDir/engine) with the config file and the tun descriptor. It reads the
	 * credentials from its input and prints one ">STATE:NAME,message" line per state.
	 */
	private void startEngine(final VpnProfile profile) throws Exception {
		File dir = new File(getApplicationInfo().dataDir);
		File config = new File(dir, "vpn.conf");
		try (Writer w = new FileWriter(config)) {
			w.write(profile.configText);
		}
		engine = new ProcessBuilder(new File(dir, "engine").getPath(), "--config", config.getPath(), "--tun-fd",
				String.valueOf(tun.getFd())).redirectErrorStream(true).start();
		ProcessHelper.add(engine);
		Writer in = new java.io.OutputStreamWriter(engine.getOutputStream());
		in.write(profile.username + "\n" + profile.password + "\n");
		in.flush();
		final Process running = engine;
		new Thread(new Runnable() {
			public void run() {
				try (BufferedReader out = new BufferedReader(new InputStreamReader(running.getInputStream()))) {
					String line;
					while ((line = out.readLine()) != null) {
						if (line.startsWith(">STATE:")) {
							String state = line.substring(7).split(",", 2)[0];
							report(state, levelOf(state));
						}
					}
				} catch (Exception e) {
					// the engine's output ended
				}
				if (running == engine) {
					// the engine ended by itself: take down the interface and the tunnel too
					stopVpn();
				}
			}
		}).start();
	}

	static VpnStatus.ConnectionLevel levelOf(String state) {
		switch (state) {
		case "CONNECTED": return VpnStatus.ConnectionLevel.LEVEL_CONNECTED;
		case "AUTH_FAILED": return VpnStatus.ConnectionLevel.LEVEL_AUTH_FAILED;
		case "NONETWORK": return VpnStatus.ConnectionLevel.LEVEL_NONETWORK;
		case "CONNECTING": case "TCP_CONNECT": case "RECONNECTING": case "RESOLVE":
			return VpnStatus.ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
		case "WAIT": case "AUTH": case "GET_CONFIG": case "ASSIGN_IP": case "ADD_ROUTES":
			return VpnStatus.ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED;
		case "EXITING": case "NOPROCESS": return VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED;
		default: return VpnStatus.ConnectionLevel.UNKNOWN_LEVEL;
		}
	}

	private static void report(String state, VpnStatus.ConnectionLevel level) {
		int resId = level == VpnStatus.ConnectionLevel.LEVEL_CONNECTED ? R.string.vpn_state_conected
				: level == VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED ? R.string.vpn_state_disconnected
				: R.string.state_connecting;
		VpnStatus.updateStateString(state, "", resId, level);
	}

	private void stopVpn() {
		Process p = engine;
		engine = null;
		if (p != null) {
			p.destroy();
		}
		try {
			if (tun != null) {
				tun.close();
			}
		} catch (Exception e) {
			// already closed
		}
		tun = null;
		if (p != null || VpnStatus.getConnectionLevel() != VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED) {
			report("NOPROCESS", VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);
		}
		if (stateListener != null) {
			stateListener.onVpnStopped();
		}
	}

	@Override
	public void onDestroy() {
		stopVpn();
		super.onDestroy();
	}
}
