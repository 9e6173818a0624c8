/*
 * Loads a VpnProfile for a preference screen and keeps it saved. onCreate loads it by the UUID
 * stored in the arguments under the package name plus ".profileUUID", then titles the activity
 * with the profile's name. onActivityCreated reloads it from saved state and calls onProfileReady
 * only in that case. Subclasses supply saveProfile, which runs on every pause and on each state
 * save, before the UUID is written out.
 */
package cn.jiguang.gp.account;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import cn.jiguang.gp.R;
import cn.jiguang.gp.VpnProfile;
import cn.jiguang.gp.core.VpnManager;

public abstract class BaseProfileFragment extends PreferenceFragment {

	protected VpnProfile profile;

	protected abstract void onProfileReady();

	protected abstract void saveProfile();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			final String uuid = savedInstanceState.getString(VpnProfile.EXTRA_UUID);
			profile = VpnManager.loadProfile(getActivity(), uuid);
			onProfileReady();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String currentTag = getArguments().getString(getActivity().getPackageName() + ".profileUUID");
		profile = VpnManager.loadProfile(getActivity(), currentTag);
		getActivity().setTitle(getString(R.string.edit_profile_title, profile.getName()));
	}

	@Override
	public void onPause() {
		super.onPause();
		saveProfile();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveProfile();
		outState.putString(VpnProfile.EXTRA_UUID, profile.getUUID());
	}
}
