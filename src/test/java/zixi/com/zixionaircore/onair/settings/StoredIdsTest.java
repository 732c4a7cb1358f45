/*
 * Sets up the camera frame-rate table and the USB resolution list, then reads stored ids back
 * against them.
 */
package zixi.com.zixionaircore.onair.settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Ids saved in an earlier session, read against the tables the camera reports now. */
@RunWith(RobolectricTestRunner.class)
public class StoredIdsTest {

    @Test
    public void aStoredFrameRateBeyondTheCamerasRatesFallsBackTo30() {
        VideoSettings.haveCameraFrameRates(Arrays.asList(new int[] {15000, 15000}, new int[] {24000, 24000}, new int[] {30000, 30000}));
        VideoSettings video = new VideoSettings();
        // Id 2 indexes the third rate, 30000.
        video.setFrameRateId(2);
        assertEquals(30000, video.getTheSelectedFrameRate());
        // The new table has only two entries, so id 2 is out of range; the getter still returns
        // 30000.
        VideoSettings.haveCameraFrameRates(Arrays.asList(new int[] {10000, 10000}, new int[] {20000, 20000}));
        assertEquals(30000, video.getTheSelectedFrameRate());
    }

    @Test
    public void aStoredUsbResolutionWithAWebcamReportingNoneLeavesNothingSelected() {
        UsbSettings usb = new UsbSettings();
        usb.setResolutionId(1);
        // An empty resolution list, as from a webcam that reports none.
        usb.onHaveUsbCameraResolutions(new ArrayList<ApplicationSettings.UsbResolution>());
        // With nothing reported, the supported array is empty even though id 1 was stored.
        assertEquals(0, usb.getSupportedUsbResolutions().length);
    }
}
