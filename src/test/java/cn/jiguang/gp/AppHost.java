package cn.jiguang.gp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.jiguang.gp.core.VpnManager;
import cn.jiguang.gp.core.VpnStatus;
import cn.jiguang.gp.ping.PingService;
import cn.jiguang.gp.stub.BackendStub;
import cn.jiguang.gp.tunnel.TunnelService;

/**
 * What Android does for the app that Robolectric leaves out: it starts the backend stand-in the
 * app is pointed at, creates the app's bound services so bindService hands over their binders,
 * and lets the main looper run until a condition holds.
 */
public class AppHost {
	public static BackendStub start() throws Exception {
		BackendStub backend = BackendStub.start();
		Application app = RuntimeEnvironment.getApplication();
		// A new process starts with no VPN, no chosen profile and the backend's address; Robolectric keeps static state.
		VpnStatus.updateStateString("NOPROCESS", "", R.string.vpn_state_disconnected, VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);
		VpnManager.reset(app);
		cn.jiguang.gp.access.ServiceClient.localUrl = backend.base;
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		VpnManager.refresh(app);
		install(new java.io.File("stubs/native/tunnel"), new java.io.File(app.getApplicationInfo().dataDir, "tunnel"));
		install(new java.io.File("stubs/native/engine"), new java.io.File(app.getApplicationInfo().dataDir, "engine"));
		for (Class<? extends Service> c : new Class[] { TunnelService.class, PingService.class }) {
			Service service = Robolectric.setupService(c);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, c), new ComponentName(app, c),
					service.onBind(new Intent(app, c)));
		}
		return backend;
	}

	/** A registered user: an account on the stand-in, and the app's stored credentials for it. */
	public static void signIn(BackendStub backend, String user, String password) throws org.json.JSONException {
		backend.addAccount(user, password);
		RuntimeEnvironment.getApplication().getSharedPreferences("account", 0).edit().putBoolean("user_registered", true)
				.putString("username", user).putString("password", password).commit();
	}

	/** Puts a native stand-in where the app runs it from. */
	static void install(java.io.File from, java.io.File to) throws java.io.IOException {
		to.getParentFile().mkdirs();
		java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		to.setExecutable(true);
	}

	/** Delivers the app's queued start intents for the service, in order, as Android would. */
	public static void runStartedService(Class<? extends Service> c) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(c.getName())) {
				Robolectric.buildService(c, intent).create().startCommand(0, 1);
			}
		}
	}

	/** The user accepts the system's VPN consent screen that the activity asked for (plain starts, request code -1, are passed over). */
	public static void grantVpnConsent(android.app.Activity activity) throws InterruptedException {
		waitFor(() -> {
			org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
			if (next != null && next.requestCode < 0) {
				shadowOf(activity).getNextStartedActivityForResult();
			}
			return next != null && next.requestCode >= 0;
		});
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				android.app.Activity.RESULT_OK, null);
	}

	/** Runs the main looper until the app has started an activity of the class; returns its intent, or null after ten seconds. */
	public static Intent started(android.app.Activity activity, Class<? extends android.app.Activity> c) throws InterruptedException {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null && c.getName().equals(next.getComponent().getClassName())) {
				found[0] = next;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Has the web view's client meet an untrusted certificate for the address; returns whether it lets the page go on. */
	public static boolean passesCertificateError(android.webkit.WebView web, String url) throws InterruptedException {
		java.util.concurrent.atomic.AtomicReference<Boolean> outcome = new java.util.concurrent.atomic.AtomicReference<Boolean>();
		android.webkit.SslErrorHandler handler = new android.webkit.SslErrorHandler() {
			@Override
			public void proceed() {
				outcome.set(true);
			}

			@Override
			public void cancel() {
				outcome.set(false);
			}
		};
		shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, new android.net.http.SslError(
				android.net.http.SslError.SSL_UNTRUSTED, new android.net.http.SslCertificate("untrusted", "untrusted", "", ""), url));
		waitFor(() -> outcome.get() != null);
		return outcome.get();
	}

	/** A server on this machine that answers every request with the text once the gate opens; returns its base address. */
	public static String server(String answer, java.util.concurrent.CountDownLatch gate) throws java.io.IOException {
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
			byte[] body = answer.getBytes("utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** What the server answers to the body posted to the address. */
	public static String post(String url, String body) throws java.io.IOException {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes("utf-8"));
		return new String(c.getInputStream().readAllBytes(), "utf-8");
	}

	/** Runs the main looper for the given time, so that replies on their way are handled. */
	public static void runFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Runs the main looper until the condition holds or ten seconds pass; returns whether it held. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
