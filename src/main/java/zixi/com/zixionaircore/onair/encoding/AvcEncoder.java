/*
 * Encodes raw video frames to H.264 with a platform MediaCodec. onInitialize picks a YUV420 color
 * format that the codec supports, sets bit rate, frame rate and key-frame interval, and starts the
 * codec. offerEncoder converts each YV12 or NV21 frame to that format (unless conversions are
 * skipped), queues it and drains the ready output. The first output is split into SPS and PPS and
 * reported through onSpsPpsReady, and every later output goes to onVideoFrame with its timestamp
 * and the previous one. onSetEncoderBitrate changes the rate while running, and terminate stops
 * and releases the codec.
 */
package zixi.com.zixionaircore.onair.encoding;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

import zixi.com.zixionaircore.onair.SystemConfiguration;

public class AvcEncoder extends IAvcEncoder {
    private static final String TAG = AvcEncoder.class.getSimpleName();

    private MediaCodec mMediaCodec;
    /**
     * Timestamp of the previous frame passed to onVideoFrame; reset to 0 in onInitialize.
     */
    private int        mLastPts;

    /**
     * Both stay null until the first output is parsed; while either is null, output is treated as
     * codec config rather than a frame.
     */
    private byte[] mSps;
    private byte[] mPps;

    private long          mFramesSentToEncode = 0;
    /**
     * When true, input bytes go to the codec unchanged and no temp buffer is handed back.
     */
    private final boolean mSkipConversions;
    public AvcEncoder(IAvcEncoderEvents eventsHandler, AvcEncoderParameters parameters, boolean skipConversions) {
        super(eventsHandler, parameters);
        mSkipConversions = skipConversions;
    }

    @Override
    public void terminate(){
        Log.e(TAG, "terminate");
        // stop and release sit in separate blocks so release is still tried when stop throws.
        try {
            mMediaCodec.stop();
            Log.e(TAG, "stopped");
        } catch (Exception e){
        }
        try {
            mMediaCodec.release();
            Log.e(TAG, "released");
        } catch (Exception e){
        }
        mMediaCodec = null;
    }

