/*
 * Defines the AAC encoder contract: a parameter holder, a callback for encoded frames, the
 * initialize, offerEncoder and terminate lifecycle, and an ADTS header writer that subclasses
 * apply to each raw AAC frame. The handler is held weakly, so subclasses must check it before use.
 */
package zixi.com.zixionaircore.onair.encoding;

import java.lang.ref.WeakReference;

public abstract class IAacEncoder {

	public static class AacEncoderParameters {
		public int sampleRate;
		public int bitrate;
		public int channels;
		public int profile;
		public AacEncoderParameters(int sampleRate, int bitrate, int channels, int profile){
			this.sampleRate = sampleRate;
			this.bitrate = bitrate;
			this.channels = channels;
			this.profile =  profile;
		}
		
		public AacEncoderParameters(AacEncoderParameters parameters){
			sampleRate = parameters.sampleRate;
			bitrate = parameters.bitrate;
			channels = parameters.channels;
			profile = parameters.profile;
		}
		
	}
	
	public interface IAacEncoderEventsHandler {
		/**
		 * AacEncoder passes the same 90 kHz value for both pts and timeStamp.
		 */
		public void onAudioEncoded(byte[] data, int length, int pts, int timeStamp);
	}
    private static final String TAG = IAacEncoder.class.getSimpleName().toString();
    /**
     * Equals MediaFormat's AAC MIME constant; it is used both to find and to configure the
     * encoder.
     */
    protected static final String MIME_TYPE = "audio/mp4a-latm";
	protected WeakReference<IAacEncoderEventsHandler> mEventsHandler;
    protected AacEncoderParameters mParameters;
	
    public IAacEncoder(IAacEncoderEventsHandler eventsHandler, AacEncoderParameters parameters){
    	// A copy, so later changes to the caller's object do not reach the encoder.
    	mParameters = new AacEncoderParameters(parameters);
		// The encoder does not keep the handler alive; get() may return null.
		mEventsHandler = new WeakReference<IAacEncoderEventsHandler>(eventsHandler);
    }
    
    public abstract boolean initialize();
    public abstract void terminate();
    public abstract void offerEncoder(byte[] input, int offset, int size);

    /**
     *  Add ADTS header at the beginning of each and every AAC packet.
     *  This is needed as MediaCodec encoder generates a packet of raw
     *  AAC data.
     */
    protected void addAdtsHeader(byte[] io)
    {
        // The length covers the whole array, including the 7 header bytes, as the ADTS frame
        // length does.
        int packetLen = io.length;
        // The object type is fixed at LC, whatever mParameters.profile holds.
        int profile = 2;  //AAC LC
        // Sample rates not listed below keep index 8, the same as 16000.
        byte freqIdx = 8;
        byte chanCfg = (byte)(mParameters.channels == 1 ? 1 : 2);

        // fill in ADTS data
        io[0] = (byte)0xFF;
        // 0xFFF sync word, MPEG-2 ID, no CRC.
        io[1] = (byte)0xF9;
        byte temp = (byte)((profile - 1) << 6);
        if (mParameters.sampleRate == 48000)
            freqIdx = 3;
        else if (mParameters.sampleRate == 44100)
            freqIdx = 4;
        else if (mParameters.sampleRate == 32000)
            freqIdx = 5;
        else if (mParameters.sampleRate == 24000)
            freqIdx = 6;
        else if (mParameters.sampleRate == 22050)
            freqIdx = 7;
        else if (mParameters.sampleRate == 16000)
            freqIdx = 8;
        // E.g. 48000 gives freqIdx 3, so temp = 0x40 | 0x0C = 0x4C.
        temp |= (freqIdx << 2);
        if (chanCfg == 1) {
            // For channel configs 1 and 2 the OR'd term is 0, so io[2] carries only profile and
            // frequency bits; the channel goes into io[3].
            io[2] = (byte)(temp | (((chanCfg >> 2) << 2) & 3));
        }
        else {
            io[2] = (byte)(temp | (((chanCfg >> 2) << 2) & 3));
        }

        // The 13-bit length is split: top 2 bits here, middle 8 in io[4], low 3 at the top of
        // io[5]. E.g. 371 gives 0, 0x2E and 0x60 | 0x1F = 0x7F.
        temp = (byte)((packetLen >> 11) & 0x03);
        io[3] = (byte)((chanCfg << 6) | temp);
        temp = (byte)((packetLen >> 3) & 0x00FF);
        io[4] = temp;
        temp = (byte)(packetLen & 0x07);
        temp <<=  5;
        // Together with io[6] = 0xFC this sets buffer fullness to 0x7FF (VBR) and marks one raw
        // data block per frame.
        temp |= (0x1f & 0xff);
        io[5] = temp;

        io[6] = (byte)0xFC;
    }
}
