/*
 * Loads recharge plans from the server, shows them as a sectioned list with one header per group,
 * and on a tap starts payment for the chosen plan. The Handler is the hub: replies to the list
 * request arrive there, are parsed into RechargeGroup objects and given to RechargeAdapter, and
 * pay-flow codes 1 to 20 also arrive there. A tap copies the plan into the shared order, then
 * either posts a pay code to the handler or shows the pay-method dialog. Parsing also writes
 * server pay settings and the hint id into ServiceClient statics, so a list must be parsed before
 * updateRechargeBadge or setUserVisibleHint reads the hint id.
 */
package cn.jiguang.gp.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.views.DialogFactory;
import cn.jiguang.gp.access.ServerApi;
import cn.jiguang.gp.activities.JDPayActivity;
import cn.jiguang.gp.activities.OtherPayActivity;
import cn.jiguang.gp.activities.QQPayActivity;
import cn.jiguang.gp.activities.UnionPayActivity;
import cn.jiguang.gp.activities.YohntlPayActivity;
import cn.jiguang.gp.pay.PayDispatcher;
import cn.jiguang.gp.pay.impl.AlipayChannel;
import cn.jiguang.gp.pay.impl.PayPalChannel;
import cn.jiguang.gp.pay.impl.WeChatChannel;
import cn.jiguang.gp.pay.impl.WxPayHandler;
import cn.jiguang.gp.views.BadgeRadioButton;

import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides its own fields, the fragment shares static state with other code: loadingDialog,
 * instance, isVisibleToUser and forceRefresh.
 */
public class RechargeFragment extends Fragment {
	
	/**
	 * One server group: a header name, a type taken from plantypeindex that picks the parse branch
	 * and the layouts, and its plans in server order.
	 */
	private class RechargeGroup {
	    public String name;
	    public int type;
	    public List<RechargePlan> plans = new ArrayList<RechargePlan>();
	    
	    public RechargeGroup(String name) {
	        this.name = name;
	    }
	    
	    // the group header plus its plans
	    public int planCount() {
	        // A group fills planCount rows: row 0 is its header and rows 1 to n are its plans, so
	        // a group with 3 plans takes 4 rows.
	        return 1 + plans.size();
	    }
	    
	    public Object getEntry(int position) {
	        // Row 0 returns the header String and row k returns plans.get(k - 1); getView casts on
	        // this split, so the header row must stay first.
	        return position == 0 ? name : plans.get(position - 1);
	    }
	}
	
	/**
	 * time is filled only for time plans and traffic only for traffic plans; a discount plan
	 * (group type 2) leaves adjust at 0 and adjustedPrice null.
	 */
	private class RechargePlan {
	    public int id;
	    public String name;
	    public String price;
	    public String adjustedPrice;
	    public int time;
	    public int traffic;
	    public int adjust;
	    public int planType;
	    public String groupName;
	    public String payShowName;
	}
	
	/**
	 * Flattens the groups into one row list, each group's header followed by its plans; every
	 * lookup walks the groups from the start and adds up planCount.
	 */
	private class RechargeAdapter extends BaseAdapter {
	    private ArrayList<RechargeGroup> groups;
	    private Context context;
	     
	    public RechargeAdapter(ArrayList<RechargeGroup> groups, Context context) {
	        super();
	        this.groups = groups;
	        this.context = context;
	    }
	    
	    public int getGroupType(int position)
	    {
	    	// position must be below getCount(); past the end getGroupIndex returns groups.size(),
	    	// and groups.get then throws.
	    	int groupIndex = getGroupIndex(position);
	    	RechargeGroup group = groups.get(groupIndex);
	    	return group.type;
	    }
	    
	    /**
	     * Subtracts each group's row count until the position falls inside one. With groups of 4
	     * and 3 rows, position 5: 5 - 0 < 4 fails, groupSum becomes 4, then 5 - 4 = 1 < 3, so the
	     * result is index 1.
	     */
	    public int getGroupIndex(int position) {
	        int groupSum = 0;
	        int groupIndex = 0;
	        for (RechargeGroup group : groups) {
	            int planCount = group.planCount();
	            if (position - groupSum < planCount) {
	                break;
	            }
	            groupSum += planCount;
	            ++groupIndex;
	        }
	        return groupIndex;
	    }
	     
