/*
 * Shows the account's recharge history in a list loaded from the server. onCreate checks the
 * connection and then does one of two things: it starts a request through ServerApi, passing this
 * activity's handler, or it shows a network hint. The handler gets either a success message whose
 * obj is a JSONArray of records, or a failure message. It parses the array into RechargeRecord
 * objects and binds them through RecordAdapter, or it shows an error hint instead. The loading
 * flag is set when a request starts and cleared on every reply, so taps on the error hint start a
 * retry only when no request is in flight.
 */
package cn.jiguang.gp.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ServerApi;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.views.DialogFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnAccRechargeRecordActivity extends VpnActivity
{
  private ListView recordList;
  private TextView errorHint;
  private LinearLayout contentLayout;
  private TextView headerView;
  /**
   * Message codes the handler tells apart: successWhat carries the record array in obj,
   * failureWhat carries nothing the handler reads.
   */
  private final int successWhat = 1;
  private final int failureWhat = 2;
  /**
   * True from the moment a request is sent until the handler gets any reply; the error hint's
   * click listener checks it so a tap during a request starts no second one.
   */
  private boolean loading = false;

  Handler handler = new Handler()
  {
    public void handleMessage(Message msg)
    {
      super.handleMessage(msg);
      // Cleared before the switch, so any message, even one with an unknown code, allows a retry
      // again.
      loading = false;

      switch (msg.what)
      {
        case successWhat:
        {
          recordList.setVisibility(View.VISIBLE);
          contentLayout.setVisibility(View.VISIBLE);
          headerView.setVisibility(View.VISIBLE);
          errorHint.setVisibility(View.GONE);
          // The success message's obj is cast straight to JSONArray, so that message must carry
          // one.
          ArrayList<RechargeRecord> items = parseRecords((JSONArray)msg.obj);
          if (items.size() > 0){
            RecordAdapter adapter = new RecordAdapter(items, VpnAccRechargeRecordActivity.this);
            recordList.setAdapter(adapter);
          } else {
            errorHint.setVisibility(View.VISIBLE);
            recordList.setVisibility(View.INVISIBLE);
            contentLayout.setVisibility(View.INVISIBLE);
            headerView.setVisibility(View.INVISIBLE);
            errorHint.setText(R.string.vpn_rechargerecordlist_zero);
            if (!ServiceClient.isNetworkConnected(VpnAccRechargeRecordActivity.this))
              errorHint.setText(R.string.vpn_check_network);
          }
          break;
        }
        case failureWhat:
        {
          errorHint.setVisibility(View.VISIBLE);
          recordList.setVisibility(View.INVISIBLE);
          contentLayout.setVisibility(View.INVISIBLE);
          headerView.setVisibility(View.INVISIBLE);
          errorHint.setText(R.string.vpn_rechargerecordlist_failed);
          if (!ServiceClient.isNetworkConnected(VpnAccRechargeRecordActivity.this))
            errorHint.setText(R.string.vpn_check_network);
          // Restores the refresh icon above the hint; the success branch leaves the icon as
          // onCreate or the retry cleared it.
          setErrorIcon(true);
          break;
        }
        default:
          break;
      }
    }
  };

  /**
   * Turns each object in the array into a RechargeRecord, reading five string keys. A missing key
   * or a non-object entry throws JSONException, which ends the loop and returns only the records
   * parsed before it. For example, if entry 2 of 5 lacks "price", the list holds entries 0 and 1
   * and the rest are dropped.
   */
  private ArrayList<RechargeRecord> parseRecords(JSONArray jsonArray){
    ArrayList<RechargeRecord> records = new ArrayList<>();
    try {
      for (int i=0; i<jsonArray.length(); i++){
        JSONObject json = jsonArray.getJSONObject(i);
        RechargeRecord record = new RechargeRecord();
        record.date = json.getString("date");
        record.time = json.getString("time");
        record.price = json.getString("price");
        record.rechargeType = json.getString("rechargetype");
        record.planName = json.getString("planname");
        records.add(record);
      }
    } catch (JSONException e) {
    }
    return records;
  }

  /**
   * Puts the update drawable, scaled to a square with the side of the vpn_update_icon dimension,
   * in the top slot above the hint text, or clears all compound drawables. setBounds is required
   * because setCompoundDrawables draws with whatever bounds the drawable already has.
   */
  private void setErrorIcon(boolean showIcon){
    if (showIcon){
      Drawable iconUpdate = getResources().getDrawable(R.drawable.update);
      int size = (int)getResources().getDimension(R.dimen.vpn_update_icon);
      iconUpdate.setBounds(0, 0, size, size);
      errorHint.setCompoundDrawables(null, iconUpdate, null, null);
    } else {
      errorHint.setCompoundDrawables(null, null, null, null);
    }
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.vpnaccrechargerecord);
    initToolbar();
    ((ImageButton) findViewById(R.id.actionbar_back)).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        onBackPressed();
      }
    });
    ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.vpn_recharge_record);
    recordList = (ListView)findViewById(R.id.vpnrechargerecord_listview);
    errorHint = (TextView)findViewById(R.id.vpnrechargerecord_error_hint);
    headerView = (TextView)findViewById(R.id.vpnrechargerecord_header);
    contentLayout = (LinearLayout)findViewById(R.id.vpnrechargerecord_layout);
    // Index 1 of getCompoundDrawables is the top drawable declared on the hint in the layout. It
    // is resized to the same square as in setErrorIcon, and the layout must declare it for
    // setBounds to work.
    Drawable iconUpdate = errorHint.getCompoundDrawables()[1];
    int size = (int)getResources().getDimension(R.dimen.vpn_update_icon);
    iconUpdate.setBounds(0, 0, size, size);
    errorHint.setCompoundDrawables(null, iconUpdate, null, null);
    errorHint.setCompoundDrawablePadding(40);

    // Online: the hint text and icon are cleared, so the hint stays blank while the first request
    // runs.
    if (ServiceClient.isNetworkConnected(this)){
      errorHint.setText(null);
      setErrorIcon(false);
      ServerApi api = new ServerApi(this);
      api.requestRechargeRecord(handler, true);
      loading = true;
    } else {
      // Offline: only the hint is shown, with the network text and the refresh icon, and no
      // request is sent.
      errorHint.setVisibility(View.VISIBLE);
      recordList.setVisibility(View.INVISIBLE);
      contentLayout.setVisibility(View.INVISIBLE);
      headerView.setVisibility(View.INVISIBLE);
      errorHint.setText(R.string.vpn_check_network);
      setErrorIcon(true);
    }

    errorHint.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A retry needs both no request in flight and a live connection; clearing the text and
        // icon shows that a reload began.
        if (!loading && ServiceClient.isNetworkConnected(VpnAccRechargeRecordActivity.this)) {
          loading = true;
          errorHint.setText(null);
          setErrorIcon(false);
          ServerApi api = new ServerApi(VpnAccRechargeRecordActivity.this);
          api.requestRechargeRecord(handler, true);
        }
        // Checked separately from the retry test, so an offline tap shows the dialog even while a
        // request is marked as loading.
        if (!ServiceClient.isNetworkConnected(VpnAccRechargeRecordActivity.this))
          DialogFactory.createCustomDialog(VpnAccRechargeRecordActivity.this, R.string.vpn_hint, R.string.vpn_check_network);
      }
    });
  }

  /**
   * Binds the parsed records to the list, one row per record. getItem returns the record at that
   * position, and getItemId is 0 for every row.
   */
  private class RecordAdapter extends BaseAdapter{

    private ArrayList<RechargeRecord> items;
    private Context context;


    public RecordAdapter(ArrayList<RechargeRecord> items, Context context) {
      this.items = items;
      this.context = context;
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LayoutInflater vi = LayoutInflater.from(context);
      // A new row is inflated on every call and convertView is ignored, so no row view is reused.
      View container = vi.inflate(R.layout.vpnrechargerecord_listitem, null);

      TextView dateView = (TextView)container.findViewById(R.id.vpnrechargerecord_date);
      TextView timeView = (TextView)container.findViewById(R.id.vpnrechargerecord_time);
      TextView rechargeTypeView = (TextView)container.findViewById(R.id.vpnrechargerecord_rechargetype);
      TextView priceView = (TextView)container.findViewById(R.id.vpnrechargerecord_price);
      TextView planNameView = (TextView)container.findViewById(R.id.vpnrechargerecord_planname);

      RechargeRecord record = (RechargeRecord) getItem(position);
      String date = record.date;
      String time = record.time;
      String rechargeType = record.rechargeType;
      String price = record.price;
      String planName = record.planName;

      dateView.setText(date);
      timeView.setText(time);
      rechargeTypeView.setText(rechargeType);
      priceView.setText(price);
      planNameView.setText(planName);
      return container;
    }
  }

  /**
   * Holds one record's strings, filled by parseRecords from the keys date, time, price,
   * rechargetype and planname.
   */
  private class RechargeRecord{
    public String date;
    public String time;
    public String rechargeType;
    public String price;
    public String planName;
  }
}
