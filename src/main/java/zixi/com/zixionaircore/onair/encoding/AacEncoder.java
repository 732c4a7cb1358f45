/*
 * Encodes 16-bit PCM audio to AAC with a platform MediaCodec and hands each encoded frame, with a
 * 7-byte ADTS header in front, to the events handler. initialize picks an encoder for the AAC MIME
 * type, configures it from the copied parameters and starts it. offerEncoder then pushes one PCM
 * chunk and drains whatever output is ready, and terminate stops and releases the codec.
 * Timestamps come from a running count of encoded frames, not from input time.
 */
package zixi.com.zixionaircore.onair.encoding;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AacEncoder extends IAacEncoder{
    private static final String TAG = AacEncoder.class.getSimpleName();
    /**
     * Null until initialize and again after terminate; offerEncoder needs it set.
     */
    private MediaCodec mMediaCodec  = null;
    private double mLastInputBufferPts = 0;
    private double mEncodedPts = 0;
    /**
     * Rises by the samples queued (size / 2) and falls by 1024 per encoded frame, so it tracks
     * samples given to the codec but not yet returned as frames.
     */
    private long mSamplesDiff = 0;
    /**
     * Grows by 2048 per emitted frame; halved, it is the sample position of the next frame and the
     * base of its timestamp.
     */
    private long mTotalBytes = 0;

    public AacEncoder(IAacEncoderEventsHandler eventsHandler, AacEncoderParameters parameters) {
    	super(eventsHandler, parameters);
    }

    @Override
    public boolean initialize() {
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        // Stops at the first codec that is an encoder, lists the AAC MIME type and is not the one
        // excluded below; later matches are ignored.
        for (int i = 0; i < numCodecs && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            boolean isFound = false;
            for (String type : info.getSupportedTypes()) {
                if (type.equals(MIME_TYPE)) {
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                continue;
            }
            // The codec with this exact name is passed over even when it supports AAC.
            if (info.getName().equals("OMX.SEC.aac.enc")){
            	continue;
            }
            codecInfo = info;
        }
        try {
            mMediaCodec = MediaCodec.createByCodecName(codecInfo.getName());
        } catch (IOException e) {
        }
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, mParameters.sampleRate, mParameters.channels);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mParameters.bitrate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, mParameters.profile);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mParameters.channels);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // Counters reset on every initialize, so timestamps restart from zero for a new session.
        mLastInputBufferPts = 0;
        mEncodedPts = 0;
        mTotalBytes = 0;
        mMediaCodec.start();
        mSamplesDiff = 0;
        return true;
    }

    @Override
    public void terminate() {
        // stop and release sit in separate blocks so release is still tried when stop throws.
        try {
            mMediaCodec.stop();
        } catch (Exception e){
        }
        try {
            mMediaCodec.release();
        } catch (Exception e){
        }
        mMediaCodec = null;
    }

    @Override
    public void offerEncoder(byte[] input, int offset, int size) {
        try {
            ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();
            // A timeout of -1 waits until an input buffer frees up, so this call can block the
            // caller.
            int inputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                // Two bytes per 16-bit sample; e.g. 4096 bytes count as 2048 samples.
                long samples = (size) / 2;
                mSamplesDiff += samples;
                inputBuffer.put(input, offset, size);
                // Input is queued with timestamp 0; the codec's output timestamps are not used,
                // and the PTS below is computed instead.
                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, size, 0L, 0);
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Timeout 0 drains only output that is already available and returns without waiting.
            int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            while (outputBufferIndex >= 0) {
            	// Codec config data is read and dropped here and never reaches the handler; its
            	// buffer goes back to the codec.
            	if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    byte[] outData = new byte[bufferInfo.size];
                    outputBuffers[outputBufferIndex].get(outData);
                    mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                    outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                    continue;
                }
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                // Leaves room for the 7-byte ADTS header; the raw payload is copied in at offset 7
                // so addAdtsHeader can fill bytes 0 to 6 using the full length.
                byte[] outData = new byte[bufferInfo.size + 7];
                outputBuffer.get(outData, 7, bufferInfo.size);
                addAdtsHeader(outData);
                // PTS in 90 kHz units from the 16-bit sample count sent so far
                long pts = ((mTotalBytes / 2) * 90000) ;
                // At 48000 Hz the third frame sees mTotalBytes 4096, i.e. 2048 samples, giving
                // 2048 * 90000 / 48000 = 3840.
                pts /= mParameters.sampleRate;
                // Each output frame is counted as 1024 samples (2048 bytes), whatever the size of
                // the PCM chunks fed in.
                mTotalBytes += 2048;
                mSamplesDiff -= 1024;
                // The handler is held weakly; if it is gone the frame is dropped, but the counters
                // still advance.
                if (mEventsHandler != null && mEventsHandler.get() != null)
                	mEventsHandler.get().onAudioEncoded(outData,outData.length, (int) pts, (int) pts);

                // 92160000 is 1024 * 90000, so this adds one frame's duration in 90 kHz units,
                // e.g. 1920 at 48000 Hz.
                mEncodedPts += 92160000.0 / mParameters.sampleRate;
                mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            }
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mMediaCodec.getOutputFormat();
            }
        } catch (Throwable t) {
            // Errors are printed and not rethrown, so the call returns normally.
            t.printStackTrace();
        }
    }

}
