package cn.jiguang.gp.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/** Google search: what the user types, or one of today's hot keywords (extra googletodayhot, a comma list). */
public class GoogleSearchActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText input = new EditText(this);
		input.setSingleLine(true);
		input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				search(v.getText().toString());
				return true;
			}
		});
		ListView hot = new ListView(this);
		String keywords = getIntent().getStringExtra("googletodayhot");
		final String[] words = keywords == null || keywords.isEmpty() ? new String[0] : keywords.split(",");
		hot.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, words));
		hot.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				search(words[position]);
			}
		});
		layout.addView(input);
		layout.addView(hot);
		setContentView(layout);
	}

	void search(String query) {
		if (query.trim().isEmpty()) {
			return;
		}
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=" + Uri.encode(query.trim()))));
		finish();
	}
}
