package cn.jiguang.gp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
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

import java.io.File;

import cn.jiguang.gp.AppHost;
import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.core.AddressCipher;
import cn.jiguang.gp.stub.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	private BackendStub backend;
	private SharedPreferences prefs;
	private String user;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE);
		user = "user" + System.nanoTime();
	}

	private void signedIn(String password) throws Exception {
		AppHost.signIn(backend, user, password);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String latestDialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView content = d.findViewById(R.id.customdialog_content);
		return content.getText().toString();
	}

	@Test
	public void registerFromConnectPageStoresAccountAndSession() throws Exception {
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "device" + System.nanoTime());
		Activity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.connect_action_textview).performClick();
		AppHost.grantVpnConsent(main);
		assertTrue(AppHost.waitFor(() -> prefs.getBoolean("user_registered", false)));
		String name = prefs.getString("username", "");
		assertEquals(prefs.getString("password", null), backend.account(name).getString("password"));
		assertEquals(backend.base, AddressCipher.decrypt(ServiceClient.userKey, prefs.getString("session_id", "")));
		assertEquals(backend.base, ServiceClient.localUrl);
		// Registered, the start goes on to connect; its preauth3 reply stores the name, so the reset below waits for it.
		assertTrue(AppHost.started(main, cn.jiguang.gp.LaunchVPN.class) != null);

		// A second fresh account from the same device is refused with the server's reason.
		prefs.edit().putBoolean("user_registered", false).putString("username", "").commit();
		Activity again = Robolectric.setupActivity(MainActivity.class);
		again.findViewById(R.id.connect_action_textview).performClick();
		AppHost.grantVpnConsent(again);
		Intent failed = AppHost.started(again, VpnRegisterFailedActivity.class);
		assertTrue(failed != null && failed.getStringExtra("error_message").contains(name));
	}

	@Test
	public void accountPageShowsStatusForRegisteredUser() throws Exception {
		signedIn("pw");
		Activity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.maintab_account).performClick();
		TextView expired = main.findViewById(R.id.account_expired_hint);
		String expires = backend.account(user).getString("expires").replace(" ", "\n   ");
		assertTrue(AppHost.waitFor(() -> expires.equals(expired.getText().toString())));
		assertEquals("500MB", ((TextView) main.findViewById(R.id.account_remain_hint)).getText().toString());
	}

	@Test
	public void switchAccountSavesCredentialsAndRefusesEmptyName() throws Exception {
		backend.addAccount(user, "secret");
		VpnAccSwitchActivity a = Robolectric.setupActivity(VpnAccSwitchActivity.class);
		a.findViewById(R.id.vpnaccswitch_btn_ok).performClick();
		assertEquals(a.getString(R.string.vpn_account_change_warning_name), latestDialogText());
		type(a, R.id.vpnaccswitch_username, user);
		type(a, R.id.vpnaccswitch_password, "secret");
		a.findViewById(R.id.vpnaccswitch_btn_ok).performClick();
		assertTrue(AppHost.waitFor(() -> user.equals(prefs.getString("username", ""))));
		assertEquals("secret", prefs.getString("password", ""));
	}

	@Test
	public void switchWhileVpnUpStopsItThenConfirms() throws Exception {
		backend.addAccount(user, "secret");
		cn.jiguang.gp.VpnProfile profile = new cn.jiguang.gp.VpnProfile();
		profile.name = "本机线路一";
		cn.jiguang.gp.core.VpnManager.selectProfile(profile);
		cn.jiguang.gp.core.VpnStatus.updateStateString("CONNECTED", "", R.string.vpn_state_conected,
				cn.jiguang.gp.core.VpnStatus.ConnectionLevel.LEVEL_CONNECTED);
		VpnAccSwitchActivity a = Robolectric.setupActivity(VpnAccSwitchActivity.class);
		type(a, R.id.vpnaccswitch_username, user);
		type(a, R.id.vpnaccswitch_password, "secret");
		a.findViewById(R.id.vpnaccswitch_btn_ok).performClick();
		assertTrue(AppHost.waitFor(() -> user.equals(prefs.getString("username", ""))));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		AppHost.runStartedService(cn.jiguang.gp.core.OpenVPNService.class);
		assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_content) != null
				&& a.getString(R.string.vpn_account_change_done).equals(latestDialogText())));
	}

	@Test
	public void bindEmailRefusesBadAddressThenBinds() throws Exception {
		signedIn("pw");
		VpnAccMailActivity a = Robolectric.setupActivity(VpnAccMailActivity.class);
		assertEquals("", ((TextView) a.findViewById(R.id.vpnaccbindmail_hint)).getText().toString()); // no error before typing
		type(a, R.id.vpnaccbinmail_edittext, "not-an-address");
		a.findViewById(R.id.vpnaccbindmail_btn_ok).performClick();
		assertFalse(backend.requests().contains("bindemail"));
		type(a, R.id.vpnaccbinmail_edittext, "me@example.com");
		a.findViewById(R.id.vpnaccbindmail_btn_ok).performClick();
		assertTrue(AppHost.waitFor(() -> "me@example.com".equals(prefs.getString("emailaddress", ""))));
		assertEquals("me@example.com", backend.account(user).optString("email"));
	}

	@Test
	public void changePasswordChecksOldAndRepeat() throws Exception {
		signedIn("old");
		VpnAccPwdChgActivity a = Robolectric.setupActivity(VpnAccPwdChgActivity.class);
		type(a, R.id.account_pwd_chgpwd_ori, "wrong");
		type(a, R.id.account_pwd_chgpwd_new, "new1");
		type(a, R.id.account_pwd_chgpwd_again, "new1");
		a.findViewById(R.id.vpnaccpwd_chg_btn_ok).performClick();
		assertEquals(a.getString(R.string.vpn_account_change_password_ori_wrong), latestDialogText());
		type(a, R.id.account_pwd_chgpwd_ori, "old");
		type(a, R.id.account_pwd_chgpwd_again, "new2");
		a.findViewById(R.id.vpnaccpwd_chg_btn_ok).performClick();
		assertEquals(a.getString(R.string.vpn_account_change_password_not_equal), latestDialogText());
		type(a, R.id.account_pwd_chgpwd_again, "new1");
		a.findViewById(R.id.vpnaccpwd_chg_btn_ok).performClick();
		assertTrue(AppHost.waitFor(() -> "new1".equals(backend.account(user).optString("password"))));
	}

	@Test
	public void findPasswordSendsAddress() throws Exception {
		signedIn("pw");
		backend.account(user).put("email", "find@example.com");
		VpnAccPwdFindActivity a = Robolectric.setupActivity(VpnAccPwdFindActivity.class);
		type(a, R.id.vpnaccpwd_find_mail, "find@example.com");
		a.findViewById(R.id.vpnaccpwd_find_btn_ok).performClick();
		assertTrue(AppHost.waitFor(() -> backend.mails.contains("find@example.com")));
	}

	@Test
	public void registerFailedMailIsChecked() throws Exception {
		VpnRegisterFailedActivity a = Robolectric.buildActivity(VpnRegisterFailedActivity.class,
				new Intent().putExtra("error_message", "设备已注册")).setup().get();
		type(a, R.id.vpn_register_failed_mail, "bad@");
		a.findViewById(R.id.vpn_register_failed_btn_ok).performClick();
		assertEquals(a.getString(R.string.vpn_account_bindemail_format), latestDialogText());
		type(a, R.id.vpn_register_failed_mail, "late@example.com");
		a.findViewById(R.id.vpn_register_failed_btn_ok).performClick();
		assertTrue(AppHost.waitFor(() -> backend.mails.contains("late@example.com")));
	}

	@Test
	public void accountNameIsShownAndCopied() throws Exception {
		signedIn("pw");
		VpnAccUserActivity a = Robolectric.setupActivity(VpnAccUserActivity.class);
		assertEquals(user, ((TextView) a.findViewById(R.id.vpnaccuser_name)).getText().toString());
		a.findViewById(R.id.vpnaccuser_copy).performClick();
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(user, cm.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void dailySignInCountsDays() throws Exception {
		signedIn("pw");
		Activity a = Robolectric.setupActivity(VpnSignActivity.class);
		a.findViewById(R.id.sign_btn).performClick();
		assertTrue(AppHost.waitFor(() -> "1".equals(prefs.getString("sign_continous_days", ""))));
		assertEquals(1, backend.account(user).getInt("signdays"));
	}

	@Test
	public void aboutShowsVersionAndKeepsShareImage() throws Exception {
		prefs.edit().putString("showqq", "1").putString("qq", "10001").commit();
		Activity a = Robolectric.setupActivity(VpnAbout.class);
		assertTrue(((TextView) a.findViewById(R.id.vpn_cur_version)).getText().toString().contains("1.0"));
		assertEquals("10001", ((TextView) a.findViewById(R.id.vpnabout_qq)).getText().toString());
		File kept = new File(a.getFilesDir(), "2Dpic.png");
		assertTrue(AppHost.waitFor(kept::exists));
	}

	@Test
	public void appFilterSavesUntickedApps() throws Exception {
		for (String pkg : new String[] { "com.example.mail", "com.example.maps" }) {
			android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
			info.packageName = pkg;
			info.applicationInfo = new android.content.pm.ApplicationInfo();
			info.applicationInfo.packageName = pkg;
			info.applicationInfo.uid = 10000 + pkg.length() + pkg.charAt(14);
			info.requestedPermissions = new String[] { android.Manifest.permission.INTERNET };
			info.requestedPermissionsFlags = new int[] { android.content.pm.PackageInfo.REQUESTED_PERMISSION_GRANTED };
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		org.robolectric.android.controller.ActivityController<VpnSettingsAllowedAppsActivity> c =
				Robolectric.buildActivity(VpnSettingsAllowedAppsActivity.class).setup();
		ListView list = c.get().findViewById(android.R.id.list);
		assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2));
		c.get().findViewById(R.id.tv_unselect).performClick();
		c.pause();
		java.util.Set<String> apps = c.get().getSharedPreferences("AllowedApps", Context.MODE_PRIVATE)
				.getStringSet("apps", null);
		assertTrue(apps.contains("com.example.mail") && apps.contains("com.example.maps"));
	}

	@Test
	public void accountMenuOpensItsScreens() throws Exception {
		Activity menu = Robolectric.setupActivity(VpnAccActivity.class);
		menu.findViewById(R.id.maintab_account_switch).performClick();
		assertEquals(VpnAccSwitchActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.maintab_account_rechargerecord).performClick();
		assertEquals(VpnAccRechargeRecordActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		for (Class<? extends Activity> c : new Class[] { VpnAccPwdActivity.class, VpnAccExpiredDateActivity.class,
				VpnAccRemainTrafficActivity.class }) {
			Activity a = Robolectric.setupActivity(c);
			assertTrue(((TextView) a.findViewById(R.id.actionbar_title)).getText().length() > 0);
		}
	}
}
