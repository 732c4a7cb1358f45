/*
 * Checks two clock classes side by side: each reads -1 until set, then counts up from the set
 * value at 90 ticks per millisecond, and reads -1 again after reset.
 */
package com.quasavo.zixi.zixisdkcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZixiSdkTest {

    @Test
    public void clocksGiveMinusOneUntilSetThenAdvanceAt90kHz() throws Exception {
        zixi.com.zixionaircore.onair.zixi.ZixiClock app = new zixi.com.zixionaircore.onair.zixi.ZixiClock();
        ZixiClock sdk = new ZixiClock();
        assertEquals(-1, app.get());
        assertEquals(-1, sdk.get());
        long t0 = System.nanoTime();
        app.set(1000);
        sdk.set(5000);
        Thread.sleep(100);
        int a = app.get(), s = sdk.get();
        // Elapsed milliseconds since t0, plus one to round up; t0 is taken before set, so this
        // bounds the ticks from above.
        long ms = (System.nanoTime() - t0) / 1000000 + 1;
        // After sleeping 100 ms the app clock is at least 1000 + 99*90 = 9910; using 99 leaves a
        // millisecond of slack.
        assertTrue(a + "", a >= 1000 + 99 * 90 && a <= 1000 + ms * 90);
        assertTrue(s + "", s >= 5000 + 99 * 90 && s <= 5000 + ms * 90);
        app.reset();
        sdk.reset();
        assertEquals(-1, app.get());
        assertEquals(-1, sdk.get());
        app.terminate();
        sdk.terminate();
    }
}
