/*
 * Shows a two-section list of VPN endpoints (free and VIP) with one radio-selectable row per
 * endpoint, and records the user's choice. When the view is created it first shows locally stored
 * profiles through ProfileAdapter, then asks ServerApi for the remote configuration. Replies
 * arrive on responseHandler: what 1 rebuilds the profile list, what 2 shows a retry hint, and what
 * 3 parses a JSON server list into ServerAdapter. A tap maps the list position back to a group and
 * child. It then either opens the traffic-used-up dialog for VIP entries or selects and saves the
 * entry through VpnManager, notifies the listener and leaves the screen. The adapters, the click
 * handlers and the reply handler share currentServer, currentProfile, trafficUsedUpDialog, the
 * loading flag and the radioButtons list.
 */
package cn.jiguang.gp.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.Server;
import cn.jiguang.gp.VpnProfile;
import cn.jiguang.gp.access.ErrorReporter;
import cn.jiguang.gp.access.ServerApi;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.activities.ConnectActivity;
import cn.jiguang.gp.model.Ping;
import cn.jiguang.gp.core.OpenVPNService;
import cn.jiguang.gp.core.VpnManager;
import cn.jiguang.gp.core.VpnStatus;
import cn.jiguang.gp.views.DialogFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerListFragment extends Fragment {
	/**
	 * Callback fired after a tap has selected and saved an entry, just before the fragment
	 * triggers back navigation.
	 */
	public static interface OnServerChosenListener {
		public void onServerChosen();
	}

	/**
	 * Set in onAttach from ConnectFragment.activeInstance rather than from the host activity; both
	 * click handlers call it unconditionally, so it must be non-null before any tap.
	 */
	private OnServerChosenListener listener;
	private ListView serverListView;
	private TextView errorHint;
	private LinearLayout serverLayout;
	private Dialog dialog = null;
	/**
	 * Guards against overlapping config requests: set true when a request is sent, and cleared by
	 * every reply branch (what 1, 2 and 3).
	 */
	private boolean loading = false;
	/**
	 * Profile compared by name in ProfileAdapter to decide which radio starts checked; refreshed
	 * from VpnManager on each what 1 reply.
	 */
	private VpnProfile currentProfile = null;
	/**
	 * Server whose id ProfileAdapter's sibling ServerAdapter checks; null means the row with
	 * defaultServer == 1 is checked instead.
	 */
	private Server currentServer = null;
	/**
	 * The "traffic_usedupdialog" object taken from the first element of the server reply; when
	 * present with "trafficusedup_dialogshow" true, taps on VIP rows open its "dialog" instead of
	 * selecting.
	 */
	private JSONObject trafficUsedUpDialog = null;
	/**
	 * Handler from ConnectActivity, passed to DialogFactory.createRichDialog with code 1 when the
	 * traffic dialog is shown.
	 */
	private Handler dialogHandler = null;
	/**
	 * Every radio button created by either adapter's getView is appended here, so a tap can
	 * uncheck all of them before checking the tapped row's button.
	 */
	private List<RadioButton> radioButtons;
	private List<ProgressBar> progressBars;
	private List<TextView> timeViews;
	private List<String> serverNames;
	private ArrayList<Ping> serverList = new ArrayList<Ping>();
	/**
	 * Written by the click handlers: index into the groups list and index into that group's items,
	 * excluding the header row.
	 */
	private int selectedGroup;
	private int selectedChild;

	/**
	 * Receives the outcome of ServerApi.requestConfig; msg.what selects the branch and msg.obj
	 * carries a JSONArray for what 1 and 3.
	 */
	Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply that arrives after the page was left has no screen to show on.
			if (!isAdded())
				return;
			// Profile refresh: pick up the traffic dialog settings, re-read the current profile
			// and rebuild the list from VpnManager's stored profiles.
			if (msg.what == 1) {
				JSONArray serverDetails = (JSONArray) msg.obj;

				// If the first element lacks the key, the exception is ignored and the previously
				// stored dialog settings stay in effect.
				try {
					trafficUsedUpDialog = serverDetails.getJSONObject(0)
							.getJSONObject("traffic_usedupdialog");
				} catch (JSONException e) {

				}

				VpnManager vpnManager = VpnManager.getInstance(getActivity());
				currentProfile = vpnManager.getCurrentProfile();
				loading = false;
				// loadProfileGroups also installs the profile click listener, replacing any server
				// listener set earlier.
				ArrayList<ProfileGroup> groups = loadProfileGroups();

				// With no displayable group the views are left as they were, so an earlier list or
				// error hint stays on screen.
				if (groups.size() > 0) {
					serverListView.setVisibility(View.VISIBLE);
					serverLayout.setVisibility(View.VISIBLE);
					errorHint.setVisibility(View.GONE);
					ProfileAdapter adapter = new ProfileAdapter(groups,
							getActivity());
					serverListView.setAdapter(adapter);
				}
			} else if (msg.what == 2) {
				loading = false;
				errorHint.setVisibility(View.VISIBLE);
				serverListView.setVisibility(View.INVISIBLE);
				serverLayout.setVisibility(View.INVISIBLE);
				errorHint.setText(R.string.vpn_serverlist_failed);
				setErrorIcon(true);
			} else if (msg.what == 3) {
				JSONArray serverDetails = (JSONArray) msg.obj;
				try {
					trafficUsedUpDialog = serverDetails.getJSONObject(0)
							.getJSONObject("traffic_usedupdialog");
				} catch (JSONException e) {

				}

				VpnManager vpnManager = VpnManager.getInstance(getActivity());

				try {
					SharedPreferences sp = getActivity().getSharedPreferences(
							"account", 0);

					// A missing dispatchmd5 lands in the catch below, which reports the error and
					// leaves currentServer unchanged.
					String dispatchMd5 = serverDetails.getJSONObject(0)
							.getString("dispatchmd5");

					// 如果服务器不同，清空当前服务器记录
					if (!sp.getString("dispatchmd5", "no").equals(dispatchMd5)) {
						sp.edit().putString("dispatchmd5", dispatchMd5).commit();

						currentServer = null;

						// A running tunnel that uses a server from the old list is stopped with
						// STOP_SERVICE and the VpnManager state reset, because that server may no
						// longer exist.
						if (new VpnStatus().isVpnRunning(getActivity())
								&& vpnManager.getCurrentServer() != null) {
							Intent stopVPN = new Intent(getActivity(),
									OpenVPNService.class);
							stopVPN.setAction("STOP_SERVICE");
							getActivity().startService(stopVPN);
							VpnManager.reset(getActivity());
						}
					} else {
						// Same list as last time, so the previously chosen server is kept and
						// later matched by id in ServerAdapter.
						currentServer = vpnManager.getCurrentServer();
					}
				} catch (JSONException e) {
					ErrorReporter.reportError(getActivity(), 153);
				}

				ArrayList<Server> serverDetailList = new ArrayList<Server>();
				ArrayList<Server> freeServers = new ArrayList<Server>();
				ArrayList<Server> vipServers = new ArrayList<Server>();

				// An element is added only after all required fields parse, so an element with a
				// missing id, name, type, level or defaultserver is reported and skipped; "ip" is
				// optional via optString.
				for (int i = 0; i < serverDetails.length(); i++) {
					Server server = new Server();
					try {
						JSONObject serverJSON = serverDetails.getJSONObject(i);
						server.setId(serverJSON.getInt("id"));
						server.setName(serverJSON.getString("name"));
						server.setType(serverJSON.getInt("type"));
						server.setLevel(serverJSON.getInt("level"));
						server.setDefaultServer(serverJSON.getInt("defaultserver"));
						server.setIp(serverJSON.optString("ip"));

						// Types other than 0 (free) and 1 (VIP) are dropped from the list.
						if (serverJSON.getInt("type") == 0) {
							freeServers.add(server);
						} else if (serverJSON.getInt("type") == 1) {
							vipServers.add(server);
						}

					} catch (JSONException e) {
						ErrorReporter.reportError(getActivity(), 153);
					}
				}

				// Sorting through a TreeSet orders servers by name and also collapses entries with
				// equal names into the first one added.
				TreeSet<Server> sortedFreeServers = new TreeSet<Server>(
						new ServerComparator());

				sortedFreeServers.addAll(freeServers);

				serverDetailList.clear();

				serverDetailList.addAll(sortedFreeServers);

				TreeSet<Server> sortedVIPServers = new TreeSet<Server>(
						new ServerComparator());
				sortedVIPServers.addAll(vipServers);

				serverDetailList.addAll(sortedVIPServers);

				// 免费服务器不足时，改选默认的VIP服务器
				if (currentServer != null
						&& currentServer.type == 0
						&& sortedFreeServers.size() <= 1) {
					// The free section is only shown with at least two servers (see
					// buildServerGroups), so a chosen free server with at most one free entry left
					// would have no visible row; the first VIP server in name order flagged
					// defaultServer == 1 replaces it, and if none is flagged the choice is kept.
					for (Server vipServer : sortedVIPServers) {
						if (vipServer.defaultServer == 1) {
							currentServer = vipServer;
							break;
						}
					}
				}

				loading = false;

				// serverDetailList holds free servers first and then VIP servers, each sorted by
				// name, so the groups and their rows follow that order.
				ArrayList<ServerGroup> groups = buildServerGroups(serverDetailList);

				if (groups.size() > 0) {
					serverList.clear();
					serverListView.setVisibility(View.VISIBLE);
					serverLayout.setVisibility(View.VISIBLE);
					errorHint.setVisibility(View.GONE);
					ServerAdapter adapter = new ServerAdapter(groups,
							getActivity());
					serverListView.setAdapter(adapter);
				}
			}
		}
	};

	/**
	 * Builds the free and VIP sections from VpnManager's stored profiles, sorted by name, and
	 * installs the tap handler that selects a profile; returns an empty list when no section
	 * qualifies.
	 */
	private ArrayList<ProfileGroup> loadProfileGroups() {
		final ArrayList<ProfileGroup> groups = new ArrayList<ServerListFragment.ProfileGroup>();
		VpnManager vpnManager = VpnManager.getInstance(getActivity());

		Collection<VpnProfile> allProfiles = vpnManager.getProfiles();
		TreeSet<VpnProfile> sortedProfile = new TreeSet<VpnProfile>(
				new ProfileComparator());

		sortedProfile.addAll(allProfiles);
		if (sortedProfile.size() > 0) {
			ProfileGroup freeServerGroup = new ProfileGroup(getResources()
					.getString(R.string.vpn_select_server_free));
			ProfileGroup vipServerGroup = new ProfileGroup(getResources()
					.getString(R.string.vpn_select_server_vip));
			for (VpnProfile profile : sortedProfile) {
				if (profile.type == 0) {
					freeServerGroup.addProfile(profile);

				} else if (profile.type == 1) {
					vipServerGroup.addProfile(profile);

				}
			}

			// Row counts include the header, so the free section needs at least two profiles and
			// the VIP section at least one; for example three free and zero VIP profiles give one
			// section of four rows.
			if (freeServerGroup.getRowCount() > 2) {
				groups.add(freeServerGroup);
			}
			if (vipServerGroup.getRowCount() > 1) {
				groups.add(vipServerGroup);
			}
			// The listener captures this call's groups list, so it always matches the adapter
			// built from the same list.
			serverListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View itemView, int position, long id) {
							// Converts the flat list position to group and child: each group spans
							// rowCount positions starting with its header. With row counts 4 and
							// 3, position 5 fails the first range (5 < 4 is false), start becomes
							// 4 and selectedGroup 1, and then 5 - 4 - 1 gives child 0.
							selectedGroup = 0;
							selectedChild = 0;
							int nextGroupStartPosition = 0;
							for (ProfileGroup serverGroup : groups) {
								int rowCount = serverGroup.getRowCount();
								if (position > nextGroupStartPosition
										&& position < nextGroupStartPosition
												+ rowCount) {
									// The strict "position > start" check skips header positions,
									// which isEnabled already makes unclickable, and the -1
									// removes the header row from the child index.
									selectedChild = position
											- nextGroupStartPosition - 1;
									break;
								}
								nextGroupStartPosition += rowCount;
								selectedGroup++;
							}

							VpnProfile selectedProfile = groups.get(selectedGroup).profiles
									.get(selectedChild);

							// Defaults to false when no dialog settings arrived or the flag is
							// missing, so the tap falls through to normal selection.
							boolean trafficUsedUpDialogShow = false;

							try {
								if (trafficUsedUpDialog != null) {
									trafficUsedUpDialogShow = trafficUsedUpDialog
											.getBoolean("trafficusedup_dialogshow");
								}
							} catch (JSONException e) {

							}

							// A VIP profile tapped while the traffic flag is set only opens the
							// dialog; nothing is selected or saved and the screen stays open.
							if (selectedProfile != null
									&& selectedProfile.type == 1
									&& trafficUsedUpDialogShow) {
								try {
									JSONObject dialogObject = trafficUsedUpDialog
											.getJSONObject("dialog");

									DialogFactory dialogFactory = new DialogFactory();

									dialogFactory.createRichDialog(
											getActivity(), dialogObject,
											dialogHandler, 1);
								} catch (JSONException e) {

								}
							} else {
								// The tapped row's radio button is looked up from the tapped view;
								// every tracked button is cleared first so only one appears
								// checked.
								RadioButton currRadio = (RadioButton) itemView
										.findViewById(R.id.vpnserver_radiobutton);

								for (RadioButton radio : radioButtons) {
									radio.setChecked(false);
								}
								currRadio.setChecked(true);
								VpnManager.getInstance(getActivity());
								VpnManager.selectProfile(selectedProfile);
								VpnManager.saveProfile(getActivity(), selectedProfile);
								listener.onServerChosen();

								// Navigation back happens after the listener call, so the listener
								// runs while this fragment is still attached.
								getActivity().onBackPressed();
							}

						}
					});
		}
		return groups;
	}

	/**
	 * Same sectioning and tap mapping as loadProfileGroups, but for parsed Server entries, and a
	 * tap selects and saves through selectServer and saveServer.
	 */
	private ArrayList<ServerGroup> buildServerGroups(
			ArrayList<Server> serverDetails) {
		final ArrayList<ServerGroup> groups = new ArrayList<ServerGroup>();

		if (serverDetails.size() > 0) {

			ServerGroup freeServerGroup = new ServerGroup(getResources()
					.getString(R.string.vpn_select_server_free));
			ServerGroup vipServerGroup = new ServerGroup(getResources()
					.getString(R.string.vpn_select_server_vip));
			for (Server server : serverDetails) {
				if (server.type == 0) {
					freeServerGroup.addServer(server);

				} else if (server.type == 1) {
					vipServerGroup.addServer(server);

				}
			}

			// The same thresholds as for profiles: at least two free servers, or at least one VIP
			// server, for a section to appear.
			if (freeServerGroup.getRowCount() > 2) {
				groups.add(freeServerGroup);
			}
			if (vipServerGroup.getRowCount() > 1) {
				groups.add(vipServerGroup);
			}
			// Installing this listener replaces the profile listener, so taps from then on go to
			// server selection.
			serverListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View itemView, int position, long id) {
							selectedGroup = 0;
							selectedChild = 0;
							int nextGroupStartPosition = 0;
							for (ServerGroup serverGroup : groups) {
								int rowCount = serverGroup.getRowCount();
								if (position > nextGroupStartPosition
										&& position < nextGroupStartPosition
												+ rowCount) {
									selectedChild = position
											- nextGroupStartPosition - 1;
									break;
								}
								nextGroupStartPosition += rowCount;
								selectedGroup++;
							}

							// The group and child come from the same position arithmetic as the
							// profile handler; for counts 4 and 3, position 2 maps to group 0,
							// child 1.
							Server selectedServer = groups.get(selectedGroup).servers
									.get(selectedChild);

							boolean trafficUsedUpDialogShow = false;

							try {
								if (trafficUsedUpDialog != null) {
									trafficUsedUpDialogShow = trafficUsedUpDialog
											.getBoolean("trafficusedup_dialogshow");
								}
							} catch (JSONException e) {

							}

							// VIP servers are held back behind the rich dialog while the traffic
							// flag is set; free servers are always selectable.
							if (selectedServer != null && selectedServer.type == 1
									&& trafficUsedUpDialogShow) {
								try {
									JSONObject dialogObject = trafficUsedUpDialog
											.getJSONObject("dialog");

									DialogFactory dialogFactory = new DialogFactory();

									dialogFactory.createRichDialog(
											getActivity(), dialogObject,
											dialogHandler, 1);
								} catch (JSONException e) {

								}
							} else {
								RadioButton currRadio = (RadioButton) itemView
										.findViewById(R.id.vpnserver_radiobutton);

								for (RadioButton radio : radioButtons) {
									radio.setChecked(false);
								}
								currRadio.setChecked(true);
								VpnManager.getInstance(getActivity());
								// VpnManager is used through static calls here; the preceding
								// getInstance call has no effect other than whatever getInstance
								// itself does.
								VpnManager.selectServer(selectedServer);
								VpnManager.saveServer(getActivity(), selectedServer);
								listener.onServerChosen();
								getActivity().onBackPressed();
							}

						}
					});
		}
		return groups;
	}

	/**
	 * Shows or removes the refresh icon above the hint text; it does nothing while the fragment is
	 * detached, because resources come from the activity.
	 */
	private void setErrorIcon(boolean hasIcon) {
		if (isAdded()) {
			if (hasIcon) {
				if (getActivity() != null) {
					Drawable icon = getActivity().getResources().getDrawable(
							R.drawable.update);
					int size = (int) getActivity().getResources()
							.getDimension(R.dimen.vpn_update_icon);
					icon.setBounds(0, 0, size, size);
					errorHint.setCompoundDrawables(null, icon, null, null);
				}
			} else {
				errorHint.setCompoundDrawables(null, null, null, null);
			}
		}

	}

	/**
	 * Requires the host to be a ConnectActivity for the dialog handler cast; the listener comes
	 * from ConnectFragment.activeInstance.
	 */
	public void onAttach(Activity act) {
		super.onAttach(act);
		try {
			listener = (OnServerChosenListener) ConnectFragment.activeInstance;
		} catch (ClassCastException e) {
			throw new ClassCastException(act.toString()
					+ " must implement onSomeEventListener");
		}

		this.dialogHandler = ((ConnectActivity) act).getMessageHandler();
	}

	/**
	 * Inflates the list screen, shows any stored profiles at once, wires the retry hint, and sends
	 * the first config request when a network is available.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.vpnserver, null);
		radioButtons = new ArrayList<RadioButton>();
		progressBars = new ArrayList<ProgressBar>();
		timeViews = new ArrayList<TextView>();
		serverNames = new ArrayList<String>();
		serverListView = (ListView) view.findViewById(R.id.vpnserver_listview);
		errorHint = (TextView) view.findViewById(R.id.vpnserver_error_hint);
		serverLayout = (LinearLayout) view.findViewById(R.id.vpnserver_layout);

		// Built before the hint setup, so a device with stored profiles shows them immediately
		// while the remote request is pending.
		ArrayList<ProfileGroup> groups = loadProfileGroups();
		Drawable[] drawables = errorHint.getCompoundDrawables();
		int size = (int) getResources().getDimension(R.dimen.vpn_update_icon);
		// The hint's layout must define a top compound drawable; its bounds are resized to
		// vpn_update_icon because setCompoundDrawables draws using the bounds.
		drawables[1].setBounds(0, 0, size, size);
		errorHint.setCompoundDrawables(null, drawables[1], null, null);
		errorHint.setCompoundDrawablePadding(40);
		// Tapping the hint retries only when no request is pending and a network is connected;
		// without a network it shows a check-network dialog instead.
		errorHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!loading
						&& ServiceClient.isNetworkConnected(getActivity())) {
					loading = true;
					errorHint.setText(null);
					setErrorIcon(false);
					new ServerApi(getActivity())
							.requestConfig(responseHandler);
				}

				if (!ServiceClient.isNetworkConnected(getActivity())) {
					DialogFactory.createCustomDialog(getActivity(),
							R.string.vpn_hint, R.string.vpn_check_network);
				}
			}
		});

		// With nothing to list, the hint replaces the list; the network message and icon are set
		// only when offline, and otherwise the request below clears the text.
		if (groups.size() == 0) {
			errorHint.setVisibility(View.VISIBLE);
			serverListView.setVisibility(View.INVISIBLE);
			serverLayout.setVisibility(View.INVISIBLE);
			if (!ServiceClient.isNetworkConnected(getActivity())) {
				errorHint.setText(R.string.vpn_check_network);
				setErrorIcon(true);
			}
		} else {
			serverListView.setAdapter(new ProfileAdapter(groups, getActivity()));
		}

		// The first request starts here; the loading flag stops the hint's click handler from
		// sending another until a reply arrives.
		if (!this.loading && ServiceClient.isNetworkConnected(getActivity())) {
			loading = true;
			errorHint.setText(null);
			setErrorIcon(false);
			new ServerApi(getActivity()).requestConfig(responseHandler);
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Shuts down ServiceClient's shared cachedPool when this fragment's view is destroyed.
		ServiceClient.cachedPool.shutdownNow();
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * One section of the list: row 0 is the title string and rows 1..n are the profiles, so
	 * getRowCount is profiles plus one.
	 */
	public class ProfileGroup {
		private String title;

		private List<VpnProfile> profiles = new ArrayList<VpnProfile>();

		public ProfileGroup(String aTitle) {
			this.title = aTitle;
		}

		public int getRowCount() {
			return 1 + profiles.size();
		}

		/**
		 * Position 0 returns the title, and position k returns profile k-1; for example getRow(2)
		 * gives the second profile.
		 */
		public Object getRow(int aPosition) {
			return (aPosition == 0) ? this.title : profiles.get(aPosition - 1);
		}

		public void addProfile(VpnProfile aProfile) {
			profiles.add(aProfile);
		}
	}

	/**
	 * The server counterpart of ProfileGroup, with the same header-first row layout.
	 */
	public class ServerGroup {
		private String title;

		private List<Server> servers = new ArrayList<Server>();

		public ServerGroup(String aTitle) {
			this.title = aTitle;
		}

		public int getRowCount() {
			return 1 + servers.size();
		}

		public Object getRow(int aPosition) {
			return (aPosition == 0) ? this.title : servers.get(aPosition - 1);
		}

		public void addServer(Server aServer) {
			servers.add(aServer);
		}
	}

	/**
	 * Orders profiles by name for the TreeSet in loadProfileGroups; a null profile or a null name
	 * sorts first.
	 */
	private class ProfileComparator implements Comparator<Object> {

		/**
		 * Non-null names are compared with String.compareTo, so the order is by character code and
		 * upper-case letters come before lower-case ones.
		 */
		public int compareProfiles(VpnProfile profileA, VpnProfile profileB) {
			int result = -1;
			if (profileA == profileB) {
				result = 0;
			} else if (profileA == null) {
				result = -1;
			} else if (profileB == null) {
				result = 1;
			} else if (profileA.name == null) {
				result = -1;
			} else if (profileB.name == null) {
				result = 1;
			} else {
				result = profileA.name.compareTo(profileB.name);
			}
			return result;
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareProfiles((VpnProfile) lhs, (VpnProfile) rhs);
		}
	}

	/**
	 * Orders servers by name for the TreeSets in the server reply; as with profiles, names that
	 * compare equal make the set keep only one entry.
	 */
	private class ServerComparator implements Comparator<Object> {

		public int compareServers(Server serverA, Server serverB) {
			int result = -1;
			if (serverA == serverB) {
				result = 0;
			} else if (serverA == null) {
				result = -1;
			} else if (serverB == null) {
				result = 1;
			} else if (serverA.name == null) {
				result = -1;
			} else if (serverB.name == null) {
				result = 1;
			} else {
				result = serverA.name.compareTo(serverB.name);
			}
			return result;
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareServers((Server) lhs, (Server) rhs);
		}
	}

	/**
	 * Flattens the server groups into one list whose positions run header, servers, next header
	 * and so on; headers are type 0 and servers type 1.
	 */
	private class ServerAdapter extends BaseAdapter {

		private ArrayList<ServerGroup> serverGroups;
		private Context context;

		public ServerAdapter(ArrayList<ServerGroup> serverGroups, Context c) {
			this.serverGroups = serverGroups;
			this.context = c;

		}

		/**
		 * Header index used for the icon: 0 for the first group's header, 1 for the second. With a
		 * single group it is 0 for the free group and 1 for the VIP group. Example: with row counts
		 * 4 and 3, position 4 ends the first group (4 - 4 == 0) and starts the second (row 0),
		 * giving -1 + 2 = 1.
		 */
		public int getGroupIndex(int position) {
			int groupIndex = -1;
			if (serverGroups != null) {
				// Out-of-range positions yield -1, which matches neither icon branch in getView.
				if (position < 0 || position > getCount()) {
					groupIndex = -1;
				} else {
					// With one section, the icon follows its title: the free title maps to 0 and
					// any other title to 1, so a lone VIP section still gets the VIP icon.
					if (serverGroups.size() == 1) {
						groupIndex = serverGroups.get(0).title.equals(getString(R.string.vpn_select_server_free)) ? 0 : 1;
					} else {
						groupIndex = -1;
						int nextGroupStartPosition = 0;
						for (ServerGroup serverGroup : serverGroups) {
							int rowCount = serverGroup.getRowCount();
							int listPositionRow = position
									- nextGroupStartPosition;
							nextGroupStartPosition += rowCount;
							if ((listPositionRow == 0)
									|| (listPositionRow - rowCount == 0)) {
								groupIndex += 1;
							}
						}
					}
				}
			}
			return groupIndex;
		}

		/**
		 * The total is the sum of the row counts, headers included; for example 2 free and 1 VIP
		 * give 3 + 2 = 5.
		 */
		@Override
		public int getCount() {
			int result = 0;
			if (serverGroups != null) {
				for (ServerGroup serverGroup : serverGroups) {
					result += serverGroup.getRowCount();
				}
			}
			return result;
		}

		/**
		 * Walks the groups, subtracting each group's start; the first group whose span contains
		 * the position supplies the row. With counts 3 and 2, position 3 is the VIP header and
		 * position 4 its first server.
		 */
		@Override
		public Object getItem(int i) {
			Object result = null;
			if (serverGroups != null) {
				if (i < 0 || i > getCount()) {
					result = null;
				} else {
					int nextGroupStartPosition = 0;
					for (ServerGroup serverGroup : serverGroups) {
						int rowCount = serverGroup.getRowCount();
						int listPositionRow = i - nextGroupStartPosition;
						if (listPositionRow < rowCount) {
							result = serverGroup.getRow(listPositionRow);
							break;
						}
						nextGroupStartPosition += rowCount;
					}
				}
			}
			return result;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Returns 0 (header) only when the position equals some group's start offset, and 1
		 * otherwise.
		 */
		@Override
		public int getItemViewType(int i) {
			int result = 1;
			if (serverGroups != null) {
				if (i < 0 || i > getCount()) {
					result = 1;
				} else {
					int nextGroupStartPosition = 0;
					for (ServerGroup serverGroup : serverGroups) {
						int rowCount = serverGroup.getRowCount();
						int listPositionRow = i - nextGroupStartPosition;
						if (listPositionRow == 0) {
							result = 0;
							break;
						}
						nextGroupStartPosition += rowCount;
					}
				}
			}
			return result;
		}

		/**
		 * Inflates a new header or item row for the position; item rows also register their
		 * widgets in the fragment's shared lists.
		 */
		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {

			final int type = getItemViewType(i);

			// The group index is computed for every row but only used for headers to choose the
			// free or VIP icon.
			int pos = getGroupIndex(i);
			View row = null;

			switch (type) {
			case 0:
				row = LayoutInflater.from(context).inflate(
						R.layout.vpnserver_listheader, null);
				TextView groupName = (TextView) row
						.findViewById(R.id.vpnserver_list_groupname);
				ImageView groupIcon = (ImageView) row
						.findViewById(R.id.vpnserver_list_header_icon);

				if (pos == 0) {
					groupIcon.setImageResource(R.drawable.server_free);

				} else if (pos == 1) {
					groupIcon.setImageResource(R.drawable.server_vip);

				}

				groupName.setText((String) getItem(i));
				break;
			case 1:
				row = LayoutInflater.from(context).inflate(
						R.layout.vpnserver_listitem, null);
				RadioButton currRadio = (RadioButton) row
						.findViewById(R.id.vpnserver_radiobutton);
				ProgressBar currProgressBar = (ProgressBar) row
						.findViewById(R.id.vpnserver_progressBar);
				TextView currServerTimeText = (TextView) row
						.findViewById(R.id.vpnserver_list_time);
				TextView serverNameText = (TextView) row
						.findViewById(R.id.vpnserver_list_servername);

				ImageView signalImage = (ImageView) row
						.findViewById(R.id.vpnserver_signal);
				LinearLayout serverLayout;

				// On API levels above 15, the row's right padding is set to vpn_padding.
				if (Build.VERSION.SDK_INT > 15) {
					serverLayout = (LinearLayout) row
							.findViewById(R.id.vpnserver_listitem);

					serverLayout.setPadding(
							0,
							0,
							(int) getResources().getDimension(
									R.dimen.vpn_padding), 0);
				}

				// The item layout must give the radio button a left drawable, because left[0] is
				// resized and reattached here.
				Drawable[] left = currRadio.getCompoundDrawables();

				int size = (int) getResources().getDimension(
						R.dimen.vpn_serveritem_icon);

				left[0].setBounds(0, 0, size, size);

				currRadio.setCompoundDrawables(left[0], null, null, null);

				// The cast holds because type 1 rows only fall on server positions of a
				// ServerGroup.
				final Server currItem = (Server) getItem(i);

				// The checked row is the saved server matched by id, or, when none is saved, the
				// row flagged defaultServer == 1; rendering that row also selects it in
				// VpnManager, so the selection can change just by showing the list.
				if (currentServer == null && currItem.defaultServer == 1
						|| currentServer != null && currentServer.id == currItem.id ) {
					currRadio.setChecked(true);
					VpnManager.getInstance(getActivity());
					VpnManager.selectServer(currItem);
				}

				int level = currItem.getLevel();
				// Levels 1 to 4 map to their own signal images, and any other value shows the
				// strongest one.
				switch (level) {
				case 1:
					signalImage.setImageResource(R.drawable.signal1);
					break;
				case 2:
					signalImage.setImageResource(R.drawable.signal2);
					break;
				case 3:
					signalImage.setImageResource(R.drawable.signal3);
					break;
				case 4:
					signalImage.setImageResource(R.drawable.signal4);
					break;
				default:
					signalImage.setImageResource(R.drawable.signal4);
					break;
				}

				// These lists only grow: each render of an item row adds another entry, including
				// re-renders of rows already shown.
				radioButtons.add(currRadio);
				progressBars.add(currProgressBar);
				timeViews.add(currServerTimeText);

				// For ids -1 and 0 the "aaa" and "aab" substrings are removed from the name and
				// the time and progress widgets are hidden; the name is changed on the Server
				// object itself, so later uses see the shortened name.
				if (currItem.id == -1 || currItem.id == 0) {
					currItem.name = currItem.name.replace("aaa", "").replace("aab",
							"");
					currServerTimeText.setVisibility(View.GONE);
					currProgressBar.setVisibility(View.GONE);
				}

				serverNames.add(currItem.name);
				serverNameText.setText(currItem.name);

				break;
			default:
				break;
			}
			return row;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Headers are disabled, so list clicks only reach server rows, which the click handlers'
		 * position arithmetic relies on.
		 */
		@Override
		public boolean isEnabled(int position) {
			boolean result = false;
			switch (getItemViewType(position)) {
			case 0:
				result = false;
				break;
			case 1:
				result = true;
				break;
			}
			return result;
		}

	}

	/**
	 * The profile version of ServerAdapter, used for stored profiles before and after a what 1
	 * reply; it has no section icons.
	 */
	private class ProfileAdapter extends BaseAdapter {

		private ArrayList<ProfileGroup> profileGroups;
		private Context context;

		public ProfileAdapter(ArrayList<ProfileGroup> profileGroups, Context c) {
			this.profileGroups = profileGroups;
			this.context = c;

		}

		@Override
		public int getCount() {
			int result = 0;
			if (profileGroups != null)
				for (ProfileGroup serverGroup : profileGroups) {
					result += serverGroup.getRowCount();
				}
			return result;
		}

		@Override
		public Object getItem(int i) {
			Object result = null;
			if (profileGroups != null) {
				if (i < 0 || i > getCount()) {
					result = null;
				} else {
					int nextGroupStartPosition = 0;
					for (ProfileGroup serverGroup : profileGroups) {
						int rowCount = serverGroup.getRowCount();
						int listPositionRow = i - nextGroupStartPosition;
						if (listPositionRow < rowCount) {
							result = serverGroup.getRow(listPositionRow);
							break;
						}
						nextGroupStartPosition += rowCount;
					}
				}
			}
			return result;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * A position is a header exactly when it equals the start of a group; for counts 3 and 2,
		 * positions 0 and 3 are headers.
		 */
		@Override
		public int getItemViewType(int i) {
			int result = 1;
			if (profileGroups != null) {
				if (i < 0 || i > getCount()) {
					result = 1;
				} else {
					int nextGroupStartPosition = 0;
					for (ProfileGroup serverGroup : profileGroups) {
						int rowCount = serverGroup.getRowCount();
						int listPositionRow = i - nextGroupStartPosition;
						if (listPositionRow == 0) {
							result = 0;
							break;
						}
						nextGroupStartPosition += rowCount;
					}
				}
			}
			return result;
		}

		/**
		 * Header rows show only the title; item rows show the profile name without ".ovpn" and
		 * check the current or default profile.
		 */
		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {

			View row = null;
			switch (getItemViewType(i)) {
			case 0:
				row = LayoutInflater.from(context).inflate(
						R.layout.vpnserver_listheader, null);
				TextView groupName = (TextView) row
						.findViewById(R.id.vpnserver_list_groupname);

				groupName.setText((String) getItem(i));
				break;
			case 1:
				row = LayoutInflater.from(context).inflate(
						R.layout.vpnserver_listitem, null);
				RadioButton currRadio = (RadioButton) row
						.findViewById(R.id.vpnserver_radiobutton);
				ProgressBar currProgressBar = (ProgressBar) row
						.findViewById(R.id.vpnserver_progressBar);
				TextView currServerTimeText = (TextView) row
						.findViewById(R.id.vpnserver_list_time);
				TextView serverNameText = (TextView) row
						.findViewById(R.id.vpnserver_list_servername);

				LinearLayout serverLayout;

				if (Build.VERSION.SDK_INT > 15) {
					serverLayout = (LinearLayout) row
							.findViewById(R.id.vpnserver_listitem);

					serverLayout.setPadding(
							0,
							0,
							(int) getResources().getDimension(
									R.dimen.vpn_padding), 0);
				}

				Drawable[] left = currRadio.getCompoundDrawables();

				int size = (int) getResources().getDimension(
						R.dimen.vpn_serveritem_icon);

				left[0].setBounds(0, 0, size, size);

				currRadio.setCompoundDrawables(left[0], null, null, null);

				// Profiles are matched by name, not by reference, so a reloaded profile with the
				// same name stays checked.
				final VpnProfile currItem = (VpnProfile) getItem(i);

				// Checked when the current profile has the same name, or, when there is no current
				// profile, when defaultFlag is the string "1".
				if (currentProfile != null
						&& currentProfile.name.equals(currItem.name)
						|| (currentProfile == null && "1"
								.equals(currItem.defaultFlag))) {
					currRadio.setChecked(true);
				}

				radioButtons.add(currRadio);
				progressBars.add(currProgressBar);
				timeViews.add(currServerTimeText);
				// serverNames keeps the full profile name, while the visible label has ".ovpn"
				// removed.
				serverNames.add(currItem.name);
				serverNameText.setText(currItem.name.replace(".ovpn", ""));

				break;
			default:
				break;
			}
			return row;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * As in ServerAdapter, headers are not clickable, so taps always map to a profile row.
		 */
		@Override
		public boolean isEnabled(int position) {
			boolean result = false;
			switch (getItemViewType(position)) {
			case 0:
				result = false;
				break;
			case 1:
				result = true;
				break;
			}
			return result;
		}

	}

}
