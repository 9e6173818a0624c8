/*
 * Renders each Feedback summary as a row with its title and creation date, and adds a badge to
 * unread cases. A fresh row is inflated for every position.
 */
package cn.jiguang.gp.activities.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.model.Feedback;
import cn.jiguang.gp.views.BadgeTextView;

import java.util.ArrayList;

public class FeedbackListAdapter extends BaseAdapter {

    private ArrayList<Feedback> summaries = null;
    private Context c = null;

    public FeedbackListAdapter(ArrayList<Feedback> summaries, Context c) {
        this.summaries = summaries;
        this.c = c;
    }

    @Override
    public int getCount() {
        return summaries.size();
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
        // Because every row is newly inflated, a badge shown on one row never carries over to a
        // reused one, so no branch is needed to hide it.
        convertView = LayoutInflater.from(c).inflate(R.layout.maintab_feedback_listitem, null);
        BadgeTextView title = (BadgeTextView) convertView.findViewById(R.id.feedback_list_title);
        TextView time = (TextView) convertView.findViewById(R.id.feedback_list_time);
        Feedback summary = summaries.get(position);
        title.setText(summary.getTitle());
        time.setText(summary.getCreationDate());
        // Only an unread case (1) shows the badge, with a count of 0.
        if (summary.getUnread() == 1) {
            title.setBadgeCount(0);
            title.setBadgeVisible(true);
        }
        return convertView;
    }

}
