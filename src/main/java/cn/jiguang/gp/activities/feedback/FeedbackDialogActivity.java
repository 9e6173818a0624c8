/*
 * Shows the messages of one feedback case, whose id comes from the caseid extra. onCreate requests
 * the case detail with code 1, and loadHandler rebuilds feedbackItems from the reply and sets a
 * new adapter. The delete button requests deletion with code 2, and that reply closes the screen.
 * The add button opens FeedbackActivity for a result. A returned message is appended locally as
 * the user's own, without fetching the case again.
 */
package cn.jiguang.gp.activities.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.activities.VpnActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackDialogActivity extends VpnActivity {

    private ListView dialogListView = null;
    /**
     * The adapter is given this same list, so appending to it and calling notifyDataSetChanged
     * shows new entries.
     */
    private ArrayList<FeedbackItem> feedbackItems = new ArrayList<FeedbackItem>();
    private FeedbackDialogAdapter dialogAdapter;
    Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Cleared before refilling so that a repeated load does not duplicate entries.
                    feedbackItems.clear();
                    JSONArray itemArray = ((JSONObject) msg.obj).optJSONArray("feedbackdetail");
                    // An answer without the array shows no entries.
                    for (int i = 0; itemArray != null && i < itemArray.length(); i++) {
                        FeedbackItem item = new FeedbackItem();
                        try {
                            JSONObject jsonObject = (JSONObject) itemArray.get(i);
                            // Missing fields read as 0 or an empty string through the opt getters.
                            // A missing owner therefore becomes 0 and is shown as the user's
                            // message.
                            item.setOwner(jsonObject.optInt("owner"));
                            item.setContent(jsonObject.optString("content"));
                            item.setCaseId(jsonObject.optInt("caseid"));
                            item.setTime(jsonObject.optString("createtime"));
                            feedbackItems.add(item);
                        } catch (JSONException e) {
                        }
                    }
                    // A new adapter is built on every load reply.
                    dialogAdapter = new FeedbackDialogAdapter(feedbackItems, FeedbackDialogActivity.this);
                    dialogListView.setAdapter(dialogAdapter);
                }
                break;
                case 2: {
                    // The delete reply closes the screen.
                    FeedbackDialogActivity.this.finish();
                }
                break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // data is null when FeedbackActivity closes without a submit reply, because only
                // its handler sets a result.
                if (data != null) {
                    FeedbackItem item = new FeedbackItem();
                    item.setTime(data.getStringExtra("createtime"));
                    item.setOwner(0);
                    item.setContent(data.getStringExtra("message"));

                    if (feedbackItems != null) {
                        feedbackItems.add(item);
                    }
                    // The adapter is null until the detail reply arrives. If that reply comes
                    // after this append, case 1 clears the list and the appended item is lost.
                    if (dialogAdapter != null) {
                        dialogAdapter.notifyDataSetChanged();
                    }
                }
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.maintab_feedback_dialog);
        initToolbar();

        dialogListView = (ListView) findViewById(R.id.feedback_dialog);
        Intent inIntent = getIntent();
        // 0 when the extra is absent.
        final int caseId = inIntent.getIntExtra("caseid", 0);
        new FeedbackManager(this).fetchFeedbackDetail(caseId, loadHandler, 1);

        ImageButton left = (ImageButton) findViewById(R.id.actionbar_back);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedbackDialogActivity.this.onBackPressed();
            }
        });

        TextView title = (TextView) findViewById(R.id.actionbar_title);
        title.setText(R.string.vpn_feedback_title);

        ImageView delete = (ImageView) findViewById(R.id.actionbar_right_img);
        delete.setVisibility(View.VISIBLE);
        delete.setBackgroundResource(R.drawable.feedback_delete);
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new FeedbackManager(FeedbackDialogActivity.this).deleteFeedback(caseId, loadHandler, 2);
            }
        });

        ImageView add = (ImageView) findViewById(R.id.feedback_dialog_add);
        add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeedbackDialogActivity.this, FeedbackActivity.class);
                // Passing the case id makes FeedbackActivity add to this case instead of opening a
                // new one.
                intent.putExtra("caseid", caseId);
                startActivityForResult(intent, 1);
            }
        });
    }
}
