/*
 * Logs the user in to a different account and, once the server accepts it, stops the running VPN
 * service. switchAccount posts the credentials, with device info, as JSON to the local
 * switchAccount endpoint. On an "ok" reply it saves them in the "account" preferences. Unless the
 * last reported VPN state was disconnected, it then shows a loading dialog and schedules a stop of
 * OpenVPNService. Between onResume and onPause the activity listens to VpnStatus. updateState
 * stores each level in lastVpnState and forwards a code to the handler, whose disconnected case
 * swaps the loading dialog for a done notice.
 */
package cn.jiguang.gp.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ErrorReporter;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.core.OpenVPNService;
import cn.jiguang.gp.core.VpnManager;
import cn.jiguang.gp.core.VpnStatus;
import cn.jiguang.gp.views.DialogFactory;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnAccSwitchActivity extends VpnActivity implements VpnStatus.StateListener
{
  /**
   * Static, so the last state seen outlives this activity instance and is read by the next one. It
   * starts at 0, which matches no code, so before any update the switch path treats the VPN as not
   * disconnected and stops it.
   */
  private static int lastVpnState;
  /**
   * Codes shared by handler messages and lastVpnState; the handler acts only on disconnectedWhat
   * and switchDoneWhat, and every other code falls to default.
   */
  private final int connectedWhat = 1;
  private final int disconnectedWhat = 2;
  private final int noNetworkWhat = 3;
  private final int connectingWhat = 4;
  private final int switchDoneWhat = 5;
  private Handler handler = new Handler()
  {
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
        case disconnectedWhat:
          // A disconnect report turns into the done dialog only while a loading dialog is open and
          // the app is in the foreground. hintDialog is never cleared in this class, so later
          // disconnects show no second notice.
          if ((VpnAccSwitchActivity.this.loadingDialog != null) && (ServiceClient.isAppInForeground(VpnAccSwitchActivity.this)))
          {
            loadingDialog.dismiss();
            loadingDialog = null;

            if (hintDialog == null){
              hintDialog = DialogFactory.createCustomDialog(
                  VpnAccSwitchActivity.this, R.string.vpn_account_hint, R.string.vpn_account_change_done);
            }
          }
          break;
        case switchDoneWhat:
          // Posted 500 ms after a successful switch; the loading dialog opened alongside this
          // message is closed only by the disconnectedWhat case above.
          stopVpnService(VpnAccSwitchActivity.this);
          break;
        default:
          break;
      }
    }
  };
  private Dialog loadingDialog = null;
  private Dialog hintDialog = null;
  private RelativeLayout toolbarLayout = null;

  /**
   * Sends OpenVPNService an intent with the STOP_SERVICE action, then marks the VPN disconnected
   * through VpnManager without waiting for the service.
   */
  private void stopVpnService(Context context)
  {
    Intent intent = new Intent(context, OpenVPNService.class);
    intent.setAction("STOP_SERVICE");
    context.startService(intent);
    VpnManager.markDisconnected(context);
  }

  /**
   * Builds an async client, with the SSL scheme registry when ServiceClient enables SSL. It adds
   * name and password to the device info object, nests that under "userdeviceinfo" and posts it.
   * An encoding or JSON error while building the body is reported through ErrorReporter, and
   * nothing is sent.
   */
  private void switchAccount(final String name, final String password)
  {
    try
    {
      String url = ServiceClient.localUrl + "switchAccount";

      com.loopj.android.http.AsyncHttpClient httpClient;
      if(ServiceClient.isSslEnabled()) {
        httpClient = new com.loopj.android.http.AsyncHttpClient(ServiceClient.getSchemeRegistry(this));
      } else {
        httpClient = new com.loopj.android.http.AsyncHttpClient();
      }

      httpClient.setTimeout(5000);
      httpClient.setMaxRetriesAndTimeout(3, 5000);
      JSONObject userDeviceInfoObject = ServiceClient.buildUserDeviceInfo(this);

      userDeviceInfoObject.put("username", name);
      userDeviceInfoObject.put("password", password);
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("userdeviceinfo", userDeviceInfoObject);
      StringEntity stringEntity = new StringEntity(jsonObject.toString());
      com.loopj.android.http.JsonHttpResponseHandler httpHandler = new com.loopj.android.http.JsonHttpResponseHandler(){

        @Override
        public void onStart() {
          super.onStart();
          // The loadingDialog reference is shared with the handler and every failure callback.
          // Each dismiss sets it to null, so the null checks keep a dialog from being dismissed
          // twice.
          loadingDialog = DialogFactory.createLoadingDialog(VpnAccSwitchActivity.this, R.string.vpn_loading);
        }

        @Override
        public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
          super.onFailure(i, headers, s, throwable);
          if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
          }
        }

        @Override
        public void onFailure(int i, Header[] headers, Throwable throwable, JSONArray jsonArray) {
          super.onFailure(i, headers, throwable, jsonArray);
          if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
          }
        }

        @Override
        public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
          super.onFailure(i, headers, throwable, jsonObject);
          if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
          }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
          if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
          }

          // A success callback with a status other than 200 only closes the dialog; nothing is
          // saved or shown.
          if (statusCode == HttpStatus.SC_OK) {
            try {
              String reply = response.getString("reply");
              if ("ok".equals(reply)) {
                // An "ok" reply must include signcontinuousdays; if it is missing, getInt throws
                // before anything is saved and the catch reports the error.
                int signDays = response.getInt("signcontinuousdays");
                String signDaysStr = Integer.toString(signDays);

                SharedPreferences preferences = VpnAccSwitchActivity.this.getSharedPreferences("account", MODE_PRIVATE);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("user_registered", true);
                edit.putString("username", name);
                edit.putString("password", password);
                // Stored as a string, so readers of this key must use getString.
                edit.putString("sign_continous_days", signDaysStr);
                // commit writes synchronously, so the new account is on disk before any dialog
                // appears.
                edit.commit();

                // For example, lastVpnState 1 (connected) or 0 (no update yet) takes this branch:
                // a loading dialog, then a stop 500 ms later. A value of 2 (disconnected) shows
                // the done notice at once, since there is nothing to stop.
                if (VpnAccSwitchActivity.lastVpnState != disconnectedWhat) {
                  // Shown until the VPN reports it is down; that message shows the done dialog.
                  loadingDialog = DialogFactory.createLoadingDialog(VpnAccSwitchActivity.this, R.string.vpn_loading);
                  Message message = handler.obtainMessage();
                  message.what = switchDoneWhat;
                  handler.sendMessageDelayed(message, 500);
                } else {
                  DialogFactory.createCustomDialog(
                    VpnAccSwitchActivity.this, R.string.vpn_account_hint, R.string.vpn_account_change_done);
                }
              } else {
                // Any reply other than "ok" is shown as the dialog's text.
                DialogFactory.createHtmlTitleDialog(VpnAccSwitchActivity.this, R.string.vpn_account_hint, reply);
              }
            } catch (Exception e) {
              ErrorReporter.reportError(VpnAccSwitchActivity.this, 153);
            }

          }
        }

        @Override
        public void onUserException(Throwable throwable) {
          super.onUserException(throwable);
          if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
          }
        }
      };

      httpClient.post(this, url, stringEntity, "application/json", httpHandler);

    } catch (UnsupportedEncodingException | JSONException e) {
      ErrorReporter.reportError(this, 153);
    }
  }

  /**
   * Maps the ConnectionLevel to a handler code and stores it in lastVpnState. The disconnected
   * levels are tested before the RECONNECTING state, so that state with a not-connected level
   * counts as disconnected. AUTH_FAILED counts as connecting. A level that matches no branch
   * leaves both the handler and lastVpnState unchanged.
   */
  @Override
  public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionLevel level)
  {
    Message msg = Message.obtain();
    if (level == VpnStatus.ConnectionLevel.LEVEL_CONNECTED)
    {
      msg.what = connectedWhat;
      this.handler.sendMessage(msg);
      lastVpnState = connectedWhat;
    }
    else if ((level == VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED) || (level == VpnStatus.ConnectionLevel.LEVEL_VPNPAUSED) || (level == VpnStatus.ConnectionLevel.UNKNOWN_LEVEL))
    {
      msg.what = disconnectedWhat;
      this.handler.sendMessage(msg);
      lastVpnState = disconnectedWhat;
    }
    else if ((level == VpnStatus.ConnectionLevel.LEVEL_AUTH_FAILED) || (level == VpnStatus.ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET) || (level == VpnStatus.ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED) || ("RECONNECTING".equals(state)))
    {
      msg.what = connectingWhat;
      this.handler.sendMessage(msg);
      lastVpnState = connectingWhat;
    }
    else if (level == VpnStatus.ConnectionLevel.LEVEL_NONETWORK)
    {
      msg.what = noNetworkWhat;
      this.handler.sendMessage(msg);
      lastVpnState = noNetworkWhat;
    }
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.vpnaccswitch);
    initToolbar();
    final EditText userName = (EditText)findViewById(R.id.vpnaccswitch_username);
    final EditText password = (EditText)findViewById(R.id.vpnaccswitch_password);
    TextView findPwd = (TextView)findViewById(R.id.vpnaccswitch_find);
    ImageButton backBtn = (ImageButton)findViewById(R.id.actionbar_back);
    Button okBtn  = (Button)findViewById(R.id.vpnaccswitch_btn_ok);

    backBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });

    okBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String name = userName.getText().toString();
        String pwd = password.getText().toString();
        // Both fields must be non-empty; when both are empty, the name warning is the one shown.
        if (!name.equals("") && !pwd.equals("")) {
          switchAccount(name, pwd);
        } else if (name.equals("")) {
          DialogFactory.createCustomDialog(VpnAccSwitchActivity.this, R.string.vpn_account_hint, R.string.vpn_account_change_warning_name);
        } else{
          DialogFactory.createCustomDialog(VpnAccSwitchActivity.this, R.string.vpn_account_hint, R.string.vpn_account_change_warning_pwd);
        }
      }
    });

    findPwd.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(VpnAccSwitchActivity.this, VpnAccPwdFindActivity.class);
        startActivity(intent);
      }
    });

    ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.vpn_account_change);
  }

  protected void onPause()
  {
    super.onPause();
    // Removed while paused, so state changes during that time reach neither the handler nor
    // lastVpnState.
    VpnStatus.removeStateListener(this);
  }

  protected void onResume()
  {
    super.onResume();
    toolbarLayout = (RelativeLayout)findViewById(R.id.toolbar_layout);
    VpnStatus.addStateListener(this);
  }
}
