/*
 * Wraps a native SDK clock handle that is created lazily on the first set and destroyed by
 * terminate, after which a later set creates a fresh one.
 */
package zixi.com.zixionaircore.onair.zixi;

import com.quasavo.zixi.zixisdkcore.ZixiSdkUtils;

public class ZixiClock {

    private static final String LOG_TAG = ZixiClock.class.getSimpleName().toString();
    private static final boolean DEBUG_CLOCK = false;

    private long mHandle = 0;
    private boolean mInit = false;

    public int get(){

        // -1 is returned when no handle exists or no value has been put since creation or the last
        // reset.
        int get = -1;
        if((mHandle != 0) && mInit){
            get = ZixiSdkUtils.clockGet(mHandle);
        }

        return get;
    }

    public void set(int pts){

        if(mHandle == 0)
            mHandle = ZixiSdkUtils.clockCreate();

        ZixiSdkUtils.clockPut(mHandle, pts);
        mInit = true;

    }

    public void reset(){

        if(mHandle != 0) {
            ZixiSdkUtils.clockReset(mHandle);
            mInit = false;
        }
    }

    public void terminate(){

        if(mHandle != 0) {
            ZixiSdkUtils.clockDestroy(mHandle);
            mHandle = 0;
        }

        mInit = false;
    }
}
