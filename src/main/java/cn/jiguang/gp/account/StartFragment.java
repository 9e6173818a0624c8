package cn.jiguang.gp.account;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.core.VpnManager;

/**
 * Automatic server choice: forgets the chosen server group, so the next connect takes the group
 * the server dispatches, and has the connect page reload its profile groups.
 */
public class StartFragment extends Fragment {
	public interface StartListener {
		void loadProfileGroups();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(getActivity());
		view.setGravity(Gravity.CENTER);
		view.setText(R.string.auto_select);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		VpnManager.reset(getActivity());
		StartListener listener = (StartListener) ConnectFragment.activeInstance;
		if (listener != null) {
			listener.loadProfileGroups();
		}
		getActivity().finish();
	}
}