    @Override
    public void offerEncoder(byte[] input, int stride, int height, long PTS) {
        try {
            ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();
            // Blocks until an input buffer is free.
            int inputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                byte[] out;
                int length = 0;
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                // The converter is chosen by the camera format (YV12, otherwise NV21), by the
                // encoder color format picked in onInitialize and, for YV12 to semi-planar, by
                // device checks; each converter is given inputBuffer.capacity().
                if (!mSkipConversions) {
                    if (mParameters.androidColorFormat == ImageFormat.YV12) {
                        if (mParameters.encoderColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar){
                            // Device-specific variants of the YV12 to semi-planar conversion; the
                            // last else is the generic one.
                            if (isGilNote2()){
                                out = YV12toYVU420PackedSemiPlanar(input, stride, height, inputBuffer.capacity(), true);
                            } else if (isIsraelS5() || isNotGilNote3()) {
                                out = YV12toYUV420PackedSemiPlanarSGS5(input, stride, height, inputBuffer.capacity(), true);
                            } else if (isKobyS4()){
                                out = YV12toYUV420PackedSemiPlanarSGS4Koby(input, stride, height, inputBuffer.capacity(), true);
                            } else {
                                out = YV12toYUV420PackedSemiPlanar(input, stride, height, inputBuffer.capacity(), true);
                            }
                        }
                        else
                            out = YV12toYUV420Planar(input, stride, height, inputBuffer.capacity());
                    } else if (mParameters.encoderColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        out = NV21toYUV420SemiPlanar(input, stride, height, inputBuffer.capacity());
                    } else {
                        out = NV21toYUV420Planar(input, stride, height, inputBuffer.capacity());
                    }
                    // Only up to the input buffer capacity is copied, so a larger converted frame
                    // is cut off at its end.
                    length = Math.min(inputBuffer.capacity(), out.length);
                } else {
                    out = input;
                    length = Math.min(inputBuffer.capacity(), out.length);
                }
                inputBuffer.put(out, 0, length);
                // Rounds PTS down to a multiple of 3000 and then adds 30; e.g. 10499 becomes 9000
                // and then 9030, which is passed as the microsecond timestamp to queueInputBuffer.
                PTS /= 3000;
                PTS *= 3000;
                long frameTime = (30) + PTS;
                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, length, frameTime, 0);
                if (!mSkipConversions)
                    releaseTempBuffer(out);
                mFramesSentToEncode++;
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Timeout 0: only output that is already available is drained.
            int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            while (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                byte[] outData = new byte[bufferInfo.size];
                outputBuffer.get(outData);
                if (mSps != null && mPps != null) {
                    // Narrowed to int; this is the timestamp given at queueInputBuffer, as
                    // returned by the codec.
                    int currPts = (int) bufferInfo.presentationTimeUs;
                    if (mEventsHandler != null){
                        // Current and previous timestamps are both passed, so the handler sees the
                        // gap between frames; for the first frame the previous value is 0.
                        mEventsHandler.get().onVideoFrame(outData,outData.length,currPts,mLastPts);
                    }
                    mLastPts = currPts;
                } else {
                    // First output holds SPS and PPS; split them at the second start code
                    ByteBuffer spsPpsBuffer = ByteBuffer.wrap(outData);
                    // Consumes the first four bytes (the leading start code) so the scan below
                    // starts after it.
                    if (spsPpsBuffer.getInt() == 0x00000001) {
                    } else {
                    }
                    // Reads forward until bytes 00 00 00 01 have been consumed, leaving the
                    // position just after the second start code.
                    while (!(spsPpsBuffer.get() == 0x00
                            && spsPpsBuffer.get() == 0x00
                            && spsPpsBuffer.get() == 0x00
                            && spsPpsBuffer.get() == 0x01)) {

                    }
                    // Example: a 4-byte start code plus 10 SPS bytes puts the next start code at
                    // index 14, so ppsIndex is 18. mSps then takes bytes 0 to 13 and mPps takes
                    // byte 14 to the end, and both keep their start codes.
                    int ppsIndex = spsPpsBuffer.position();
                    mSps = new byte[ppsIndex - 4];
                    System.arraycopy(outData, 0, mSps, 0, mSps.length);
                    mPps = new byte[outData.length - ppsIndex + 4];
                    System.arraycopy(outData, ppsIndex - 4, mPps, 0, mPps.length);
                    if (mEventsHandler != null){
                        mEventsHandler.get().onSpsPpsReady(mSps,mPps);
                    }
                }
                // false: the buffer returns to the codec without being rendered.
                mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected boolean onInitialize() {
        // getCodecInfo comes from the base class; its name selects the codec instance.
        MediaCodecInfo mediaCodecInfo = getCodecInfo();
        try {
            mMediaCodec = MediaCodec.createByCodecName(mediaCodecInfo.getName());
        } catch (IOException e) {
        }
        boolean found=false;
        if (mediaCodecInfo != null){
            MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
            // Each recognized YUV420 layout overwrites encoderColorFormat, and the loop stops at
            // the first YUV420SemiPlanar; the break only leaves the switch. E.g. [Planar,
            // SemiPlanar] picks SemiPlanar, while [Planar, PackedPlanar] ends on PackedPlanar. If
            // none is recognized, the value passed in stays.
            for (int i = 0; i < codecCapabilities.colorFormats.length && found == false; i++) {
                int colorFormat = codecCapabilities.colorFormats[i];
                switch (colorFormat) {
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                        mParameters.encoderColorFormat = colorFormat;
                        // Break if colorFormat is semiplanar YUV420 else prefer semiplanar YUV420 as the default fallback
                        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                            found = true;
                            break;
                        }
                        else
                            break;
                }
            }
        }

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mParameters.width, mParameters.height);
        // On devices matched by these checks the configured bit rate is eight times
        // mParameters.bitRate.
        if (isNexus5() || isIsraelS5() || isLgYuri() || isNotGilNote3()) {
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mParameters.bitRate  * 8);
        }else
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE,mParameters.bitRate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mParameters.fps);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mParameters.encoderColorFormat);
        // A key frame is requested every 2 seconds.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        mLastPts = 0;


        Log.e(TAG, "Configuring encoder to [" + mParameters.width + ", " + mParameters.height + "] @ " + mParameters.fps + " fps");
        // The chosen color format fixes the layout that offerEncoder's converters must produce.
        mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        mMediaCodec.start();
        mFramesSentToEncode = 0;
        return true;
    }

    @Override
    protected void onSetEncoderBitrate(int bitrate){
        Log.e(TAG,"onSetEncoderBitrate");
        if (SystemConfiguration.supportsEncoderBitrateChange()){
            // Removes 128,000 bits/s and then scales by 100/105; e.g. 2,000,000 becomes 1,872,000
            // and then 1,782,857 with integer division. Nothing changes unless SystemConfiguration
            // reports support.
            int newBitrate = bitrate - (128 * 1000);
            newBitrate = newBitrate * 100 / 105;
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, newBitrate);
            // Applied to the running codec without restarting it.
            mMediaCodec.setParameters(params);
        }
        Log.e(TAG,"onSetEncoderBitrate - done");
    }

    private boolean isBlue(){
        // Exact, case-sensitive match against Build.MODEL.
        if (Build.MODEL.compareTo("VIVO IV") == 0)
            return true;
        return false;
    }


}
