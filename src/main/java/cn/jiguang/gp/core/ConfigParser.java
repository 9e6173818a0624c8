package cn.jiguang.gp.core;

import cn.jiguang.gp.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the line-based VPN config the app builds: directives with their arguments, inline
 * blocks such as &lt;ca&gt;...&lt;/ca&gt; (kept in the config text), and the app's own lines
 * (servertype, bypass, outerip, obfs, method).
 */
public class ConfigParser {
	public static class ParseException extends Exception {
		public ParseException(String message) {
			super(message);
		}
	}

	private final List<String[]> directives = new ArrayList<String[]>();
	private final StringBuilder text = new StringBuilder();

	public void parse(Reader reader) throws IOException, ParseException {
		BufferedReader in = new BufferedReader(reader);
		String line;
		String block = null;
		while ((line = in.readLine()) != null) {
			text.append(line).append('\n');
			String trimmed = line.trim();
			if (block != null) {
				if (trimmed.equals("</" + block + ">")) {
					block = null;
				}
				continue;
			}
			if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) {
				continue;
			}
			if (trimmed.startsWith("<") && trimmed.endsWith(">") && !trimmed.startsWith("</")) {
				block = trimmed.substring(1, trimmed.length() - 1);
				continue;
			}
			directives.add(trimmed.split("\\s+"));
		}
		if (block != null) {
			throw new ParseException("unterminated block <" + block + ">");
		}
	}

	private String arg(String[] d, int i) throws ParseException {
		if (d.length <= i) {
			throw new ParseException("missing argument of " + d[0]);
		}
		return d[i];
	}

	public VpnProfile getProfile() throws ParseException {
		VpnProfile p = new VpnProfile();
		List<VpnProfile.Remote> remotes = new ArrayList<VpnProfile.Remote>();
		boolean client = false;
		for (String[] d : directives) {
			switch (d[0]) {
			case "client": client = true; break;
			case "remote": remotes.add(new VpnProfile.Remote(arg(d, 1), d.length > 2 ? d[2] : "1194")); break;
			case "route": p.routes.add(arg(d, 1) + (d.length > 2 ? " " + d[2] : "")); break;
			case "servertype": p.serverType = parseInt(arg(d, 1)); break;
			case "bypass": p.bypassFlag = parseInt(arg(d, 1)); break;
			case "outerip": p.serverIp = arg(d, 1); break;
			case "obfs": p.vpnKey = d.length > 1 ? d[1] : ""; break;
			case "method": p.tunnelMethod = arg(d, 1); break;
			default: break;
			}
		}
		if (!client) {
			throw new ParseException("not a client config");
		}
		if (remotes.isEmpty()) {
			throw new ParseException("no remote");
		}
		p.remotes = remotes.toArray(new VpnProfile.Remote[0]);
		p.configText = text.toString();
		return p;
	}

	private static int parseInt(String s) throws ParseException {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new ParseException("not a number: " + s);
		}
	}
}
