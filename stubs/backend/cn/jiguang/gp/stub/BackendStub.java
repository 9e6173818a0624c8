/*
 * Stand-in for the app's backend (a server that can't be had here): a small HTTP server on this
 * machine that answers the JSON endpoints the app posts to, with its own state (accounts,
 * sessions, feedback, sign-ins, play counts) starting empty. The server groups, plans, content
 * and general settings it serves come from data.json beside it. Payment endpoints answer unpaid.
 */
package cn.jiguang.gp.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class BackendStub {
	public static final int PORT = 8765;
	private static BackendStub running;

	final JSONObject data;
	final String base;
	final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
	final List<String> requests = new ArrayList<String>();
	private final HttpServer server;

	/** Starts the stand-in once per JVM, on the port the app's default setting points at. */
	public static synchronized BackendStub start() throws Exception {
		if (running == null) {
			running = new BackendStub(PORT);
		}
		return running;
	}

	BackendStub(int port) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(new File("stubs/backend/data.json").toPath()),
				StandardCharsets.UTF_8));
		base = "http://127.0.0.1:" + port + "/";
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** The endpoints asked for so far, in order. */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	private void handle(HttpExchange ex) throws IOException {
		String endpoint = ex.getRequestURI().getPath().substring(1);
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		synchronized (this) {
			requests.add(endpoint);
		}
		Object reply;
		try {
			JSONObject request = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
			reply = answer(endpoint, request);
		} catch (Exception e) {
			reply = JSONObject.quote(String.valueOf(e));
			reply = "{\"result\":false,\"error_message\":" + reply + "}";
		}
		byte[] out = (reply == null ? "" : reply.toString()).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", reply instanceof String ? "text/html; charset=utf-8" : "application/json");
		ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** The user a request is made for: its own username, or the one in its device info. */
	static String user(JSONObject request) throws JSONException {
		String name = request.optString("username", "");
		if (name.isEmpty() && request.has("userdeviceinfo")) {
			name = request.getJSONObject("userdeviceinfo").optString("username", "");
		}
		return name;
	}

	Object answer(String endpoint, JSONObject request) throws JSONException {
		switch (endpoint) {
		case "getGeneral": {
			JSONObject account = accounts.get(user(request));
			JSONObject reply = new JSONObject(data.getJSONObject("general").toString());
			reply.put("emailvalidate", account != null && account.has("email") ? "1" : "0");
			reply.put("emailusername", account == null ? "unknown" : user(request));
			return reply;
		}
		case "getRecommendList": {
			JSONArray items = data.getJSONArray("content");
			JSONArray page = new JSONArray();
			int offset = request.optInt("offset", 0);
			for (int i = Math.max(0, offset); i < items.length(); i++) {
				JSONObject item = new JSONObject(items.getJSONObject(i).toString());
				item.put("playtimes", playTimes.getOrDefault(item.getInt("id"), 0));
				item.put("contenthintdisplay", "1");
				page.put(item);
			}
			return page;
		}
		case "getRechargeList2":
			return data.getJSONArray("plans");
		case "getSignInfo": {
			JSONObject account = accounts.get(user(request));
			int days = account == null ? 0 : account.optInt("signdays");
			return new JSONObject().put("sign_traffic", days == 0 ? "签到送流量" : "已连续签到" + days + "天");
		}
		case "getHotKeyWordInfo":
			return new JSONObject().put("result", true).put("hotkeyword", data.getString("hotkeywords"));
		default:
			return null;
		}
	}

	final Map<Integer, Integer> playTimes = new HashMap<Integer, Integer>();
}
