/*
 * Screen for writing one feedback message. On submit, empty text or no network each show a hint
 * dialog. Otherwise FeedbackManager either adds the text to the case passed in the caseid extra
 * (code 1) or opens a new case (code 2). resultHandler receives the reply. It turns the text and
 * the current time into the activity result and then closes the screen through onBackPressed,
 * which hides the keyboard.
 */
package cn.jiguang.gp.activities.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.activities.VpnActivity;
import cn.jiguang.gp.activities.VpnQuestion;
import cn.jiguang.gp.views.DialogFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FeedbackActivity extends VpnActivity {

    /**
     * Set when submit is clicked and read later by resultHandler to fill the result.
     */
    private String feedbackText = null;
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes 1 and 2 are the ones passed to the two submit calls below. Any other code
            // still closes the screen but sets no result, so the caller gets no data.
            switch (msg.what) {
                case 1:
                case 2: {
                    // The time is fixed to the Asia/Shanghai zone whatever the device's zone, in
                    // yyyy-MM-dd HH:mm:ss form.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                    String date = simpleDateFormat.format(new Date());
                    Intent intent = new Intent();
                    intent.putExtra("message", feedbackText);
                    intent.putExtra("createtime", date);
                    // Result code 1. FeedbackDialogActivity checks only the request code and that
                    // data is non-null, then reads the message and createtime extras.
                    FeedbackActivity.this.setResult(1, intent);
                    break;
                }
                default:
                    break;
            }
            // Runs for every reply, whether or not a result was set.
            FeedbackActivity.this.onBackPressed();
        }
    };

    @Override
    public void onBackPressed() {
        // Hides the soft keyboard before leaving so it does not stay open over the previous
        // screen. With no view focused there is no keyboard to hide.
        View view = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.maintab_share_feedback);
        initToolbar();

        final EditText editText = (EditText) findViewById(R.id.feedback_edittext);
        final TextView limitText = (TextView) findViewById(R.id.feedback_text_limit);
        Button submitButton = (Button) findViewById(R.id.feedback_submit_btn);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length against 100; for example, 12 characters give "12/100".
                // The counter does not itself stop longer input.
                limitText.setText(editText.getText().length() + "/100");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // 0, the default when the extra is absent, means no existing case, so submit opens a new
        // one.
        final int caseId = getIntent().getIntExtra("caseid", 0);

        /** 监听提交按钮 */
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedbackText = editText.getText().toString();
                // Only exactly empty text is rejected; text of spaces alone is still sent.
                if (feedbackText.equals("")) {
                    DialogFactory.createCustomDialog(FeedbackActivity.this, R.string.vpn_hint, R.string.vpn_feedback_alert);
                } else if (ServiceClient.isNetworkConnected(FeedbackActivity.this)) {
                    /** 发送请求 */
                    if (caseId != 0) {
                        // Adds the text to the existing case and replies with code 1.
                        new FeedbackManager(FeedbackActivity.this).submitFeedbackDetail(caseId, feedbackText, resultHandler, 1);
                    } else {
                        // Opens a new case and replies with code 2.
                        new FeedbackManager(FeedbackActivity.this).submitFeedback(feedbackText, resultHandler, 2);
                    }
                } else {
                    DialogFactory.createCustomDialog(FeedbackActivity.this, R.string.vpn_hint, R.string.vpn_check_network);
                }
            }
        });

        ImageButton left = (ImageButton) findViewById(R.id.actionbar_back);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedbackActivity.this.onBackPressed();
            }
        });

        TextView title = (TextView) findViewById(R.id.actionbar_title);
        title.setText(R.string.vpn_feedback_title);

        TextView question = (TextView) findViewById(R.id.feedback_question);
        question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(FeedbackActivity.this, VpnQuestion.class);
                FeedbackActivity.this.startActivity(it);
            }
        });
    }
}
