/*
 * Runs the VPN app's main connect screen. It turns a server-supplied JSON description into a
 * VpnProfile, starts a local tunnel through a bound tunnel service, then hands the profile to
 * LaunchVPN. A connect click goes through VpnService.prepare to refreshConnection. That registers
 * the account, waits for the ping service, or calls preAuthenticate. The preauth3 reply is parsed
 * by applyServerConfig, and if accepted, connectTunnel picks a free local port and an optional
 * bridge before starting the tunnel. VpnStatus callbacks, HTTP callbacks and worker threads all
 * post codes to one handler, which updates the views. The static state, transitioning and
 * tunInitFailed flags coordinate those messages.
 */
package cn.jiguang.gp.account;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IBinder.DeathRecipient;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiguang.gp.LaunchVPN;
import cn.jiguang.gp.R;
import cn.jiguang.gp.Server;
import cn.jiguang.gp.VpnProfile;
import cn.jiguang.gp.account.ServerListFragment.OnServerChosenListener;
import cn.jiguang.gp.account.StartFragment.StartListener;
import cn.jiguang.gp.activities.ConnectActivity;
import cn.jiguang.gp.activities.VpnSignActivity;
import cn.jiguang.gp.activities.adapter.MainViewPager;
import cn.jiguang.gp.activities.feedback.FeedbackManager;
import cn.jiguang.gp.access.ErrorReporter;
import cn.jiguang.gp.access.ModuleFlags;
import cn.jiguang.gp.access.ServerApi;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.cache.PingDao;
import cn.jiguang.gp.model.Ping;
import cn.jiguang.gp.core.AddressCipher;
import cn.jiguang.gp.core.ConfigParser;
import cn.jiguang.gp.core.ConfigParser.ParseException;
import cn.jiguang.gp.core.OpenVPNService;
import cn.jiguang.gp.core.ProcessHelper;
import cn.jiguang.gp.core.VpnManager;
import cn.jiguang.gp.core.VpnStatus;
import cn.jiguang.gp.core.VpnStatus.ConnectionLevel;
import cn.jiguang.gp.core.VpnStatus.LogItem;
import cn.jiguang.gp.core.VpnStatus.LogListener;
import cn.jiguang.gp.core.VpnStatus.StateListener;
import cn.jiguang.gp.ping.PingService;
import cn.jiguang.gp.ping.PingService.LocalBinder;
import cn.jiguang.gp.tunnel.ITunnelService;
import cn.jiguang.gp.tunnel.TunnelService;
import cn.jiguang.gp.views.DialogFactory;
import cn.jiguang.gp.views.MarqueeTextView;
import cn.jiguang.gp.views.ShareDialog;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the death recipient for the tunnel service binder, the click listener for every button
 * on the screen, and the listener that server pickers, group pickers and VpnStatus call back into.
 * The fields marked static are reached by the static handleDialogConfig and showNotice. They
 * therefore always point at the views of the most recent onCreateView.
 */
