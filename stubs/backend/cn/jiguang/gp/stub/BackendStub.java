/*
 * Stand-in for the app's backend (a server that can't be had here): a small HTTP server on this
 * machine that answers the JSON endpoints the app posts to, with its own state (accounts,
 * sessions, feedback, sign-ins, play counts, orders) starting empty. The server groups, plans,
 * content, offers, rich dialogs, latest app version and general settings it serves come from
 * data.json beside it, and the app's update package from the .apk file it names. Orders stay
 * unpaid: only a test's own markPaid call pays one.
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
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.time.LocalDate;
import java.util.concurrent.Executors;

public class BackendStub {
	public static final int PORT = 8765;
	private static BackendStub running;

	public final JSONObject data;
	public final String base;
	final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
	final List<String> requests = new ArrayList<String>();
	private final HttpServer server;
	private final ServerSocket vpn;
	public static final int VPN_PORT = 8799;
	/** Clients connected to the VPN server stand-in. */
	public final List<Socket> vpnClients = new java.util.concurrent.CopyOnWriteArrayList<Socket>();
	/** The account each connected client signed in as. */
	final Map<Socket, String> vpnUsers = new java.util.concurrent.ConcurrentHashMap<Socket, String>();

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
		vpn = new ServerSocket();
		vpn.bind(new InetSocketAddress("127.0.0.1", VPN_PORT));
		Thread accept = new Thread(this::acceptVpnClients, "vpn-server-stand-in");
		accept.setDaemon(true);
		accept.start();
	}

	/** The VPN server stand-in: a client sends "AUTH user password" and stays connected while accepted. */
	private void acceptVpnClients() {
		while (true) {
			try {
				final Socket client = vpn.accept();
				new Thread(() -> {
					try {
						String[] auth = new java.io.BufferedReader(new java.io.InputStreamReader(client.getInputStream()))
								.readLine().split(" ");
						JSONObject account;
						synchronized (this) {
							account = accounts.get(auth[1]);
						}
						boolean ok = auth.length == 3 && "AUTH".equals(auth[0]) && account != null
								&& account.getString("password").equals(auth[2]);
						client.getOutputStream().write((ok ? "OK\n" : "FAIL\n").getBytes());
						if (ok) {
							vpnClients.add(client);
							vpnUsers.put(client, auth[1]);
							client.getInputStream().read();
							vpnUsers.remove(client);
							vpnClients.remove(client);
						}
						client.close();
					} catch (Exception e) {
						// the client went away
					}
				}).start();
			} catch (IOException e) {
				return;
			}
		}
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
		// Any picture is picture.png; an update package is the named file beside it.
		File file = endpoint.endsWith(".apk") ? new File("stubs/backend", new File(endpoint).getName())
				: new File("stubs/backend/picture.png");
		if ((endpoint.endsWith(".png") || endpoint.endsWith(".apk")) && file.isFile()) {
			byte[] bytes = Files.readAllBytes(file.toPath());
			ex.getResponseHeaders().set("Content-Type", endpoint.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png");
			ex.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
			return;
		}
		try {
			JSONObject request = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
			if (ex.getRequestURI().getRawQuery() != null) {
				for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
					String[] kv = pair.split("=", 2);
					request.put(java.net.URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
				}
			}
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

	synchronized Object answer(String endpoint, JSONObject request) throws JSONException {
		switch (endpoint) {
		case "getGeneral": {
			JSONObject account = accounts.get(user(request));
			JSONObject reply = new JSONObject(data.getJSONObject("general").toString());
			reply.put("emailvalidate", account != null && account.has("email") ? "1" : "0");
			reply.put("emailusername", account == null ? "unknown" : user(request));
			return reply;
		}
		case "getRecommendList": {
			// The feed's first row is the header (search and shortcuts), then the items.
			JSONArray feed = new JSONArray().put(new JSONObject().put("type", 0));
			JSONArray items = data.getJSONArray("content");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = new JSONObject(items.getJSONObject(i).toString());
				item.put("playtimes", playTimes.getOrDefault(item.getInt("id"), 0));
				feed.put(item);
			}
			JSONArray page = new JSONArray();
			int from = Math.max(0, request.optInt("offset", 0));
			for (int i = from; i < feed.length() && i < from + data.getInt("pagesize"); i++) {
				page.put(feed.get(i));
			}
			return page;
		}
		case "handlePlaytimes":
			playTimes.merge(request.getInt("id"), 1, Integer::sum);
			return new JSONObject().put("result", true);
		case "register": {
			String name = request.optString("username", "");
			String password = request.optString("password", "");
			JSONObject reply = new JSONObject().put("session_url", base).put("fileserver_port", "8766");
			String device = request.optJSONObject("userdeviceinfo") == null ? ""
					: request.getJSONObject("userdeviceinfo").optString("deviceid", "");
			if (name.isEmpty() && !device.isEmpty() && devices.containsKey(device)) {
				return reply.put("result", false).put("error_message", "该设备已注册账号 " + devices.get(device));
			}
			if (name.isEmpty()) {
				name = "u" + (10000 + accounts.size());
				if (!device.isEmpty()) {
					devices.put(device, name);
				}
				password = Long.toString(Math.abs(random.nextLong()) % 100000000L, 36);
				accounts.put(name, newAccount(password));
				return reply.put("result", true).put("username", name).put("password", password)
						.put("message", "注册成功，账号 " + name);
			}
			JSONObject account = accounts.get(name);
			if (account == null || !account.getString("password").equals(password)) {
				return reply.put("result", false).put("error_message", "failed")
						.put("error_message_detail", "账号或密码错误");
			}
			return reply.put("result", true).put("username", name).put("password", password);
		}
		case "getAccountStatus": {
			JSONObject account = accounts.get(user(request));
			if (account == null) {
				return new JSONObject().put("result", false);
			}
			return new JSONObject().put("remainedtraffic", account.getInt("traffic") + "MB")
					.put("timeplanstoptime", account.getString("expires"));
		}
		case "switchAccount": {
			JSONObject info = request.getJSONObject("userdeviceinfo");
			JSONObject account = accounts.get(info.optString("username"));
			if (account == null || !account.getString("password").equals(info.optString("password"))) {
				return new JSONObject().put("reply", "账号或密码错误");
			}
			return new JSONObject().put("reply", "ok").put("signcontinuousdays", account.getInt("signdays"));
		}
		case "bindemail": {
			JSONObject account = accounts.get(request.optString("username"));
			if (account == null) {
				return new JSONObject().put("result", false).put("errormessage", "账号不存在");
			}
			account.put("email", request.getString("email"));
			return new JSONObject().put("result", true);
		}
		case "updatepassword": {
			JSONObject account = accounts.get(request.optString("username"));
			if (account == null) {
				return new JSONObject().put("result", false);
			}
			account.put("password", request.getString("password"));
			return new JSONObject().put("result", true);
		}
		case "getPassword": {
			String email = request.optString("emailaddress");
			for (JSONObject account : accounts.values()) {
				if (email.equals(account.optString("email"))) {
					mails.add(email);
				}
			}
			return new JSONObject().put("result", true);
		}
		case "saveRegisterFailedMail":
			mails.add(request.getString("emailaddress"));
			return new JSONObject().put("result", true);
		case "getUserRechargeRecord": {
			// One row for each paid order of the account.
			JSONArray rows = new JSONArray();
			for (JSONObject o : orders.values()) {
				if (o.getBoolean("paid") && o.getString("user").equals(user(request))) {
					JSONObject plan = o.getJSONObject("order");
					String[] paid = o.getString("paidtime").split(" ");
					rows.put(new JSONObject().put("date", paid[0]).put("time", paid[1]).put("planname", plan.optString("name"))
							.put("price", price(plan))
							.put("rechargetype", data.getJSONObject("paynames").getString(o.getString("endpoint"))));
				}
			}
			return rows;
		}
		case "getSignResult": {
			JSONObject account = accounts.get(user(request));
			if (account == null) {
				return new JSONObject().put("sign_result", "false").put("sign_continous_days", "0")
						.put("sign_alert_title", "签到失败").put("sign_alert_message", "请先注册账号");
			}
			String today = LocalDate.now(ZONE).toString();
			if (today.equals(account.optString("lastsign"))) {
				return new JSONObject().put("sign_result", "false").put("sign_continous_days", String.valueOf(account.getInt("signdays")))
						.put("sign_alert_title", "今日已签到").put("sign_alert_message", "明天再来");
			}
			int days = LocalDate.now(ZONE).minusDays(1).toString().equals(account.optString("lastsign"))
					? account.getInt("signdays") + 1 : 1;
			account.put("lastsign", today).put("signdays", days).put("traffic", account.getInt("traffic") + 100);
			return new JSONObject().put("sign_result", "true").put("sign_continous_days", String.valueOf(days))
					.put("sign_alert_title", "签到成功").put("sign_alert_message", "获得100MB流量");
		}
		case "submitFeedback2": {
			int caseId = nextCase++;
			String now = now();
			JSONObject entry = new JSONObject().put("caseid", caseId).put("title", request.getString("message"))
					.put("createtime", now).put("user", user(request)).put("unread", false).put("details", new JSONArray());
			entry.getJSONArray("details").put(detail(0, request.getString("message"), caseId, now));
			cases.put(caseId, entry);
			return new JSONObject().put("result", true).put("caseid", caseId).put("createtime", now)
					.put("reply_message_title", "反馈已提交").put("reply_message", "我们会尽快回复");
		}
		case "submitFeedbackDetail": {
			JSONObject entry = cases.get(request.getInt("caseid"));
			if (entry == null) {
				return new JSONObject().put("result", false).put("use_server_info", false);
			}
			entry.getJSONArray("details").put(detail(0, request.getString("message"), entry.getInt("caseid"), now()));
			return new JSONObject().put("result", true).put("reply_message_title", "已追加").put("reply_message", "感谢补充");
		}
		case "getUserFeedback": {
			JSONArray list = new JSONArray();
			for (JSONObject entry : cases.values()) {
				if (entry.getString("user").equals(user(request))) {
					list.put(new JSONObject().put("caseid", entry.getInt("caseid")).put("title", entry.getString("title"))
							.put("createtime", entry.getString("createtime")));
				}
			}
			return new JSONObject().put("feedback", list);
		}
		case "getUserFeedbackDetail": {
			JSONObject entry = cases.get(request.getInt("caseid"));
			if (entry == null) {
				return new JSONObject().put("feedbackdetail", new JSONArray());
			}
			entry.put("unread", false);
			return new JSONObject().put("feedbackdetail", entry.getJSONArray("details"));
		}
		case "deleteFeedback":
			return cases.remove(request.getInt("caseid")) == null
					? new JSONObject().put("result", false).put("use_server_info", false)
					: new JSONObject().put("result", true).put("reply_message_title", "已删除").put("reply_message", "反馈已删除");
		case "getUserFeedbackUnReaded": {
			StringBuilder ids = new StringBuilder();
			for (JSONObject entry : cases.values()) {
				if (entry.getString("user").equals(user(request)) && entry.getBoolean("unread")) {
					ids.append(ids.length() == 0 ? "" : ",").append(entry.getInt("caseid"));
				}
			}
			return new JSONObject().put("unreaded_caseids", ids.toString());
		}
		case "getAliSign":
		case "createWxPreOrder":
		case "createPayPalOrder":
		case "createShoppingOrder":
		case "createYohntlOrder":
		case "createJDOrder":
		case "createQQOrder": {
			// An order is created and stays unpaid: no payment reaches this stand-in.
			JSONObject order = request.optJSONObject("order");
			if (order == null) {
				order = request;
			}
			String tradeNo = "T" + (orders.size() + 1000);
			orders.put(tradeNo, new JSONObject().put("endpoint", endpoint).put("order", order).put("paid", false)
					.put("user", user(request)));
			JSONObject reply = new JSONObject().put("result", true).put("outtradeno", tradeNo);
			switch (endpoint) {
			case "getAliSign":
				return reply.put("content", "out_trade_no=\"" + tradeNo + "\"&total_fee=\"" + request.optString("total_fee") + "\"")
						.put("sign", Integer.toHexString(tradeNo.hashCode())).put("sign_type", "RSA");
			case "createWxPreOrder":
				return reply.put("appid", "wx-local").put("partnerid", "p1").put("prepayid", tradeNo).put("noncestr", "n")
						.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).put("package", "Sign=WXPay")
						.put("sign", Integer.toHexString(tradeNo.hashCode()));
			case "createPayPalOrder":
				return reply.put("currency", "USD").put("paypal_rate", "7");
			case "createShoppingOrder":
				return reply.put("codeurl", base + "pay/" + tradeNo);
			default:
				return reply.put("payurl", base + "pay/" + tradeNo);
			}
		}
		case "payPalVerify": {
			// Only the stored order says whether it is paid; the client's confirmation does not.
			JSONObject order = orders.get(request.optString("outtradeno"));
			boolean paid = order != null && order.getBoolean("paid");
			return new JSONObject().put("result", paid).put("error_message", paid ? "" : "支付未完成");
		}
		case "getRechargeList": {
			// Each plan's button shows it through the app's bridge (HostApp), with the device's account.
			StringBuilder page = new StringBuilder("<html><body><h1>充值</h1><p id=\"who\"></p><script>"
					+ "function buy(name){HostApp.toast(name+' '+JSON.parse(HostApp.getDeviceInfo()).username);}"
					+ "document.getElementById('who').textContent=JSON.parse(HostApp.getDeviceInfo()).username;</script>");
			JSONArray groups = data.getJSONArray("plans");
			for (int g = 0; g < groups.length(); g++) {
				JSONArray plans = groups.getJSONObject(g).getJSONArray("planarray");
				for (int i = 0; i < plans.length(); i++) {
					JSONObject plan = plans.getJSONObject(i);
					page.append("<button onclick=\"buy('").append(plan.getString("name")).append("')\">")
							.append(plan.getString("name")).append(" ").append(price(plan)).append("元</button>");
				}
			}
			return page.append("</body></html>").toString();
		}
		case "unionpay":
			return "<html><body><h1>银联支付</h1><p>" + request.optString("price") + "元</p><p>" + request.optString("discount")
					+ "</p><p>未支付</p></body></html>";
		case "otherpay":
			return "<html><body><h1>" + request.optString("name") + "</h1><p>"
					+ price(request)
					+ "元</p><p>未支付</p></body></html>";
		case "getRechargeActivities": {
			StringBuilder page = new StringBuilder("<html><body><h1>充值活动</h1>");
			JSONArray offers = data.getJSONArray("offers");
			for (int i = 0; i < offers.length(); i++) {
				page.append("<p>").append(offers.getJSONObject(i).getString("title")).append(": ")
						.append(offers.getJSONObject(i).getString("text")).append("</p>");
			}
			return page.append("</body></html>").toString();
		}
		case "preauth3": {
			JSONObject info = request;
			lastPreauth = request;
			JSONObject update = data.getJSONObject("update");
			String name = user(request);
			JSONObject account = accounts.get(name);
			if (account == null) {
				return new JSONObject().put("reply_message", "fail").put("message_code", "ERROR_INVALIDE")
						.put("message_title", "提示").put("message_content", "请先注册账号").put("nginx0", base).put("nginx0_2", "d");
			}
			JSONObject chosen = null;
			JSONArray servers = data.getJSONArray("servers");
			int wanted = info.has("openvpninfo") ? info.getJSONObject("openvpninfo").optInt("dispatch_id") : 0;
			for (int i = 0; i < servers.length(); i++) {
				JSONObject server = servers.getJSONObject(i);
				if (server.getInt("id") == wanted || chosen == null && server.getInt("defaultserver") == 1) {
					chosen = server;
				}
			}
			JSONObject config = new JSONObject().put("cfg_name", chosen.getString("name"))
					.put("proxy_socks_server_address", chosen.getString("ip")).put("proxy_socks_server_port", socksPort)
					.put("vpn_server_address", chosen.getString("ip")).put("vpn_server_port", String.valueOf(VPN_PORT))
					.put("ca_file", "<ca>\nlocal-ca\n</ca>\n").put("cert_file", "").put("key_file", "")
					.put("routes", "route 10.0.0.0 255.0.0.0\n").put("bypass", "0").put("servertype", String.valueOf(chosen.getInt("type")))
					.put("disallowedapp", "").put("method", "aes-256-cfb").put("obfs", "").put("isselectopenvpn", true)
					.put("groupid", chosen.getInt("id")).put("grouptype", chosen.getInt("type")).put("groupname", chosen.getString("name"));
			if (backupSocksPort != null) {
				config.put("backupconfig", new JSONObject(config.toString()).put("proxy_socks_server_port", backupSocksPort));
			}
			JSONObject reply = new JSONObject().put("ssserver_port", VPN_PORT).put("reply_message", "ok").put("message_code", "")
					.put("message_title", "").put("message_content", "").put("nginx0", base).put("nginx0_2", "d-" + name)
					.put("needupdate", info.optInt("versioncode") < update.getInt("versioncode") ? "1" : "0")
					.put("updateurl", base + update.getString("updateurl")).put("description", update.getString("description"))
					.put("updatetitle", update.getString("updatetitle")).put("updateaction", update.getString("updateaction"))
					.put("username", name).put("vpnconfigdispatch", config);
			if (vpnUsers.containsValue(name)) {
				reply.put("excede_online_dialog", data.getJSONObject("dialogs").getJSONObject("excede_online"));
			}
			return reply;
		}
		case "postauth":
			return new JSONObject().put("result", true);
		case "getpingconfig": {
			JSONArray hosts = new JSONArray();
			JSONArray servers = data.getJSONArray("servers");
			for (int i = 0; i < servers.length(); i++) {
				JSONObject server = servers.getJSONObject(i);
				hosts.put(new JSONObject().put("id", server.getInt("id")).put("type", server.getInt("type"))
						.put("ip", server.getString("ip")).put("port", String.valueOf(VPN_PORT)).put("udpnumber", 1)
						.put("udptimeout", 4000).put("udplength", 64).put("clientudpon", 0).put("pinginterval", "0.2")
						.put("pingcount", "2").put("pingtimeout", "2"));
			}
			return hosts;
		}
		case "getconfig3": {
			// The first line carries the dialog for a VIP pick once the account's traffic is used up.
			JSONObject account = accounts.get(user(request));
			JSONArray servers = new JSONArray(data.getJSONArray("servers").toString());
			servers.getJSONObject(0).put("traffic_usedupdialog", new JSONObject()
					.put("trafficusedup_dialogshow", account != null && account.getInt("traffic") <= 0)
					.put("dialog", data.getJSONObject("dialogs").getJSONObject("traffic_usedup")));
			return servers;
		}
		case "help":
		case "share":
			return "<html><body><h1>" + endpoint + "</h1></body></html>";
		case "getRechargeList2":
			return data.getJSONArray("plans");
		case "getSignInfo": {
			JSONObject account = accounts.get(user(request));
			int days = account == null ? 0 : account.optInt("signdays");
			return new JSONObject().put("sign_traffic", days == 0 ? "签到送流量" : "已连续签到" + days + "天");
		}
		case "getHotKeyWordInfo":
			return new JSONObject().put("result", true).put("googletodayhot", data.getString("hotkeywords"))
					.put("hotkey_dialog", data.getJSONObject("dialogs").getJSONObject("hotkey"));
		default: {
			// The pay page of an order: its plan, price and state.
			JSONObject o = endpoint.startsWith("pay/") ? orders.get(endpoint.substring(4)) : null;
			if (o == null) {
				return null;
			}
			JSONObject plan = o.getJSONObject("order");
			return "<html><body><h1>" + plan.optString("name") + "</h1><p>订单 " + endpoint.substring(4) + "</p><p>"
					+ price(plan) + "元</p><p>"
					+ (o.getBoolean("paid") ? "已支付" : "未支付") + "</p></body></html>";
		}
		}
	}

	/** What a plan or order costs: its adjusted price when adjust is 1. */
	static String price(JSONObject plan) {
		return plan.optInt("adjust") == 1 ? plan.optString("adjustedprice") : plan.optString("price");
	}

	/** Devices that registered a fresh account, with its name. */
	final Map<String, String> devices = new HashMap<String, String>();
	public final Map<Integer, Integer> playTimes = new HashMap<Integer, Integer>();
	/** Addresses mail was sent to (password reminders) or kept for (failed registrations). */
	public final List<String> mails = new ArrayList<String>();
	private final Random random = new Random();

	static JSONObject newAccount(String password) throws JSONException {
		return new JSONObject().put("password", password).put("signdays", 0).put("traffic", 500)
				.put("expires", LocalDate.now(ZONE).plusDays(3) + " 00:00:00");
	}

	final Map<Integer, JSONObject> cases = new java.util.TreeMap<Integer, JSONObject>();
	private int nextCase = 12;

	/** The app's zone: it stamps its own messages in Asia/Shanghai. */
	static final java.time.ZoneId ZONE = java.time.ZoneId.of("Asia/Shanghai");

	static String now() {
		return java.time.LocalDateTime.now(ZONE).withNano(0).toString().replace('T', ' ');
	}

	static JSONObject detail(int owner, String content, int caseId, String time) throws JSONException {
		return new JSONObject().put("owner", owner).put("content", content).put("caseid", caseId).put("createtime", time);
	}

	/** Support answers a feedback case; the user has not read it yet. */
	public synchronized void reply(int caseId, String content) throws JSONException {
		JSONObject entry = cases.get(caseId);
		entry.getJSONArray("details").put(detail(1, content, caseId, now()));
		entry.put("unread", true);
	}

	/** The tunnel port the server configs name; 8099 means the direct port, others go through bridges. */
	public volatile String socksPort = "8099";

	/** When set, the server configs carry a backup config with this tunnel port. */
	public volatile String backupSocksPort;

	/** The last preauth3 request, with the device's ping results. */
	public volatile JSONObject lastPreauth;

	/** Orders by trade number; each stays unpaid unless a test pays it. */
	public final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();

	/** Test hook: the order is paid (no payment reaches this stand-in otherwise). */
	public synchronized void markPaid(String tradeNo) throws JSONException {
		orders.get(tradeNo).put("paid", true).put("paidtime", now());
	}

	/** Test hook: an account with the given name and password. */
	public synchronized void addAccount(String name, String password) throws JSONException {
		accounts.put(name, newAccount(password));
	}

	public synchronized JSONObject account(String name) {
		return accounts.get(name);
	}
}
