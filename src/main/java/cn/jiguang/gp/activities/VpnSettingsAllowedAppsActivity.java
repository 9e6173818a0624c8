/*
 * Lets the user choose which apps holding the INTERNET permission are checked, storing the
 * unchecked package names in the "AllowedApps" preferences under "apps". onCreate reads that set
 * into uncheckedPackages, wires the list and select buttons, and starts a thread in which
 * AppListAdapter.loadApps collects and orders the apps, then publishes them on the UI thread. The
 * list's layout changes then reveal the hint and select bars and drop the loading dialog. Row
 * clicks and the select buttons edit uncheckedPackages, and onPause writes it back. A row shows
 * checked exactly when its package is not in the set.
 */
package cn.jiguang.gp.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.views.DialogFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class VpnSettingsAllowedAppsActivity extends VpnActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private TextView selectButton, unselectButton;
	private ListView appList;
	private AppListAdapter adapter;
	private LinearLayout hintLayout;
	private LinearLayout isSelectLayout;
	/**
	 * The list the adapter shows; the adapter constructor points it at an empty vector, and
	 * loadApps and the filter replace it.
	 */
	private Vector<ApplicationInfo> apps;
	private Dialog loadingDialog = null;

	/**
	 * Holds excluded package names, so an empty set means every listed app is checked.
	 */
	public HashSet<String> uncheckedPackages;

	/**
	 * Select-all empties the exclusion set; unselect-all adds every package in apps, the list on
	 * screen. Before loadApps has published, that list is empty and nothing is added.
	 */
	public void setAllSelected(boolean select) {
		if (select) {
			uncheckedPackages.clear();
		} else {
			for (int i = 0; i < apps.size(); i++) {
				uncheckedPackages.add(apps.get(i).packageName);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.tv_select:
			setAllSelected(true);
			break;
		case R.id.tv_unselect:
			setAllSelected(false);
			break;
		default:
			break;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpn_setting_allowed_app_acitivity);

		initToolbar();

		// With nothing stored yet this is an empty set, so every app starts checked.
		uncheckedPackages = (HashSet<String>) getSharedPreferences("AllowedApps", Context.MODE_PRIVATE)
				.getStringSet("apps", new HashSet<String>());

		hintLayout = (LinearLayout) findViewById(R.id.ll_hint);
		// Shown until the list's first layout change dismisses it.
		loadingDialog = DialogFactory.createLoadingDialog(this, R.string.vpn_loading);

		isSelectLayout = (LinearLayout) findViewById(R.id.ll_isselect);
		selectButton = (TextView) findViewById(R.id.tv_select);
		unselectButton = (TextView) findViewById(R.id.tv_unselect);
		selectButton.setOnClickListener(this);
		unselectButton.setOnClickListener(this);
		appList = (ListView) findViewById(android.R.id.list);
		adapter = new AppListAdapter(this);
		appList.setAdapter(adapter);
		appList.setOnItemClickListener(this);
		// While apps is empty the list shows container_loading instead.
		appList.setEmptyView(findViewById(R.id.container_loading));
		appList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// This runs on every layout change; the null check lets the dialog be dismissed
				// only once.
				hintLayout.setVisibility(View.VISIBLE);
				isSelectLayout.setVisibility(View.VISIBLE);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}

			}
		});

        // The PackageManager queries run off the UI thread; loadApps posts its result back itself.
        Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				VpnSettingsAllowedAppsActivity.this.adapter.loadApps(VpnSettingsAllowedAppsActivity.this);
			}
		});
		thread.start();

		ImageButton backBtn = (ImageButton) findViewById(R.id.actionbar_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				VpnSettingsAllowedAppsActivity.this.onBackPressed();
			}
		});

		TextView title = (TextView) findViewById(R.id.actionbar_title);
		title.setText(R.string.vpn_setting_allowed_apps_title);
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
		// The row's ViewHolder is its tag, set in ViewHolder.obtain.
		ViewHolder holder = (ViewHolder) itemView.getTag();
		holder.checkBox.toggle();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// A new HashSet is handed to the editor rather than the instance read in onCreate.
		uncheckedPackages = new HashSet<>(uncheckedPackages);

		SharedPreferences prefs = getSharedPreferences("AllowedApps", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// clear drops every key in the AllowedApps file, leaving "apps" as the only one; commit
		// writes synchronously.
		editor.clear();
		editor.putStringSet("apps", uncheckedPackages);
		editor.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	static class ViewHolder {
		public ApplicationInfo appInfo;
		public View rootView;
		public TextView nameView;
		public ImageView iconView;
		public CompoundButton checkBox;

		/**
		 * Inflates a row and tags it with a new holder when no view is recycled; otherwise reuses
		 * the holder already on the recycled view's tag.
		 */
		public static ViewHolder obtain(LayoutInflater inflater, View view,
				ViewGroup parent) {
			ViewHolder holder;
			View rowView = view;

			if (rowView == null) {
				rowView = inflater.inflate(R.layout.allowed_application_item, parent, false);
				holder = new ViewHolder();
				holder.rootView = rowView;
				holder.nameView = (TextView) rowView.findViewById(R.id.item_app_name);
				holder.iconView = (ImageView) rowView.findViewById(R.id.item_app_icon);
				holder.checkBox = (CompoundButton) rowView.findViewById(R.id.item_app_selected);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}

			return holder;
		}
	}

	class AppListAdapter extends BaseAdapter implements Filterable {
		private final PackageManager packageManager;
		private final LayoutInflater inflater;
		private AppFilter filter = new AppFilter();
		private Vector<ApplicationInfo> allApps;

		AppListAdapter(Context context) {
			this.packageManager = context.getPackageManager();
			this.inflater = LayoutInflater.from(context);
			this.allApps = new Vector<ApplicationInfo>();
			// Shares this empty vector with the activity, so getCount is 0 and the empty view
			// shows until loadApps publishes.
			apps = this.allApps;
		}

		private void loadApps(Activity activity) {
			final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
			Vector<ApplicationInfo> newApps = new Vector<ApplicationInfo>();
			// The "android" package goes first and its uid is remembered, so the loop below skips
			// every app sharing that uid. If the lookup fails, systemUid stays 0.
			int systemUid = 0;
			try {
				ApplicationInfo systemInfo = packageManager.getApplicationInfo("android", PackageManager.GET_META_DATA);
				systemUid = systemInfo.uid;
				newApps.add(systemInfo);
			} catch (PackageManager.NameNotFoundException e) {

			}

			// Keeps apps granted INTERNET, outside the system uid and not named
			// ServiceClient.packageName.
			for (ApplicationInfo app : installedApplications) {
				if (packageManager.checkPermission(Manifest.permission.INTERNET, app.packageName) == PackageManager.PERMISSION_GRANTED) {
					if (app.uid != systemUid) {
                        if (!app.packageName.equals(ServiceClient.packageName)) {
							newApps.add(app);
						}
					}
				}
			}

			Collections.sort(newApps, new ApplicationInfo.DisplayNameComparator(packageManager));
			// Each checked app, met in sorted order, is moved to index 0, which leaves the element
			// at i+1 in place for the next step. Sorted [A, B, C] with B unchecked becomes [C, A,
			// B]. With an empty set nothing moves, and the list stays sorted by name.
			if (uncheckedPackages.size() > 0) {
				for (int i = 0; i < newApps.size(); i++) {
					if (!uncheckedPackages.contains(newApps.get(i).packageName)) {
						ApplicationInfo tmp = newApps.get(i);
						newApps.removeElementAt(i);
						newApps.insertElementAt(tmp, 0);
					}
				}
			}

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Both fields point at one vector, published on the UI thread once it is in
					// order. The filter reads allApps as its full list, while publishResults
					// replaces only apps.
					allApps = newApps;
					apps = newApps;
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Filter getFilter() {
			return filter;
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids come from the package name's hash, not from the position.
			return apps.get(position).packageName.hashCode();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// check holder
			final ViewHolder holder = ViewHolder.obtain(inflater, convertView,
					parent);
			final View rowView = holder.rootView;

			// set value on view
			holder.appInfo = apps.get(position);
			// The label falls back to the package name when empty, the same rule the filter uses.
			ApplicationInfo info = apps.get(position);
			final CharSequence appName = info.loadLabel(packageManager);
			final CharSequence item = TextUtils.isEmpty(appName) ? info.packageName
					: appName;
			holder.nameView.setText(item);
			holder.iconView.setImageDrawable(info.loadIcon(packageManager));
			holder.checkBox.setTag(info.packageName);
			// The checked state is recomputed from uncheckedPackages on every bind because rows
			// are recycled.
			holder.checkBox.setChecked(!uncheckedPackages
					.contains(info.packageName));
			// The handler reads the package from the checkbox tag set above, so a recycled row
			// edits the package it now shows. It flips the set entry and the checkbox together.
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (holder.checkBox.isChecked()) {
						uncheckedPackages.add(String.valueOf(holder.checkBox.getTag()));
						holder.checkBox.setChecked(false);
					} else {
						uncheckedPackages.remove(String.valueOf(holder.checkBox.getTag()));
						holder.checkBox.setChecked(true);
					}
				}
			});

			return holder.rootView;
		}

		private class AppFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Case-insensitive substring match in the default locale, against the label or the
				// package name when the label is empty. It always starts from allApps, so a
				// shorter query widens the list again.
				final String filterString = constraint.toString().toLowerCase(
						Locale.getDefault());
				final FilterResults results = new FilterResults();
				final int count = allApps.size();
				final Vector<ApplicationInfo> tempApps = new Vector<ApplicationInfo>(
						count);
				for (int i = 0; i < count; i++) {
					ApplicationInfo info = allApps.get(i);
					CharSequence appName = info.loadLabel(packageManager);
					appName = TextUtils.isEmpty(appName) ? info.packageName
							: appName;
					if (appName instanceof String) {
						String title = ((String) appName).toLowerCase(Locale.getDefault());
						if (title.contains(filterString))
							tempApps.add(info);
					} else {
						String title = appName.toString().toLowerCase(Locale.getDefault());
						if (title.contains(filterString))
							tempApps.add(info);
					}
				}

				results.values = tempApps;
				results.count = tempApps.size();

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// The filtered vector becomes the shown list, and getCount, getItem and getView
				// follow it.
				apps = (Vector<ApplicationInfo>) results.values;
				AppListAdapter.this.notifyDataSetChanged();
			}

		}

	}
}
