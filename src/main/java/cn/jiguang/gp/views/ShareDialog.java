package cn.jiguang.gp.views;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiguang.gp.R;

/** Offers the share link: to share it through another app, or to copy it. */
public class ShareDialog extends Dialog {
	public ShareDialog(final Context context, final String url) {
		super(context, R.style.Dialog);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(0xffffffff);
		layout.setPadding(32, 32, 32, 32);
		TextView link = new TextView(context);
		link.setText(url);
		Button share = new Button(context);
		share.setText(R.string.share);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
				context.startActivity(Intent.createChooser(send, context.getString(R.string.share)));
				dismiss();
			}
		});
		Button copy = new Button(context);
		copy.setText(R.string.copy);
		copy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setPrimaryClip(ClipData.newPlainText("share", url));
				Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show();
				dismiss();
			}
		});
		layout.addView(link);
		layout.addView(share);
		layout.addView(copy);
		setContentView(layout);
	}
}
