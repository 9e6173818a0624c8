/*
 * Stand-in for the device's tun interface (not to be had here): a Robolectric shadow of
 * VpnService.Builder whose establish() hands back one end of a pipe in place of the tun device,
 * and keeps the routes and excluded routes the app asked for.
 */
package cn.jiguang.gp.stub;

import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
	public static final List<String> routes = new ArrayList<String>();
	public static final List<String> excluded = new ArrayList<String>();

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
	protected ParcelFileDescriptor establish() throws IOException {
		return ParcelFileDescriptor.createPipe()[0];
	}
}
