/*
 * Renders each FeedbackItem as a row showing its content and time. Owner 0 is drawn as the user's
 * message on white with the user icon. Any other owner is drawn as a service reply on the main
 * background color. The adapter reads the list it was given each time it renders, so appending to
 * that list shows up after notifyDataSetChanged.
 */
package cn.jiguang.gp.activities.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jiguang.gp.R;

import java.util.ArrayList;

public class FeedbackDialogAdapter extends BaseAdapter {

    private ArrayList<FeedbackItem> items = null;
    private Context c = null;

    public FeedbackDialogAdapter(ArrayList<FeedbackItem> items, Context c) {
        this.items = items;
        this.c = c;
    }

    @Override
    public int getCount() {
        // The list must be non-null; FeedbackDialogActivity always passes its own list.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated for every position and convertView is ignored, so no state from a
        // recycled row carries over.
        convertView = LayoutInflater.from(c).inflate(R.layout.maintab_feedback_dialogitem, null);
        TextView content = (TextView) convertView.findViewById(R.id.feedback_dialog_content);
        TextView time = (TextView) convertView.findViewById(R.id.feedback_dialog_time);
        TextView user = (TextView) convertView.findViewById(R.id.feedback_dialog_user);
        ImageView img = (ImageView) convertView.findViewById(R.id.feedback_dialog_img);
        FeedbackItem item = items.get(position);
        content.setText(item.getContent());
        time.setText(item.getTime());
        // Only 0 marks the user's side; any other value, including unexpected ones, is treated as
        // a service reply.
        if (item.getOwner() == 0) {
            convertView.setBackgroundResource(R.color.white);
            user.setText("用户");
            img.setBackgroundResource(R.drawable.feedback_user);
        } else {
            convertView.setBackgroundResource(R.color.vpn_main_bgcolor);
            user.setText("客服");
            img.setBackgroundResource(R.drawable.feedback_service);
        }

        return convertView;
    }
}
