package com.quasavo.zixi.zixisdkcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zixi.com.stubs.IngestServer;

@RunWith(RobolectricTestRunner.class)
public class ZixiSdkTest {

    /** Receives the connect result the way BackFragment does. */
    private static class Events implements ZixiSdkEvents {
        final CountDownLatch done = new CountDownLatch(1);
        int error;
        long handle;

        @Override
        public void onZixiConnect(long[] h, ZixiConnectionSettings s, int errorCode, boolean forStoreAndForward) {
            error = errorCode;
            handle = h[0];
            done.countDown();
        }

        @Override
        public void onZixiSetEncoderBitrate(int bitrate) {
        }
    }

    /** Connects as BackFragment does in Youtube mode, without bonding NICs. */
    private static Events connect(int port) throws InterruptedException {
        ZixiConnectionSettings settings = new ZixiConnectionSettings();
        settings.reconnect = 0;
        settings.streamId = "user@example.com";
        settings.hostName = "127.0.0.1";
        settings.maxLatencyMs = 8000;
        settings.maxBitrate = 2000000 + 128000;
        settings.port = (short) port;
        settings.userName = android.os.Build.MODEL;
        settings.password = "secret";
        ZixiRtmpSettings rtmp = new ZixiRtmpSettings();
        rtmp.audioSampleRate = 44100;
        rtmp.rtmpUrl = "rtmp://core.example/live2";
        rtmp.streamName = "key-1";
        rtmp.videoFrameRate = 30;
        rtmp.videoWidth = 1280;
        rtmp.videoHeight = 720;
        rtmp.videoBitrate = 2000000;
        Events events = new Events();
        assertEquals(0, ZixiSdk.zixiConnect(new long[1], settings, events, true, rtmp));
        assertTrue(events.done.await(10, TimeUnit.SECONDS));
        return events;
    }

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
        long ms = (System.nanoTime() - t0) / 1000000 + 1;
        assertTrue(a + "", a >= 1000 + 99 * 90 && a <= 1000 + ms * 90);
        assertTrue(s + "", s >= 5000 + 99 * 90 && s <= 5000 + ms * 90);
        app.reset();
        sdk.reset();
        assertEquals(-1, app.get());
        assertEquals(-1, sdk.get());
        app.terminate();
        sdk.terminate();
    }

    @Test
    public void framesReachTheIngestAndStatisticsReportThem() throws Exception {
        IngestServer server = new IngestServer("127.0.0.1", 0);
        long t0 = System.currentTimeMillis();
        Events events = connect(server.port());
        assertEquals(0, events.error);
        long h = events.handle;
        assertNotEquals(0, h);

        ZixiSdk.zixiStartMuxer(h, 40, 66, 131072, false);
        assertEquals(0, ZixiSdk.zixiSetPpsSps(h, new byte[]{0, 0, 0, 1, 0x67}, new byte[]{0, 0, 0, 1, 0x68}));
        byte[] frame = new byte[2000];
        for (int i = 0; i < 10; i++) {
            assertEquals(0, ZixiSdk.zixiSendVideoFrame(h, frame, 1500, i * 3000, 0));
            assertEquals(0, ZixiSdk.zixiSendAudioFrame(h, frame, 200, i * 2090));
        }
        for (int i = 0; i < 100 && server.videoFrames("key-1") < 10; i++)
            Thread.sleep(50);
        assertEquals(10, server.videoFrames("key-1"));
        assertEquals(10, server.audioFrames("key-1"));

        int[] stats = new int[16];
        byte[] ip = new byte[16];
        assertEquals(0, ZixiSdk.zixiGetStatistics(h, stats, ip));
        long elapsed = System.currentTimeMillis() - t0 + 1;
        assertEquals(server.bytes("key-1"), stats[7]);
        assertTrue(stats[0] + "", stats[0] >= stats[7] * 8000L / elapsed);
        assertEquals("127.0.0.1", new String(ip, 0, 9));

        // the app reconnects on exactly -1 once the connection is gone
        server.close();
        int res = 0;
        for (int i = 0; i < 100 && res == 0; i++) {
            Thread.sleep(50);
            res = ZixiSdk.zixiSendVideoFrame(h, frame, 1500, 0, 0);
        }
        assertEquals(-1, res);
        ZixiSdk.zixiDisconnect(h);
    }

    @Test
    public void unreachablePortGivesAZixiError() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Events events = connect(closed.getLocalPort());
        assertTrue(events.error < 0);
        assertNotNull(ZixiErrors.getDescriptionFromId(events.error));
        assertEquals(0, events.handle);
    }
}
