/*
 * Lists the stored feedback cases from FeedbackDao. The list is reloaded on each resume, so
 * returning from writing feedback or from a case shows current data. The "+" button opens
 * FeedbackActivity without a case id, which starts a new case. Tapping a row opens
 * FeedbackDialogActivity for that case's id.
 */
package cn.jiguang.gp.activities.feedback;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.activities.VpnActivity;
import cn.jiguang.gp.cache.FeedbackDao;
import cn.jiguang.gp.model.Feedback;

import java.util.ArrayList;

public class FeedbackListActivity extends VpnActivity {

    private ListView listView = null;
    private ArrayList<Feedback> summaries = null;
    private FeedbackListAdapter listAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maintab_feedback_list);
        initToolbar();

        ImageButton left = (ImageButton) findViewById(R.id.actionbar_back);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedbackListActivity.this.onBackPressed();
            }
        });

        TextView title = (TextView) findViewById(R.id.actionbar_title);
        title.setText(R.string.vpn_feedback_title);

        TextView add = (TextView) findViewById(R.id.actionbar_right_tv);
        add.setVisibility(View.VISIBLE);
        add.setText("+");
        add.setTextColor(Color.WHITE);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No caseid extra is passed, so FeedbackActivity reads 0 and opens a new case.
                Intent in = new Intent(FeedbackListActivity.this, FeedbackActivity.class);
                FeedbackListActivity.this.startActivity(in);
            }
        });

        listView = (ListView) findViewById(R.id.feedback_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The old list is emptied before a fresh one replaces it and a new adapter is set.
        if (summaries != null) {
            summaries.clear();
        }
        // Reloaded on every resume, not only in onCreate, so changes made on other screens appear.
        summaries = new FeedbackDao(this).loadAll();
        listAdapter = new FeedbackListAdapter(summaries, this);
        listView.setAdapter(listAdapter);
        // The listener reads the summaries field at click time, so it always indexes the list from
        // the latest load.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent in = new Intent(FeedbackListActivity.this, FeedbackDialogActivity.class);
                in.putExtra("caseid", summaries.get(position).getCaseId());
                FeedbackListActivity.this.startActivity(in);
            }
        });

    }
}
