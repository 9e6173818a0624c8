package cn.jiguang.gp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import cn.jiguang.gp.AppHost;
import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.activities.MainActivity;
import cn.jiguang.gp.activities.ShoppingPayActivity;
import cn.jiguang.gp.stub.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class RechargeFragmentTest {
	private BackendStub backend;
	private Activity main;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start();
		AppHost.signIn(backend, "pay" + System.nanoTime(), "pw");
	}

	private void open() throws Exception {
		main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.maintab_recharge).performClick();
		list = main.findViewById(R.id.vpnrecharge_listview);
		assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5));
	}

	/** Taps the first plan, picks the method in the pay dialog and confirms. */
	private void pay(int method) throws Exception {
		shadowOf(list).performItemClick(1);
		Dialog choose = ShadowDialog.getLatestDialog();
		choose.findViewById(method).performClick();
		choose.findViewById(R.id.choosepaydialog_ok).performClick();
	}

	/** The page the stand-in serves at the address the app opened. */
	private static String page(String url) throws Exception {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	private int ordersFor(String endpoint) {
		int n = 0;
		for (JSONObject o : backend.orders.values()) {
			n += endpoint.equals(o.optString("endpoint")) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void planListRetriesAfterFailure() throws Exception {
		ServiceClient.localUrl = "http://127.0.0.1:9/";
		main = Robolectric.setupActivity(MainActivity.class);
		TextView hint = main.findViewById(R.id.vpnrecharge_error_hint);
		assertTrue(AppHost.waitFor(() -> hint.getVisibility() == View.VISIBLE));
		main.findViewById(R.id.maintab_recharge).performClick();
		ServiceClient.localUrl = backend.base;
		hint.performClick();
		list = main.findViewById(R.id.vpnrecharge_listview);
		assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5));
		assertEquals("1", ServiceClient.aliPayStatus);
	}

	@Test
	public void planListReplyAfterLeavingIsDropped() throws Exception {
		android.support.v4.app.FragmentActivity host = Robolectric.setupActivity(android.support.v4.app.FragmentActivity.class);
		String answer = AppHost.post(backend.base + "getRechargeList2", ServiceClient.buildUserDeviceInfo(host).toString());
		java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
		ServiceClient.localUrl = AppHost.server(answer, gate);
		RechargeFragment page = new RechargeFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
		host.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
		gate.countDown();
		AppHost.runFor(1000);
	}

	@Test
	public void payDialogListsOnlyEnabledMethods() throws Exception {
		open();
		shadowOf(list).performItemClick(1);
		Dialog choose = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, choose.findViewById(R.id.paymethod_alipay).getVisibility());
		assertEquals(View.GONE, choose.findViewById(R.id.paymethod_yohntlpay).getVisibility());
	}

	@Test
	public void alipayOrderEndsUnpaid() throws Exception {
		open();
		int before = ordersFor("getAliSign");
		pay(R.id.paymethod_alipay);
		assertTrue(AppHost.waitFor(() -> ordersFor("getAliSign") == before + 1));
		JSONObject order = backend.orders.get("T" + (999 + backend.orders.size())).getJSONObject("order");
		assertEquals("30", order.getString("price"));
		assertEquals("25", order.getString("adjustedprice"));
		assertTrue(AppHost.waitFor(() -> "支付未完成".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));

		// Once paid (only a test can), the order is a recharge record.
		backend.markPaid("T" + (999 + backend.orders.size()));
		Activity records = Robolectric.setupActivity(cn.jiguang.gp.activities.VpnAccRechargeRecordActivity.class);
		ListView rows = records.findViewById(R.id.vpnrechargerecord_listview);
		assertTrue(AppHost.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1));
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("支付宝", ((TextView) row.findViewById(R.id.vpnrechargerecord_rechargetype)).getText().toString());
	}

	@Test
	public void wechatSendsPayRequest() throws Exception {
		open();
		WXAPIFactory.lastReq = null;
		pay(R.id.paymethod_wx);
		assertTrue(AppHost.waitFor(() -> WXAPIFactory.lastReq != null));
		assertTrue(backend.orders.containsKey(WXAPIFactory.lastReq.prepayId));
	}

	/** Opens the plans, picks PayPal for the first plan and returns the request that the app started. */
	private Intent askPayPal() throws Exception {
		open();
		pay(R.id.paymethod_paypal);
		assertTrue(AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	@Test
	public void paypalAsksForOrderedFeeAndCancelShowsFailure() throws Exception {
		Intent payment = askPayPal();
		assertEquals("com.paypal.android.sdk.payments.PaymentActivity", payment.getComponent().getClassName());
		// 月卡 is discounted: PayPal is asked for the fee the order was made for (25), at the stand-in's rate of 7, in cents.
		PayPalPayment asked = payment.getParcelableExtra("com.paypal.android.sdk.payment");
		assertEquals("3.57", asked.toJSONObject().getString("amount"));
		shadowOf(main).receiveResult(payment, Activity.RESULT_CANCELED, null);
		assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void paypalApprovedSaleIsVerifiedByTradeNumber() throws Exception {
		Intent payment = askPayPal();
		// PayPal approves the sale: its confirmation holds the payment that the app handed over.
		java.lang.reflect.Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
		java.lang.reflect.Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(String.class, PayPalPayment.class, ProofOfPayment.class);
		proof.setAccessible(true);
		confirmation.setAccessible(true);
		Intent approved = new Intent().putExtra("com.paypal.android.sdk.paymentConfirmation", confirmation.newInstance("sandbox",
				payment.getParcelableExtra("com.paypal.android.sdk.payment"), proof.newInstance("approved", "PAY-1", "2026-12-17T00:00:00Z", "sale", "TX-1")));
		shadowOf(main).receiveResult(payment, Activity.RESULT_OK, approved);
		assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_content) != null
				&& "支付未完成".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_content)).getText().toString())));
		// Once the order is paid, the same confirmation is a success. The activity hands a result on only once.
		backend.markPaid("T" + (999 + backend.orders.size()));
		for (android.support.v4.app.Fragment page : ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().getFragments()) {
			if (page instanceof RechargeFragment) page.onActivityResult(1, Activity.RESULT_OK, approved);
		}
		assertTrue(AppHost.waitFor(() -> "支付成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
	}

	@Test
	public void shoppingOrderShowsPayCode() throws Exception {
		open();
		pay(R.id.paymethod_shoppingpay);
		assertTrue(AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ShoppingPayActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(page(next.getStringExtra("codeurl")).matches("(?s).*月卡.*25元.*未支付.*"));
	}

	@Test
	public void webPayScreensOrderThenOpenPayPage() throws Exception {
		Intent plan = new Intent().putExtra("plantpe", 0).putExtra("id", 3).putExtra("name", "10G流量").putExtra("price", "15")
				.putExtra("adjust", 1).putExtra("adjustedprice", "12");
		Activity jd = Robolectric.buildActivity(cn.jiguang.gp.activities.JDPayActivity.class, plan).setup().get();
		android.webkit.WebView web = jd.findViewById(R.id.vpn_yohntlpay_webview);
		assertTrue(AppHost.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(backend.base + "pay/T")));
		assertEquals(1, ordersFor("createJDOrder"));
		assertTrue(page(shadowOf(web).getLastLoadedUrl()).matches("(?s).*10G流量.*12元.*未支付.*"));
		// The pay page hands over to a payment app that is not installed: the order stays unpaid and the screen closes.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1");
		assertEquals(ServiceClient.payFailedText, ShadowToast.getTextOfLatestToast());
		assertTrue(jd.isFinishing());

		ServiceClient.otherPayUrl = backend.base + "otherpay";
		Activity other = Robolectric.buildActivity(cn.jiguang.gp.activities.OtherPayActivity.class, plan).setup().get();
		String page = shadowOf((android.webkit.WebView) other.findViewById(R.id.vpn_yohntlpay_webview)).getLastLoadedUrl();
		assertTrue(page.startsWith(backend.base + "otherpay?plantype=0&id=3"));
		assertTrue(page(page).matches("(?s).*10G流量.*12元.*未支付.*"));
	}

	/** The web view as Android runs it posts the page request; this keeps what was posted. */
	@org.robolectric.annotation.Implements(android.webkit.WebView.class)
	public static class PostingWebView extends org.robolectric.shadows.ShadowWebView {
		static String url;
		static byte[] body;

		@org.robolectric.annotation.Implementation
		protected void postUrl(String url, byte[] body) {
			PostingWebView.url = url;
			PostingWebView.body = body;
		}
	}

	@Test
	@org.robolectric.annotation.Config(shadows = PostingWebView.class)
	public void webRechargePagePostsDeviceInfo() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("account", 0).edit().putString("session_id", "s").commit();
		android.support.v4.app.FragmentActivity host = Robolectric.setupActivity(android.support.v4.app.FragmentActivity.class);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RechargeWebFragment()).commitNow();
		assertEquals(View.VISIBLE, host.findViewById(R.id.recharge_webview).getVisibility());
		assertEquals(backend.base + "getRechargeList", PostingWebView.url);
		JSONObject info = new JSONObject(new String(PostingWebView.body, "utf-8"));
		assertEquals(host.getSharedPreferences("account", 0).getString("username", ""), info.getString("username"));
		// The page served for that post offers the plans through the app's bridge.
		String page = AppHost.post(PostingWebView.url, new String(PostingWebView.body, "utf-8"));
		assertTrue(page.contains("月卡 25元") && page.contains("HostApp.getDeviceInfo()"));
		// The page's server answers the app's own client, but with no certificate of the one the web view refused.
		assertEquals(false, AppHost.passesCertificateError(host.findViewById(R.id.recharge_webview), PostingWebView.url));
	}
}
