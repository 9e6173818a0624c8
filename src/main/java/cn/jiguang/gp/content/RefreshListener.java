/*
 * Turns pull-to-refresh gestures into ApiClient.fetchRecommendList calls, whose results go to the
 * given handler.
 */
package cn.jiguang.gp.content;

import android.content.Context;
import android.os.Handler;
import android.widget.ListView;

public class RefreshListener implements PullToRefreshLayout.OnRefreshListener {

	private Context context;
	private Handler handler;
	private ListView listView;
	
	public RefreshListener(Context context, Handler handler, ListView listView) {
		this.context = context;
		this.handler = handler;
		this.listView = listView;
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		GoogleContentAdapter adapter = (GoogleContentAdapter) listView
				.getAdapter();
		// The offset for loading more is the adapter's row count with the header slot included,
		// for example 21; with no adapter it starts at 0.
		int lastid = 0;
		if (adapter != null) {
			lastid = adapter.getCount();
		}

		ApiClient client = new ApiClient(context);
		client.fetchRecommendList(handler, lastid, 1, 0);		

	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout, int count) {
		// A refresh passes offset 0 and the count that the gesture supplies.
		ApiClient client = new ApiClient(context);
		client.fetchRecommendList(handler, 0, count, 1);		  

	}

}
