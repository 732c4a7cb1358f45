/*
 * Turns an uncaught exception into a crash report. It takes its data from an ICrashHandlerEvents
 * callback and, in non-debug builds, uses the parent Activity to launch the email app. Both are
 * held weakly, so they must still be reachable when the crash happens. The report always goes to
 * logcat before it is saved or sent.
 */
package zixi.com.zixionaircore.onair;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;

/**
 * Builds a text report from the throwable, its direct cause and the settings string. Debug builds
 * save it to a file; other builds open an email app. Either way the process then exits.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Supplies the settings text appended to the report, the version put in the email subject, and
     * the flag that chooses between file and email.
     */
    public interface ICrashHandlerEvents {
        String getSettingsStr();
        String getVersion();
        boolean isDebugVersion();
    }

    WeakReference<Activity> parent;
    WeakReference<ICrashHandlerEvents> eventsWeakReference;

    public CrashHandler(Activity parent, ICrashHandlerEvents crashHandlerEvents) {
        this.parent = new WeakReference<>(parent);
        this.eventsWeakReference = new WeakReference<>(crashHandlerEvents);

    }

    public void uncaughtException(Thread thread, Throwable throwable) {

        StackTraceElement[] arr = throwable.getStackTrace();
        // Layout: the throwable's toString, a stack trace header, each frame indented four spaces,
        // and a separator. A cause section follows with only the direct cause; deeper causes are
        // not included, and a missing cause leaves that section empty.
        String report = throwable.toString() + "\n\n";
        report = report + "--------- Stack trace ---------\n\n";
        for (int i = 0; i < arr.length; i++) {
            report = report +"    " + arr[i].toString() + "\n";
        }
        report = report + "-------------------------------\n\n";

        report = report + "--------- Cause ---------\n\n";
        Throwable cause = throwable.getCause();
        if (cause != null) {
            report = report + cause.toString() + "\n\n";
            arr = cause.getStackTrace();
            for (int i = 0; i < arr.length; i++) {
                report = report + "    " + arr[i].toString() + "\n";
            }
        }
        report = report + "-------------------------------\n\n";

        // The settings string comes last, after the closing separator.
        report = report + eventsWeakReference.get().getSettingsStr();
        Log.e("OnAir", report);

        if (eventsWeakReference.get().isDebugVersion()){
            File outDir = new File("/sdcard/zixi");
            boolean ok = true;
            // If the directory cannot be created or the file cannot be opened, the logcat copy is
            // the only record. PrintWriter replaces any earlier report in the file.
            if (!outDir.exists()) {
                if (!outDir.mkdirs()) {
                    Log.e("OnAir","Failed to create crush dump dir");
                    ok = false;
                }
            }
            if (ok) {
                boolean doSave = true;
                PrintWriter fos = null;
                try {
                    fos = new PrintWriter("/sdcard/zixi/onAirCrash.txt");
                } catch (FileNotFoundException e) {
                    doSave = false;
                }

                if (doSave){
                    fos.write(report);
                    fos.flush();
                    fos.close();
                    Log.e("onAir", "Crash report saved to /sdcard/zixi/onAirCrash.txt");
                }
            }
            // As in other builds, the process ends once the report is out.
            System.exit(0);
        } else {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto","crash-reports@example.com", null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "onAir " + eventsWeakReference.get().getVersion());
            // The email body starts with the device model and SDK level before the report;
            // System.exit follows right after startActivity.
            emailIntent.putExtra(Intent.EXTRA_TEXT, android.os.Build.MODEL + " - " + android.os.Build.VERSION.SDK_INT + "\n" + report);
            parent.get().startActivity(emailIntent);
            System.exit(0);
        }

    }

}
