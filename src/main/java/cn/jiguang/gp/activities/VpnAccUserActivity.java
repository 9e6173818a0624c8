/*
 * Shows the account name saved in the "account" preferences and lets the user copy it. The name is
 * shown only when user_registered is true. A tap on copy reads the name from preferences again,
 * puts it on the clipboard as plain text and shows a confirmation, or asks the user to register
 * first if the account is not registered.
 */
package cn.jiguang.gp.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.views.DialogFactory;

public class VpnAccUserActivity extends VpnActivity
{
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.vpnaccuser);
    initToolbar();
    ((ImageButton) findViewById(R.id.actionbar_back)).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        onBackPressed();
      }
    });
    ((TextView)findViewById(R.id.actionbar_title)).setText(R.string.vpn_account_name);
    TextView copyText = (TextView)findViewById(R.id.vpnaccuser_copy);
    TextView copyHint = (TextView)findViewById(R.id.vpnaccuser_copy_hint);
    TextView name = (TextView)findViewById(R.id.vpnaccuser_name);

    final SharedPreferences accountPrefs = this.getSharedPreferences("account", MODE_PRIVATE);
    // Read once in onCreate and captured by the copy listener, so a registration finished while
    // this screen is open is not seen until the screen is created again.
    final boolean registered = accountPrefs.getBoolean("user_registered", false);
    if (registered) {
      name.setText(accountPrefs.getString("username", null));
    }

    copyText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if(registered){
          DialogFactory.createCustomDialog(VpnAccUserActivity.this, R.string.vpn_hint, R.string.vpn_account_copy_name_hint);
          ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
          String username = accountPrefs.getString("username", null);
          ClipData clipData = ClipData.newPlainText("copy name", username);
          clipboard.setPrimaryClip(clipData);
        } else {
          DialogFactory.createCustomDialog(VpnAccUserActivity.this, R.string.vpn_hint, R.string.vpn_register_first);
        }
      }
    });
  }
}