public class ConnectFragment extends Fragment implements DeathRecipient, OnClickListener, StartListener,
		OnServerChosenListener, LogListener, StateListener {

	/**
	 * Static so that showNotice and its close button can hide and restore the title while the
	 * notice bar is visible.
	 */
	private static TextView titleText;
	private TextView stateText = null;

	/**
	 * The MSG_ values are the what codes posted to handler. MSG_CONNECTED, MSG_DISCONNECTED,
	 * MSG_CONNECTING and MSG_WAITING_NETWORK also serve as the values stored in state.
	 */
	private static final int MSG_CONNECTED = 1;

	private static final int MSG_DISCONNECTED = 2;

	private static final int MSG_CONNECTING = 3;

	/**
	 * Posted 500 ms after onServerChosen. MSG_GROUPS_RELOADED is posted the same way by
	 * loadProfileGroups, and both are handled identically.
	 */
	private static final int MSG_SERVER_CHOSEN = 4;

	private static final int MSG_GROUPS_RELOADED = 5;

	/**
	 * Posted by onLogEntry when a log line matches the tun open error text.
	 */
	private static final int MSG_TUN_OPEN_FAILED = 6;

	private static final int MSG_WAITING_NETWORK = 7;

	/**
	 * Its handler either starts preAuthenticate or hands this handler to a running ping service.
	 * refreshConnection passes the handler to ServiceClient.registerAccount.
	 */
	private static final int MSG_REGISTERED = 8;

	/**
	 * Carries the reply message string in obj. createUpdateDialog receives both this handler and
	 * that string in preAuthenticate.
	 */
	private static final int MSG_UPDATE_DIALOG_CLOSED = 9;

	private static final int MSG_CLICK_ACTION = 10;

	/**
	 * Carries a JSONArray of server groups in obj.
	 */
	private static final int MSG_DEFAULT_GROUPS = 11;

	private static final int MSG_CONNECT_CURRENT_PROFILE = 12;

	private static final int MSG_SERVER_TYPE = 13;

	private static final int MSG_HIDE_SERVER_TYPE = 14;

	private static final int MSG_OPEN_SERVER_LIST = 15;

	/**
	 * Handled by starting preAuthenticate. The ping service receives this handler through
	 * setCallback when a connect waits for it.
	 */
	private static final int MSG_PING_DONE = 16;

	/**
	 * This holds the last UI state as a message code: MSG_CONNECTED, MSG_DISCONNECTED,
	 * MSG_CONNECTING or MSG_WAITING_NETWORK. onClick decides between disconnect, connect or nothing
	 * from this value.
	 */
	private static int state = 0;

	private View backgroundView = null;

	private ProgressBar progressBar = null;

	private ImageView stateIcon = null;

	/**
	 * The single connect, disconnect and register button. Its clickable flag is what stops
	 * repeated requests while one is in flight.
	 */
	private TextView actionButton = null;

	private TextView trafficText = null;
	private static RelativeLayout noticeLayout;
	private static MarqueeTextView noticeMarquee;
	private static ImageView noticeClose;
	TextView serverTypeText = null;

	private static ObjectAnimator iconAnimator = null;

	/**
	 * Request code for the VPN consent activity started in onClick, matched again in
	 * onActivityResult.
	 */
	private final int vpnRequestCode = 96;

	/**
	 * Kept so MSG_CONNECTED can show the dialog later, when dialogShowTime is 1 and dialogShowType
	 * is 0.
	 */
	static JSONObject dialogConfig = null;
	/**
	 * Set in onCreateView. The static dialog methods and onActivityResult use it to reach the
	 * hosting activity.
	 */
	public static Fragment activeInstance = null;

	/**
	 * This is true while a server or group change is in progress. During that time
	 * MSG_DISCONNECTED and MSG_WAITING_NETWORK UI updates, and not-connected state callbacks, are
	 * ignored. It is cleared on TCP_CONNECT, in resetState and in onDestroyView.
	 */
	public static boolean transitioning = false;

	/**
	 * Taken from the preauth reply's backupconfig. connectTunnel falls back to it only when no
	 * bridge is reachable and its isselectopenvpn flag is true.
	 */
	private JSONObject backupConfig = null;
	/**
	 * A non-empty hint means the server asked to switch groups. pendingGroup holds the target, and
	 * connectTunnel selects it, saves it and shows the hint as a toast.
	 */
	private String switchHint = "";
	private Server pendingGroup = new Server();
	/**
	 * When false and a bridge is chosen, connectTunnel sends an empty key and uses the bridge's
	 * own remote ip and port.
	 */
	private boolean bridgeUseObfs = true;
	/**
	 * The multigroup object from the preauth reply. selectBridge probes its entries, and null
	 * means no bridge is tried.
	 */
	private JSONObject multiGroupConfig = null;
	LinearLayout connectServerView;

	/**
	 * Null until the ping service binds. Every user checks for null before calling it.
	 */
	private PingService pingService = null;

	/**
	 * This is set when the tun device failed to open. The next MSG_DISCONNECTED or
	 * MSG_WAITING_NETWORK consumes it and leaves the failure text from MSG_TUN_OPEN_FAILED in place
	 * instead of "disconnected".
	 */
	private static boolean tunInitFailed = false;

	// whether to show notice or dialog
	private static int dialogShowTime = 0;
	/**
	 * Works together with dialogShowTime. Type 0 is a rich dialog and type 1 a notice bar. Time 0
	 * shows at launch and time 1 waits for MSG_CONNECTED. MSG_CONNECTED sets the time to -1 once
	 * shown, so later connections skip it.
	 */
	private static int dialogShowType = 0;
	private static String localAddress = null;
	/**
	 * The last profile that applyServerConfig parsed successfully. connectTunnel,
	 * MSG_UPDATE_DIALOG_CLOSED and MSG_SERVER_TYPE read it.
	 */
	private VpnProfile parsedProfile;

	private Server currentGroup;
	/**
	 * These fields come from the preauth reply. needUpdate "1" means an update is pending.
	 * updateAction "5" defers the update dialog until MSG_CONNECTED, and any other action shows it
	 * at once and cancels the connect.
	 */
	private static String needUpdate = null;
	private static String updateUrl = null;
	private static String updateDescription = null;
	private static String updateTitle = null;
	private static String updateAction = "0";

	/**
	 * Builds the text of an OpenVPN-style config from the server JSON, passes it through
	 * ServerApi.buildPrefix and parses it with ConfigParser. A missing required key throws
	 * JSONException from getString, and that, like a parse or IO error, makes the result null. Its
	 * side effects are setting ServiceClient.obfsMethodMd5 and storing an encrypted exclude-route
	 * list in the account preferences.
	 */
	private VpnProfile parseServerConfig(JSONObject serverInfo, boolean isDirectMode) {
		VpnProfile profile = null;
		try {

			// server information
			String mustBypassRoutes = null;
			try {
				// This key is optional. When it is absent, mustBypassRoutes stays null and nothing
				// extra is appended to the exclude routes.
				mustBypassRoutes = serverInfo.getString("mustbypassrouts");
			} catch (JSONException e) {
				// No mustbypassrouts inserted yet
			}
			ServiceClient.obfsMethodMd5 = serverInfo.optString("obfs_method_md5");
			String cfgName = serverInfo.getString("cfg_name");
			String proxy_socks_server = serverInfo.getString("proxy_socks_server_address");
			String proxy_socks_port = serverInfo.getString("proxy_socks_server_port");
			String vpn_server_address = serverInfo.getString("vpn_server_address");
			String vpn_server_port = serverInfo.getString("vpn_server_port");
			String ca_file = serverInfo.getString("ca_file");
			String cert_file = serverInfo.getString("cert_file");
			String key_file = serverInfo.getString("key_file");
			String routes_string = serverInfo.getString("routes");
			String bypass = serverInfo.getString("bypass");
			String servertype = serverInfo.getString("servertype");
			String disallowedapp = serverInfo.getString("disallowedapp");

			// Obfuscate section
			String obfs = serverInfo.optString("obfs");
			String method = serverInfo.getString("method");
			String json = serverInfo.optString("customJsonStr");
			String configContent = "";
			configContent += ("bypass" + " " + bypass);
			configContent += ("\n" + "servertype" + " " + servertype);
			configContent += ("\n" + "socks-proxy " + "127.0.0.1" + " " + proxy_socks_port);
			configContent += ("\n" + "outerip " + proxy_socks_server);
			configContent += ("\n" + "obfs " + obfs);
			configContent += ("\n" + "method " + method);
			configContent += ("\n" + "customJsonStr " + json);
			configContent += ("\n" + "remote " + vpn_server_address + " " + vpn_server_port);
			// The ca, cert, key and routes strings are appended exactly as given, with no
			// separator between them.
			configContent += ("\n" + ca_file + cert_file + key_file + routes_string);
			configContent = new ServerApi(getActivity()).buildPrefix(configContent);

			ConfigParser parser = new ConfigParser();
			parser.parse(new StringReader(configContent));
			profile = parser.getProfile();

			// Collects a space-separated list of HOST/32 entries, encrypts it with
			// ServiceClient.userKey and stores it under excluderoute. Any exception here is only
			// reported, and the profile is still returned.
			try {
				String excluderouteString = "";

				// debuggable builds also exclude the local address
				if (((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0))
					excluderouteString += (localAddress + "/32 ");
				excluderouteString += proxy_socks_server + "/32 ";
				// user login ip
				SharedPreferences accountPrefs = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
				Editor prefsEditor = accountPrefs.edit();
				String encryptedAccountUrl = accountPrefs.getString("session_id", "");
				if (!"".equals(encryptedAccountUrl)) {
					String accountUrl = AddressCipher.decrypt(ServiceClient.userKey, encryptedAccountUrl);
					String accountIp = accountUrl.substring(accountUrl.lastIndexOf("//") + 2,
							accountUrl.lastIndexOf(":"));
					excluderouteString += accountIp + "/32 ";
				}

				if (mustBypassRoutes != null)
					excluderouteString += mustBypassRoutes;

				prefsEditor.putString("excluderoute", AddressCipher.encrypt(ServiceClient.userKey, excluderouteString));
				prefsEditor.commit();
			} catch (Exception e) {
				ErrorReporter.reportError(getActivity(), 153);
			}

			// disallowedapp holds comma-separated package names. The user's set stored under
			// "apps" in the AllowedApps preferences is also added to disallowedApps below.
			if (disallowedapp.trim().length() > 0) {
				String apps[] = disallowedapp.split(",");
				for (String packName : apps) {
					profile.disallowedApps.add(packName);
				}
			}

			// update disallowedapps
			Context context = getActivity();
			String prefKey = "AllowedApps";
			Set<String> apps = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE).getStringSet("apps",
					new HashSet<String>());
			if (apps.size() > 0) {
				for (String packName : apps) {
					// add the disallowedapp
					profile.disallowedApps.add(packName);
				}
			}

			// cfg_name becomes the profile name that the connected and connecting state texts
			// display.
			profile.name = cfgName;
		} catch (JSONException e) {
			profile = null;
		} catch (ParseException e) {
			profile = null;
		} catch (IOException e) {
			profile = null;
		}
		return profile;

	}

	/**
	 * Every VPN state change in the UI goes through this handler. Worker threads, HTTP callbacks
	 * and VpnStatus listeners post codes here instead of touching views themselves.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// View changes happen only when the fragment is attached. The button is re-enabled,
			// postauth is sent and state is recorded in every case.
			case MSG_CONNECTED: {
				if (isAdded()) {
					VpnManager vpnManager = VpnManager.getInstance(getActivity());
					VpnProfile profile = vpnManager.getCurrentProfile();
					hideProgress();
					stateIcon.setImageResource(R.drawable.icon_state_connected);
					actionButton.setText(R.string.vpn_action_click_disconnect);
					stateText.setText(getResources().getText(R.string.vpn_state_conected).toString() + " "
							+ profile.name);

					backgroundView.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_connected_bg));
				}
				actionButton.setClickable(true);
				postAuthenticate();
				state = MSG_CONNECTED;

				// Shows an update with action "5" that preAuthenticate held back. needUpdate is
				// then set to "0", so later connections skip it.
				if ("1".equals(needUpdate) && "5".equals(updateAction) && isAdded()) {
					new DialogFactory().createUpdateDialog(getActivity(), updateTitle, updateDescription, updateAction,
							updateUrl, handler, null);
					needUpdate = "0";
				}

				// show the notice
				if (dialogShowTime == 1 && isAdded() && dialogShowType == 1) {
					noticeLayout.setVisibility(View.VISIBLE);
					titleText.setVisibility(View.GONE);
					dialogShowTime = -1;
				}
				// Show the dialog
				else if (dialogShowTime == 1 && isAdded() && dialogShowType == 0) {
					new DialogFactory().createRichDialog(activeInstance.getActivity(), dialogConfig, null, 0);
					dialogShowTime = -1;
				}
				break;
			}

			// Dropped while a server or group change is in progress. An unregistered user only
			// gets the register text, and the icon and background are left as they are.
			case MSG_DISCONNECTED: {
				if (transitioning) {
					break;
				}
				if (isAdded()) {
					boolean user_registered = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE)
							.getBoolean("user_registered", false);
					if (user_registered) {
						actionButton.setText(R.string.vpn_action_click_connect);
						stateIcon.setImageResource(R.drawable.icon_state_disconnected);
						backgroundView.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_disconnected_bg));
					} else {
						actionButton.setText(R.string.vpn_action_click_register);
					}
				}
				// A pending tun failure is consumed once, and the failure text stays in place
				// instead of "disconnected".
				if (tunInitFailed) {
					tunInitFailed = false;
				} else {
					if (isAdded()) {
						stateText.setText(R.string.vpn_state_disconnected);
					}

				}
				actionButton.setClickable(true);
				hideProgress();
				state = MSG_DISCONNECTED;
				break;
			}

			case MSG_CONNECTING: {
				if (isAdded()) {
					VpnManager vpnManager = VpnManager.getInstance(getActivity());
					// prepareLaunch runs before the current profile is read for the connecting
					// text.
					vpnManager.prepareLaunch(getActivity());

					VpnProfile profile = vpnManager.getCurrentProfile();

					// update the state image
					stateIcon.setImageResource(R.drawable.icon_state_disconnected);
					backgroundView.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_disconnected_bg));
					showProgress();
					actionButton.setText(R.string.state_connecting);
					stateText.setText(getResources().getText(R.string.state_connecting1).toString() + " "
							+ profile.name);
				}

				state = MSG_CONNECTING;
				break;
			}

			// Shows the disconnected UI, then stops the tunnel. resetState stops the VPN service
			// and posts MSG_DISCONNECTED after clearing transitioning. The helper processes are
			// cleared last.
			case MSG_SERVER_CHOSEN: {
				if (isAdded()) {
					actionButton.setClickable(true);
					if (getActivity().getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean("user_registered",
							false)) {
						actionButton.setText(R.string.vpn_action_click_connect);
						stateIcon.setImageResource(R.drawable.icon_state_disconnected);
						backgroundView.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_disconnected_bg));
						stateText.setText(R.string.vpn_state_disconnected);
						hideProgress();
					} else
						actionButton.setText(R.string.vpn_action_click_register);
				}
				stopTunnel();
				resetState(getActivity());
				ProcessHelper.clear();
				state = MSG_DISCONNECTED;
				break;
			}
			case MSG_GROUPS_RELOADED: {
				if (isAdded()) {
					actionButton.setClickable(true);
					if (getActivity().getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean("user_registered",
							false)) {
						actionButton.setText(R.string.vpn_action_click_connect);
						stateIcon.setImageResource(R.drawable.icon_state_disconnected);
						backgroundView.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_disconnected_bg));
						stateText.setText(R.string.vpn_state_disconnected);
						hideProgress();
					} else
						actionButton.setText(R.string.vpn_action_click_register);
				}
				stopTunnel();
				resetState(getActivity());
				ProcessHelper.clear();
				state = MSG_DISCONNECTED;
				break;
			}
			// Only the text changes here. tunInitFailed keeps the following disconnect message
			// from overwriting it.
			case MSG_TUN_OPEN_FAILED: {
				stateText.setText(R.string.vpn_tun_open_failed);
				break;
			}
			case MSG_WAITING_NETWORK: {
				if (transitioning) {
					break;
				}
				if (isAdded()) {
					boolean user_registered = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE)
							.getBoolean("user_registered", false);
					if (user_registered) {
						actionButton.setText(R.string.vpn_action_wait_network);
						stateIcon.setImageResource(R.drawable.icon_state_disconnected);
						backgroundView.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_disconnected_bg));
					} else {
						actionButton.setText(R.string.vpn_action_click_register);
					}
				}
				if (tunInitFailed) {
					tunInitFailed = false;
				} else {
					if (isAdded()) {
						stateText.setText(R.string.vpn_state_disconnected);
					}

				}
				actionButton.setClickable(true);
				hideProgress();
				state = MSG_WAITING_NETWORK;
				break;
			}
			// If the ping service is idle, preauth starts now. Otherwise the service gets this
			// handler and preauth waits for MSG_PING_DONE. Feedback is fetched in both cases.
			case MSG_REGISTERED: {
				if (getActivity() != null) {
					if (!pingService.isRunning()) {
						preAuthenticate(getActivity());
					} else
						pingService.setCallback(handler);
				}

				FeedbackManager feedbackManager = new FeedbackManager(getActivity());
				feedbackManager.fetchFeedbacks();

				break;
			}
			case MSG_UPDATE_DIALOG_CLOSED: {
				if (getActivity() == null) {
					break;
				}
				String replyMessage = (String) msg.obj;
				// "ok" continues the connect with the parsed profile. Any other text is shown as
				// an html dialog, and the connect is abandoned through resetState.
				if ("ok".equals(replyMessage)) {
					if (isAdded() && parsedProfile != null)
						connectTunnel(getActivity(), parsedProfile);
				} else {
					DialogFactory.createHtmlTitleDialog(getActivity(), R.string.vpn_hint, replyMessage);
					resetState(getActivity());
				}

				break;
			}
			case MSG_CLICK_ACTION: {
				actionButton.performClick();
				break;
			}
			// get the default group
			case MSG_DEFAULT_GROUPS: {
				JSONArray jsonArray = (JSONArray) msg.obj;
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject group = jsonArray.getJSONObject(i);
						if (group.getInt("defaultserver") == 1) {
							currentGroup = new Server();
							currentGroup.id = group.getInt("id");
							currentGroup.name = group.getString("name");
							currentGroup.type = group.getInt("type");
							VpnManager.getInstance(getActivity());
							VpnManager.selectServer(currentGroup);
							VpnManager.saveServer(getActivity(), currentGroup);
							if (getActivity() != null) {
								preAuthenticate(getActivity());
							}
						}
					} catch (JSONException e) {
						ErrorReporter.reportError(getActivity(), 153);
					}
				}

				break;
			}
			case MSG_CONNECT_CURRENT_PROFILE: {
				VpnManager vpnManager = VpnManager.getInstance(getActivity());
				VpnProfile profile = vpnManager.getCurrentProfile();
				if (profile != null) {
					connectTunnel(getActivity(), profile);
				}
				break;
			}
			// obj is a Boolean. serverType 0 gives the common badge (id 1), type 1 with the flag
			// set gives the trial badge (id 2), and anything else gives the vip badge (id 3). The
			// id is saved as lastservertypeid so onResume can restore the badge.
			case MSG_SERVER_TYPE: {
				if (parsedProfile == null || !isAdded()) {
					break;
				}
				serverTypeText.setVisibility(View.VISIBLE);
				int serverTypeId = 0;
				boolean remainingFlag = (Boolean) msg.obj;
				if (parsedProfile.serverType == 0) {
					serverTypeText.setText(R.string.servertype_common);
					serverTypeText.setTextColor(getResources().getColor(R.color.tomato));
					serverTypeText.setBackgroundResource(R.drawable.servertype_free_shape);
					serverTypeId = 1;
				} else if (parsedProfile.serverType == 1 && remainingFlag) {
					serverTypeText.setText(R.string.servertype_vip_trial);
					serverTypeText.setTextColor(getResources().getColor(R.color.vpn_icon_blue));
					serverTypeText.setBackgroundResource(R.drawable.servertype_trail_shape);
					serverTypeId = 2;
				} else {
					serverTypeText.setText(R.string.servertype_vip);
					serverTypeId = 3;
					serverTypeText.setTextColor(getResources().getColor(R.color.vpn_icon_blue));
					serverTypeText.setBackgroundResource(R.drawable.servertype_vip_shape);
				}
				SharedPreferences sharedPreferences = getActivity().getSharedPreferences("account",
						Context.MODE_PRIVATE);
				Editor edit = sharedPreferences.edit();
				edit.putInt("lastservertypeid", serverTypeId).apply();

				break;
			}

			case MSG_HIDE_SERVER_TYPE: {
				if (isAdded()) {
					serverTypeText.setVisibility(View.INVISIBLE);
				}
				break;
			}
			// Simulates a tap on the server row, which takes the connect_server branch of onClick.
			case MSG_OPEN_SERVER_LIST: {
				// click enter to vpnserverlist
				connectServerView.performClick();
				break;
			}

			case MSG_PING_DONE:
				if (isAdded()) {
					preAuthenticate(getActivity());
				}
				break;
			}
		}
	};

	/**
	 * Type 0 with time 0 shows the dialog at once. Type 1 sets up the notice. Type 0 with time 1
	 * waits for MSG_CONNECTED. activeInstance must already be set by onCreateView.
	 */
	public static void handleDialogConfig(JSONObject config) {
		// optInt turns missing keys into 0, so a config without them is treated as a dialog shown
		// at launch.
		dialogShowTime = config.optInt("dialog_show_time");
		dialogShowType = config.optInt("dialog_show_type");
		dialogConfig = config;

		// Check the type of dialog (1:Notice 0:Dialog) and the timing of the pop-up (1: successful connection to the
		// remote server, 0: launch the app)
		if (dialogShowType == 0 && dialogShowTime == 0) {
			new DialogFactory().createRichDialog(activeInstance.getActivity(), config, null, 0);
		} else if (dialogShowType == 1) {
			showNotice(config);
		}
	}

	/**
	 * The close button hides the bar and brings back the title. Tapping the marquee runs the
	 * config's dialog button action. With dialog_show_time 1 the bar stays hidden until
	 * MSG_CONNECTED shows it. The static views are those from the latest onCreateView.
	 */
	public static void showNotice(JSONObject config) {
		String content = config.optString("dialog_content");
		dialogShowTime = config.optInt("dialog_show_time");
		final JSONObject finalValue = config;
		noticeMarquee.setText(content);
		noticeClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				noticeLayout.setVisibility(View.GONE);
				titleText.setVisibility(View.VISIBLE);
			}
		});
		noticeMarquee.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new DialogFactory().handleRichDialogButton(activeInstance.getActivity(), finalValue, null, 0);
			}
		});

		// directly display the notice
		if (dialogShowTime == 0) {
			noticeLayout.setVisibility(View.VISIBLE);
			titleText.setVisibility(View.GONE);
		}
	}

	// Requests authorization and the server configuration, then connects
	private void preAuthenticate(final Context context) {

		// The current server is re-read from VpnManager on every call, so a group picked since the
		// last attempt goes into the request.
		SharedPreferences account = context.getSharedPreferences("account", Context.MODE_PRIVATE);
		boolean user_registered = account.getBoolean("user_registered", false);
		currentGroup = VpnManager.getInstance(context).getCurrentServer();

		// firstly, check the network connection
		if (!ServiceClient.isNetworkConnected(context)) {
			if (user_registered) {
				actionButton.setText(R.string.vpn_action_click_connect);
			} else {
				actionButton.setClickable(true);
				actionButton.setText(R.string.vpn_action_click_register);
			}
			stateText.setText(R.string.vpn_state_disconnected);
			DialogFactory.createCustomDialog(context, R.string.vpn_hint, R.string.vpn_check_network);
		} else {
			// set button click disabled to prevent repeated clicks
			actionButton.setText(R.string.vpn_action_click_login);
			// Disabled until a later state message turns it back on, such as MSG_DISCONNECTED from
			// resetState or MSG_CONNECTED.
			actionButton.setClickable(false);

			stateText.setText(R.string.vpn_state_disconnected);

			FragmentActivity activity = getActivity();
			String api_pre_auth = ServiceClient.localUrl + "preauth3";
			com.loopj.android.http.AsyncHttpClient httpClient = null;
			if (ServiceClient.isSslEnabled()) {
				httpClient = new com.loopj.android.http.AsyncHttpClient(ServiceClient.getSchemeRegistry(activity));
			} else
				httpClient = new com.loopj.android.http.AsyncHttpClient();
			// 15 s timeout per request, with up to 3 retries 5 s apart.
			httpClient.setTimeout(15 * 1000);
			httpClient.setMaxRetriesAndTimeout(3, 5000);

			StringEntity stringEntity = null;
			// The body is the user and device info, plus openvpninfo for the selected group when
			// one exists, plus pingarray with every stored ping result.
			JSONObject jsonObject = ServiceClient.buildUserDeviceInfo(activity);
			try {
				// if server types have been set,append to the request
				if (currentGroup != null) {
					JSONObject openvpninfo = new JSONObject();
					openvpninfo.put("dispatch_id", currentGroup.id);
					openvpninfo.put("dispatch_name", currentGroup.name);
					openvpninfo.put("dispatch_type", currentGroup.type);
					openvpninfo.put("dispatch_defaultserver", currentGroup.defaultServer);
					jsonObject.put("openvpninfo", openvpninfo);
				}

				JSONArray pingArray = buildPingArray();
				jsonObject.put("pingarray", pingArray);

				// If building the JSON or encoding fails, the error is reported and the post is
				// made with stringEntity still null.
				stringEntity = new StringEntity(jsonObject.toString(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				ErrorReporter.reportError(activity, 153);
			} catch (JSONException e) {
				ErrorReporter.reportError(activity, 153);
			}
			final SharedPreferences accountPrefs = account;
			httpClient.post(activity, api_pre_auth, stringEntity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {

				String suggestMesssage = null;

				@Override
				public void onStart() {
					super.onStart();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// Only status 200 is processed.
					if (statusCode == 200) {

						// Falls back to 443 when absent. connectTunnel uses it as the remote port
						// whenever the profile's socks port is 8099.
						ServiceClient.defaultPort = response.optInt("ssserver_port", 443);

						// update vpn profile
						JSONObject vpnconfigdispatch = response.optJSONObject("vpnconfigdispatch");
						// applyServerConfig ignores a null dispatch object, which leaves the
						// previously parsed profile in place.
						applyServerConfig(vpnconfigdispatch);
						if (vpnconfigdispatch != null) {
							backupConfig = vpnconfigdispatch.optJSONObject("backupconfig");
							switchHint = vpnconfigdispatch.optString("switchgrouphint");
							bridgeUseObfs = vpnconfigdispatch.optBoolean("bridge_use_obfs");
							multiGroupConfig = vpnconfigdispatch.optJSONObject("multigroup");
							// Records the group the server wants to switch to. connectTunnel
							// applies it right before starting the tunnel.
							if (!"".equals(switchHint)) {
								pendingGroup.id = vpnconfigdispatch.optInt("groupid");
								pendingGroup.name = vpnconfigdispatch.optString("cfg_name");
								pendingGroup.type = vpnconfigdispatch.optInt("type");
							}
						}

						// get all the info
						try {
							final String user_id = "user_id";
							final String device_id = "device_id";
							// Both values are encrypted with ServiceClient.userKey and stored
							// under user_id and device_id. Each is written only when it differs
							// from the stored value, so an unchanged reply causes no write.
							String encryptedUserId = response.getString("nginx0");
							String encryptedDeviceId = response.getString("nginx0_2");
							String server_user_id = accountPrefs.getString(user_id, "");
							String server_device_id = accountPrefs.getString(device_id, "");
							String newUserId = AddressCipher.encrypt(ServiceClient.userKey, encryptedUserId);
							String newDeviceId = AddressCipher.encrypt(ServiceClient.userKey, encryptedDeviceId);
							if (encryptedUserId != null && !newUserId.equals(server_user_id)) {
								Editor accountEditor = accountPrefs.edit();
								accountEditor.putString(user_id, newUserId);
								accountEditor.commit();
							}
							if (encryptedDeviceId != null && !newDeviceId.equals(server_device_id)) {
								Editor accountEditor = accountPrefs.edit();
								accountEditor.putString(device_id, newDeviceId);
								accountEditor.commit();
							}
						} catch (JSONException e) {
							ErrorReporter.reportError(context, 153);
						} catch (Exception e) {
							ErrorReporter.reportError(context, 153);
						}
						// reset the needUpdate
						try {
							// Any missing update key sets needUpdate to "0". Keys read before the
							// missing one keep their new values.
							needUpdate = response.getString("needupdate");
							updateUrl = response.getString("updateurl");
							updateDescription = response.getString("description");
							updateTitle = response.getString("updatetitle");
							updateAction = response.getString("updateaction");
						} catch (JSONException e) {
							needUpdate = "0";
						}
						// store the user name
						try {
							// The stored username is what startLaunchVpn later copies into the
							// profile.
							String username = response.getString("username");
							Editor accountEditor = getActivity()
									.getSharedPreferences("account", Context.MODE_PRIVATE).edit();
							accountEditor.putString("username", username);
							accountEditor.commit();
						} catch (JSONException e) {
						}

						try {
							// All four keys are required. A missing one throws, and the catch
							// below resets the connection.
							String replyMessage = response.getString("reply_message");
							String messageCode = response.getString("message_code");
							String messageTitle = response.getString("message_title");
							String messageContent = response.getString("message_content");
							DialogFactory dialogFactory = new DialogFactory();
							// Update action "5" is deferred until the VPN connects (see MSG_CONNECTED).
							// Any other pending update is shown now, and the connection is
							// abandoned.
							if ("1".equals(needUpdate) && !"5".equals(updateAction)) {
								dialogFactory.createUpdateDialog(context, updateTitle, updateDescription, updateAction,
										updateUrl, handler, replyMessage);
								resetState(context);
							} else if (!"ok".equals(replyMessage)) {
								// Display the reason for the error
								if ("ERROR_INVALIDE".equals(messageCode)) {
									String titleString = response.getString("message_title");
									String htmlCtx = response.getString("message_content");
									DialogFactory.createTitledHtmlDialog(activity, titleString, htmlCtx);
								} else {
									DialogFactory.createTitledHtmlDialog(activity, messageTitle, messageContent);
								}
								resetState(context);
							} else {
								// If the fragment was detached during the request, nothing further
								// happens, not even a reset.
								if (!isAdded())
									return;
								try {
									// Cases: with no excede_online_dialog the connect goes on
									// whenever a profile was parsed. With the dialog, the connect
									// goes on only when connectafterclick is present and true and
									// a profile exists. Every other combination resets.
									if (response.has("excede_online_dialog")) {

										JSONObject dialog_config = response.getJSONObject("excede_online_dialog");
										new DialogFactory().createRichDialog(getActivity(), dialog_config, null, 0);
										// without connectafterclick the vpn is not connected
										if (!response.has("connectafterclick")) {
											resetState(context);
										} else if (!response.getBoolean("connectafterclick")) {
											resetState(context);
										} else if (parsedProfile != null) {
											connectTunnel(activity, parsedProfile);
										} else {
											resetState(context);
										}
									} else if (parsedProfile != null) {
										connectTunnel(activity, parsedProfile);
									} else {
										resetState(context);
									}
								} catch (JSONException e) {
								}

							}
						} catch (JSONException e) {
							resetState(context);
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
					// Each failure callback refreshes the serial session while attached and then
					// resets. The resulting MSG_DISCONNECTED re-enables the button.
					super.onFailure(statusCode, headers, responseBody, error);
					if (getActivity() != null) {
						// refresh the serial
						ServiceClient.refreshSerialSession(getActivity());
					}
					resetState(context);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (getActivity() != null) {
						// refresh the serial
						ServiceClient.refreshSerialSession(getActivity());
					}
					resetState(context);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (getActivity() != null) {
						// refresh the serial
						ServiceClient.refreshSerialSession(getActivity());
					}
					resetState(context);
				}

				@Override
				public void onUserException(Throwable throwable) {
					super.onUserException(throwable);
					if (getActivity() != null) {
						// refresh the serial
						ServiceClient.refreshSerialSession(getActivity());
					}

					resetState(context);
				}
			});
		}

	}

	private void stopVpnService(Context context) {

		// The button stays unclickable until a later state message (MSG_CONNECTED, MSG_DISCONNECTED,
		// MSG_SERVER_CHOSEN, MSG_GROUPS_RELOADED or MSG_WAITING_NETWORK) enables it again.
		actionButton.setClickable(false);
		// The stop goes as an intent action to OpenVPNService. The VpnManager mark and the tunnel
		// stop run right after startService returns.
		Intent intent = new Intent(context, OpenVPNService.class);
		intent.setAction("STOP_SERVICE");
		context.startService(intent);

		VpnManager.markDisconnected(context);
		stopTunnel();
	}

	/* run the tunnel program to create the encrypted tunnel */

	private void connectTunnel(final Context context, final VpnProfile profile) {
		// The recharge check is handed the handler and fires before anything else. Without a bound
		// tunnel service the attempt ends at once in resetState.
		checkRechargeRecord();
		actionButton.setClickable(false);
		if (tunnelService != null) {
			String serverIp = profile.remotes[0].ip;
			String socksPort = null;
			String[] configLines = profile.configText.split("\\r?\\n");
			for (String line : configLines) {
				if (line.startsWith("socks-proxy")) {
					String settingItems[] = line.split("\\s+");
					socksPort = settingItems[2];
					break;
				}
			}
			final String serverHost = profile.serverIp;
			final String vpnKey = profile.vpnKey;
			final String tunnelMethod = profile.tunnelMethod;
			final String serverPort = socksPort;
			// Runs on its own thread because it opens local sockets and may block in selectBridge
			// while bridges are probed.
			new Thread(new Runnable() {
				@Override
				public void run() {
					VpnProfile activeProfile = profile;
					final String usePort = "8099";
					// A socks port of exactly "8099" selects default-port mode. The remote port
					// then becomes ServiceClient.defaultPort and no bridge is probed.
					final boolean defaultPort = usePort.equals(serverPort);
					int port = 8099;
					int lastBusyPort = 8099;
					// Get the usable port
					while (true) {
						if (port >= 65536) {
							port = lastBusyPort;
							break;
						}
						InetAddress addr;
						try {
							addr = InetAddress.getByName("127.0.0.1");
						} catch (UnknownHostException e) {
							port = lastBusyPort;
							break;
						}
						try {
							// a successful connection means the port is already in use
							new Socket(addr, port).close();
							lastBusyPort = port;
							port++;
							continue;
						} catch (UnknownHostException e) {
							break;
						} catch (IOException e) {
							// the port is free
						}

						String[] lines = activeProfile.configText.split("\\n");
						activeProfile.configText = "";
						StringBuffer configStringBuffer = new StringBuffer();
						for (String line : lines) {
							if (line.contains("socks-proxy")) {
								line = "socks-proxy " + "127.0.0.1" + " " + Integer.toString(port);
							}
							configStringBuffer.append(line).append("\n");
						}
						activeProfile.configText = configStringBuffer.toString();
						break;
					}

					try {
						String remoteHost = serverHost;
						String remotePort;
						String currentVpnKey = vpnKey;
						if (defaultPort) {
							remotePort = String.valueOf(ServiceClient.defaultPort);
						} else {
							remotePort = serverPort;
						}

						if (defaultPort == false) {
							// usebridge is false when multiGroupConfig is null or no entry is
							// reachable. When a bridge is chosen, selectBridge has already set
							// activeProfile.remotes[0].ip to its outer ip.
							JSONObject jsonObject = selectBridge(activeProfile, multiGroupConfig);
							boolean useBridge = jsonObject.optBoolean("usebridge");
							if (useBridge == false) {

								JSONObject dialogConfig = null;
								if (backupConfig != null
										&& backupConfig.optBoolean("isselectopenvpn")) {
									// Parsing the backup replaces parsedProfile and the VpnManager
									// profile. The remote host comes from the new profile's
									// serverIp, and the port is ServiceClient.defaultPort, which
									// the preauth reply set.
									applyServerConfig(backupConfig);
									remotePort = String.valueOf(ServiceClient.defaultPort);
									remoteHost = parsedProfile.serverIp;

									if (backupConfig.has("switchgrouphint")) {
										switchHint = backupConfig.optString("switchgrouphint");
										pendingGroup.id = backupConfig.optInt("groupid");
										pendingGroup.name = backupConfig.optString("cfg_name");
										pendingGroup.type = backupConfig.optInt("type");
									}
									activeProfile = parsedProfile;
									// The backup profile is parsed anew: point it at the port the tunnel listens on.
									activeProfile.configText = activeProfile.configText.replaceAll("(?m)^socks-proxy .*$",
											"socks-proxy 127.0.0.1 " + port);
								} else {
									// show dialog
									// With no backup config there is no dialog either; the connection is still abandoned.
									dialogConfig = backupConfig == null ? null : backupConfig.optJSONObject("excede_online_dialog");
									final JSONObject finalDialogConfig = dialogConfig;
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											new DialogFactory().createRichDialog(getActivity(), finalDialogConfig,
													null, 0);
										}
									});
									resetState(getActivity());
									return;
								}

							} else if (bridgeUseObfs == false) {
								currentVpnKey = "";
								remoteHost = jsonObject.optString("remoteip");
								remotePort = jsonObject.optString("remoteport");

								// Debuggable builds show the chosen bridge address as a toast.
								if (((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)) {
									final String finalRemoteHost = remoteHost;
									final String finalRemotePort = remotePort;
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getActivity(),
													"local:" + finalRemoteHost + ",remoteport:" + finalRemotePort,
													Toast.LENGTH_SHORT).show();
										}
									});
								}

							}
						}

						// if current group is different with the switching one
						if (!"".equals(switchHint)) {
							VpnManager.getInstance(getActivity());
							currentGroup = pendingGroup;
							VpnManager.selectServer(currentGroup);
							VpnManager.saveServer(getActivity(), currentGroup);
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getActivity(), switchHint, Toast.LENGTH_SHORT).show();
								}
							});
						}

						// The arguments are the remote host, the local port found above, the
						// remote port, the tunnel method and the key, which is empty for a plain
						// bridge.
						tunnelService.startTunnel(remoteHost, Integer.toString(port), remotePort, tunnelMethod,
								currentVpnKey);
					} catch (Exception e) {
						e.printStackTrace();
						// with no tunnel there is nothing to launch the VPN through
						resetState(context);
						return;
					}

					// Launches with the profile whose socks-proxy line was rewritten, then stores
					// that same profile as active and saved.
					startLaunchVpn(activeProfile, context);
					VpnManager.setActiveProfile(context, activeProfile);
					VpnManager.saveProfile(context, activeProfile);
				}
			}).start();
		} else {
			resetState(context);
		}
	}

	private void startLaunchVpn(final VpnProfile profile, Context context) {
		// Called from the connectTunnel worker thread. The preference writes and the LaunchVPN
		// start happen there, and only the view updates are posted to the UI thread.
		SharedPreferences sp = context.getSharedPreferences("account", Context.MODE_PRIVATE);
		profile.username = sp.getString("username", null);
		profile.password = sp.getString("password", null);
		Editor prefsPrivate = sp.edit();
		// bypassFlag 1 stores vpnbypass true, and any other value stores false.
		if (profile.bypassFlag == 1) {
			prefsPrivate.putBoolean("vpnbypass", true);
		} else {
			prefsPrivate.putBoolean("vpnbypass", false);
		}
		prefsPrivate.commit();

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					showProgress();
					actionButton.setText(R.string.state_connecting);
					stateText.setText(getResources().getText(R.string.state_connecting1).toString() + " "
							+ profile.name);
				}
			}
		});
		state = MSG_CONNECTING;

		Intent intent = new Intent(context, LaunchVPN.class);
		// The profile travels to LaunchVPN as a JSON string under EXTRA_PROFILE.
		String profileJson = profile.toJson().toString();
		intent.putExtra(LaunchVPN.EXTRA_PROFILE, profileJson);
		intent.setAction(Intent.ACTION_MAIN);
		context.startActivity(intent);
	}

	// stop the service and remove states
	private void resetState(Context context) {
		// The common exit for every failed or cancelled attempt. stopVpnService disables the
		// button and stops the service and tunnel. The MSG_DISCONNECTED posted below re-enables
		// the button and shows the disconnected text unless a tun failure is pending.
		stopVpnService(context);
		Message msg = Message.obtain();
		msg.what = MSG_DISCONNECTED;
		// transitioning is cleared before MSG_DISCONNECTED is posted. Otherwise its handler would drop
		// the message, and the button would stay unclickable after stopVpnService.
		transitioning = false;
		handler.sendMessage(msg);
	}

	/**
	 * Parses a server config into parsedProfile and makes it VpnManager's selected profile. When
	 * isselectopenvpn is true, the group id and type also become the selected and saved server.
	 */
	private void applyServerConfig(JSONObject serverConfig) {
		if (serverConfig != null) {
			VpnManager.getInstance(getActivity());
			VpnProfile profileParse = parseServerConfig(serverConfig, serverConfig.optBoolean("isdirect"));
			// A config that fails to parse leaves the previous parsedProfile and VpnManager
			// profile in place.
			if (profileParse != null) {
				parsedProfile = profileParse;
				VpnManager.cacheProfile(parsedProfile);
				VpnManager.reset(getActivity());
				VpnManager.selectProfile(parsedProfile);

			}
			Server server = null;
			try {
				// A config without isselectopenvpn throws here, and the error is reported. The
				// group name is read only when the id is neither -1 nor 0.
				if (serverConfig != null && serverConfig.getBoolean("isselectopenvpn")) {
					server = new Server();
					server.id = serverConfig.getInt("groupid");
					server.type = serverConfig.getInt("grouptype");
					if (server.id != -1 && server.id != 0) {
						server.name = serverConfig.getString("groupname");
					}
					VpnManager.selectServer(server);
					VpnManager.saveServer(getActivity(), server);
				}
			} catch (JSONException e) {
				ErrorReporter.reportError(getActivity(), 153);
			}
		}
	}

	/**
	 * Three paths: an unregistered user is registered first, with the result coming back as a
	 * handler message. A running ping makes the connect wait for MSG_PING_DONE. Otherwise preauth
	 * starts at once.
	 */
	private void refreshConnection() {
		boolean user_registered = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean(
				"user_registered", false);
		if (!user_registered) {
			actionButton.setText(R.string.vpn_action_init);
			actionButton.setClickable(false);
			ServiceClient.registerAccount(getActivity(), false, handler);
		} else if (pingService != null && pingService.isRunning()) {
			// while ping is running, wait until it is over
			actionButton.setText(R.string.vpn_action_speeding);
			actionButton.setClickable(false);
			pingService.setCallback(handler);
		} else
			preAuthenticate(getActivity());

	}

	/**
	 * Started as well as bound, so the ping service keeps running after this fragment unbinds.
	 */
	private void startPingService() {
		Intent intent = new Intent(getActivity(), PingService.class);
		getActivity().startService(intent);
		getActivity().bindService(intent, pingConnection, Context.BIND_AUTO_CREATE);

	}

	/**
	 * An IllegalArgumentException, thrown when the connection is not bound, is ignored.
	 */
	private void unbindPingService() {
		if (pingConnection != null) {
			try {
				getActivity().unbindService(pingConnection);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	private ServiceConnection pingConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			LocalBinder localBinder = (LocalBinder) binder;
			pingService = localBinder.getService();
			pingService.setCallback(null);
			if (!pingService.isRunning() && VpnService.prepare(getActivity()) == null)
				pingService.startPing();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// nothing to do here
		}

	};

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		progressBar.setVisibility(View.INVISIBLE);
	}

	private void checkRechargeRecord() {
		// Hands the handler to ServerApi so its result can come back as a message.
		new ServerApi(getActivity()).checkRechargeRecordEmpty(handler);
	}

	private void stopTunnel() {
		try {
			if (tunnelService != null)
				tunnelService.stopTunnel();
		} catch (RemoteException e) {
		}
	}

	/* obtain the stored ping data */
	private JSONArray buildPingArray() {
		// One JSON object per stored Ping row. A row that fails to serialize is skipped, and an
		// empty table gives an empty array.
		JSONArray jsonArray = new JSONArray();
		PingDao pingDao = new PingDao(getActivity());
		List<Ping> pingList = pingDao.loadAll();
		for (Ping ping : pingList) {
			try {
				JSONObject pingObject = new JSONObject();
				pingObject.put("groupid", ping.getGroupId());
				pingObject.put("ip", ping.getIp());
				pingObject.put("type", ping.getType());
				pingObject.put("min", ping.getMin());
				pingObject.put("avg", ping.getAvg());
				pingObject.put("max", ping.getMax());
				pingObject.put("loss", ping.getLoss());
				pingObject.put("port", ping.getPort());
				pingObject.put("dialup", ping.getDialup());
				jsonArray.put(pingObject);
			} catch (JSONException e) {
			}
		}

		return jsonArray;
	}

	private void updateButtonText() {
		boolean user_registered = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean(
				"user_registered", false);
		// When registered but offline, the current text is left as it is.
		if (!user_registered) {
			actionButton.setText(R.string.vpn_action_init);
		} else if (pingService != null && pingService.isRunning()) {
			// when ping is running
			actionButton.setText(R.string.vpn_action_speeding);
		} else if (ServiceClient.isNetworkConnected(getActivity())) {
			actionButton.setText(R.string.vpn_action_click_login);
		}
	}

	private void postAuthenticate() {
		// Sent on every MSG_CONNECTED with user and device info, a 5 s timeout and up to 3
		// retries. The response handler is empty, so the reply is ignored.
		FragmentActivity activity = getActivity();
		String api_pre_auth = ServiceClient.localUrl + "postauth";

		com.loopj.android.http.AsyncHttpClient httpClient = null;
		if (ServiceClient.isSslEnabled()) {
			httpClient = new com.loopj.android.http.AsyncHttpClient(ServiceClient.getSchemeRegistry(activity));
		} else
			httpClient = new com.loopj.android.http.AsyncHttpClient();
		httpClient.setTimeout(5 * 1000);
		httpClient.setMaxRetriesAndTimeout(3, 5000);
		JSONObject jsonObject = ServiceClient.buildUserDeviceInfo(activity);
		// Set the request
		StringEntity stringEntity = null;
		try {
			stringEntity = new StringEntity(jsonObject.toString());
		} catch (UnsupportedEncodingException e) {
			ErrorReporter.reportError(activity, 153);
		}

		httpClient.post(activity, api_pre_auth, stringEntity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
		});
	}

	/* choose a bridge when direct link fails */
	private JSONObject selectBridge(VpnProfile profile, final JSONObject multiGroupConfig) {
		JSONObject multiExecConfig = null;
		if (multiGroupConfig == null) {
			multiExecConfig = new JSONObject();
			// With no multigroup config, an empty object is returned, and optBoolean("usebridge")
			// reads it as false.
			return multiExecConfig;
		} else {
			multiExecConfig = new JSONObject();
		}

		final List<String> usableIps = Collections.synchronizedList(new ArrayList<String>());
		JSONArray groupArray = multiGroupConfig.optJSONArray("multigroup");
		int size = groupArray.length();
		final CountDownLatch latch = new CountDownLatch(size);
		ExecutorService executorService = Executors.newFixedThreadPool(size);
		for (int i = 0; i < size; i++) {
			final JSONObject objectIp = groupArray.optJSONObject(i);
			final String ip = objectIp.optString("s_ip");
			final String port = objectIp.optString("o_port");
			final String o_ip = objectIp.optString("o_ip");
			final int s_priority = objectIp.optInt("s_priority");
			executorService.execute(new Runnable() {
				@Override
				public void run() {
					try {
						if (ServiceClient.checkHostReachable(ip, port)) {
							// Each reachable entry is packed as "ip&port&o_ip&priority" and split
							// back apart after the latch opens.
							usableIps.add(ip + "&" + port + "&" + o_ip + "&" + s_priority);
						}
						latch.countDown();
					} catch (Exception e) {
					}
				}
			});
		}

		try {
			latch.await();
		} catch (InterruptedException e) {
		}
		executorService.shutdown();

		int priority = Integer.MAX_VALUE;
		for (String infoString : usableIps) {
			String[] infos = infoString.split("&");
			String ip = infos[0];
			String port = infos[1];
			String outerIp = infos[2];
			int priority1 = Integer.valueOf(infos[3]);

			if (priority1 < priority) {
				try {
					multiExecConfig.put("usebridge", true);
					multiExecConfig.put("remoteip", ip);
					multiExecConfig.put("remoteport", port);
					// The winner's o_ip becomes the profile's first remote, so the VPN's remote
					// address follows the chosen bridge.
					profile.remotes[0].ip = outerIp;
					priority = priority1;
				} catch (Exception e) {
				}
			}
		}

		return multiExecConfig;

	}

	@Override
	public void loadProfileGroups() {
		// Set before the delayed reset, so state callbacks during the change do not flash the
		// disconnected UI.
		transitioning = true;
		hideProgress();
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// The 500 ms delay lets the profile-group change settle before MSG_GROUPS_RELOADED
					// resets the connection.
					Thread.sleep(500);
					Message msg = Message.obtain();
					msg.what = MSG_GROUPS_RELOADED;
					handler.sendMessage(msg);
				} catch (InterruptedException e) {

				}
			}
		};
		thread.start();
	}

	@Override
	public void onLogEntry(LogItem log) {
		if (!isAdded()) {
			return;
		}
		// Compares the localized log text with the tun open error string. Any other log line is
		// ignored.
		if (log.getString(getActivity()).equals(getString(R.string.tun_open_error))) {
			Message msg = Message.obtain();
			msg.what = MSG_TUN_OPEN_FAILED;
			handler.sendMessage(msg);
			// The flag is set when the tun open error text is logged. MSG_TUN_OPEN_FAILED shows that
			// error, and the next disconnect message keeps it visible.
			tunInitFailed = true;
		}
	}

	@Override
	public void updateState(String state, String logmessage, int localizedResId, ConnectionLevel level) {
		Message msg = Message.obtain();
		// TCP_CONNECT clears transitioning before the level checks, so a connection during a
		// server change is shown again.
		if ("TCP_CONNECT".equals(state)) {
			transitioning = false;
		}
		// Levels map to handler codes as follows: connected gives MSG_CONNECTED; not connected,
		// paused and unknown give MSG_DISCONNECTED unless transitioning; auth failed, the two
		// connecting levels or a RECONNECTING state give MSG_CONNECTING; no network gives
		// MSG_WAITING_NETWORK. A RECONNECTING state with level LEVEL_NOTCONNECTED hits the second
		// branch first. Other levels are ignored.
		if (level == ConnectionLevel.LEVEL_CONNECTED) {
			msg.what = MSG_CONNECTED;
			handler.sendMessage(msg);
		} else if (level == ConnectionLevel.LEVEL_NOTCONNECTED || level == ConnectionLevel.LEVEL_VPNPAUSED
				|| level == ConnectionLevel.UNKNOWN_LEVEL) {
			if (transitioning)
				return;
			msg.what = MSG_DISCONNECTED;
			handler.sendMessage(msg);
		} else if (level == ConnectionLevel.LEVEL_AUTH_FAILED || level == ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
				|| level == ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED || "RECONNECTING".equals(state)) {
			msg.what = MSG_CONNECTING;
			handler.sendMessage(msg);
		} else if (level == ConnectionLevel.LEVEL_NONETWORK) {
			msg.what = MSG_WAITING_NETWORK;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onServerChosen() {
		// While waiting for network, transitioning stays true until TCP_CONNECT, resetState or
		// onDestroyView clears it, so disconnect messages are dropped until then.
		transitioning = true;
		hideProgress();
		// While waiting for network, a server change does not reset anything. Otherwise, after 500
		// ms MSG_SERVER_CHOSEN stops the tunnel and VPN and shows the disconnected UI.
		if (state != MSG_WAITING_NETWORK) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);
						Message msg = Message.obtain();
						msg.what = MSG_SERVER_CHOSEN;
						handler.sendMessage(msg);
					} catch (InterruptedException e) {

					}
				}
			};
			thread.start();
		}
	}

	// tunnel service
	private IBinder tunnelBinder = null;
	/**
	 * Non-null only between onServiceConnected and a disconnect or unbind. connectTunnel and
	 * stopTunnel check it before use.
	 */
	private ITunnelService tunnelService = null;
	private TunnelConnection tunnelConnection = null;

	@Override
	public void binderDied() {
		// tunnel service process has died
		// unlink all
		unbindTunnelService();
		// kill the remaining tunnel processes
		killTunnelProcess();
		// restart the tunnel service
		bindTunnelService();
	}

	// start and bind the tunnel service
	private void bindTunnelService() {
		// A new TunnelConnection is created for every bind, so unbindTunnelService always releases
		// the one currently bound.
		Intent intent = new Intent(getActivity(), TunnelService.class);
		tunnelConnection = new TunnelConnection();
		getActivity().startService(intent);
		getActivity().bindService(intent, tunnelConnection, Context.BIND_AUTO_CREATE);
	}

	private void killTunnelProcess() {
		a.a.a.b_2.a_2.a("killall tunnel");
	}

	private void unbindTunnelService() {
		if (tunnelConnection != null) {
			try {
				getActivity().unbindService(tunnelConnection);
			} catch (IllegalArgumentException e) {
			}
			tunnelConnection = null;
		}
		if (tunnelBinder != null) {
			// Unlinked before the binder reference is dropped, so binderDied is not called for a
			// service this fragment no longer uses.
			tunnelBinder.unlinkToDeath(this, 0);
			tunnelBinder = null;
		}
		tunnelService = null;
	}

	private class TunnelConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is linked to death, so a crash of the tunnel service process reaches
			// binderDied, which rebinds.
			tunnelBinder = binder;
			tunnelService = ITunnelService.Stub.asInterface(binder);
			try {
				binder.linkToDeath(ConnectFragment.this, 0);
			} catch (RemoteException e) {
				// If can't, we're dead already
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			tunnelBinder = null;
			tunnelService = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 comes from the server row. Result 1 switches the pager to page 1 and refreshes
		// whichever recharge page is enabled.
		if (requestCode == 1) {
			if (resultCode == 1) {
				View view = activeInstance.getActivity().findViewById(R.id.maintab_viewpager);
				MainViewPager mainViewPager = (MainViewPager) view;
				if (ModuleFlags.isWebRechargeEnabled()) {
					// show the recharge page directly
					if (RechargeWebFragment.instance != null) {
						RechargeWebFragment.instance.reloadRecharge();
					}
					mainViewPager.setCurrentItem(1, false);
				} else if (ModuleFlags.isNativeRechargeEnabled()) {
					if (RechargeFragment.instance != null) {
						RechargeFragment.setForceRefresh(true);
					}
					mainViewPager.setCurrentItem(1, false);
				}
			}
		} else if (requestCode == vpnRequestCode) {
			// if authorized
			if (resultCode == Activity.RESULT_OK) {
				// After consent the ping is started and marked running, so refreshConnection waits
				// for it. If the ping service is not bound yet, the wait is one second on a worker
				// thread before trying again.
				if (pingService != null) {
					pingService.startPing();
					pingService.setRunning(true);
					refreshConnection();
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
							if (pingService != null) {
								pingService.startPing();
								pingService.setRunning(true);
							}

							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									refreshConnection();
								}
							});
						}
					}).start();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(getActivity(), ConnectActivity.class);
		switch (v.getId()) {
		case R.id.connect_action_textview:
			// the disconnect operation

			if (state == MSG_CONNECTED && !transitioning) {
				backgroundView.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_disconnected_bg));
				actionButton.setText(R.string.vpn_state_disconnecting);
				stateIcon.setImageResource(R.drawable.icon_state_disconnected);
				stopVpnService(getActivity());
			} else if (state == MSG_WAITING_NETWORK) {
				if (!ServiceClient.isNetworkConnected(getActivity())) {
					DialogFactory.createCustomDialog(getActivity(), R.string.vpn_hint,
							R.string.vpn_waitnetwork_reconnect);
				}
			} else if (state == MSG_DISCONNECTED) {
				// the connect operation
				if (!ServiceClient.isNetworkConnected(getActivity())) {
					DialogFactory.createCustomDialog(getActivity(), R.string.vpn_hint, R.string.vpn_check_network);
				} else {
					if (isAdded()) {
						updateButtonText();
						actionButton.setClickable(false);
						showProgress();
					}

					new Thread(new Runnable() {
						@Override
						public void run() {
							// When prepare returns an intent, consent is still missing. The result
							// arrives in onActivityResult under vpnRequestCode, and otherwise
							// refreshConnection runs on the UI thread.
							Intent intent = VpnService.prepare(getActivity());
							if (intent != null) {
								startActivityForResult(intent, vpnRequestCode);
							} else {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										refreshConnection();
									}
								});
							}
						}
					}).start();
				}
			}

			break;
		case R.id.connect_server:
			// select the vpn profile
			if (ServiceClient.isNetworkConnected(getActivity())) {
				// if authorized, start the ping
				if (VpnService.prepare(getActivity()) == null && pingService != null && !pingService.isRunning()) {
					pingService.setCallback(null);
					pingService.startPing();
				}
				intent.putExtra("page", 1);
				startActivityForResult(intent, 1);
			} else {
				DialogFactory.createCustomDialog(getActivity(), R.string.vpn_hint, R.string.vpn_check_network);
			}

			break;
		case R.id.connect_auto:
			intent.putExtra("page", 2);
			startActivity(intent);
			break;
		case R.id.maintab_connect_share:

			new ShareDialog(getActivity(), ServiceClient.shareUrl).show();
			break;
		case R.id.maintab_connect_sign:
			Intent signIntent = new Intent(getActivity(), VpnSignActivity.class);
			getActivity().startActivity(signIntent);
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Loads the saved profile, sizes the row icons, finds the views and sets the initial UI
		// from the current VpnStatus level. It then registers the listeners, sets activeInstance
		// and binds both services.
		View viewSelf = inflater.inflate(R.layout.maintab_connect, null);
		// obtain the info of the current profile
		VpnManager vpnManager = VpnManager.getInstance(getActivity());
		vpnManager.loadProfile(getActivity());
		VpnProfile profile = vpnManager.getCurrentProfile();
		// set the icon drawable bounds
		TextView selectServerText = (TextView) viewSelf.findViewById(R.id.select_server_item);
		TextView autoConnectText = (TextView) viewSelf.findViewById(R.id.auto_connect_item);
		TextView shareText = (TextView) viewSelf.findViewById(R.id.maintab_connect_sharetext);
		TextView signText = (TextView) viewSelf.findViewById(R.id.maintab_connect_signtext);
		Drawable[] serverDrawables = selectServerText.getCompoundDrawables();
		Drawable[] autoDrawables = autoConnectText.getCompoundDrawables();
		Drawable[] shareDrawables = shareText.getCompoundDrawables();
		Drawable[] signDrawables = signText.getCompoundDrawables();
		int iconSize = (int) getResources().getDimension(R.dimen.vpn_listitem_icon);
		// Each row's left drawable is scaled to a vpn_listitem_icon square, and the other compound
		// drawables are dropped.
		serverDrawables[0].setBounds(0, 0, iconSize, iconSize);
		autoDrawables[0].setBounds(0, 0, iconSize, iconSize);
		shareDrawables[0].setBounds(0, 0, iconSize, iconSize);
		signDrawables[0].setBounds(0, 0, iconSize, iconSize);
		selectServerText.setCompoundDrawables(serverDrawables[0], null, null, null);
		autoConnectText.setCompoundDrawables(autoDrawables[0], null, null, null);
		shareText.setCompoundDrawables(shareDrawables[0], null, null, null);
		signText.setCompoundDrawables(signDrawables[0], null, null, null);

		// find the components
		stateText = (TextView) viewSelf.findViewById(R.id.connect_state_textview);
		progressBar = (ProgressBar) viewSelf.findViewById(R.id.connect_animation_prg);
		stateIcon = (ImageView) viewSelf.findViewById(R.id.connect_state_imageview);
		backgroundView = viewSelf.findViewById(R.id.connect_background_imageview);
		actionButton = (TextView) viewSelf.findViewById(R.id.connect_action_textview);
		titleText = (TextView) viewSelf.findViewById(R.id.tv_connect_title);
		noticeLayout = (RelativeLayout) viewSelf.findViewById(R.id.rl_notice);
		noticeMarquee = (MarqueeTextView) viewSelf.findViewById(R.id.tv_notice_info);
		noticeClose = (ImageView) viewSelf.findViewById(R.id.iv_notice_close);
		TextView tvConnectState = (TextView) viewSelf.findViewById(R.id.connect_state_textview);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			LayoutParams layoutParams = backgroundView.getLayoutParams();
			layoutParams.width = width;
			// In portrait the background spans the screen width and half its height. The state
			// text's bottom padding is height/50, e.g. 960 px tall and 38 px of padding on a 1920
			// px screen.
			layoutParams.height = height * 2 / 4;
			backgroundView.setLayoutParams(layoutParams);
			int paddingLeft = tvConnectState.getPaddingLeft();
			int paddingRight = tvConnectState.getPaddingRight();
			tvConnectState.setPadding(paddingLeft, tvConnectState.getPaddingTop(), paddingRight, height / 50);
		}

		// show the current vpn connection status
		ConnectionLevel connectionLevel = VpnStatus.getConnectionLevel();
		// Mirrors the handler's state messages for the level at creation time. The static state
		// field is left unchanged.
		if (connectionLevel == ConnectionLevel.LEVEL_CONNECTED) {
			actionButton.setText(R.string.vpn_action_click_disconnect);
			stateText.setText(getResources().getText(R.string.vpn_state_conected).toString() + " "
					+ (profile == null ? "" : profile.name));
			stateIcon.setImageResource(R.drawable.icon_state_connected);
			backgroundView.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_connected_bg));
		} else if (connectionLevel == ConnectionLevel.LEVEL_NOTCONNECTED
				|| connectionLevel == ConnectionLevel.LEVEL_VPNPAUSED || connectionLevel == ConnectionLevel.UNKNOWN_LEVEL) {

			boolean user_registered = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean(
					"user_registered", false);
			if (user_registered) {
				actionButton.setText(R.string.vpn_action_click_connect);
			} else {
				actionButton.setText(R.string.vpn_action_click_register);
			}
			stateText.setText(R.string.vpn_state_disconnected);
		} else if (connectionLevel == ConnectionLevel.LEVEL_AUTH_FAILED
				|| connectionLevel == ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
				|| connectionLevel == ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED) {
			showProgress();
			actionButton.setText(R.string.state_connecting);
			stateText.setText(getResources().getText(R.string.state_connecting1).toString() + " "
					+ (profile == null ? "" : profile.name));
		} else if (connectionLevel == ConnectionLevel.LEVEL_NONETWORK) {
			backgroundView.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_disconnected_bg));
			// A no-network level while the network is already back is shown as connecting.
			if (ServiceClient.isNetworkConnected(getActivity())) {
				showProgress();
				actionButton.setText(R.string.state_connecting);
				stateText.setText(getResources().getText(R.string.state_connecting1).toString() + " "
						+ (profile == null ? "" : profile.name));
			} else {
				boolean user_registered = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE)
						.getBoolean("user_registered", false);
				if (user_registered) {
					actionButton.setText(R.string.vpn_action_wait_network);
				} else {
					actionButton.setText(R.string.vpn_action_click_register);
				}
				stateText.setText(R.string.vpn_state_disconnected);
			}
		}
		// Registered here and removed in onDestroyView, so callbacks follow the view's lifetime.
		VpnStatus.addStateListener(this);
		VpnStatus.addLogListener(this);

		connectServerView = (LinearLayout) viewSelf.findViewById(R.id.connect_server);
		LinearLayout connectAutoView = (LinearLayout) viewSelf.findViewById(R.id.connect_auto);
		LinearLayout shareView = (LinearLayout) viewSelf.findViewById(R.id.maintab_connect_share);
		LinearLayout signView = (LinearLayout) viewSelf.findViewById(R.id.maintab_connect_sign);

		shareView.setOnClickListener(this);
		connectServerView.setOnClickListener(this);
		connectAutoView.setOnClickListener(this);
		signView.setOnClickListener(this);
		actionButton.setOnClickListener(this);
		actionButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				ConnectionLevel level = VpnStatus.getConnectionLevel();
				// Pressed and default icons swap only while no progress is shown. Returning false
				// lets the click listener still fire.
				if (progressBar.getVisibility() == View.INVISIBLE) {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						if (level == ConnectionLevel.LEVEL_CONNECTED) {
							stateIcon.setImageResource(R.drawable.icon_state_connected_pressed);
						} else if (level == ConnectionLevel.LEVEL_NOTCONNECTED) {
							stateIcon.setImageResource(R.drawable.icon_state_disconnected_pressed);
						}
						break;
					case MotionEvent.ACTION_UP:
						if (level == ConnectionLevel.LEVEL_CONNECTED) {
							stateIcon.setImageResource(R.drawable.icon_state_connected_default);
						} else if (level == ConnectionLevel.LEVEL_NOTCONNECTED) {
							stateIcon.setImageResource(R.drawable.icon_state_disconnected_default);
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						if (level == ConnectionLevel.LEVEL_CONNECTED) {
							stateIcon.setImageResource(R.drawable.icon_state_connected_default);
						} else if (level == ConnectionLevel.LEVEL_NOTCONNECTED) {
							stateIcon.setImageResource(R.drawable.icon_state_disconnected_default);
						}
						break;
					}
				}
				return false;
			}
		});

		trafficText = (TextView) viewSelf.findViewById(R.id.maintab_connect_signtraffic);
		serverTypeText = (TextView) viewSelf.findViewById(R.id.connect_server_type_name);
		activeInstance = this;
		bindTunnelService();
		startPingService();

		// debuggable builds show a debug label
		if (((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)) {
			LinearLayout mockerLayout = (LinearLayout) viewSelf.findViewById(R.id.maintab_connect_sub_layout);
			TextView testTextView = new TextView(getActivity());
			mockerLayout.addView(testTextView);
			testTextView.setText("Debug");
		}
		return viewSelf;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending delayed messages such as MSG_SERVER_CHOSEN and MSG_GROUPS_RELOADED are dropped so
		// they do not touch the views after the fragment is gone.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so the next view does not start out dropping disconnect messages.
		transitioning = false;
		hideProgress();
		VpnStatus.removeLogListener(this);
		VpnStatus.removeStateListener(this);
		unbindTunnelService();
		unbindPingService();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fills trafficText with sign info each time the screen resumes.
		new ServerApi(getActivity()).loadSignInfo(trafficText);
		if (isAdded()) {
			int lastServerTypeId = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE).getInt(
					"lastservertypeid", 0);
			// Restores the badge saved by MSG_SERVER_TYPE. Ids 0 or unknown leave it as it is.
			switch (lastServerTypeId) {
			case 1:
				serverTypeText.setText(R.string.servertype_common);
				serverTypeText.setTextColor(getResources().getColor(R.color.tomato));
				serverTypeText.setBackgroundResource(R.drawable.servertype_free_shape);
				serverTypeText.setVisibility(View.VISIBLE);
				break;
			case 2:
				serverTypeText.setText(R.string.servertype_vip_trial);
				serverTypeText.setTextColor(getResources().getColor(R.color.vpn_icon_blue));
				serverTypeText.setBackgroundResource(R.drawable.servertype_trail_shape);
				serverTypeText.setVisibility(View.VISIBLE);
				break;
			case 3:
				serverTypeText.setText(R.string.servertype_vip);
				serverTypeText.setTextColor(getResources().getColor(R.color.vpn_icon_blue));
				serverTypeText.setBackgroundResource(R.drawable.servertype_vip_shape);
				serverTypeText.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

}
