package cn.jiguang.gp.core;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.gp.Server;
import cn.jiguang.gp.VpnProfile;

import org.json.JSONObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The VPN profiles the server handed out, the chosen profile and server group, and the profile
 * last launched. The chosen ones and the profiles are kept in preferences across restarts.
 */
public class VpnManager {
	private static final String PREFS = "VpnManager";
	private static VpnManager instance;
	private static final Map<String, VpnProfile> profiles = new LinkedHashMap<String, VpnProfile>();
	private static VpnProfile currentProfile;
	private static Server currentServer;

	public static synchronized VpnManager getInstance(Context context) {
		if (instance == null) {
			instance = new VpnManager();
			refresh(context);
		}
		return instance;
	}

	/** Reloads the profiles and the chosen ones from the preferences. */
	public static synchronized void refresh(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		profiles.clear();
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			if (e.getKey().startsWith("profile_")) {
				try {
					VpnProfile p = VpnProfile.fromJson(new JSONObject((String) e.getValue()));
					profiles.put(p.getUUID().toString(), p);
				} catch (Exception ex) {
					// a profile that no longer parses is dropped
				}
			}
		}
		currentProfile = profiles.get(prefs.getString("current", ""));
		currentServer = null;
		try {
			String s = prefs.getString("server", null);
			if (s != null) {
				JSONObject json = new JSONObject(s);
				currentServer = new Server();
				currentServer.id = json.getInt("id");
				currentServer.name = json.optString("name", null);
				currentServer.type = json.optInt("type");
				currentServer.defaultServer = json.optInt("defaultserver");
			}
		} catch (Exception e) {
			currentServer = null;
		}
	}

	/** Loads the chosen profile as stored. */
	public void loadProfile(Context context) {
		refresh(context);
	}

	/** The stored profile with this uuid, or null. */
	public static VpnProfile loadProfile(Context context, String uuid) {
		getInstance(context);
		return profiles.get(uuid);
	}

	public VpnProfile getCurrentProfile() {
		return currentProfile;
	}

	public Server getCurrentServer() {
		return currentServer;
	}

	public Collection<VpnProfile> getProfiles() {
		return profiles.values();
	}

	public static void cacheProfile(VpnProfile profile) {
		profiles.put(profile.getUUID().toString(), profile);
	}

	public static void selectProfile(VpnProfile profile) {
		cacheProfile(profile);
		currentProfile = profile;
	}

	public static void selectServer(Server server) {
		currentServer = server;
	}

	/** Stores the profile and makes it the chosen one. */
	public static void saveProfile(Context context, VpnProfile profile) {
		selectProfile(profile);
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("profile_" + profile.getUUID(), profile.toJson().toString())
				.putString("current", profile.getUUID().toString()).commit();
	}

	public static void saveServer(Context context, Server server) {
		selectServer(server);
		JSONObject json = new JSONObject();
		try {
			json.put("id", server.id).put("name", server.name).put("type", server.type)
					.put("defaultserver", server.defaultServer);
		} catch (Exception e) {
			return;
		}
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("server", json.toString()).commit();
	}

	/** Records the profile being launched, so an interrupted VPN can be brought back. */
	public static void setActiveProfile(Context context, VpnProfile profile) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("active", profile.getUUID().toString()).commit();
	}

	/** Clears the launched profile before a new launch. */
	public void prepareLaunch(Context context) {
		markDisconnected(context);
	}

	/** The user's VPN is down: no launched profile is to be brought back. */
	public static void markDisconnected(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("active").commit();
	}

	/** Forgets the chosen profile and server group, in memory and in the preferences. */
	public static void reset(Context context) {
		currentProfile = null;
		currentServer = null;
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("current").remove("server").commit();
	}
}
