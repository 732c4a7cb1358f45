/*
 * Tracks each network's connected-or-connecting state from connectivity broadcasts and tells a
 * weakly held listener when that state changes. The constructor seeds a concurrent map with the
 * current mobile and Wi-Fi state. The receiver registered in onResume compares each broadcast
 * against that map and calls onNetworkChanged for a name it has not seen or for a value that
 * flips. Subclasses hook in through onResumeImpl and onPauseImpl, which run after the receiver is
 * registered and before it is unregistered. A static check, run once under a lock and shared by
 * every instance, records whether the device reports cellular plus Wi-Fi or Ethernet types.
 */
package zixi.com.zixionaircore.onair.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import zixi.com.zixionaircore.onair.encoding.IAvcEncoder;

public abstract class INetworkWatcher {

	private static final boolean FORCE_DISABLE	= false;

	protected abstract void onResumeImpl();
	protected abstract void onPauseImpl();

    private static final String TAG = INetworkWatcher.class.getSimpleName().toString();


    private ConnectivityManager mConnectivityManager;
    protected WeakReference<INetworkWatcherEvents> mEventsHandler;
   	private WeakReference<Context> mContextRef;

    /**
     * Guards the one-time static check so concurrent first callers run it once.
     */
    private static Object msInitLock = new Object();
    private static boolean msInitialized = false;
    /**
     * Meaningful only once msInitialized is true; it is set once and never reset.
     */
    private static boolean msBondingSupported;

   	public boolean isWifiUp() {
    	return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    public boolean isCellularUp() {
        // Unlike isWifiUp, this returns false instead of reaching isConnected when no
        // ConnectivityManager was obtained.
        return (null != mConnectivityManager &&
                (isConnected(ConnectivityManager.TYPE_MOBILE) ||
                        isConnected(ConnectivityManager.TYPE_MOBILE_HIPRI) ||
                        isConnected(ConnectivityManager.TYPE_MOBILE_DUN) ||
                        isConnected(ConnectivityManager.TYPE_MOBILE_SUPL)
                )
        );
    }

    /**
     * A network type the device lacks has no NetworkInfo and counts as down.
     */
    protected boolean isConnected(int type) {
        NetworkInfo info = mConnectivityManager.getNetworkInfo(type);
        return null != info && info.isConnected();
    }

    /**
     * Always false below API 20. Otherwise it runs the static check on first use and requires a
     * positive result, unless IAvcEncoder.isNexus5() or isNexus4() returns true.
     */
    public static boolean isDeviceSupported(final Context context) {
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= 20) {
            if (!msInitialized) {
                checkDeviceSupported(context);
            }
        	ret = msBondingSupported && !IAvcEncoder.isNexus5() && !IAvcEncoder.isNexus4();
        }
        return ret;
    }

