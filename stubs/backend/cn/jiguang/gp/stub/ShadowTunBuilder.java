/*
 * Stand-in for the device's tun interface (not to be had here): a Robolectric shadow of
 * VpnService.Builder whose establish() hands back one end of a pipe in place of the tun device.
 * It keeps the routes, excluded routes and apps kept out that the app asked for; last is the
 * interface established last. As Android does, it refuses to keep out a package that isn't installed.
 */
package cn.jiguang.gp.stub;

import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
	public static volatile ShadowTunBuilder last;
	public final List<String> routes = new ArrayList<String>();
	public final List<String> excluded = new ArrayList<String>();
	public final List<String> disallowed = new ArrayList<String>();

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		routes.add(address + "/" + prefixLength);
		return null;
	}

	@Implementation
	protected VpnService.Builder excludeRoute(IpPrefix prefix) {
		excluded.add(prefix.toString());
		return null;
	}

	@Implementation
	protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
		RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
		disallowed.add(packageName);
		return null;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		last = this;
		return ParcelFileDescriptor.createPipe()[0];
	}
}
