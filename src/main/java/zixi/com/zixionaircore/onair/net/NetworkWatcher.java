/*
 * Pre-Lollipop watcher that, on resume, enables the high-priority mobile feature and then, on a
 * background thread, routes the listener's host over TYPE_MOBILE_HIPRI. It also lists bindable
 * IPv4 addresses without the base class's wlan-first ordering, and provides two string-to-int
 * address conversions that use opposite byte orders.
 */
package zixi.com.zixionaircore.onair.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkWatcher extends INetworkWatcher {

    private static final String TAG = NetworkWatcher.class.getSimpleName().toString();

    public NetworkWatcher(final Context context, final INetworkWatcherEvents eventsHandler) {
    	super(context, eventsHandler);
    }

	@Override
	public void onPauseImpl() {
	}

	/**
	 * Returns non-loopback IPv4 addresses in the order the interfaces are listed, with no wlan
	 * preference.
	 */
	@Override
	public ArrayList<String> getBindableAddresses() {
		ArrayList<String> ret = new ArrayList<String>();
		try {
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface ni : interfaces) {
				List<InetAddress> addrs = Collections.list(ni
						.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()
							&& addr instanceof Inet4Address) {
						ret.add(new String(addr.getHostAddress()));
					}
				}
			}
		} catch (SocketException e) {
		}

		return ret;
	}

	public static int ipToInt(String addr) {
		String[] addrArray = addr.split("\\.");

		int num = 0;
		for (int i = 0; i < addrArray.length; i++) {
			int power = 3 - i;

			num += (Integer.parseInt(addrArray[i]) % 256) << (8 * power);
		}
		return num;
	}

	public static int lookupHost(String hostname) {
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			return -1;
		}
		byte[] addrBytes;
		int addr;
		addrBytes = inetAddress.getAddress();
		addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16)
				| ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);
		return addr;
	}

	@Override
	public void onResumeImpl() {
		// Skips the feature request when HIPRI is already connected. A negative result from
		// startUsingNetworkFeature ends resume before any route is requested.
		if (!isConnected(ConnectivityManager.TYPE_MOBILE_HIPRI)) {
			getConnectivityManager().setNetworkPreference(
					ConnectivityManager.TYPE_MOBILE);
			int r = getConnectivityManager().startUsingNetworkFeature(
					ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
			if (r < 0) {
				Log.e(TAG, "error@ startUsingNetworkFeature");
				return;
			}
		}

		// Name resolution can block, so it runs on a new thread. The host is resolved, then its
		// literal address is packed by lookupHost for requestRouteToHost.
		new Thread(new Runnable() {
			@Override
			public void run() {
				InetAddress iAddress = null;
				boolean found = false;
				String host = null;
				if ((null != mEventsHandler) && (null != mEventsHandler.get())) {
					host = mEventsHandler.get().onGetHost();
				}
				if ((null != host) && (!host.isEmpty())) {
					try {
						iAddress = InetAddress.getByName(host);
						found = true;
					} catch (UnknownHostException e) {
					}
					if (found) {
						int host_addr = lookupHost(iAddress.getHostAddress());
						if (!getConnectivityManager()
								.requestRouteToHost(
										ConnectivityManager.TYPE_MOBILE_HIPRI,
										host_addr)) {
							Log.e(TAG, "Error requestRouteToHost");
						} else {
							Log.e(TAG, host + " rerouted!");
						}
					}
				}
			}
		}).start();
	}
}
