/*
 * Shows the remaining-traffic screen: onCreate sets the vpnaccremailtraffic layout, sets up the
 * toolbar, points the back button at onBackPressed and sets the title, and it loads no data of its
 * own.
 */
package cn.jiguang.gp.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jiguang.gp.R;

public class VpnAccRemainTrafficActivity extends VpnActivity
{
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.vpnaccremailtraffic);
    initToolbar();
    ((ImageButton) findViewById(R.id.actionbar_back)).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        onBackPressed();
      }
    });
    ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.vpn_remain_traffic);
  }
}
