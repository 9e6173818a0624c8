/*
 * Builds the about screen from the "account" preferences, the install channel and package info.
 * Stored flags decide whether the QQ and service-mail contact rows are shown. The share image is
 * handed to a loader when the device is online, or read from a cached file when offline. The
 * version label gets a "v" prefix only on channels containing "google", and the toolbar back
 * button goes through onBackPressed, which unwinds fragment back-stack entries before leaving the
 * activity.
 */
package cn.jiguang.gp.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.AccessConfigLoader;
import cn.jiguang.gp.access.ServiceClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VpnAbout extends VpnActivity implements android.view.View.OnClickListener{

	@Override
	public void onBackPressed() {
		android.app.FragmentManager fm = this.getFragmentManager();
		// When there are one or more fragment entries, back pops only the top one and the activity
		// stays open; only an empty stack falls through to the default finish.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else {
			super.onBackPressed();
		}
	}
	@Override
	public void onClick(View v) {
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnabout);
		this.initToolbar();
		ImageView share_img = findViewById(R.id.vpnabout_share_img);

		TextView verson = findViewById(R.id.vpn_cur_version);
		
		TextView qq = findViewById(R.id.vpnabout_qq);
		LinearLayout qq_layout = findViewById(R.id.vpnabout_qq_layout);
		View qq_device = findViewById(R.id.vpnabout_qq_divider);
	
		LinearLayout mail_layout = findViewById(R.id.vpnabout_mail_layout);
		View mail_divider = findViewById(R.id.vpnabout_mail_divider);
		
		boolean isGoogle = ServiceClient.getChannel(this).contains("google");
   
		String showqq = this.getSharedPreferences("account", MODE_PRIVATE).getString("showqq", "0");
		// Only the exact string "1" shows the QQ row; a missing key defaults to "0", so the row
		// and its divider are hidden.
		if ("1".equals(showqq)) {
			qq_layout.setVisibility(View.VISIBLE);
			qq_device.setVisibility(View.VISIBLE);
			qq.setText(this.getSharedPreferences("account", MODE_PRIVATE).getString("qq", ""));
		} else {
			qq_layout.setVisibility(View.GONE);
			qq_device.setVisibility(View.GONE);
		}
		String servicemail = this.getSharedPreferences("account", MODE_PRIVATE).getString("servicemail", "");
		// An unset key reads as "", which hides the mail row and its divider; any other value,
		// even whitespace, is shown as given.
		if ("".equals(servicemail)) {
			mail_layout.setVisibility(View.GONE);
			mail_divider.setVisibility(View.GONE);
		} else {
			TextView tv = findViewById(R.id.vpnabout_mail);
			tv.setText(servicemail);
		}

		if (ServiceClient.isNetworkConnected(this)) {
			// The new AccessConfigLoader receives the share image view and is not kept by this
			// activity.
			new AccessConfigLoader(this, share_img, false);
		} else {
			String path = this.getFilesDir().getPath() + "/";
			String fpath = path + "2Dpic.png";
			File file = new File(fpath);
			Bitmap bmp;
			try {
				// When offline, the image cached in the app's files directory is used if it
				// exists, otherwise the app icon; an IOException leaves the image as the layout
				// set it.
				if (file.exists()) {
					FileInputStream is = new FileInputStream(file);
					bmp = BitmapFactory.decodeStream(is);
					share_img.setImageBitmap(bmp);
					is.close();
				} else {
					share_img.setImageResource(R.drawable.icon);
				}
			} catch (IOException ioe) {
			}
		}
		
        PackageManager pm = this.getPackageManager();
        try {
			// The lookup uses ServiceClient.packageName rather than this context's package, and if
			// that name is not found the label keeps its layout text. Example: versionName "2.1"
			// shows as "v2.1" on a google channel and as "2.1" otherwise.
			PackageInfo pi = pm.getPackageInfo(ServiceClient.packageName, 0);
			if(isGoogle){
				verson.setText("v" + pi.versionName);
			} else {
				verson.setText(pi.versionName);
			}
		} catch (NameNotFoundException e) {
		}

		ImageButton back = (ImageButton) findViewById(R.id.actionbar_back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
				}
		});
		
		TextView title = (TextView) findViewById(R.id.actionbar_title);
		title.setText(R.string.vpn_about);
	}
}
