/*
 * Stand-in for the device's tun interface (not to be had here): a Robolectric shadow of
 * VpnService.Builder whose establish() hands back one end of a pipe in place of the tun device.
 * addRoute and excludeRoute take the route as given, since the real ones need Android-only APIs.
 */
package cn.jiguang.gp.stub;

import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		return null;
	}

	@Implementation
	protected VpnService.Builder excludeRoute(IpPrefix prefix) {
		return null;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		return ParcelFileDescriptor.createPipe()[0];
	}
}
