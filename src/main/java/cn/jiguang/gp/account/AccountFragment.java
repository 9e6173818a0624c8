/*
 * Runs the account tab: it shows the user name, the plan stop time and remaining traffic fetched
 * from the server, badges for unread feedback and an unbound mail address, and opens account
 * screens on tap. onCreateView binds the views to fields and sets the click listener. onResume and
 * setUserVisibleHint then refresh them from the "account" SharedPreferences and start
 * loadAccountStatus, whose callback fills the hints. VPN state callbacks reach the header through
 * the Handler. Both refresh paths read fields set in onCreateView, so they must run after it.
 */
package cn.jiguang.gp.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ErrorReporter;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.activities.VpnAbout;
import cn.jiguang.gp.activities.VpnAccActivity;
import cn.jiguang.gp.activities.VpnAccMailActivity;
import cn.jiguang.gp.activities.VpnAccPwdChgActivity;
import cn.jiguang.gp.activities.VpnAccUserActivity;
import cn.jiguang.gp.activities.VpnSettingsAllowedAppsActivity;
import cn.jiguang.gp.activities.feedback.FeedbackActivity;
import cn.jiguang.gp.activities.feedback.FeedbackListActivity;
import cn.jiguang.gp.core.VpnStatus;
import cn.jiguang.gp.core.VpnStatus.ConnectionLevel;
import cn.jiguang.gp.core.VpnStatus.StateListener;
import cn.jiguang.gp.cache.FeedbackDao;
import cn.jiguang.gp.model.Feedback;
import cn.jiguang.gp.views.BadgeTextView;
import cn.jiguang.gp.views.DialogFactory;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends Fragment implements View.OnClickListener,
		StateListener {
	/**
	 * The hint and progress-bar pairs swap visibility: a bar is shown while the status request is
	 * pending, and its hint is shown once a value or placeholder is ready.
	 */
	ProgressBar expiredProgressBar, remainedProgressBar;
	TextView expiredHint, remainHint;
	private TextView usernameHint = null;
	BadgeTextView bindMailText, feedbackText;
	/**
	 * These what-codes pass the connection level from updateState to the handler below.
	 */
	private final int MSG_CONNECTED = 1;
	private final int MSG_DISCONNECTED = 2;
	private final int MSG_NO_NETWORK = 3;
	private final int MSG_CONNECTING = 4;
	private LinearLayout headerLayout = null;
	/**
	 * Built with no Looper argument, so it binds to the Looper of the thread that constructs the
	 * fragment. updateState posts here so the header view is touched on that thread rather than on
	 * the caller's thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CONNECTED:
				headerLayout.setBackgroundResource(R.color.vpn_main_color);
				break;
			case MSG_DISCONNECTED:
				headerLayout.setBackgroundResource(R.color.vpn_main_color);
				break;
			case MSG_NO_NETWORK:
				headerLayout.setBackgroundResource(R.color.vpn_main_color);
				break;
			case MSG_CONNECTING:
				headerLayout.setBackgroundResource(R.color.vpn_main_color);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 任一反馈状态为 1 时显示反馈徽标
	 */
	private void updateFeedbackBadge() {
		// Reads every stored feedback record on each call, and stops at the first one whose unread
		// flag is 1.
		FeedbackDao feedbackDao = new FeedbackDao(getActivity());
		List<Feedback> feedbacks = feedbackDao.loadAll();
		boolean toAlert = false;
		for (Feedback feedback : feedbacks) {
			if (feedback.getUnread() == 1) {
				toAlert = true;
				break;
			}
		}
		if (toAlert) {
			// The badge is shown with a count of 0, the same call pair used for the mail badge in
			// onCreateView.
			feedbackText.setBadgeCount(0);
			feedbackText.setBadgeVisible(true);
		} else {
			feedbackText.setBadgeVisible(false);
		}
	}

	private void loadAccountStatus(Context context, final TextView expiredHint,
			final ProgressBar expiredProgressBar, final TextView remainHint,
			final ProgressBar remainedProgressBar) {
		// The endpoint is appended to ServiceClient.localUrl, so that base must end where the path
		// can follow directly.
		String url = ServiceClient.localUrl + "getAccountStatus";
		AsyncHttpClient client = null;
		// The SSL branch builds the client from ServiceClient's scheme registry. The other branch
		// uses the library's default client.
		if (ServiceClient.isSslEnabled()) {
			SchemeRegistry schemeRegistry = ServiceClient.getSchemeRegistry(context);
			client = new AsyncHttpClient(schemeRegistry);
		} else {
			client = new AsyncHttpClient();
		}
		// Sets a 10000 ms request timeout, then allows two retries with a 10000 ms wait between
		// them.
		client.setTimeout(10000);
		client.setMaxRetriesAndTimeout(2, 10000);
		StringEntity stringEntity = null;
		try {
			// The body is the JSON from buildUserDeviceInfo. If encoding it throws, error 153 is
			// reported and the post below is still sent, with stringEntity left null.
			JSONObject params = ServiceClient.buildUserDeviceInfo(context);
			stringEntity = new StringEntity(params.toString());
		} catch (UnsupportedEncodingException e) {
			ErrorReporter.reportError(context, 153);
		}
		// Only onSuccess is overridden, so a failed request changes no views.
		client.post(context, url, stringEntity,
				"application/json", new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// Nothing changes on a non-200 status either, and in each of these cases
						// the progress bars stay visible.
						if (statusCode == 200) {
							// The response can arrive after the fragment is detached. isAdded()
							// skips the view updates in that case.
							if (isAdded()) {
								try {
									// Both keys are read before any view changes. If either key is
									// missing, the JSONException is swallowed and the progress
									// bars remain shown.
									String data_remained_text = response
											.getString("remainedtraffic");
									String time_expired_text = response
											.getString("timeplanstoptime");
									expiredHint.setVisibility(View.VISIBLE);
									expiredProgressBar
											.setVisibility(View.GONE);
									remainHint.setVisibility(View.VISIBLE);
									remainedProgressBar
											.setVisibility(View.GONE);
									// A 19-character value shaped like "yyyy-MM-dd HH:mm:ss" has
									// its space replaced by a newline and three spaces. This puts
									// the time under the date, indented. Values of any other
									// length are shown unchanged.
									if (time_expired_text.length() == 19) {
										time_expired_text = time_expired_text
												.replace(" ", "\n   ");
									}
									expiredHint.setText(time_expired_text);
									remainHint.setText(data_remained_text);
								} catch (JSONException e) {
								}
							}
						}
					}
				});
	}

	@Override
	public void updateState(String state, String logmessage, int resid,
			ConnectionLevel level) {
		// The branches are tested in order, so a level matched earlier wins over the
		// "RECONNECTING" state string. For example, LEVEL_NOTCONNECTED with state "RECONNECTING"
		// gives MSG_DISCONNECTED. Levels not listed here send no message.
		Message msg = Message.obtain();
		if (level == ConnectionLevel.LEVEL_CONNECTED) {
			msg.what = MSG_CONNECTED;
			handler.sendMessage(msg);
		} else if (level == ConnectionLevel.LEVEL_NOTCONNECTED
				|| level == ConnectionLevel.LEVEL_VPNPAUSED
				|| level == ConnectionLevel.UNKNOWN_LEVEL) {
			msg.what = MSG_DISCONNECTED;
			handler.sendMessage(msg);
		} else if (level == ConnectionLevel.LEVEL_AUTH_FAILED
				|| level == ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
				|| level == ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED
				|| "RECONNECTING".equals(state)) {
			msg.what = MSG_CONNECTING;
			handler.sendMessage(msg);
		} else if (level == ConnectionLevel.LEVEL_NONETWORK) {
			msg.what = MSG_NO_NETWORK;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.account_username:
			// The user page opens only when user_registered is true and hasNoSimOrDevice is false.
			// On a no-SIM or no-device result the tap does nothing, not even the register dialog.
			boolean isRegistered = getActivity().getSharedPreferences("account",
					0).getBoolean("user_registered", false);
			if (!ServiceClient.hasNoSimOrDevice(getActivity())) {
				if (isRegistered) {
					intent = new Intent(getActivity(), VpnAccUserActivity.class);
					startActivity(intent);// 账号
				} else {
					DialogFactory.createCustomDialog(getActivity(),
							R.string.vpn_hint, R.string.vpn_register_first);
				}
			}
			break;
		case R.id.account_acc_info:
			intent = new Intent(getActivity(), VpnAccActivity.class);
			startActivity(intent);// 流量信息
			break;
		case R.id.account_app_filtration:
			intent = new Intent(getActivity(), VpnSettingsAllowedAppsActivity.class);
			startActivity(intent);// 应用过滤
			break;
		// Password change and mail binding both require user_registered. Otherwise they show the
		// same "register first" dialog.
		case R.id.maintab_account_password:
			if (!getActivity().getSharedPreferences("account", 0).getBoolean(
					"user_registered", false)) {
				DialogFactory.createCustomDialog(getActivity(),
						R.string.vpn_hint, R.string.vpn_register_first);
			} else {
				intent = new Intent(getActivity(), VpnAccPwdChgActivity.class);
				startActivity(intent);// 修改密码
			}
			break;
		case R.id.account_bindemail:
			if (!getActivity().getSharedPreferences("account", 0).getBoolean(
					"user_registered", false)) {
				DialogFactory.createCustomDialog(getActivity(),
						R.string.vpn_hint, R.string.vpn_register_first);
			} else {
				// Saving bindmailclicked keeps onCreateView from showing the mail badge again. The
				// badge is also hidden right away if the view still exists.
				getActivity()
						.getSharedPreferences("account", 0)
						.edit()
						.putBoolean(
								"bindmailclicked",
								true).apply();
				if (isAdded() && bindMailText!=null)
					bindMailText.setBadgeVisible(false);
				intent = new Intent(getActivity(), VpnAccMailActivity.class);
				startActivity(intent);// 绑定邮箱
			}
			break;
		case R.id.account_feedback:
			FeedbackDao feedbackDao = new FeedbackDao(getActivity());
			List<Feedback> feedbacks = feedbackDao.loadAll();
			// If any feedback is stored, the tap opens the feedback list. With none, it opens the
			// form for a new feedback.
			if (feedbacks.size() > 0) {
				intent = new Intent(getActivity(), FeedbackListActivity.class);
			} else {
				intent = new Intent(getActivity(), FeedbackActivity.class);
			}
			startActivity(intent);// 问题反馈
			break;
		case R.id.account_grid_about:
			intent = new Intent(getActivity(), VpnAbout.class);
			startActivity(intent);// 关于
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so layout params from a container are not applied to the
		// root.
		View v = inflater.inflate(R.layout.maintab_account, null);
		headerLayout = (LinearLayout) v.findViewById(R.id.account_header_background_layout);
		LinearLayout usernameLayout = (LinearLayout) v.findViewById(R.id.account_username);
		LinearLayout appFiltrationLayout = (LinearLayout) v.findViewById(R.id.account_app_filtration);
		LinearLayout bindMailLayout = (LinearLayout) v.findViewById(R.id.account_bindemail);
		LinearLayout feedbackLayout = (LinearLayout) v.findViewById(R.id.account_feedback);
		LinearLayout passwordLayout = (LinearLayout) v.findViewById(R.id.maintab_account_password);
		LinearLayout accInfoLayout = (LinearLayout) v.findViewById(R.id.account_acc_info);
		LinearLayout aboutLayout = (LinearLayout) v.findViewById(R.id.account_grid_about);
		expiredProgressBar = (ProgressBar) v
				.findViewById(R.id.expired_progressBar);
		remainedProgressBar = (ProgressBar) v
				.findViewById(R.id.remained_progressBar);
		expiredHint = (TextView) v.findViewById(R.id.account_expired_hint);
		remainHint = (TextView) v.findViewById(R.id.account_remain_hint);
		usernameLayout.setOnClickListener(this);
		appFiltrationLayout.setOnClickListener(this);
		bindMailLayout.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);
		passwordLayout.setOnClickListener(this);
		accInfoLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);

		usernameHint = (TextView) v.findViewById(R.id.account_username_hint);
		// The username hint is set only in these cases: the saved name for a registered user, or a
		// single space when hasNoSimOrDevice is true. An unregistered user with a SIM or device
		// keeps the layout's own text.
		SharedPreferences prefs = getActivity().getSharedPreferences("account",
				0);
		if (prefs.getBoolean("user_registered", false)) {
			String username = prefs.getString("username", "");
			if (ServiceClient.hasNoSimOrDevice(getActivity())) {
				usernameHint.setText(" ");
			} else {
				usernameHint.setText(username);
			}
		} else {
			if (ServiceClient.hasNoSimOrDevice(getActivity())) {
				usernameHint.setText(" ");
			}
		}
		bindMailText = (BadgeTextView) v.findViewById(R.id.grid_bindmail_text);
		TextView switchPasswordText = (TextView) v
				.findViewById(R.id.grid_switchpassword_text);
		TextView accinfoText = (TextView) v.findViewById(R.id.grid_acc_info_text);
		feedbackText = (BadgeTextView) v.findViewById(R.id.grid_feedback_text);
		TextView appfiltrationText = (TextView) v
				.findViewById(R.id.grid_app_filtration_text);
		TextView aboutText = (TextView) v.findViewById(R.id.grid_about_text);
		// Index 1 of getCompoundDrawables is the top drawable. Each of these TextViews must define
		// one, or the setBounds calls below fail on null.
		Drawable[] bindmailicon = bindMailText.getCompoundDrawables();
		Drawable[] switchpasswordicon = switchPasswordText
				.getCompoundDrawables();
		Drawable[] accinfoicon = accinfoText.getCompoundDrawables();
		Drawable[] feedbackicon = feedbackText.getCompoundDrawables();
		Drawable[] appfiltrationicon = appfiltrationText.getCompoundDrawables();
		Drawable[] abouticon = aboutText.getCompoundDrawables();
		// setCompoundDrawables uses the bounds already on each drawable. Setting them to a
		// size-by-size square gives all six tiles icons of the same size. Only the top drawable is
		// passed back, so any other compound drawables are cleared.
		int size = (int) getResources().getDimension(R.dimen.vpn_listitem_icon);
		bindmailicon[1].setBounds(0, 0, size, size);
		switchpasswordicon[1].setBounds(0, 0, size, size);
		accinfoicon[1].setBounds(0, 0, size, size);
		feedbackicon[1].setBounds(0, 0, size, size);
		appfiltrationicon[1].setBounds(0, 0, size, size);
		abouticon[1].setBounds(0, 0, size, size);
		bindMailText.setCompoundDrawables(null, bindmailicon[1], null, null);
		switchPasswordText.setCompoundDrawables(null, switchpasswordicon[1],
				null, null);
		accinfoText.setCompoundDrawables(null, accinfoicon[1], null, null);
		feedbackText.setCompoundDrawables(null, feedbackicon[1], null, null);
		appfiltrationText.setCompoundDrawables(null, appfiltrationicon[1],
				null, null);
		aboutText.setCompoundDrawables(null, abouticon[1], null, null);

		SharedPreferences sp = getActivity().getSharedPreferences("account",
				0);

		boolean bind_email_clicked = sp.getBoolean(
				"bindmailclicked",
				false);
		boolean bind_email_flag = sp.getBoolean(
				"bindemail", false);
		// The mail badge is shown only when the user has neither tapped the bind entry nor has
		// bindemail saved as true.
		if (!bind_email_clicked && !bind_email_flag) {
			bindMailText.setBadgeCount(0);
			bindMailText.setBadgeVisible(true);
		}
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops state callbacks once the views that the handler updates are torn down.
		VpnStatus.removeStateListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers for VPN state each time the fragment resumes.
		VpnStatus.addStateListener(this);
		SharedPreferences prefs = getActivity().getSharedPreferences("account",
				0);
		// A registered user sees spinners until loadAccountStatus fills the hints. An unregistered
		// user sees the vpn_account_no_gen text in both hints and no request is made.
		if (prefs.getBoolean("user_registered", false)) {
			String username = prefs.getString("username", "");
			if (ServiceClient.hasNoSimOrDevice(getActivity())) {
				usernameHint.setText(" ");
			} else {
				usernameHint.setText(username);
			}
			expiredProgressBar.setVisibility(View.VISIBLE);
			expiredHint.setVisibility(View.GONE);
			remainedProgressBar.setVisibility(View.VISIBLE);
			remainHint.setVisibility(View.GONE);
			loadAccountStatus(getActivity(), expiredHint, expiredProgressBar,
					remainHint, remainedProgressBar);
		} else {
			// 没有账号
			expiredProgressBar.setVisibility(View.GONE);
			expiredHint.setVisibility(View.VISIBLE);
			expiredHint.setText(R.string.vpn_account_no_gen);
			remainedProgressBar.setVisibility(View.GONE);
			remainHint.setVisibility(View.VISIBLE);
			remainHint.setText(R.string.vpn_account_no_gen);
		}
		// Unlike the visibility refresh below, this badge update runs whether or not the user is
		// registered.
		updateFeedbackBadge();

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Repeats the onResume refresh when the page becomes visible. Unlike onResume, this
		// refreshes the feedback badge only for registered users. A page marked visible before its
		// view exists gets the refresh from onResume.
		if (isVisibleToUser && getView() != null) {
			SharedPreferences prefs = getActivity().getSharedPreferences(
					"account", 0);
			if (prefs.getBoolean("user_registered", false)) {
				expiredProgressBar.setVisibility(View.VISIBLE);
				expiredHint.setVisibility(View.GONE);
				remainedProgressBar.setVisibility(View.VISIBLE);
				remainHint.setVisibility(View.GONE);
				loadAccountStatus(getActivity(), expiredHint,
						expiredProgressBar, remainHint, remainedProgressBar);
				String username = prefs.getString("username", "");
				if (ServiceClient.hasNoSimOrDevice(getActivity())) {
					usernameHint.setText(" ");
				} else {
					usernameHint.setText(username);
				}

				updateFeedbackBadge();
			} else {
				// 没有账号
				expiredProgressBar.setVisibility(View.GONE);
				expiredHint.setVisibility(View.VISIBLE);
				expiredHint.setText(R.string.vpn_account_no_gen);
				remainedProgressBar.setVisibility(View.GONE);
				remainHint.setVisibility(View.VISIBLE);
				remainHint.setText(R.string.vpn_account_no_gen);
			}
		}
	}
}
