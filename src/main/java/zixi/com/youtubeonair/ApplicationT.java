/*
 * Application class that extends MultiDexApplication without adding anything.
 */
package zixi.com.youtubeonair;

import android.support.multidex.MultiDexApplication;

public class ApplicationT extends MultiDexApplication {
}
