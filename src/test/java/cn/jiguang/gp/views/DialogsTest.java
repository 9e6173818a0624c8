package cn.jiguang.gp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.jiguang.gp.AppHost;
import cn.jiguang.gp.R;
import cn.jiguang.gp.activities.MainActivity;
import cn.jiguang.gp.activities.VipInfoActivity;
import cn.jiguang.gp.activities.VpnQuestion;
import cn.jiguang.gp.activities.adapter.MainViewPager;
import cn.jiguang.gp.stub.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private BackendStub backend;
	private Activity main;
	private JSONObject notice;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start();
		main = Robolectric.setupActivity(MainActivity.class);
	}

	/** Starts the app with the server's launch dialog, as the getGeneral reply hands it over. */
	private Dialog launchDialog(JSONObject dialog) throws Exception {
		backend.data.getJSONObject("general").put("launch_dialog", dialog);
		try {
			main = Robolectric.setupActivity(MainActivity.class);
			Dialog[] shown = new Dialog[1];
			assertTrue(AppHost.waitFor(() -> {
				for (Dialog d : ShadowDialog.getShownDialogs()) {
					shown[0] = d.isShowing() && d.findViewById(R.id.alertrichdialog_content) != null ? d : shown[0];
				}
				return shown[0] != null;
			}));
			return shown[0];
		} finally {
			backend.data.getJSONObject("general").put("launch_dialog", notice);
		}
	}

	@Test
	public void launchRichDialogButtonsRunTheirActions() throws Exception {
		notice = backend.data.getJSONObject("general").getJSONObject("launch_dialog");
		JSONObject two = new JSONObject().put("dialog_show_type", 0).put("dialog_show_time", 0).put("dialog_title", "公告")
				.put("dialog_content", "新线路上线").put("dialog_button_type", 2).put("dialog_button_text", "").put("dialog_button_action", 0)
				.put("dialog_button_url", "").put("dialog_pic_url", backend.base + "pic/1.png").put("dialog_pic_name", "")
				.put("dialog_backgroud_type", 0).put("dialog_left_button_text", "官网").put("dialog_left_button_action", 4)
				.put("dialog_left_button_url", backend.base + "page/1").put("dialog_right_button_text", "VIP")
				.put("dialog_right_button_action", 5).put("dialog_right_button_url", "");
		Dialog d = launchDialog(two);
		assertEquals("新线路上线", ((TextView) d.findViewById(R.id.alertrichdialog_content)).getText().toString());
		d.findViewById(R.id.alertrichdialog_left_btn).performClick();
		assertEquals(backend.base + "page/1", shadowOf(main).getNextStartedActivity().getDataString());
		launchDialog(two).findViewById(R.id.alertrichdialog_right_btn).performClick();
		Intent vip = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(VipInfoActivity.class.getName(), vip.getComponent().getClassName());
		shadowOf(main).receiveResult(vip, 1, null);
		assertEquals(1, ((MainViewPager) main.findViewById(R.id.maintab_viewpager)).getCurrentItem());
	}

	@Test
	public void connectFirstDialogTurnsToConnectPage() {
		MainViewPager pager = main.findViewById(R.id.maintab_viewpager);
		pager.setCurrentItem(2);
		Dialog d = DialogFactory.createCustomDialogWithPager(main, R.string.vpn_hint, R.string.first_connect_vpn, pager);
		d.findViewById(R.id.customdialog_btn).performClick();
		assertEquals(0, pager.getCurrentItem());
		Dialog loading = DialogFactory.createLoadingDialog(main, R.string.vpn_loading);
		assertTrue(loading.isShowing());
	}

	@Test
	public void updateFromPreauthDownloadsAndHandsApkToInstaller() throws Exception {
		// The server's latest version is newer than the app's.
		backend.data.getJSONObject("update").put("versioncode", 2);
		try {
			AppHost.signIn(backend, "up" + System.nanoTime(), "pw");
			main = Robolectric.setupActivity(MainActivity.class);
			main.findViewById(R.id.connect_action_textview).performClick();
			AppHost.grantVpnConsent(main);
			assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null
					&& ShadowDialog.getLatestDialog().findViewById(R.id.updatedialog_one_btn) != null));
			assertEquals("发现新版本", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.updatedialog_one_title)).getText().toString());
			ShadowDialog.getLatestDialog().findViewById(R.id.updatedialog_one_btn).performClick();
			assertTrue(AppHost.waitFor(() -> {
				Intent next = shadowOf(main).peekNextStartedActivity();
				return next != null && "application/vnd.android.package-archive".equals(next.getType());
			}));
		} finally {
			backend.data.getJSONObject("update").put("versioncode", 1);
		}
	}

	@Test
	public void helpPageLoadsServerUrl() throws Exception {
		assertTrue(AppHost.waitFor(() -> !main.getSharedPreferences("account", 0).getString("help_url", "").isEmpty()));
		Activity help = Robolectric.setupActivity(VpnQuestion.class);
		WebView web = help.findViewById(R.id.vpn_help_webview);
		assertEquals("http://127.0.0.1:8765/help", shadowOf(web).getLastLoadedUrl());
		assertEquals(false, AppHost.passesCertificateError(web, "http://127.0.0.1:8765/help"));
	}

	@Test
	public void shareDialogCopiesLink() throws Exception {
		assertTrue(AppHost.waitFor(() -> "http://127.0.0.1:8765/share".equals(cn.jiguang.gp.access.ServiceClient.shareUrl)));
		main.findViewById(R.id.maintab_connect_share).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share instanceof ShareDialog);
		android.view.ViewGroup layout = (android.view.ViewGroup) share.findViewById(android.R.id.content);
		((android.view.ViewGroup) layout.getChildAt(0)).getChildAt(2).performClick();
		ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://127.0.0.1:8765/share", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
