/*
 * Feeds a ListView whose first row is a fixed header of shortcut tiles and a search bar, and whose
 * other rows each show one content item with its title, source, play count, an optional cover
 * image and a play icon for videos. The caller's item list is held by reference and changed
 * through clear and addItem. getView inflates one layout per view type, keeps the child views in a
 * holder stored as the view's tag, and reads that holder back when the view is recycled. Each
 * header tap first checks the VPN state: when connected it starts an activity, otherwise it shows
 * a hint dialog tied to the view pager.
 */
package cn.jiguang.gp.content;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.activities.GoogleSearchActivity;
import cn.jiguang.gp.activities.adapter.MainViewPager;
import cn.jiguang.gp.model.ContentItem;
import cn.jiguang.gp.core.VpnStatus;
import cn.jiguang.gp.views.DialogFactory;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class GoogleContentAdapter extends BaseAdapter {

	Context context;
	/**
	 * Same list object the caller passed in, so clear and addItem change the caller's list too;
	 * index 0 is never drawn as a content row because position 0 is the header.
	 */
	List<ContentItem> items;
	MainViewPager viewPager;

	/**
	 * View type codes returned by getItemViewType; they must stay within 0 to getViewTypeCount() -
	 * 1 for ListView recycling to work.
	 */
	private final static int TYPE_GOOGLE = 0;
	private final static int TYPE_BIG = 1;

	public GoogleContentAdapter(Context context,
			ArrayList<ContentItem> items, MainViewPager viewPager) {
		this.context = context;
		this.items = items;
		this.viewPager = viewPager;
	}
	
	/**
	 * True only at LEVEL_CONNECTED; every other connection level counts as disconnected, so the
	 * tap handlers show the hint instead.
	 */
	private boolean isVpnConnected() {
		return VpnStatus.getConnectionLevel() == VpnStatus.ConnectionLevel.LEVEL_CONNECTED;
	}
	
	private void showVpnHint() {
		DialogFactory.createCustomDialogWithPager(context, R.string.vpn_hint,
				R.string.first_connect_vpn, viewPager);
	}

	public void clear() {
		items.clear();
	}

	/**
	 * A null list makes this a silent no-op; nothing here notifies the ListView, so the caller has
	 * to call notifyDataSetChanged after adding.
	 */
	public void addItem(ContentItem item) {
		if (items != null) {
			items.add(item);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when items are cleared or added before a
		// row.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Only position 0 is the header; for example, positions 1 and 7 both yield TYPE_BIG.
		if (position == 0) {
			return TYPE_GOOGLE;
		} else {
			return TYPE_BIG;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Matches the two type codes, so ListView keeps separate recycle pools and never hands a
		// header view to a content row or the reverse.
		return 2;
	}
	
	/**
	 * Keeps the header's tappable layouts so they are looked up once per inflated header.
	 */
	static class GoogleHolder {
		LinearLayout facebookLayout;
		LinearLayout youtubeLayout;
		LinearLayout gmailLayout;
		LinearLayout twitterLayout;
		LinearLayout googlePlusLayout;
		LinearLayout searchLayout;
	}

	/**
	 * Keeps the content row's child views; it is filled once when the row is inflated, then read
	 * back from the view tag on reuse.
	 */
	static class BigItemHolder {
		FrameLayout imageLayout;
		ScaleImageView image;
		ImageView startPlayIcon;
		TextView titleView;
		TextView sourceView;
		TextView playTimesView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		GoogleHolder googleHolder = null;
		BigItemHolder bigHolder = null;
		int type = getItemViewType(position);
		// Read for every position, the header included, so an item at index 0 must exist even
		// though only content rows use the flag.
		int isVideo = items.get(position).isVideo();

		// A fresh view gets its holder and, for the header, its click listeners; a recycled view
		// already has both, so the else branch only fetches the holder from the tag.
		if (convertView == null) {
			switch (type) {
			case TYPE_GOOGLE:
				convertView = LayoutInflater.from(context).inflate(
						R.layout.maintab_content_google_listitem, null);

				googleHolder = new GoogleHolder();
				googleHolder.facebookLayout = (LinearLayout) convertView
						.findViewById(R.id.maintab_content_icon_facebook);
				googleHolder.youtubeLayout = (LinearLayout) convertView
						.findViewById(R.id.maintab_content_icon_youtube);
				googleHolder.gmailLayout = (LinearLayout) convertView
						.findViewById(R.id.maintab_content_icon_gmail);
				googleHolder.twitterLayout = (LinearLayout) convertView
						.findViewById(R.id.maintab_content_icon_twitter);
				googleHolder.googlePlusLayout = (LinearLayout) convertView
						.findViewById(R.id.maintab_content_icon_googleplus);
				googleHolder.searchLayout = (LinearLayout) convertView
						.findViewById(R.id.maintab_content_search_layout);
				
				SharedPreferences account_settings = context
						.getSharedPreferences("account", 0);
				// The stored hot searches are a comma-separated string, and only the first entry
				// is shown: for example, "news,weather" shows "news". A missing or empty value
				// clears the text.
				String q = account_settings.getString("googletodayhot", null);
				TextView searchTextView = (TextView) convertView.findViewById(R.id.maintab_content_search_textview);
				if(q != null && !"".equals(q)) {
					String[] temp = q.split(",");
					searchTextView.setText(temp[0]);
				} else {
					searchTextView.setText(null);
				}

				googleHolder.facebookLayout
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if(isVpnConnected()) {
									Uri uri = Uri
											.parse("https://m.facebook.com");
									Intent facebookIntent = new Intent(
											Intent.ACTION_VIEW, uri);
									context.startActivity(facebookIntent);
								} else {
									showVpnHint();
								}
							}
						});

				googleHolder.youtubeLayout
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(isVpnConnected()) {
							Uri uri = Uri.parse("https://m.youtube.com");
							Intent facebookIntent = new Intent(
									Intent.ACTION_VIEW, uri);
							context.startActivity(facebookIntent);
						} else {
							showVpnHint();
						}
					}
				});

				googleHolder.gmailLayout
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(isVpnConnected()) {
							Uri uri = Uri.parse("https://mail.google.com");
							Intent facebookIntent = new Intent(
									Intent.ACTION_VIEW, uri);
							context.startActivity(facebookIntent);
						} else {
							showVpnHint();
						}
					}
				});

				googleHolder.twitterLayout
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(isVpnConnected()) {
							Uri uri = Uri.parse("https://mobile.twitter.com");
							Intent facebookIntent = new Intent(
									Intent.ACTION_VIEW, uri);
							context.startActivity(facebookIntent);
						} else {
							showVpnHint();
						}
					}
				});

				googleHolder.googlePlusLayout
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(isVpnConnected()) {
							Uri uri = Uri.parse("https://plus.google.com");
							Intent facebookIntent = new Intent(
									Intent.ACTION_VIEW, uri);
							context.startActivity(facebookIntent);
						} else {
							showVpnHint();
						}
					}
				});
				
				googleHolder.searchLayout
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Reads the preference again at tap time, so the search screen
								// gets the current full comma-separated list rather than just the
								// first entry shown; when the value is missing, the extra is left
								// out.
								if(isVpnConnected()) {
									Intent searchIntent = new Intent(context, GoogleSearchActivity.class);
			            		    SharedPreferences account_settings1 = context.getSharedPreferences("account", 0);
			            		    String q1 = account_settings1.getString("googletodayhot", null);
			            		    if(q1 != null) {			                
					                    searchIntent.putExtra("googletodayhot", q1);
			            		    }
			            		    context.startActivity(searchIntent);
								} else {
									showVpnHint();
								}
									
							}
						});

				// Stores the holder so a recycled header skips the lookups and the listener setup.
				convertView.setTag(googleHolder);
				break;
			case TYPE_BIG:
				convertView = LayoutInflater.from(context).inflate(
						R.layout.maintab_content_big_listitem, null);

				bigHolder = new BigItemHolder();
				bigHolder.imageLayout = (FrameLayout) convertView
						.findViewById(R.id.maintab_content_big_listitem_img_layout);
				bigHolder.image = (ScaleImageView) convertView
						.findViewById(R.id.maintab_content_big_listitem_img);
				bigHolder.startPlayIcon = (ImageView) convertView
						.findViewById(R.id.maintab_content_big_listitem_startplay);
				bigHolder.titleView = (TextView) convertView
						.findViewById(R.id.maintab_content_big_listitem_title);
				bigHolder.sourceView = (TextView) convertView
						.findViewById(R.id.maintab_content_big_listitem_source);
				bigHolder.playTimesView = (TextView) convertView
						.findViewById(R.id.maintab_content_big_listitem_playtimes);
				convertView.setTag(bigHolder);
				break;
			}
		} else {
			switch (type) {
			case TYPE_GOOGLE:
				googleHolder = (GoogleHolder) convertView.getTag();
				
				// Repeated on reuse because the preference may have changed since the header was
				// inflated, and the search text view is not kept in the holder.
				SharedPreferences account_settings = context
						.getSharedPreferences("account", 0);
				String q = account_settings.getString("googletodayhot", null);
				TextView searchTextView = (TextView) convertView.findViewById(R.id.maintab_content_search_textview);
				if(q != null && !"".equals(q)) {
					String[] temp = q.split(",");
					searchTextView.setText(temp[0]);
				} else {
					searchTextView.setText(null);
				}
				
				break;
			case TYPE_BIG:
				bigHolder = (BigItemHolder) convertView.getTag();
				break;
			}
		}

		// Binding pass: the header has no per-item data, while content rows fill the holder
		// obtained above from the item at this position.
		switch (type) {
		case TYPE_GOOGLE:
			break;
		case TYPE_BIG:
			String title = items.get(position).title;
			String source = items.get(position).source;
			String playTimes = Integer
					.toString(items.get(position).playTimes);

			// Only the value 1 shows the play icon; any other value hides it with GONE, so it
			// takes no space.
			if (isVideo == 1) {
				bigHolder.startPlayIcon.setVisibility(View.VISIBLE);
			} else {
				bigHolder.startPlayIcon.setVisibility(View.GONE);
			}

			if ("" != title) {
				bigHolder.titleView.setText(title);
			}

			if ("" != source) {
				bigHolder.sourceView.setText(source);
			}

			// The play count is shown as a bare decimal number; for example, 1200 becomes "1200".
			bigHolder.playTimesView.setText(playTimes);

			String imageUrl = items.get(position).picUrl;
			// A null or empty URL hides the whole image frame. Otherwise the frame is shown, the
			// placeholder drawable stays until Glide delivers the bitmap without a fade, and the
			// source data is kept in Glide's disk cache for later loads.
			if ("".equals(imageUrl) || imageUrl == null) {
				bigHolder.imageLayout.setVisibility(View.GONE);
			} else {
				bigHolder.imageLayout.setVisibility(View.VISIBLE);
				// load the cover image into the view
				Glide.with(context).load(imageUrl).asBitmap()
						.dontAnimate().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE)
						.placeholder(R.drawable.big_content_default)
						.into(bigHolder.image);
			}
			break;
		}

		return convertView;
	}

}