	    /**
	     * True only for the last row of a group. With groups of 4 and 3 rows, positions 3 and 6
	     * are group ends; getView uses this to hide the divider under the last plan.
	     */
	    public boolean isGroupEnd(int position) {
	        int groupSum = 0;
	        for (RechargeGroup group : groups) {
	            groupSum += group.planCount();
	            if (position == groupSum - 1) {
	                return true;
	            }
	        }
	        return false;
	    }

	    @Override
	    public int getCount() {
	        int sum = 0;
	        if (groups != null)
	            for (RechargeGroup group : groups) {
	                sum += group.planCount();
	            }
	        return sum;
	    }

	    @Override
	    public Object getItem(int position) {
	        // Out-of-range positions give null rather than throwing.
	        if (groups == null || position < 0 || position > getCount()) {
	            return null;
	        }
	        int groupSum = 0;
	        for (RechargeGroup group : groups) {
	            int planCount = group.planCount();
	            int indexWithinGroup = position - groupSum;
	            if (indexWithinGroup < planCount) {
	                return group.getEntry(indexWithinGroup);
	            }
	            groupSum += planCount;
	        }
	        return null;
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	     
	    @Override
	    public int getViewTypeCount() {
	        // Two row kinds: 0 for a group header and 1 for a plan, matching getItemViewType.
	        return 2;
	    }

	    @Override
	    public int getItemViewType(int position) {
	        if (groups == null || position < 0 || position > getCount()) {
	            return 1;
	        }
	        // A position is a header only when it sits exactly at a group's first row, where
	        // indexWithinGroup is 0; every other row, including anything past the last group,
	        // counts as a plan.
	        int groupSum = 0;
	        for (RechargeGroup group : groups) {
	            int planCount = group.planCount();
	            int indexWithinGroup = position - groupSum;
	            if (indexWithinGroup == 0) {
	                return 0;
	            }
	            groupSum += planCount;
	        }
	        return 1;
	    }

	    @Override
	    public boolean isEnabled(int position) {
	        // Headers are not clickable, so the click listener only ever receives plan rows and
	        // its RechargePlan cast holds.
	        return getItemViewType(position) != 0;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // A new view is inflated for each call and convertView is not reused. Group type 2
	        // selects the discount layouts for both headers and plans.
	        View view = null;
	        switch (getItemViewType(position)) {
	        case 0: // header view
	        	int type = getGroupType(position);
	        	if (type == 2)
	        		view = LayoutInflater.from(context).inflate(R.layout.vpnrecharge_discount_listheader, null);
	        	else
	        		view = LayoutInflater.from(context).inflate(R.layout.vpnrecharge_listheader, null);
            	TextView groupNameText = (TextView) view.findViewById(R.id.vpnrecharge_list_groupname);
                String groupName = (String) getItem(position);
                groupNameText.setText(groupName);
                break;

	        case 1: // general plan view
	        	int groupType = getGroupType(position);
	        	if (groupType == 2)
	        		view = LayoutInflater.from(context).inflate(R.layout.vpnrecharge_discount_listitem, null);
	        	else
	        		view = LayoutInflater.from(context).inflate(R.layout.vpnrecharge_listitem, null);
                TextView nameText = (TextView) view.findViewById(R.id.vpnrecharge_name);
                TextView priceText = (TextView) view.findViewById(R.id.vpnrecharge_price);
                TextView adjustedPriceText = (TextView) view.findViewById(R.id.vpnrecharge_adjustedprice);
                TextView priceHintText = (TextView) view.findViewById(R.id.vpnrecharge_price_hint);
                TextView adjustedPriceHintText = (TextView) view.findViewById(R.id.vpnrecharge_adjustedprice_hint);
                ImageView adjustedPriceImg = (ImageView) view.findViewById(R.id.vpnrecharge_adjustedprice_img);
                View divider = view.findViewById(R.id.vpnrecharge_listitem_divider);
                if (isGroupEnd(position)) {
                	divider.setVisibility(View.GONE);	
                }
                RechargePlan plan = (RechargePlan) getItem(position);
                nameText.setText(plan.name);
                priceText.setText(plan.price + "元");
                // adjust == 1 strikes through the original price and shows the adjusted price in
                // red. Any other value, including the 0 that discount plans keep, hides the
                // adjusted price, its image and both hint texts.
                if (plan.adjust == 1) {
                	priceText.getPaint().setFlags(priceText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    adjustedPriceText.setVisibility(View.VISIBLE);
                    adjustedPriceText.setTextColor(getResources().getColor(R.color.red));
                    adjustedPriceText.setText(plan.adjustedPrice + "元");
                } else {
                	adjustedPriceText.setVisibility(View.GONE);
                	adjustedPriceImg.setVisibility(View.GONE);
                	priceHintText.setVisibility(View.GONE);
                	adjustedPriceHintText.setVisibility(View.GONE);
                }
                break;

	        default:
	        	break;
	        }
	        return view;
	    }
	}
	
	/**
	 * Static fields shared across instances: loadingDialog is shown when the page becomes visible,
	 * and isVisibleToUser mirrors the latest visibility hint for updateRechargeBadge.
	 */
	public static Dialog loadingDialog = null;
	public static RechargeFragment instance = null;
	public static boolean isVisibleToUser = false;
	/**
	 * Set from outside through setForceRefresh, and used once: the next time the page becomes
	 * visible it clears the flag and reloads the list.
	 */
	private static boolean forceRefresh = false;
	private ListView listView;
	private TextView errorHint;
	private BadgeRadioButton rechargeTab;
	/**
	 * Handler codes for list data and list failure. The switch also uses the literal codes 1 to 9,
	 * 16 and 18 to 20 for pay flows, so these two values must stay clear of those.
	 */
	private final int msgRechargeList = 17;
	private final int msgLoadFailed = 34;
	private LinearLayout listLayout;
	/**
	 * True while a list request is pending and cleared by the first handler message of any kind.
	 * Only the retry click and the forced refresh check it before sending.
	 */
	private boolean loading = false;

	/**
	 * Builds one RechargeGroup per array element. A JSONException anywhere outside the inner
	 * settings block stops parsing, and the groups finished so far are returned, so an empty
	 * result also covers a failure at the first group.
	 */
	private ArrayList<RechargeGroup> parseGroups(JSONArray array) {
	    ArrayList<RechargeGroup> groups = new ArrayList<RechargeGroup>();
	    try {
	    	for (int index = 0; index < array.length(); index++)
    	    {
		        JSONObject obj = array.getJSONObject(index);
		        List<RechargePlan> plans = new ArrayList<RechargePlan>();
		        // Every group overwrites these ServiceClient statics, so the last parsed group's
		        // values win. A group without this key stops the whole parse.
		        ServiceClient.rechargeHintIdAndDisplay = obj.getString("rechargehintidanddisplay");
		        // Each setting is read in order; a missing key skips that setting and all later
		        // ones in this block, earlier assignments stay, and parsing goes on.
		        try{
		        	ServiceClient.aliPayStatus = obj.getString("supportalipay");
		        	ServiceClient.wxPayStatus = obj.getString("supportweixinpay");
		        	ServiceClient.paypalStatus = obj.getString("supportpaypal");
		        	ServiceClient.unionPayStatus = obj.getString("supportunionpay");
		        	ServiceClient.yohntlPayStatus = obj.getString("supportyohntlpay");
		        	ServiceClient.shoppingPayStatus = obj.getString("supportshoppingpay");
		        	ServiceClient.jdPayStatus = obj.getString("supportjdpay");
		        	ServiceClient.qqPayStatus = obj.getString("supportqqpay");
		        	ServiceClient.otherPayStatus = obj.getString("supportotherpay");
		        	ServiceClient.unionPayUrl = obj.getString("unionpayurl");
		        	ServiceClient.unionPayTitle = obj.getString("unionpaytitle");
		        	ServiceClient.paymentSuccessMsg = obj.getString("paysuccesstext");
		        	ServiceClient.payFailedText = obj.getString("payfailedtext");
		        	ServiceClient.noGpWeixinAppId = obj.getString("nogpweixinappid");
		        	ServiceClient.gpWeixinAppId = obj.getString("gpweixinappid");
		        	ServiceClient.paypalClientId = obj.getString("paypalclientid");
		        	ServiceClient.rechargeFailedMsg = obj.getString("nopaymethodalert");
		        	ServiceClient.otherPayUrl = obj.getString("otherpayurl");
		        } catch (JSONException e) {
		        	
        	    }
		        // 0 reads time plans, 1 reads traffic plans, and 2 reads discount plans. Any other
		        // type keeps plans with only default field values.
		        int groupType = obj.getInt("plantypeindex"); // plan type
		        String groupName = obj.getString("plangroupname");
		        JSONArray planArray = obj.getJSONArray("planarray");
		        // A type-2 group must carry plantype_discounttype; getInt throws when it is
		        // missing, and that ends parsing.
		        if (groupType == 2){
		        	int discountType = obj.getInt("plantype_discounttype"); // discount type
		        }
		        
		        RechargeGroup group = new RechargeGroup(groupName);
		        group.type = groupType;
		        for (int i = 0; i < planArray.length(); i++)
		        {
		        	JSONObject planObj = planArray.getJSONObject(i);
		        	RechargePlan rechargePlan = new RechargePlan();
		        	if (groupType == 0)
		        	{
		        		rechargePlan.id = planObj.getInt("id");
		        		rechargePlan.name = planObj.getString("name");
		        		rechargePlan.price = planObj.getString("price");
		        		rechargePlan.adjustedPrice = planObj.getString("adjustedprice");
		        		rechargePlan.time = planObj.getInt("time");
		        		rechargePlan.adjust = planObj.getInt("adjust");
		        		rechargePlan.planType = planObj.getInt("plantype");
		        		rechargePlan.groupName = planObj.getString("plangroupname");
		        		rechargePlan.payShowName = planObj.getString("payshowname");
		        	} else if (groupType == 1)
		        	{
		        		rechargePlan.id = planObj.getInt("id");
		        		rechargePlan.name = planObj.getString("name");
		        		rechargePlan.price = planObj.getString("price");
		        		rechargePlan.adjustedPrice = planObj.getString("adjustedprice");
		        		rechargePlan.traffic = planObj.getInt("traffic");
		        		rechargePlan.adjust = planObj.getInt("adjust");
		        		rechargePlan.planType = planObj.getInt("plantype");
		        		rechargePlan.groupName = planObj.getString("plangroupname");
		        		rechargePlan.payShowName = planObj.getString("payshowname");
		        	} else if (groupType == 2)
		        	{
		        		// Discount plans carry their own plantype: 0 reads time and 1 reads
		        		// traffic. They have no adjust or adjustedprice keys.
		        		int type = planObj.getInt("plantype");
		        		rechargePlan.id = planObj.getInt("id");
		        		rechargePlan.name = planObj.getString("name");
		        		rechargePlan.price = planObj.getString("price");
		        		if (type == 0)
		        			rechargePlan.time = planObj.getInt("time");
		        		else if (type == 1)
		        			rechargePlan.traffic = planObj.getInt("traffic");
		        		rechargePlan.planType = type;
		        		rechargePlan.groupName = planObj.getString("plangroupname");
		        		rechargePlan.payShowName = planObj.getString("payshowname");
		        	}
		        	plans.add(rechargePlan);
		        }
		        
		        group.plans = plans;
		        groups.add(group);
    	    }
	    } catch (JSONException e) {
	    }
    	
	    return groups;
	}
	
	private void showPayHint()
	{
        // The dialog receives the handler, so a method picked there can reach the pay cases of the
        // switch.
        DialogFactory dialogFactory = new DialogFactory();
        dialogFactory.createChoosePayMethodDialog( getActivity(), handler);
	}
	
	/**
	 * Handles both the replies to the list request and the pay-flow codes posted by the click
	 * listener, the pay dialog and the pay channels given this handler.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Cleared before the isAdded check, so a reply that arrives after the view is gone
			// still allows a later request.
			loading = false;
			// A reply that arrives after the page was left has no screen to show on.
			if (!isAdded())
				return;
			// Read before the switch because cases 8, 9 and 18 to 20 refuse payment until the
			// account is registered.
			SharedPreferences config = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
			boolean registered = config.getBoolean("user_registered", false);
			switch (msg.what) {
			case msgLoadFailed:
				errorHint.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
				listLayout.setVisibility(View.INVISIBLE);
				errorHint.setText(R.string.vpn_rechargelist_failed);
				if (ServiceClient.isNetworkConnected(getActivity()) == false)
					errorHint.setText(R.string.vpn_check_network);
				showErrorIcon(true);
				break;

			case msgRechargeList:
				listView.setVisibility(View.VISIBLE);
				listLayout.setVisibility(View.VISIBLE);
				errorHint.setVisibility(View.GONE);
				// msg.obj must be the JSONArray of groups. An empty parse result falls to the same
				// error display as a load failure.
				JSONArray array = (JSONArray) msg.obj;
				ArrayList<RechargeGroup> groups = parseGroups(array);
				if (groups.size() > 0) {
					final RechargeAdapter adapter = new RechargeAdapter(groups, getActivity());
					listView.setAdapter(adapter);
					// Called after parsing, which sets ServiceClient.rechargeHintIdAndDisplay, the
					// value the badge check splits.
					updateRechargeBadge();
			        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		                @Override
		                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		                	// Header rows are disabled, so position always names a plan here.
		                	RechargePlan plan = (RechargePlan) adapter.getItem(position);
		                    int planType = plan.planType;
		                    // The pay channels and the extras of cases 7, 8, 18, 19 and 20 read
		                    // these fields under the same names.
		                    order.planType = planType;
		                    order.id = plan.id;
		                    order.name = plan.name + ":" + plan.payShowName;
		                    order.price = plan.price;
		                    order.adjustedPrice = plan.adjustedPrice;
		                    order.adjust = plan.adjust;
		                    // with no other pay method enabled, go straight to Alipay or show the alert
		                    if("0".equals(ServiceClient.paypalStatus)&&
		    		        		"0".equals(ServiceClient.wxPayStatus)&&
		    		        		"0".equals(ServiceClient.unionPayStatus)&&
		    		        		"0".equals(ServiceClient.yohntlPayStatus)&&
		    		        		"0".equals(ServiceClient.shoppingPayStatus)&&
		    		        		"0".equals(ServiceClient.jdPayStatus)&&
		    		        		"0".equals(ServiceClient.qqPayStatus)&&
		    		        		"0".equals(ServiceClient.otherPayStatus))
		    		        {
		                    	// This branch runs only when every listed status is exactly "0". A
		                    	// status left null by a missing key is not "0", so in that case
		                    	// the dialog is shown instead.
		                    	if("1".equals(ServiceClient.aliPayStatus))
		                    	{
		                    		Message msg = obtainMessage();
		                    		msg.what = 4;
		                    		sendMessage(msg);
		                    	}
		                    	else {
		                    		Message msg = obtainMessage();
		                    		msg.what = 16;
		                    		sendMessage(msg);
								}
		    		        }
		                    else showPayHint();
		                }
		            });
				} else {
					errorHint.setVisibility(View.VISIBLE);
					listView.setVisibility(View.INVISIBLE);
					listLayout.setVisibility(View.INVISIBLE);
					errorHint.setText(R.string.vpn_rechargelist_failed);
					if (ServiceClient.isNetworkConnected(getActivity()) == false)
						errorHint.setText(R.string.vpn_check_network);
					showErrorIcon(true);
				}
				break;
			// A non-null message string is shown in a dialog given the handler and code 3, the
			// code that case 3 handles by reloading. A null message shows the server's pay-failed
			// text as a toast.
			case 1:
				if (isAdded()) {
					String message = (String) msg.obj;
					if (message != null)
						DialogFactory.createHandlerMessageDialog(getActivity(), getActivity().getResources()
								.getString(R.string.vpn_hint), message,
								handler, 3);
					else
						Toast.makeText(getActivity(),
								ServiceClient.payFailedText,
								Toast.LENGTH_SHORT)
								.show();
				}
				break;
			// After a successful payment the list is fetched again.
			case 2:
				Toast.makeText(getActivity(),
						ServiceClient.paymentSuccessMsg, Toast.LENGTH_SHORT)
						.show();
				if (isAdded())
					loadRechargeList();
				break;
			case 3:
				if (isAdded())
					loadRechargeList();
				break;

			// Cases 4 and 5 call clickConnectAction before dispatching the order; case 6 gives the
			// PayPal channel the fragment itself.
			case 4:
				clickConnectAction();
				new PayDispatcher(new AlipayChannel(getActivity())).dispatch(order, handler);
				break;
			case 5:
				clickConnectAction();
                new PayDispatcher(new WxPayHandler(getActivity())).dispatch(order, handler);
				break;
				
			case 6:
				new PayDispatcher(new PayPalChannel(RechargeFragment.this)).dispatch(order, handler);
				break;
				
			// Opens the UnionPay screen with the order price and the discount text.
			case 7:
				Intent intent = new Intent(getActivity(),UnionPayActivity.class);
				intent.putExtra("price", order.price);
				String unionPayDiscount = ServiceClient.unionPayTitle;
				// unionPayTitle is expected as "<prefix>,<discount>", and only the text after the first
				// comma is sent. For example, "a,b,c" sends "b,c". With no comma, indexOf gives
				// -1, so the whole string is sent.
				unionPayDiscount = unionPayDiscount.substring(unionPayDiscount.indexOf(",") + 1);
				intent.putExtra("discount", unionPayDiscount);// 获取优惠信息
				startActivity(intent);
				break;
			
			// Needs a registered account and an installed package named com.tencent.mm.
			// clickConnectAction runs before the network check, so it runs even when the network
			// is down.
			case 8:
				if(registered == false) {
					DialogFactory.createCustomDialog(getActivity(),
							R.string.vpn_hint, R.string.vpn_register_first);
				} else {
					// The local intent from case 7 is reused here; the switch cases share one
					// scope.
					boolean packageInstalled = ServiceClient.hasInstalledPackage(getActivity(), "com.tencent.mm");
					if (!packageInstalled) 
						DialogFactory.createHtmlTitleDialog(getActivity(),R.string.vpn_hint, "请先安装微信");	
				   else {
					   clickConnectAction();
					if (ServiceClient.isNetworkConnected(getActivity())){
						intent = new Intent(getActivity(),YohntlPayActivity.class);
						intent.putExtra("plantpe", order.planType);
						intent.putExtra("id", order.id);
						intent.putExtra("name", order.name);
						intent.putExtra("price", order.price);
						intent.putExtra("adjust", order.adjust);
						intent.putExtra("adjustedprice", order.adjustedPrice);
						startActivity(intent);
					} else DialogFactory.createCustomDialog(getActivity(),
								R.string.vpn_hint, R.string.vpn_check_network);
				}
			}
				break;
				
			// Needs a registered account and a connection; clickConnectAction runs before the
			// network check.
			case 9:
				if(registered == false) {
					DialogFactory.createCustomDialog(getActivity(),R.string.vpn_hint, R.string.vpn_register_first);
				} else {
					clickConnectAction();
					if (ServiceClient.isNetworkConnected(getActivity())){
						new PayDispatcher(new WeChatChannel(getActivity())).dispatch(order, handler);
					} else DialogFactory.createCustomDialog(getActivity(),R.string.vpn_hint, R.string.vpn_check_network);
				}
				break;
				
			// Shown when a plan is tapped and no pay method is enabled, not even Alipay.
			case 16:
				DialogFactory.createHtmlTitleDialog(getActivity(),
						R.string.vpn_hint, ServiceClient.rechargeFailedMsg);
				break;
				
			// Here the network check comes first, so clickConnectAction runs only when the JD
			// screen is about to open.
			case 18:
				if(registered == false) {
					DialogFactory.createCustomDialog(getActivity(),R.string.vpn_hint,R.string.vpn_register_first);
				} else {
					if (ServiceClient.isNetworkConnected(getActivity())){
						clickConnectAction();
						intent = new Intent(getActivity(), JDPayActivity.class);
						intent.putExtra("plantpe", order.planType);
						intent.putExtra("id", order.id);
						intent.putExtra("name", order.name);
						intent.putExtra("price", order.price);
						intent.putExtra("adjust", order.adjust);
						intent.putExtra("adjustedprice", order.adjustedPrice);
						startActivity(intent);
					} else DialogFactory.createCustomDialog(getActivity(),R.string.vpn_hint, R.string.vpn_check_network);
				}
				break;
			// Same as case 8, but the package it needs is com.tencent.mobileqq and it opens
			// QQPayActivity.
			case 19:
				if(registered == false) {
					DialogFactory.createCustomDialog(getActivity(),R.string.vpn_hint, R.string.vpn_register_first);
				} else {
					boolean packageInstalled = ServiceClient.hasInstalledPackage(getActivity(), "com.tencent.mobileqq");
					if (!packageInstalled) 
						DialogFactory.createHtmlTitleDialog(getActivity(),R.string.vpn_hint, "请先安装QQ");	
				   else {
					   clickConnectAction();
					if (ServiceClient.isNetworkConnected(getActivity())){
						intent = new Intent(getActivity(),QQPayActivity.class);
						intent.putExtra("plantpe", order.planType);
						intent.putExtra("id", order.id);
						intent.putExtra("name", order.name);
						intent.putExtra("price", order.price);
						intent.putExtra("adjust", order.adjust);
						intent.putExtra("adjustedprice", order.adjustedPrice);
						startActivity(intent);
					} else DialogFactory.createCustomDialog(getActivity(),
								R.string.vpn_hint, R.string.vpn_check_network);
				}
			}
				break;
			// Same order as case 18: the network check first, then clickConnectAction, then
			// OtherPayActivity.
			case 20:
				if(registered == false) {
					DialogFactory.createCustomDialog(getActivity(),R.string.vpn_hint, R.string.vpn_register_first);
				} else {
					if (ServiceClient.isNetworkConnected(getActivity())){
							clickConnectAction();
							intent = new Intent(getActivity(),OtherPayActivity.class);
							intent.putExtra("plantpe", order.planType);
							intent.putExtra("id", order.id);
							intent.putExtra("name", order.name);
							intent.putExtra("price", order.price);
							intent.putExtra("adjust", order.adjust);
							intent.putExtra("adjustedprice", order.adjustedPrice);
							startActivity(intent);
					} else DialogFactory.createCustomDialog(getActivity(),R.string.vpn_hint, R.string.vpn_check_network);
				}
				break;
			}
		}
	};

	/**
	 * One order shared by every pay path. Each tap overwrites it, so a code that arrives later
	 * pays for the last tapped plan.
	 */
	private cn.jiguang.gp.pay.model.PayOrder order = new cn.jiguang.gp.pay.model.PayOrder();
	


	public static void setForceRefresh(boolean value) {
		forceRefresh = value;
	}
	
	/**
	 * The badge shows only when the server's hint id is greater than the stored one, the page is
	 * hidden, and the flag is "1". For example, "5,1" against a stored "3" while hidden shows it.
	 * rechargeHintIdAndDisplay must hold two comma-separated parts with an integer id, or split and
	 * parseInt throw.
	 */
	private void updateRechargeBadge() {
	
		
		// Skipped when the fragment is detached, because getActivity() is needed for the
		// preferences and the tab.
		if (isAdded()) {
			// format: "<hint id>,<show flag>"
			String result = ServiceClient.rechargeHintIdAndDisplay;
			String[] hintParts = result.split(",");
			
			String hintId = hintParts[0];
			String showFlag = hintParts[1];
			SharedPreferences config = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
			String storedHintId=config.getString("rechargehintid", "0");
			
			int newHintId = Integer.parseInt(hintId);
			int seenHintId = Integer.parseInt(storedHintId);
			
			if(newHintId>seenHintId&&!isVisibleToUser&&"1".equals(showFlag))
			{
				// The found tab is kept so hideRechargeBadge can hide it later. Until this line
				// runs, rechargeTab stays null and hideRechargeBadge does nothing.
				rechargeTab = (BadgeRadioButton) getActivity().findViewById(R.id.maintab_recharge);
				rechargeTab.setBadgeCount(0);
				rechargeTab.setBadgeVisible(true);
				
			}

		}
	}

	/**
	 * Puts a refresh icon above the error text, or removes it.
	 */
	private void showErrorIcon(boolean show) {
		if (isAdded()) {
			if (show) {
				Drawable refreshIcon = getResources().getDrawable(R.drawable.update);
				int size = (int)getResources().getDimension(R.dimen.vpn_update_icon);
				// setCompoundDrawables draws with the bounds already set on the drawable, so the
				// bounds must be set before the call.
				refreshIcon.setBounds(0, 0, size, size);
				errorHint.setCompoundDrawables(null, refreshIcon, null, null);
			} else
				errorHint.setCompoundDrawables(null, null, null, null);
		}
	}

	private void hideRechargeBadge() {
		if (rechargeTab != null)
			rechargeTab.setBadgeVisible(false);
	}

	private boolean isForceRefresh() {
		return forceRefresh;
	}

	/**
	 * loading becomes true only when a request is actually sent. When offline, the error text and
	 * icon are shown, and a tap on them retries.
	 */
	private void loadRechargeList() {
		if (ServiceClient.isNetworkConnected(getActivity())) {
			errorHint.setText(null);
			showErrorIcon(false);
			new ServerApi(getActivity())
					.requestRechargeList(handler);
			loading = true;
		} else {
			errorHint.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
			listLayout.setVisibility(View.INVISIBLE);
			errorHint.setText(R.string.vpn_check_network);
			showErrorIcon(true);
		}
	}

	/**
	 * While the VPN is connected and a ConnectFragment instance is live, this simulates a tap on
	 * that fragment's action view, so its own click handling runs before payment starts.
	 */
	private void clickConnectAction() {
		if (ServiceClient.isVpnConnected() && ConnectFragment.activeInstance != null) {
			View connectView = ConnectFragment.activeInstance.getView();
			TextView textView = (TextView) connectView.findViewById(R.id.connect_action_textview);
			textView.performClick();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the only one handled here. PayPalService is stopped after any result
		// for it.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				PaymentConfirmation confirm = data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
				if (confirm != null) {
					// If the payment JSON cannot be read, bnCode stays null and verification still
					// runs.
					String bnCode = null;
					try {
						JSONObject jsonPayment = confirm.getPayment().toJSONObject();
						bnCode = (String) jsonPayment.get("bn_code");
					} catch (JSONException e) {
					}
					// The verification result is posted to the handler.
					new PayPalChannel(this).verifyPayment(confirm.toJSONObject(), handler, bnCode);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getActivity(), ServiceClient.payFailedText, Toast.LENGTH_SHORT).show();
			} else if (resultCode == 2) {
				Toast.makeText(getActivity(), ServiceClient.payFailedText, Toast.LENGTH_SHORT).show();
			}
			getActivity().stopService(new Intent(getActivity(), PayPalService.class));
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.vpnaccrecharge, null);
		listView = (ListView) view.findViewById(R.id.vpnrecharge_listview);
		errorHint = (TextView) view.findViewById(R.id.vpnrecharge_error_hint);
		listLayout = (LinearLayout) view.findViewById(R.id.vpnrecharge_layout);
		
		// The layout must give errorHint a top drawable (index 1), or ds[1] is null. Its bounds
		// are resized to the same dimension that showErrorIcon uses.
		Drawable[] ds = errorHint.getCompoundDrawables();
		int size = (int)getResources().getDimension(R.dimen.vpn_update_icon);
		ds[1].setBounds(0, 0, size, size);
		errorHint.setCompoundDrawables(null, ds[1], null, null);
		errorHint.setCompoundDrawablePadding(40);
		// Same steps as loadRechargeList, performed on the first view creation.
		if (ServiceClient.isNetworkConnected(getActivity())) {
			errorHint.setText(null);
			showErrorIcon(false);
			new ServerApi(getActivity())
					.requestRechargeList(handler);
			loading = true;
		} else {
			errorHint.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
			listLayout.setVisibility(View.INVISIBLE);
			errorHint.setText(R.string.vpn_check_network);
			showErrorIcon(true);
		}
		// Tapping the error text retries the load unless a request is already pending. When
		// offline it shows the network dialog instead.
		errorHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!loading && ServiceClient.isNetworkConnected(getActivity())) {
					loading = true;
					errorHint.setText(null);
					showErrorIcon(false);
					new ServerApi(getActivity()).requestRechargeList(handler);
				}
				if (!ServiceClient.isNetworkConnected(getActivity()))
					DialogFactory.createCustomDialog(getActivity(),
						R.string.vpn_hint, R.string.vpn_check_network);
			}
		});
		// The static instance points at the most recently created view's fragment.
		instance = this;
		return view;
	}

	/**
	 * Saving the current hint id marks the hint as seen, so updateRechargeBadge stays quiet until
	 * the server id grows; "5,1" saves "5". This reads rechargeHintIdAndDisplay, so a list must have
	 * been parsed first.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// Kept in the static field so updateRechargeBadge shows no badge while the page is
			// visible.
			RechargeFragment.isVisibleToUser = true;
			if(loadingDialog != null){
				loadingDialog.show();
			}
			
			SharedPreferences config = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
			// The hint id before the first comma is saved as seen.
			String readId = ServiceClient.rechargeHintIdAndDisplay.split(",")[0];
			SharedPreferences.Editor editor = config.edit();
			editor.putString("rechargehintid", readId);
			editor.commit();
			hideRechargeBadge();
			// A forced refresh is used once: the flag is cleared even when loading or being
			// offline stops the request.
			if (isForceRefresh()) {
				setForceRefresh(false);
				if (!loading && ServiceClient.isNetworkConnected(getActivity())) {
					loading = true;
					errorHint.setText(null);
					showErrorIcon(false);
					new ServerApi(getActivity()).requestRechargeList(handler);
				}
			}
		} else {
			RechargeFragment.isVisibleToUser = false;
		}
	}
	
}
