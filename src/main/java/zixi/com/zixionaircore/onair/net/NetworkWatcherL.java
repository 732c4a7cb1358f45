/*
 * API 21 watcher that asks the system for a cellular network with internet capability. The request
 * is built only when the device reports both a mobile type and Wi-Fi or Ethernet. onResumeImpl
 * files the request with a callback object and onPauseImpl unregisters that callback. The callback
 * holds the watcher weakly, and its overrides have empty bodies.
 */
package zixi.com.zixionaircore.onair.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.util.Log;

import java.lang.ref.WeakReference;

public class NetworkWatcherL extends INetworkWatcher {

    private static final String TAG = NetworkWatcherL.class.getSimpleName().toString();
    private NetworkRequest request;
    private NetworkHandler callbacks;

	/**
	 * Uses the request and callbacks built in the constructor. They are set only when the device
	 * reports both cellular and Wi-Fi or Ethernet; without them nothing is requested.
	 */
	@TargetApi(21)
	@Override
	public void onResumeImpl() {
        Log.e(TAG, "onResumeImpl");
		if (request != null)
			getConnectivityManager().requestNetwork(request, callbacks);
    }

	@TargetApi(21)
	@Override
	public void onPauseImpl() {
        Log.e(TAG, "onPauseImpl");
		// callbacks and request are set together, so this is null exactly when no request was
		// made.
		if (callbacks != null)
			getConnectivityManager().unregisterNetworkCallback(callbacks);
    }

	@TargetApi(21)
	private static class NetworkHandler extends ConnectivityManager.NetworkCallback {
		/**
		 * A weak reference, so the registered callback alone does not keep the watcher reachable.
		 */
		WeakReference<NetworkWatcherL> papa;

		public NetworkHandler(NetworkWatcherL mydaddy) {
            papa = new WeakReference<NetworkWatcherL>(mydaddy);
        }

		@Override
		public void onAvailable(Network network) {
        }

		@Override
		public void onLosing(Network network, int maxMsToLive) {
        }

		@Override
		public void onLost(Network network) {
		}

		@Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        }

		@Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        }
    }

	@TargetApi(21)
	public NetworkWatcherL(final Context context,
                           final INetworkWatcherEvents eventsHandler) {
        super(context, eventsHandler);

		boolean haveCell = false;
		boolean haveWifi = false;
		// Only TYPE_MOBILE counts as cellular here, while the base class's static check also
		// accepts the HIPRI, DUN and SUPL types.
		NetworkInfo [] nis = getConnectivityManager().getAllNetworkInfo();
		for (int i = 0; i < nis.length; i++) {
			NetworkInfo ni = nis[i];
			if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
				haveCell = true;
				Log.e(TAG, "Nic # haveCell");
			} else if (ni.getType() == ConnectivityManager.TYPE_ETHERNET ||
					   ni.getType() == ConnectivityManager.TYPE_WIFI ) {
				haveWifi = true;
				Log.e(TAG, "Nic # haveWifi");
			}
		}

		// Both flags must be true. For example, a Wi-Fi-only device leaves request and callbacks
		// null, so resume and pause do nothing with ConnectivityManager.
		if (haveCell && haveWifi) {
			request = (new NetworkRequest.Builder())
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
			callbacks = new NetworkHandler(this);
		} else {
			Log.e(TAG, "Device doesnt have wifi/ethernet AND cell");
		}
	}
}
