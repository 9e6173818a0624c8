package cn.jiguang.gp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * A VPN configuration as ConfigParser reads it: the remote servers, the routes the tunnel
 * carries, the apps kept out of it, and the local tunnel's settings.
 */
public class VpnProfile {
	public static final String EXTRA_UUID = "cn.jiguang.gp.profileUUID";

	public static class Remote {
		public String ip;
		public String port;

		public Remote(String ip, String port) {
			this.ip = ip;
			this.port = port;
		}
	}

	private UUID uuid = UUID.randomUUID();
	public String name = "";
	/** 0 free, 1 VIP. */
	public int type;
	public int serverType;
	public String defaultFlag = "0";
	public Remote[] remotes = new Remote[0];
	public List<String> routes = new ArrayList<String>();
	public HashSet<String> disallowedApps = new HashSet<String>();
	public String configText = "";
	/** The server's outer address, which the tunnel connects to. */
	public String serverIp = "";
	public String vpnKey = "";
	public String tunnelMethod = "";
	public int bypassFlag;
	public String username;
	public String password;

	public String getUUID() {
		return uuid.toString();
	}

	public String getName() {
		return name;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("uuid", uuid.toString()).put("name", name).put("type", type).put("servertype", serverType)
					.put("defaultflag", defaultFlag).put("config", configText).put("username", username)
					.put("password", password).put("disallowed", new JSONArray(disallowedApps));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	/** Parses the profile's config text again and restores the fields toJson keeps. */
	public static VpnProfile fromJson(JSONObject json) throws Exception {
		cn.jiguang.gp.core.ConfigParser parser = new cn.jiguang.gp.core.ConfigParser();
		parser.parse(new java.io.StringReader(json.getString("config")));
		VpnProfile p = parser.getProfile();
		p.uuid = UUID.fromString(json.getString("uuid"));
		p.name = json.optString("name");
		p.type = json.optInt("type");
		p.defaultFlag = json.optString("defaultflag", "0");
		p.username = json.optString("username", null);
		p.password = json.optString("password", null);
		JSONArray apps = json.optJSONArray("disallowed");
		for (int i = 0; apps != null && i < apps.length(); i++) {
			p.disallowedApps.add(apps.getString(i));
		}
		return p;
	}
}
