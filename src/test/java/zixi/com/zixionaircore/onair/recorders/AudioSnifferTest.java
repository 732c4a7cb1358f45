/*
 * Wires a shadowed AudioRecord through AudioSniffer into AacEncoder, with the test class acting as
 * both the sniffer's and the encoder's event handler. The fake codec copies its input to its
 * output. The audio source writes a running byte counter, so the encoded payloads, joined in
 * order, must equal 0, 1, 2 and onward. The test waits for three encoded frames, checks that end()
 * stops the raw callbacks, and then compares the bytes.
 */
package zixi.com.zixionaircore.onair.recorders;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import zixi.com.zixionaircore.onair.encoding.AacEncoder;
import zixi.com.zixionaircore.onair.encoding.IAacEncoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioSnifferTest implements AudioSniffer.IAudioSnifferEvents, IAacEncoder.IAacEncoderEventsHandler {
    private static final String CODEC = "test.aac.encoder";
    private AacEncoder mAacEncoder;
    private final ByteArrayOutputStream mEncoded = new ByteArrayOutputStream();
    private final CountDownLatch mThreeFrames = new CountDownLatch(3);
    /**
     * Incremented on the sniffer's thread and read on the test thread.
     */
    private volatile int mRawFrames;

    // Wired as BackFragment: the sniffer's chunks go to the AAC encoder.
    @Override
    public void onRawAudioFrame(byte[] data, int offset, int length) {
        // Every raw chunk must be exactly 2048 bytes.
        assertEquals(2048, length);
        mRawFrames++;
        mAacEncoder.offerEncoder(data, offset, length);
    }

    @Override
    public synchronized void onAudioEncoded(byte[] data, int length, int pts, int timeStamp) {
        // Drops the first 7 bytes of each encoded buffer and keeps the payload; this method is
        // synchronized because it runs on the encoder's thread while the test reads the stream
        // under the same lock.
        mEncoded.write(data, 7, length - 7);
        mThreeFrames.countDown();
    }

    @Test
    public void micPcmReachesAacEncoder() throws Exception {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(CODEC).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true).build()).build());
        // The fake codec passes the PCM through, so the encoded payloads must be the mic's bytes.
        ShadowMediaCodec.addEncoder(CODEC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // A one-element array lets the anonymous source advance the counter; the byte cast wraps
        // it every 256 values.
        final int[] next = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++)
                    buffer[offset + i] = (byte) next[0]++;
                return size;
            }
        });

        mAacEncoder = new AacEncoder(this, new IAacEncoder.AacEncoderParameters(44100, 128000, 1, 2));
        mAacEncoder.initialize();
        AudioSniffer sniffer = new AudioSniffer(this, 44100, 1, 2);
        sniffer.start();
        assertTrue(mThreeFrames.await(5, TimeUnit.SECONDS));
        sniffer.end();
        // The count is snapshotted and read again after 50 ms; if it is unchanged, no raw frame
        // arrived after end().
        int rawFrames = mRawFrames;
        Thread.sleep(50);
        assertEquals(rawFrames, mRawFrames);
        mAacEncoder.terminate();

        byte[] encoded;
        synchronized (this) {
            encoded = mEncoded.toByteArray();
        }
        // Expected byte i is (byte) i, the same wrapping counter, so the encoded stream must start
        // at the first byte read and skip none.
        byte[] expected = new byte[encoded.length];
        for (int i = 0; i < expected.length; i++)
            expected[i] = (byte) i;
        assertArrayEquals(expected, encoded);
    }
}
