/*
 * Shows a pull-to-refresh list of content items, first from a local cache and then from the
 * server, and counts how many are newer than a reference publish time so a tab can show a badge.
 * Server results arrive at uiHandler as messages. The handler parses the JSON array, passes the
 * items to showItems, ends the refresh or load gesture and, when flagged, rewrites the cache. A
 * click opens a web page or an image only while the VPN is connected. When the page becomes
 * visible it clears the badge, runs a one-time two-step overlay guide, and fetches hot keywords,
 * throttled by the last time a keyword dialog was shown.
 */
package cn.jiguang.gp.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.jiguang.gp.DensityUtil;
import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ErrorReporter;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.activities.adapter.MainViewPager;
import cn.jiguang.gp.cache.ContentDetailDao;
import cn.jiguang.gp.content.ApiClient;
import cn.jiguang.gp.content.GoogleContentAdapter;
import cn.jiguang.gp.content.ImageViewActivity;
import cn.jiguang.gp.content.PullToRefreshLayout;
import cn.jiguang.gp.content.RefreshListener;
import cn.jiguang.gp.model.ContentItem;
import cn.jiguang.gp.views.BadgeRadioButton;
import cn.jiguang.gp.views.DialogFactory;
import cn.jiguang.gp.views.GuideLinearLayout;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements
		PullToRefreshLayout.StateListener {

	private View contentView;
	private ListView listView;
	private PullToRefreshLayout refreshLayout;
	private GoogleContentAdapter itemAdapter;
	private MainViewPager mainViewPager = null;
	/**
	 * Reference time for counting new items. When the cache holds more than one item it is
	 * replaced by the second cached item's publish time.
	 */
	private String lastTime = "2000-01-01 00:00:00";
	private BadgeRadioButton webNaviButton;
	/**
	 * Number of items counted as newer than lastTime since the last reset. It drives the badge and
	 * is cleared when the page becomes visible or a refresh replaces the list.
	 */
	private int newItemCount = 0;
	/**
	 * Mirrors setUserVisibleHint. While it is true the badge is left alone and the hot-keyword
	 * dialog may appear.
	 */
	private boolean isUserVisible = false;

	final private int ITEMS_REFRESHED = 17;
	final private int ITEMS_LOADED_MORE = 34;

	/**
	 * This Handler is given to RefreshListener and ApiClient. An arg1 of 0 or 2 ends the pull-down
	 * refresh and an arg1 of 1 ends the load-more, matching how showItems treats 0 and 2 as
	 * replacing the list.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ArrayList<ContentItem> mList;
			switch (msg.what) {
			case ITEMS_REFRESHED:
				// ITEMS_REFRESHED carries a JSONArray in obj. Its finish calls pass 0, while
				// ITEMS_LOADED_MORE carries no items and passes 1.
				mList = parseItems((JSONArray) msg.obj);
				showItems(mList, msg.arg1);
				if (msg.arg1 == 0
						|| msg.arg1 == 2) {
					refreshLayout.finishRefresh(0);
				} else if (msg.arg1 == 1) {
					refreshLayout.finishLoad(0);
				}
				// An arg2 of 1 makes the parsed list the new cache contents.
				if (msg.arg2 == 1) {
					new ContentDetailDao(getActivity()).replaceAll(mList);
				}
				break;
			case ITEMS_LOADED_MORE:
				if (msg.arg1 == 0
						|| msg.arg1 == 2) {
					refreshLayout.finishRefresh(1);
				} else if (msg.arg1 == 1) {
					refreshLayout.finishLoad(1);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds one ContentItem per array element. Types 1 to 3 get every field, and any other type
	 * is added with only its type set. On a JSONException the error is reported and the items
	 * parsed before the bad element are returned, so a malformed element cuts the list short
	 * instead of failing the whole call.
	 */
	private ArrayList<ContentItem> parseItems(JSONArray jsonArray) {
		ArrayList<ContentItem> mList = new ArrayList<ContentItem>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				ContentItem citem = new ContentItem();
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				citem.type = jsonObj.getInt("type");
				switch (citem.type) {
				case 1:
				case 2:
				case 3:
					citem.id = jsonObj.getInt("id");
					citem.title = jsonObj.getString("title");
					citem.summary = jsonObj.getString("summary");
					citem.picUrl = jsonObj.getString("picurl");
					citem.webUrl = jsonObj.getString("weburl");
					citem.source = jsonObj.getString("source");
					citem.playTimes = jsonObj.getInt("playtimes");
					citem.publishTime = jsonObj.getString("publishtime");
					// Static flag that updateBadge reads. The last parsed item of type 1 to 3
					// decides its value.
					ServiceClient.contentHintDisplay = jsonObj.getString("contenthintdisplay");
					break;
				default:
					break;
				}
				mList.add(citem);
			}
		} catch (JSONException e) {
			ErrorReporter.reportError(getActivity(), 153);
		}
		return mList;
	}

	private void updateBadge(int count) {
		// Acts only when the server's contenthintdisplay flag is "1".
		if ("1".equals(ServiceClient.contentHintDisplay)) {
			webNaviButton = (BadgeRadioButton) getActivity().findViewById(R.id.maintab_webnavi);
			webNaviButton.setBadgeVisible(true);
			// A count of ten or more is passed as 0: for example 12 becomes 0, while 3 stays 3.
			int totalCount = count >= 10 ? 0 : count;
			webNaviButton.setBadgeCount(totalCount);
		}
	}

	/**
	 * The listener reads from the list given here, the one the adapter was created with, and click
	 * positions index straight into it.
	 */
	private void setItemClickListener(final ArrayList<ContentItem> mList) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (ServiceClient.isVpnConnected()) {
					String webUrl = mList.get(position).webUrl;
					String picUrl = mList.get(position).picUrl;
					int type = mList.get(position).type;
					ApiClient apiClient = new ApiClient(getActivity());
					// Playtime is reported for every click while connected, whatever the type,
					// before any navigation happens.
					apiClient.reportPlaytime(mList.get(position).id);

					switch (type) {
					// Type 1 opens only a web URL. Type 2 prefers the web URL and falls back to
					// showing picUrl in ImageViewActivity. Type 3 and any other type open nothing.
					case 1:
						if (webUrl != null && !"".equals(webUrl)) {
							Uri openUri = Uri.parse(webUrl);
							Intent intent = new Intent(Intent.ACTION_VIEW, openUri);
							getActivity().startActivity(intent);
						}
						break;
					case 2:
						if (webUrl != null && !"".equals(webUrl)) {
							Uri openUri = Uri.parse(webUrl);
							Intent intent = new Intent(Intent.ACTION_VIEW, openUri);
							getActivity().startActivity(intent);
						} else {
							if (picUrl != null && !"".equals(picUrl)) {
								Intent intent = new Intent(getActivity(), ImageViewActivity.class);
								intent.putExtra("picurl", picUrl);
								getActivity().startActivity(intent);
							}
						}
						break;
					default:
						break;
					}
				} else {
					showVpnHint();
				}
			}
		});

	}

	/**
	 * The first call creates the adapter and click listener around mList and adds its new items to
	 * the current count. Later calls replace the items when refreshFlag is 0 or 2, otherwise
	 * append them, and recount to match. The badge is only touched while the page is hidden, so a
	 * visible page keeps it cleared.
	 */
	private void showItems(final ArrayList<ContentItem> mList, int refreshFlag) {
		if (itemAdapter == null) {
			itemAdapter = new GoogleContentAdapter(getActivity(), mList, mainViewPager);
			listView.setAdapter(itemAdapter);

			setItemClickListener(mList);

			for (ContentItem citem : mList) {
				String publishTime = citem.getPublishTime();
				if (publishTime != null) {
					// An item counts as new when isDateBefore(lastTime, publishTime) holds. Items
					// without a publish time are never counted.
					if (ServiceClient.isDateBefore(lastTime, publishTime)) {
						newItemCount++;
					}
				}
			}
		} else {
			// a refresh replaces the items, and their count, loading more appends to them
			if (refreshFlag == 0
					|| refreshFlag == 2) {
				itemAdapter.clear();
				newItemCount = 0;
			}
			for (ContentItem citem : mList) {
				String publishTime = citem.getPublishTime();
				if (publishTime != null) {
					if (ServiceClient.isDateBefore(lastTime, publishTime)) {
						newItemCount++;
					}
				}
				itemAdapter.addItem(citem);
			}
			itemAdapter.notifyDataSetChanged();
		}
		if (newItemCount != 0 && !isUserVisible) {
			updateBadge(newItemCount);
		}
	}

	private void hideBadge() {
		if (webNaviButton != null) {
			webNaviButton.setBadgeVisible(false);
		}
	}

	private void showVpnHint() {
		// The dialog needs an attached activity, so a click that arrives after detach shows
		// nothing.
		if (isAdded()) {
			DialogFactory.createCustomDialogWithPager(getActivity(), R.string.vpn_hint,
					R.string.first_connect_vpn, mainViewPager);
		}
	}

	/**
	 * Posts device info to getHotKeyWordInfo and stores the returned keyword string. The request
	 * is skipped while less than five minutes (300000 ms) have passed since "hottime". Because
	 * hottime is written only when the dialog is actually shown, the fetch otherwise repeats each
	 * time the page becomes visible.
	 */
	private void loadHotKeywords() {
		String url = ServiceClient.localUrl + "getHotKeyWordInfo";
		com.loopj.android.http.AsyncHttpClient client = null;
		if (ServiceClient.isSslEnabled()) {
			client = new com.loopj.android.http.AsyncHttpClient(ServiceClient.getSchemeRegistry(getActivity()));
		} else {
			client = new com.loopj.android.http.AsyncHttpClient();
		}
		// Uses a 5000 ms timeout with up to two retries.
		client.setTimeout(5000);
		client.setMaxRetriesAndTimeout(2, 5000);

		StringEntity entity = null;
		try {
			JSONObject parameterJson = ServiceClient.buildUserDeviceInfo(getActivity());
			entity = new StringEntity(parameterJson.toString());
		} catch (UnsupportedEncodingException e) {
			ErrorReporter.reportError(getActivity(), 153);
		}

		// Captured before the request, so hottime records when the fetch started rather than when
		// the response came back.
		final long now = new Date().getTime();
		SharedPreferences sp = getActivity().getSharedPreferences("vpntmp", Context.MODE_PRIVATE);
		if (now - sp.getLong("hottime", 0) >= 5 * 60 * 1000) {
			client.post(getActivity(), url, entity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// getActivity() is null when the fragment was detached before the response
					// arrived.
					if (statusCode == 200 && getActivity() != null) {
						try {
							String keywords = response.getString("googletodayhot");
							SharedPreferences accountSP = getActivity().getSharedPreferences(
									"account", Context.MODE_PRIVATE);
							accountSP.edit().putString("googletodayhot", keywords).apply();
							if (isAdded() && keywords != null && itemAdapter != null) {
								itemAdapter.notifyDataSetChanged();
							}

							// A missing hotkey_dialog throws into the empty catch after the
							// keywords are already stored. The keywords still apply, but no dialog
							// appears.
							JSONObject richData = response.getJSONObject("hotkey_dialog");
							// Both the dialog and the throttle stamp need the page visible and the
							// VPN up. Otherwise the next visibility change fetches again.
							if (isAdded() && isUserVisible && ServiceClient.isVpnConnected()) {
								SharedPreferences sp = getActivity().getSharedPreferences("vpntmp", Context.MODE_PRIVATE);
								sp.edit().putLong("hottime", now).commit();

								DialogFactory dialogFactory = new DialogFactory();
								dialogFactory.createRichDialog(getActivity(), richData, null, 0);
							}
						} catch (JSONException e) {
						}
					}
				}
			});
		}
	}

	/**
	 * Required by PullToRefreshLayout.StateListener; nothing is reset here.
	 */
	@Override
	public void onReset() {

	}

	public void showWebGuide() {
		SharedPreferences webGuideSP = getActivity().getSharedPreferences("account",
				Context.MODE_PRIVATE);
		// The shown flag is committed before anything is drawn, so the guide appears at most once
		// even if it is never tapped.
		if (!webGuideSP.getBoolean("isshowwebguide", false)) {
			webGuideSP.edit().putBoolean("isshowwebguide", true).commit();
			final WindowManager wm = getActivity().getWindowManager();
			int screenWidth = wm.getDefaultDisplay().getWidth();
			int screenHeight = wm.getDefaultDisplay().getHeight();
			int menuHeight = (int) getResources().getDimension(R.dimen.vpn_listitem_height);

			final GuideLinearLayout guide = (GuideLinearLayout) LayoutInflater.from(getActivity())
					.inflate(R.layout.webguide_layout, null);
			guide.setBgColor(0xaa000000);
			// Highlights the third quarter of the screen width across the bottom menuHeight band.
			// For example, a 1080x1920 screen with menuHeight 150 gives (540, 1770, 810, 1920).
			RectF rect = new RectF(screenWidth * 2 / 4, screenHeight - menuHeight,
					screenWidth * 3 / 4, screenHeight);
			guide.setHighlight(rect);

			final FrameLayout decorView = (FrameLayout) getActivity().getWindow().getDecorView();
			final FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			RelativeLayout arrowLayout = (RelativeLayout) guide
					.findViewById(R.id.webguide_arrow_layout);
			RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) arrowLayout.getLayoutParams();
			// The arrow, hand and dash are placed from the same quarter widths. With a width of
			// 1080 the arrow starts 8dp left of 540, the hand 12dp right of 675, and the dash
			// spans 270 plus 20dp starting 10dp left of 540.
			arrowParams.setMargins(screenWidth * 4 / 8 - DensityUtil.dipToPx(getActivity(), 8), 0, 0,
					menuHeight + DensityUtil.dipToPx(getActivity(), 10));

			RelativeLayout handLayout = (RelativeLayout) guide.findViewById(R.id.webguide_hand_layout);
			RelativeLayout.LayoutParams handParams = (RelativeLayout.LayoutParams) handLayout.getLayoutParams();
			handParams.setMargins(screenWidth * 5 / 8 + DensityUtil.dipToPx(getActivity(), 12), 0, 0,
					0);

			RelativeLayout dashLayout = (RelativeLayout) guide
					.findViewById(R.id.webguide_dash_layout);
			RelativeLayout.LayoutParams dashParams = (RelativeLayout.LayoutParams) dashLayout.getLayoutParams();
			dashParams.width = screenWidth / 4 + DensityUtil.dipToPx(getActivity(), 20);
			dashParams.setMargins(screenWidth / 2 - DensityUtil.dipToPx(getActivity(), 10), 0, 0, 0);

			// Added to the window's decor view, so the guide covers the whole screen and not just
			// this fragment.
			decorView.addView(guide, flp);
			guide.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (guide != null && guide.getParent() != null) {
						((ViewGroup) guide.getParent()).removeView(guide);
					}
					// Tapping anywhere removes this guide and chains to the second guide, which
					// has its own once-only flag.
					showGoogleGuide();
					return true;
				}
			});
		}
	}

	public void showGoogleGuide() {
		SharedPreferences googleGuideSP = getActivity().getSharedPreferences("account",
				Context.MODE_PRIVATE);
		if (!googleGuideSP.getBoolean("isshowgoogleguide", false)) {
			googleGuideSP.edit().putBoolean("isshowgoogleguide", true).commit();

			Rect outRect = new Rect();
			getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
			// The top of the visible display frame is used as the status bar height.
			int statusBarHeight = outRect.top;
			int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();

			final GuideLinearLayout guide = (GuideLinearLayout) LayoutInflater.from(getActivity())
					.inflate(R.layout.googleguide_layout, null);
			guide.setBgColor(0xaa000000);

			int textHeight = (int) getActivity().getResources().getDimension(
					R.dimen.webview_inputbox_height);
			int padding = (int) getActivity().getResources().getDimension(R.dimen.vpn_padding);
			int topEdgeTop = statusBarHeight + padding;
			int topEdgeBottom = (int) getActivity().getResources().getDimension(
					R.dimen.vpn_actionbar_height) + topEdgeTop;
			// The highlight runs from the bottom of the action bar down by the input box height.
			// With a status bar of 60, padding 20, action bar 120 and box 100, the rect is (20,
			// 200, width - 20, 300).
			int bottomEdgeTop = topEdgeBottom + textHeight;
			int bottomEdgeBottom = bottomEdgeTop;
			int topEdgeLeft = padding;
			int topEdgeRight = screenWidth - padding;
			RectF rect = new RectF(topEdgeLeft, topEdgeBottom, topEdgeRight, bottomEdgeBottom);
			guide.setHighlight(rect);

			final FrameLayout decorView = (FrameLayout) getActivity().getWindow().getDecorView();
			final FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			RelativeLayout arrowLayout = (RelativeLayout) guide
					.findViewById(R.id.googleguide_arrow_layout);
			RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) arrowLayout.getLayoutParams();
			// The arrow sits 30dp below the highlight, the hand 25dp above its bottom and 70dp in
			// from the right edge, and the dash 15dp above its top.
			arrowParams.setMargins(0, bottomEdgeBottom + DensityUtil.dipToPx(getActivity(), 30), 0,
					0);

			RelativeLayout handLayout = (RelativeLayout) guide
					.findViewById(R.id.googleguide_hand_layout);
			RelativeLayout.LayoutParams handParams = (RelativeLayout.LayoutParams) handLayout.getLayoutParams();
			handParams.setMargins(screenWidth - DensityUtil.dipToPx(getActivity(), 70),
					bottomEdgeBottom - DensityUtil.dipToPx(getActivity(), 25), 0, 0);

			RelativeLayout dashLayout = (RelativeLayout) guide
					.findViewById(R.id.googleguide_dash_layout);
			RelativeLayout.LayoutParams dashParams = (RelativeLayout.LayoutParams) dashLayout.getLayoutParams();
			dashParams.setMargins(0, topEdgeBottom - DensityUtil.dipToPx(getActivity(), 15), 0, 0);

			decorView.addView(guide, flp);
			guide.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (guide != null && guide.getParent() != null) {
						((ViewGroup) guide.getParent()).removeView(guide);
					}
					return true;
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		contentView = inflater.inflate(R.layout.maintab_content, container, false);
		// Keeps the layout from resizing when the keyboard opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		// The pager belongs to the activity, so it is looked up there and then passed to the
		// adapter and to the VPN hint dialog.
		mainViewPager = (MainViewPager) getActivity().findViewById(R.id.maintab_viewpager);
		listView = (ListView) contentView.findViewById(R.id.content_pullablelistview);
		refreshLayout = (PullToRefreshLayout) contentView
				.findViewById(R.id.content_pullablelist_layout);
		refreshLayout.setOnRefreshListener(new RefreshListener(getActivity(), uiHandler, listView));
		refreshLayout.setOnPullToRefreshLayoutStateListener(this);

		ContentDetailDao dao = new ContentDetailDao(getActivity());
		ArrayList<ContentItem> mList = dao.loadAll();
		// Cached items are shown at once. With an empty cache a fetch runs only when online;
		// otherwise the list stays empty.
		if (mList.size() == 0 && ServiceClient.isNetworkConnected(getActivity())) {
			ApiClient apiClient = new ApiClient(getActivity());
			apiClient.fetchRecommendList(uiHandler, 0, 2, 1);
		} else if (mList.size() != 0) {
			// With more than one cached item, the second item's publish time becomes the
			// reference, so only items newer than it count toward the badge.
			if (mList.size() > 1) {
				lastTime = mList.get(1).getPublishTime();
			}
			// Setting the adapter here skips the first-call branch of showItems, so cached items
			// are never counted as new. The auto refresh that follows lets fresh items arrive
			// through uiHandler.
			itemAdapter = new GoogleContentAdapter(getActivity(), mList, mainViewPager);
			listView.setAdapter(itemAdapter);

			setItemClickListener(mList);

			if (refreshLayout != null) {
				refreshLayout.autoRefresh();
			}
		}
		return contentView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Becoming visible clears the count and hides the badge. The guides and the keyword fetch
		// then run only if the fragment is attached.
		if (isVisibleToUser) {
			isUserVisible = true;
			if (newItemCount != 0) {
				newItemCount = 0;
				hideBadge();
			}
			// A page marked visible before it is attached has no activity for these yet.
			if (isAdded()) {
				showWebGuide();
				loadHotKeywords();
			}
		} else {
			isUserVisible = false;
		}
	}
}
