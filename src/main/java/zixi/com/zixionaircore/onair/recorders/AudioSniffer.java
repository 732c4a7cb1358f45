package zixi.com.zixionaircore.onair.recorders;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Captures raw PCM from the microphone on its own thread and hands it over in chunks of one AAC
 * frame (1024 samples of 16-bit mono, 2048 bytes).
 */
public class AudioSniffer {
    private static final String TAG = AudioSniffer.class.getSimpleName();
    private static final int CHUNK_SIZE = 2048;

    public interface IAudioSnifferEvents {
        void onRawAudioFrame(byte[] data, int offset, int length);
    }

    private final IAudioSnifferEvents mHandler;
    private final int mSampleRate;
    private final int mChannelMask;
    private final int mEncoding;
    private AudioRecord mAudioRecord;
    private Thread mThread;
    private volatile boolean mRunning;

    public AudioSniffer(IAudioSnifferEvents handler, int sampleRate, int channels, int bytesPerSample) {
        mHandler = handler;
        mSampleRate = sampleRate;
        mChannelMask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        mEncoding = bytesPerSample == 1 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
    }

    /**
     * On a failed init nothing is delivered; end() is still safe to call.
     */
    public void start() {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(mSampleRate, mChannelMask, mEncoding), 4 * CHUNK_SIZE);
        try {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, mChannelMask, mEncoding, bufferSize);
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                throw new IllegalStateException("state " + mAudioRecord.getState());
            mAudioRecord.startRecording();
        } catch (Exception e) {
            Log.e(TAG, "AudioRecord init failed @ " + mSampleRate, e);
            if (mAudioRecord != null)
                mAudioRecord.release();
            mAudioRecord = null;
            return;
        }
        mRunning = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[CHUNK_SIZE];
                while (mRunning) {
                    int read = mAudioRecord.read(buffer, 0, CHUNK_SIZE);
                    if (read < 0) {
                        Log.e(TAG, "AudioRecord.read returned " + read);
                        break;
                    }
                    // The consumer copies, so the buffer is reused for the next read.
                    if (read > 0 && mRunning)
                        mHandler.onRawAudioFrame(buffer, 0, read);
                }
            }
        }, TAG);
        mThread.start();
    }

    /**
     * Once this returns no further onRawAudioFrame is made.
     */
    public void end() {
        mRunning = false;
        if (mAudioRecord == null)
            return;
        try {
            // stop() unblocks a pending read.
            mAudioRecord.stop();
        } catch (IllegalStateException e) {
        }
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mAudioRecord.release();
        mAudioRecord = null;
    }
}