    /**
     * Double-checked so later calls skip the lock. The flag starts true and is cleared when all
     * four mobile types are absent, or when Ethernet and Wi-Fi are both absent. For example, a
     * Wi-Fi-only tablet has no mobile NetworkInfo, so the result is false.
     */
    private static void checkDeviceSupported(final Context context) {
        if (!msInitialized) {
            synchronized (msInitLock) {
                if (!msInitialized) {
                    msBondingSupported = true;
                    ConnectivityManager mngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (null == mngr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) &&
                        null == mngr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI) &&
                        null == mngr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_DUN) &&
                        null == mngr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_SUPL)) {
                        msBondingSupported = false;
                    }
                    if (msBondingSupported && (null == mngr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET) &&
                        null == mngr.getNetworkInfo(ConnectivityManager.TYPE_WIFI))) {
                        msBondingSupported = false;
                    }
                    msInitialized = true;
                }
            }
        }
    }

    public INetworkWatcher(final Context context, final INetworkWatcherEvents eventsHandler) {
        mConnectivityManager =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Runs the shared static check, so an instance created before any isDeviceSupported call
        // still fills msBondingSupported.
        if (!msInitialized) {
            checkDeviceSupported(context);
        }
        mContextRef = new WeakReference<Context>(context);

        // Created before the receiver can be registered in onResume, so broadcasts always find the
        // map.
        mNetworkConnectionStatus = new ConcurrentHashMap<String, Boolean>();

        mEventsHandler = new WeakReference<INetworkWatcherEvents>(eventsHandler);

        NetworkInfo ni = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A network with null extra info gets no entry, so its first broadcast with a name counts
        // as new and triggers a notification.
        if (null != ni && null != ni.getExtraInfo()) {
        	Log.e(TAG, "ctor -> " + ni.getExtraInfo() + " " + ni.isConnectedOrConnecting());
        	mNetworkConnectionStatus.put(ni.getExtraInfo(), ni.isConnectedOrConnecting());
        }
        ni = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (null != ni && null != ni.getExtraInfo()) {
        	Log.e(TAG, "ctor -> " + ni.getExtraInfo() + " " + ni.isConnectedOrConnecting());
        	mNetworkConnectionStatus.put(ni.getExtraInfo(), ni.isConnectedOrConnecting());
        }
    }

    protected ConnectivityManager getConnectivityManager() {
        return mConnectivityManager;
    }

    /**
     * The map lookup uses NetworkInfo.getExtraInfo() as the key, so two networks that share extra
     * info share one entry.
     */
    private final BroadcastReceiver mNetworkStatusReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")){
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                String nicName = networkInfo.getExtraInfo();
				Boolean boolCurrVal;

                // Broadcasts whose NetworkInfo has no usable name are dropped without notifying
                // anyone.
                if (null == mNetworkConnectionStatus || null == nicName || nicName.isEmpty()) {
                    return;
                }

                boolCurrVal = mNetworkConnectionStatus.get(nicName);
                
                // A name seen for the first time is stored and always reported, even when it
                // arrives disconnected.
                if (null == boolCurrVal) {
                    Log.e(TAG, "Nic # " + nicName + " -> " + boolCurrVal);                	
                	boolCurrVal = new Boolean(networkInfo.getState() == NetworkInfo.State.CONNECTED ||
                                              networkInfo.getState() == NetworkInfo.State.CONNECTING);
                	mNetworkConnectionStatus.put(nicName, boolCurrVal);
                    if (null != mEventsHandler && null != mEventsHandler.get()) {
                        Log.e(TAG, "Nic # onNetworkChanged()");
                    	mEventsHandler.get().onNetworkChanged();
                    }
                	return;
                }
            	boolean connectedOrConnecting = networkInfo.getState() == NetworkInfo.State.CONNECTED ||
                networkInfo.getState() == NetworkInfo.State.CONNECTING;
            	
                Log.e(TAG, "Nic # " + nicName + " " + boolCurrVal + " -> " + connectedOrConnecting);
            	
                // Compares the boxed stored value after unboxing. For example, if "x" is stored as
                // true and a DISCONNECTED broadcast arrives, false differs from true, so false is
                // stored and the handler is notified once. A repeated DISCONNECTED broadcast then
                // matches and is ignored.
                if (connectedOrConnecting != boolCurrVal) {                	
                	// update status and notify the handler
                	mNetworkConnectionStatus.put(nicName, new Boolean(connectedOrConnecting));
                    if (null != mEventsHandler && null != mEventsHandler.get()) {
                    	Log.e(TAG, "Nic # onNetworkChanged()");
                    	mEventsHandler.get().onNetworkChanged();
                    }
                }           	
            }
        }
    };

    /**
     * Maps extra-info name to whether the last seen state was CONNECTED or CONNECTING.
     */
    private ConcurrentHashMap<String, Boolean> mNetworkConnectionStatus;

    /**
     * Registers the broadcast receiver before subclass work runs. If the context has been
     * collected, only onResumeImpl runs.
     */
    public void onResume() {
        if (null != mContextRef && null != mContextRef.get()) {

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            mContextRef.get().registerReceiver(mNetworkStatusReciver, intentFilter);
        }

        onResumeImpl();
    }

    /**
     * Mirrors onResume in reverse order. Calls must be paired, because unregisterReceiver throws
     * for a receiver that is not registered.
     */
    public void onPause() {

        onPauseImpl();

        if (null != mContextRef && null != mContextRef.get()) {
            mContextRef.get().unregisterReceiver(mNetworkStatusReciver);
        }
    }

    /**
     * Walks the interface list twice so IPv4 non-loopback addresses of interfaces whose name
     * contains "wlan" come first and all others follow. A SocketException returns whatever was
     * collected, which is empty if listing the interfaces fails.
     */
    public ArrayList<String> getBindableAddresses() {
        ArrayList<String> ret = new ArrayList<String>();

        Log.e(TAG, "nics # getBindableAddresses start");
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : interfaces) {
                if (!ni.getName().toLowerCase().contains("wlan")) continue;

                List<InetAddress> addrs = Collections.list(ni.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        ret.add(new String(addr.getHostAddress()));
                    }
                }
            }

            for (NetworkInterface ni : interfaces) {
                if (ni.getName().toLowerCase().contains("wlan")) continue;

                List<InetAddress> addrs = Collections.list(ni.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        ret.add(new String(addr.getHostAddress()));
                    }
                }
            }
        } catch (SocketException e) {
        }
        Log.e(TAG, "nics # getBindableAddresses start " + ret.size());
        return ret;
    }

    /**
     * onNetworkChanged is called from the broadcast receiver. onGetHost supplies the host name
     * that NetworkWatcher routes over mobile.
     */
    public interface INetworkWatcherEvents {
        void onNetworkChanged();
        String onGetHost();
    }
}
