/*
 * Robolectric tests drive MainActivity through its first-run, launch-routing and settings paths.
 * Each test starts from AppHarness.prepare(), optionally saves settings, launches the activity,
 * and identifies the current screen by the fragment in main_container. Helper methods act as a
 * user would: they tap the gear icon, tap a settings row by name, then pick an entry in the
 * dialog's popout_list. Each click is followed by AppHarness.idle() so that posted work runs
 * before the asserts. Preferences are then read back through AppHarness.prefs() to check what was
 * stored.
 */
package zixi.com.youtubeonair;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import zixi.com.zixionaircore.R;
import zixi.com.zixionaircore.onair.fragments.LiveFragment;
import zixi.com.zixionaircore.onair.fragments.SettingsFragment;
import zixi.com.zixionaircore.onair.fragments.SplashFragment;
import zixi.com.zixionaircore.onair.settings.ApplicationSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test so each launch starts from the harness's prepared state; tests
        // that need a configured app call saveSettings themselves.
        AppHarness.prepare();
    }

    private static Fragment screen(MainActivity activity) {
        // Whatever fragment fills main_container counts as the current screen, so tests compare
        // its class rather than a tag.
        return activity.getFragmentManager().findFragmentById(R.id.main_container);
    }

    @Test
    public void firstRunShowsSplashThatLeadsToSettingsAndTheVendorPage() {
        MainActivity activity = AppHarness.launch().get();
        assertTrue(screen(activity) instanceof SplashFragment);
        assertFalse(activity.getSupportActionBar().isShowing());

        activity.findViewById(R.id.splash_learn_more_button).performClick();
        // getNextStartedActivity removes the intent that the click started, so this checks that
        // the learn-more button starts a VIEW intent for the vendor page rather than another
        // screen.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.onair-vendor.example", browser.getDataString());

        activity.findViewById(R.id.splash_close_button).performClick();
        // Fragment transactions are posted, so the looper must run before the container holds
        // SettingsFragment.
        AppHarness.idle();
        assertTrue(screen(activity) instanceof SettingsFragment);
    }

    @Test
    public void anInstallFromBeforeTheSecondFlagRunsFirstTimeWithItsFrameRateReset() {
        // Stores the older first-run flag with a frame-rate id of 2 and a rate of 30000, but not
        // the newer flag; launch must still treat this install as a first run.
        AppHarness.prefs().edit().putString("BX_ZixiOnAirFirstPointTwo", "1")
                .putInt("BX_FrameRateIdPointTwoSetting", 2).putInt("BX_FrameRatePointTwoSetting", 30000).commit();
        assertTrue(screen(AppHarness.launch().get()) instanceof SplashFragment);
        // Reset to -1; a camera report racing this line may already have saved its best rate.
        assertNotEquals(2, AppHarness.prefs().getInt("BX_FrameRateIdPointTwoSetting", 2));
    }

    @Test
    public void laterLaunchShowsLiveInLandscapeOnlyWithTheMinimumSettings() {
        // saveSettings(0) stores a full minimum set of settings, so launch skips the splash and
        // goes to the live screen.
        AppHarness.saveSettings(0);
        MainActivity activity = AppHarness.launch().get();
        assertTrue(screen(activity) instanceof LiveFragment);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // A quality of -1 leaves the saved settings incomplete, so the next launch routes to
        // SettingsFragment instead of the live screen.
        AppHarness.prefs().edit().putInt("BX_QualityPointTwoString", -1).commit();
        assertTrue(screen(AppHarness.launch().get()) instanceof SettingsFragment);
    }

    /** Opens settings from the live screen's gear icon, as a user does. */
    private static SettingsFragment openSettings(MainActivity activity) {
        activity.findViewById(R.id.live_settings_image).performClick();
        AppHarness.idle();
        // The fragment is found by its tag, not by container.
        return (SettingsFragment) activity.getFragmentManager().findFragmentByTag("settings");
    }

    private static ListView list(SettingsFragment settings) {
        return (ListView) settings.getView().findViewById(R.id.settings_list);
    }

    /** Taps a row and returns the choice list it opens, if any. */
    private static ListView tap(SettingsFragment settings, String name) {
        // settingsRow turns a row name into its list position; clicking through the shadow invokes
        // the list's item listener as a real tap would.
        shadowOf(list(settings)).performItemClick(AppHarness.settingsRow(list(settings), name));
        AppHarness.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no alert dialog exists; callers such as the About and Version taps
        // ignore the result.
        return dialog == null ? null : (ListView) dialog.findViewById(R.id.popout_list);
    }

    private static void choose(SettingsFragment settings, String name, int choice) {
        // Only for rows that open a choice list; if tap returns null, shadowOf fails here.
        shadowOf(tap(settings, name)).performItemClick(choice);
        AppHarness.idle();
    }

    @Test
    public void settingsShowSavedValuesAndSaveAppliesAChoice() throws Exception {
        AppHarness.saveSettings(0);
        final MainActivity activity = AppHarness.launch().get();
        AppHarness.showPreview(activity);
        // The Quality choices depend on the resolutions the camera reports, so settings are opened
        // only after onRequestCameraResolution returns non-null.
        AppHarness.waitFor("the camera's qualities", new AppHarness.Condition() {
            public boolean holds() {
                return activity.onRequestCameraResolution() != null;
            }
        });
        SettingsFragment settings = openSettings(activity);
        String value = AppHarness.settingValue(list(settings), "Quality");
        ListView choices = tap(settings, "Quality");
        // With saveSettings(0), the stored quality is position 1, which is both checked in the
        // list and shown as the row's value.
        assertEquals(1, choices.getCheckedItemPosition());
        assertEquals(choices.getItemAtPosition(1).toString(), value);

        String chosen = choices.getItemAtPosition(0).toString();
        shadowOf(choices).performItemClick(0);
        AppHarness.idle();
        assertEquals(chosen, AppHarness.settingValue(list(settings), "Quality"));
        settings.getView().findViewById(R.id.settings_save).performClick();
        AppHarness.idle();
        assertFalse(settings.isVisible());
        assertEquals(0, AppHarness.prefs().getInt("BX_QualityPointTwoString", -1));
        // Quality labels start with the height before 'p'; for example, "480p" yields "480", which
        // must equal the height of the camera resolution that save applied.
        assertEquals(chosen.substring(0, chosen.indexOf('p')), "" + activity.onRequestCameraResolution().height);

        settings = openSettings(activity);
        // About adds a splash tagged "Splash" over settings; closing it removes only the splash,
        // and settings stays until Back.
        tap(settings, "About");
        Fragment splash = activity.getFragmentManager().findFragmentByTag("Splash");
        splash.getView().findViewById(R.id.splash_close_button).performClick();
        AppHarness.idle();
        assertFalse(splash.isAdded());
        settings.getView().findViewById(R.id.settings_back).performClick();
        AppHarness.idle();
        assertFalse(settings.isVisible());
    }

    @Test
    public void tenTapsOnVersionShowTheProtocolRowWhoseRtmpChoiceIsSavedAndLoaded() {
        AppHarness.saveSettings(0);
        MainActivity activity = AppHarness.launch().get();
        SettingsFragment settings = openSettings(activity);
        // The Protocol row is hidden until Version is tapped repeatedly; the loop stops once
        // settingsRow finds it, after at most ten taps.
        for (int tap = 0; tap < 10 && AppHarness.settingsRow(list(settings), "Protocol") < 0; tap++)
            tap(settings, "Version");
        choose(settings, "Protocol", 1);
        settings.getView().findViewById(R.id.settings_save).performClick();
        AppHarness.idle();
        assertEquals(ApplicationSettings.SettingMode.Rtmp_Youtube, activity.getCurrentSettingMode());

        // A fresh launch must restore the RTMP mode from what save stored.
        MainActivity relaunched = AppHarness.launch().get();
        assertEquals(ApplicationSettings.SettingMode.Rtmp_Youtube, relaunched.getCurrentSettingMode());
    }

    @Test
    public void choosingTheUsbCameraSchedulesARelaunchAndExits() {
        AppHarness.saveSettings(0);
        MainActivity activity = AppHarness.launch().get();
        SettingsFragment settings = openSettings(activity);
        choose(settings, "Camera Source", 1);
        // Saving the USB camera choice ends by exiting, which reaches this test as a
        // SecurityException; catching it lets the checks below run.
        try {
            settings.getView().findViewById(R.id.settings_save).performClick();
        } catch (SecurityException exited) {
        }
        assertTrue(AppHarness.prefs().getBoolean("BX_EnableUsbPointTwoString", false));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The relaunch is an alarm set before the exit, and exactly one exit must be counted.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(1, ExitTrap.exits);
    }
}
