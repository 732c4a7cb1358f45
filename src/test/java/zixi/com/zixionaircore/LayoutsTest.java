package zixi.com.zixionaircore;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflatesUnderTheAppTheme() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        activity.setTheme(R.style.AppTheme);
        int[] layouts = {R.layout.activity_main, R.layout.fragment_splash, R.layout.fragment_live,
                R.layout.fragment_settings, R.layout.setting_list_group, R.layout.setting_list_item,
                R.layout.popout_layout, R.layout.popout_radio_layout, R.layout.fragment_youtube_event_selector,
                R.layout.item_youtube_layout, R.layout.fragment_youtube_settings, R.layout.fragment_delete_event,
                R.layout.fragment_waiting_youtube};
        for (int layout : layouts) {
            View view = LayoutInflater.from(activity).inflate(layout, null);
            assertNotNull(activity.getResources().getResourceName(layout), view);
        }
    }
}
