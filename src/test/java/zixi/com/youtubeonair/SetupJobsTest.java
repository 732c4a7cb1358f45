package zixi.com.youtubeonair;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zixi.com.zixionaircore.R;
import zixi.com.zixionaircore.onair.fragments.LiveFragment;
import zixi.com.zixionaircore.onair.fragments.SettingsFragment;
import zixi.com.zixionaircore.onair.fragments.SplashFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.prepare();
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.main_container);
    }

    @Test
    public void firstRunShowsSplashThatLeadsToSettingsAndTheVendorPage() {
        MainActivity activity = AppHarness.launch().get();
        assertTrue(screen(activity) instanceof SplashFragment);
        assertFalse(activity.getSupportActionBar().isShowing());

        activity.findViewById(R.id.splash_learn_more_button).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.onair-vendor.example", browser.getDataString());

        activity.findViewById(R.id.splash_close_button).performClick();
        AppHarness.idle();
        assertTrue(screen(activity) instanceof SettingsFragment);
    }

    @Test
    public void laterLaunchShowsLiveInLandscapeOnlyWithTheMinimumSettings() {
        AppHarness.saveSettings(0);
        MainActivity activity = AppHarness.launch().get();
        assertTrue(screen(activity) instanceof LiveFragment);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        AppHarness.prefs().edit().putInt("BX_QualityPointTwoString", -1).commit();
        assertTrue(screen(AppHarness.launch().get()) instanceof SettingsFragment);
    }
}
