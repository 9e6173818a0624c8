/*
 * Payment-method screen for a chosen plan. Plan details arrive as intent extras in onCreate, are
 * kept in fields and shown as a name and a price. They are forwarded under the same keys when the
 * alipay row is tapped.
 */
package cn.jiguang.gp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jiguang.gp.R;

public class VpnAccRechargeMethodActivity extends VpnActivity implements
		OnClickListener {
	/**
	 * These fields carry the incoming extras from onCreate to onClick, so onCreate must have run
	 * before any click.
	 */
	private int planType;
	private int id;
	private String name;
	private String price;
	private String adjustedprice;
	private int adjust;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rechargemethod_alipay:
			// Extras are copied under the same names they were received with, so the started
			// activity sees the same plan data.
			Intent intent = new Intent(this, com.alipay.sdk.g.a_2.class);
			intent.putExtra("plantype", this.planType);
			intent.putExtra("id", this.id);
			intent.putExtra("name", this.name);
			intent.putExtra("price", this.price);
			intent.putExtra("adjustedprice", this.adjustedprice);
			intent.putExtra("adjust",this.adjust);
			this.startActivity(intent);
			break;
		case R.id.rechargemethod_card:
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnrechargemethod);
		this.initToolbar();

		TextView title = (TextView) findViewById(R.id.actionbar_title);
		title.setText(R.string.vpn_recharge);
		ImageButton back = (ImageButton) findViewById(R.id.actionbar_back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		Intent intent = this.getIntent();
		// Missing int extras default to 0 and missing string extras to null.
		this.planType = intent.getIntExtra("plantype", 0);
		this.id = intent.getIntExtra("id", 0);
		this.name = intent.getStringExtra("name");
		this.price = intent.getStringExtra("price");
		this.adjustedprice = intent.getStringExtra("adjustedprice");
		this.adjust = intent.getIntExtra("adjust",0);
		
		TextView planname=(TextView)this.findViewById(R.id.rechargemethod_planname);
		TextView planprice=(TextView)this.findViewById(R.id.rechargemethod_price);
		planname.setText(this.name);
		// adjust chooses the displayed price: 1 shows adjustedprice and 0 shows price, each
		// followed by "元". Example: adjust 1 with adjustedprice "18" shows "18元"; any other adjust
		// value leaves the layout's price text.
		if(this.adjust==1){
			planprice.setText(this.adjustedprice+"元");
		} else if(this.adjust==0) {
			planprice.setText(this.price+"元");
		}
		LinearLayout weixin = (LinearLayout) this.findViewById(R.id.rechargemethod_weixin);
		LinearLayout alipay = (LinearLayout) this.findViewById(R.id.rechargemethod_alipay);
		LinearLayout card = (LinearLayout) this.findViewById(R.id.rechargemethod_card);
		weixin.setOnClickListener(this);
		alipay.setOnClickListener(this);
		card.setOnClickListener(this);
		
	}

	/**
	 * Back pops the top fragment back-stack entry when one exists, and only otherwise leaves the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		android.app.FragmentManager fm = this.getFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else {
			super.onBackPressed();
		}
	}
}
