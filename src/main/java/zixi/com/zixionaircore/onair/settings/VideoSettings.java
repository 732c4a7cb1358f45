package zixi.com.zixionaircore.onair.settings;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import zixi.com.zixionaircore.onair.Resolution;

/**
 * Holds the selected quality, frame-rate and audio ids. The camera tables are static and shared by
 * every instance, so an id means the same row in any instance until the tables are rebuilt.
 */
public class VideoSettings {
	/**
	 * Camera properties
	 */
	private static String[] CAMERA_SUPPORTED_QUALITIES 		= null;
	private static String[] CAMERA_SUPPORTED_FRAME_RATES 	= null;
	/**
	 * Each pair is {min, max} in thousandths of a frame per second; {30000, 30000} is a constant
	 * 30 fps.
	 */
	private static int[][] 	CAMERA_RAW_FPSES 				= null; //This is a list of pairs
	private static Resolution[] CAMERA_RAW_QUALITIES 		= null;
	private static int[] 	RAW_BITRATES 					= null;
	
	private        boolean  mEncoderFeedback = true;
	
	/**
	 * Current settings
	 */
	private int 	        mQualityId;
	private int 			mFrameRateMin, mFrameRateMax;
	private int 			mFrameRateId;
	private int             mAudioQuality;
	
	public VideoSettings() {
		mQualityId 			= -1;
		mFrameRateMin 		= -1;
		mFrameRateMax 		= -1;
		mFrameRateId 		= -1;
		mAudioQuality       = 0; 
	}
	
	public VideoSettings(VideoSettings other) {
		mQualityId   = other.mQualityId;
		mFrameRateMax = other.mFrameRateMax;
		mFrameRateMin = other.mFrameRateMin;
		mFrameRateId = other.mFrameRateId;
		mAudioQuality = other.mAudioQuality;
	}
	
	/**
	 * This method will help us to select supported width * height qualities of the video we need to send the data
	 * after this method we have list of supported qualities
	 * @param list
	 */
	public static void haveCameraQualities(ArrayList<Resolution> list)
	{

		// Keeps one entry per height, in first-seen order. Its index is the quality id used for
		// all three arrays built below.
		ArrayList<Resolution> selected = new ArrayList<Resolution>();
		//Check if its already in list
		if (list != null) {
			for (Resolution res: list) {
				boolean found  = false;
				int currPos = 0;
				int positionToChange = -1;
				for (Resolution selectedRes : selected) {
					if (selectedRes.height == res.height) {
						//the height is the same. check the width now: 
						found = true;
						if (selectedRes.width < res.width) {
							//for same height - we take higher width:
							positionToChange = currPos;
						}
						break;
					}
					currPos++;
				}
				if (!found) {
					//check if the resolution supported and we can support it:
					boolean isSupported = false;
					for (int height : ApplicationSettings.SUPPORTED_HEIGHTS) {
						if (res.height == height) {
							isSupported = true;
							break;
						}
					}
					if (isSupported) {
						// Adds a new Resolution built from res, so the width update below changes
						// this entry rather than the caller's element.
						selected.add(new Resolution(res));
					}
				}
				else if (positionToChange != -1) {
					//we need to change the position since current resolution already exits
					(selected.get(positionToChange)).width = res.width;
				}
			}
			//Now - we need to copy data to CAMERA lists:
			CAMERA_RAW_QUALITIES  	  = new Resolution[selected.size()];
			// These three arrays are parallel: index i of each describes the same height.
			CAMERA_SUPPORTED_QUALITIES    = new String[selected.size()];
			RAW_BITRATES = new int[selected.size()];
			int i = 0;
			for (Resolution res: selected) {
				CAMERA_RAW_QUALITIES[i] = res;
				
				//Lets populate the other arrays
				for (int j = 0 ;j < ApplicationSettings.SUPPORTED_HEIGHTS.length; ++j) {
					if (CAMERA_RAW_QUALITIES[i].height == ApplicationSettings.SUPPORTED_HEIGHTS[j] ) {
						RAW_BITRATES[i] = ApplicationSettings.SUPPORTED_QUALITIES[j]; 
						// Only strictly above one million is shown in mbps, and the division
						// truncates: 2500000 gives "2mbps", while 1000000 gives "1000kbps".
						if (ApplicationSettings.SUPPORTED_QUALITIES[j] > 1000000) { //take Megs
							CAMERA_SUPPORTED_QUALITIES[i] = String.format("%dp %dmbps", CAMERA_RAW_QUALITIES[i].height, ApplicationSettings.SUPPORTED_QUALITIES[j]/1000000); //in mbits
						}
						else {
							CAMERA_SUPPORTED_QUALITIES[i] = String.format("%dp %dkbps", CAMERA_RAW_QUALITIES[i].height, ApplicationSettings.SUPPORTED_QUALITIES[j]/1000); //in kbits
						}
						break;
					}
				}
				i++;
			}
		}
	}
	
	/**
	 * Once we have list of supported frame rates: here we split it and build the list for the user
	 * @param list
	 */
	public static void haveCameraFrameRates(List<int[]> list) {
		//Build the string values of the supported FPS rates:
		if (list != null) {
			
			// A null list leaves the previous tables in place. An empty list also skips both
			// branches.
			if (list.size() == 1) {
				CAMERA_RAW_FPSES = new int[1][];
				CAMERA_RAW_FPSES[0] = new int[2];
				CAMERA_RAW_FPSES[0][0] = list.get(0)[0];
				CAMERA_RAW_FPSES[0][1] = list.get(0)[1];
				CAMERA_SUPPORTED_FRAME_RATES = new String[1];
				if (list.get(0)[0] != list.get(0)[1])
				{
					// Only the max is shown: {15000, 30000} reads "30.00 fps (variable)".
					CAMERA_SUPPORTED_FRAME_RATES[0] = String.format("%.2f fps (variable)", list.get(0)[1]/1000.0f);
				}
				else {
					CAMERA_SUPPORTED_FRAME_RATES[0] = String.format("%.2f fps", list.get(0)[1]/1000.0f);
				}
			} else if (list.size() > 0) {
				int iterator = 0;
				// Sized for the worst case where nothing merges. Only the first iterator rows are
				// copied out.
				final int[][] ranges = new int[list.size()][];
				for (int m = 0; m < ranges.length; ++m) {
					ranges[m] = new int[2];
					for (int k = 0 ; k < 2; ++k) {
						ranges[m][k] = -1;
					}
				}
				
				//Okay we have multiple fps options for the camera
				//Lets check which fps is better than the other
				for (int[] fps: list) {
					boolean action_taken = false;
					int[] currFps = new int[]{fps[0],fps[1]};
					for (int ind = 0; ind < ranges.length; ind++) {
						if (!action_taken) {
							//We did not take any actions yet.
							if (ranges[ind][1] == currFps[1] && currFps[1] != currFps[0] && ranges[ind][1] != ranges[ind][0]) {
								//The max fps is the same for two variable ranges - keep the higher min fps
								//Example: 5000-60000 but already we have 45000-60000. we will take 45000-60000
								action_taken = true;
								// Only variable ranges with the same max are merged. Constant
								// ranges are always added, so duplicates of them stay.
								ranges[ind][0] = Math.max(ranges[ind][0], currFps[0]); 
							}
							
						}
					}
					
					if (!action_taken) {
						//The primal add
						ranges[iterator][0] = currFps[0];
						ranges[iterator][1] = currFps[1];
						iterator++;
					}
					
				}
				CAMERA_RAW_FPSES = new int[iterator][];
				CAMERA_SUPPORTED_FRAME_RATES = new String[iterator];
				
				
				for (int i = 0; i< iterator; ++i) {
					CAMERA_RAW_FPSES[i] = ranges[i];
					//Now lets build the string from it:
					if (CAMERA_RAW_FPSES[i][0] == CAMERA_RAW_FPSES[i][1]) {
						CAMERA_SUPPORTED_FRAME_RATES[i] = String.format("%.2f fps", CAMERA_RAW_FPSES[i][1]/1000.0f);

					}
					else {
						CAMERA_SUPPORTED_FRAME_RATES[i] = String.format("%.2f fps (variable)", CAMERA_RAW_FPSES[i][1]/1000.0f); //it means that frame rate in range
					}
				}
			}
		}
	}
	
	/**
	 * Resets the frame rate keys that load reads for the Zixi mode id (the bare application
	 * prefix). The quality and audio keys are left as they are.
	 */
	public void nukeCamera(SharedPreferences.Editor edit) {
		String prefix = ApplicationSettings.getApplicationPrefix();
		edit.putInt(prefix + ApplicationSettings.FRAME_RATE_STRING, -1);
		edit.putInt(prefix + ApplicationSettings.FRAME_RATE_MIN_STRING, -1);
		edit.putInt(prefix + ApplicationSettings.FRAME_RATE_ID, -1);
	}
	
	/**
	 * Loads the video settings stored for the given mode
	 * @param settings
	 * @param mode
	 */
	public void load(SharedPreferences settings, int mode) {
		String prefix = ApplicationSettings.getApplicationPrefix();
		// A mode matching none of the three ids uses the bare application prefix. The key names
		// here must stay identical to those in save.
		if (mode == ApplicationSettings.SettingMode.Youtube.getId()) {
			prefix = ApplicationSettings.getApplicationPrefix() + ApplicationSettings.YOUTUBE_PREFIX_SETTINGS;
		} else if (mode == ApplicationSettings.SettingMode.Rtmp.getId()) {
			prefix = ApplicationSettings.getApplicationPrefix() + ApplicationSettings.RTMP_PREFIX_SETTINGS;
		} else if (mode == ApplicationSettings.SettingMode.Rtmp_Youtube.getId()) {
			prefix = ApplicationSettings.getApplicationPrefix() + ApplicationSettings.RTMP_YOUTUBE_PREFIX_SETTINGS;
		}
		
		 mQualityId   = settings.getInt(prefix + ApplicationSettings.QUALITY_STRING, -1); //Will access the quality string according to mode
		 mFrameRateMax = settings.getInt(prefix + ApplicationSettings.FRAME_RATE_STRING, -1);
		 mFrameRateMin = settings.getInt(prefix + ApplicationSettings.FRAME_RATE_MIN_STRING, -1);
		 mFrameRateId  = settings.getInt(prefix + ApplicationSettings.FRAME_RATE_ID, -1);
		 // When no value is stored, audio defaults to 1 here, while the constructor starts it at
		 // 0.
		 mAudioQuality = settings.getInt(prefix + ApplicationSettings.AUDIO_QUALITY,   ApplicationSettings.AUDIO_DEFAULT);
	}
	
	/**
	 * Stores the video settings for the given mode
	 */
	public void save(SharedPreferences.Editor edit, int mode) {
		String prefix = ApplicationSettings.getApplicationPrefix();
		if (mode == ApplicationSettings.SettingMode.Youtube.getId()) {
			prefix = ApplicationSettings.getApplicationPrefix() + ApplicationSettings.YOUTUBE_PREFIX_SETTINGS;
		} else if (mode == ApplicationSettings.SettingMode.Rtmp.getId()) {
			prefix = ApplicationSettings.getApplicationPrefix() + ApplicationSettings.RTMP_PREFIX_SETTINGS;
		} else if (mode == ApplicationSettings.SettingMode.Rtmp_Youtube.getId()) {
			prefix = ApplicationSettings.getApplicationPrefix() + ApplicationSettings.RTMP_YOUTUBE_PREFIX_SETTINGS;
		}
		
		edit.putInt(prefix + ApplicationSettings.QUALITY_STRING, mQualityId); //Will access the quality string according to mode
		edit.putInt(prefix + ApplicationSettings.FRAME_RATE_STRING, mFrameRateMax);
		edit.putInt(prefix + ApplicationSettings.FRAME_RATE_MIN_STRING, mFrameRateMin);
		edit.putInt(prefix + ApplicationSettings.FRAME_RATE_ID, mFrameRateId);
		edit.putInt(prefix + ApplicationSettings.AUDIO_QUALITY, mAudioQuality);
	}
	
	public void setAudioQuality(int id) {
		mAudioQuality = id;
	}
	
	public int getAudioQuality() {
		return mAudioQuality;
	}
	
	public int getFrameRateMin() {
		return mFrameRateMin;
	}
	
	public int getFrameRateMax() {
		return mFrameRateMax;
	}
	
	/**
	 * Clamps a stale id down to the last row and stores the clamped value. Returns 0 when no table
	 * exists, but a stored -1 is returned as is.
	 */
	public int getQualityId()
	{
		if (CAMERA_RAW_QUALITIES != null) {
			if (mQualityId >= CAMERA_RAW_QUALITIES.length) {
				mQualityId = CAMERA_RAW_QUALITIES.length - 1;
			}
			return mQualityId;
		}
		return 0;
	}
	
	public void setFrameRateMin(int minValue) {
		mFrameRateMin = minValue;
	}
	
	public void setFrameRateMax(int maxValue) {
		mFrameRateMax = maxValue;
	}
	
	public void setQualityId(int id) {
		mQualityId = id;
	}
	
	public  String[] getSupportedQualities() {
		return   CAMERA_SUPPORTED_QUALITIES;
	}
	
	public  String[] getSupportedFrameRates() {
		return CAMERA_SUPPORTED_FRAME_RATES;
	}

	public  int getSelectedFpsId() {
		return mFrameRateId;
	}
	
	public  void setFrameRateId(int id) {
		this.mFrameRateId = id;
		// With -1, or before the table exists, the previous min and max are kept.
		if (CAMERA_RAW_FPSES != null && mFrameRateId != -1) {
			this.mFrameRateMin = CAMERA_RAW_FPSES[this.mFrameRateId][0];
			this.mFrameRateMax = CAMERA_RAW_FPSES[this.mFrameRateId][1];
		}
	}
	
	public  Resolution getSelectedResolution() {
		if (mQualityId != -1 && CAMERA_RAW_QUALITIES != null) {
			if (mQualityId >= CAMERA_RAW_QUALITIES.length) {
				mQualityId = CAMERA_RAW_QUALITIES.length - 1;
			}
			return CAMERA_RAW_QUALITIES[mQualityId];
		}
		return null;
	}

	public int getSelectedBitrate() {
		if (mQualityId != -1 && RAW_BITRATES != null) {
			if (mQualityId >= CAMERA_RAW_QUALITIES.length) {
				mQualityId = CAMERA_RAW_QUALITIES.length - 1;
			}
			return RAW_BITRATES[mQualityId];
		}
		return 0;
	}
	
	/**
	 * Returns a new array, so callers cannot change the shared table. With no valid selection it
	 * falls back only when exactly one range exists.
	 */
	public int[] getSelectedFrameRate() {
		if (mFrameRateId != -1 && CAMERA_RAW_FPSES != null && CAMERA_RAW_FPSES.length > mFrameRateId) {
			return new int[]{CAMERA_RAW_FPSES[mFrameRateId][0], CAMERA_RAW_FPSES[mFrameRateId][1]};
		}
		//Default - the only supported range
		else if (CAMERA_RAW_FPSES != null && CAMERA_RAW_FPSES.length == 1)
		{
			return new int[]{CAMERA_RAW_FPSES[0][0], CAMERA_RAW_FPSES[0][1]};
		}
		return null;
	}
	
	/**
	 * Gets the selected fps: if not set return constant 
	 * @return
	 */
	public long getTheSelectedFrameRate() {
		if (mFrameRateId == -1 || CAMERA_RAW_FPSES == null || CAMERA_RAW_FPSES.length <= mFrameRateId) {
			// 30 fps, in the same thousandths units as the table.
			return 30*1000L;
		}
		return CAMERA_RAW_FPSES[mFrameRateId][1];
	}
	
	public int getAudioSampleRate() {
		return ApplicationSettings.AUDIO_QUALITIES[mAudioQuality];
	}
	
	@Override
	public String toString() {
		
		String ret = "QualityId " + mQualityId + "\nFps id " + mFrameRateId + " fps range data ?" + ((CAMERA_RAW_FPSES != null && CAMERA_RAW_FPSES.length > 0) ? "Aviliable" : "Null" );
		if( CAMERA_RAW_FPSES != null &&
		    CAMERA_RAW_FPSES.length > 0 && 
			mFrameRateId >= 0 &&  
			mFrameRateId < CAMERA_RAW_FPSES.length && CAMERA_RAW_FPSES[mFrameRateId] != null) {
			ret += "Fps range [" + CAMERA_RAW_FPSES[mFrameRateId][0] + "-" + CAMERA_RAW_FPSES[mFrameRateId][1] + "]" ;
		}
		else {
			ret += "FPS range selection is bad ";
		}
		return ret;
	}
	
	/**
	 * Lists the settings that were not selected yet
	 */
	public String getWhatMissingStr() {
		String ret = "";
		if (mQualityId == -1) {
			ret += "Resolution, Birate, ";
		}
		if (mFrameRateId == -1) {
			ret += "FPS, ";
		}
		return ret;
	}

	
	public boolean encoderFeedback()
	{
		return mEncoderFeedback;
	}
	
	/**
	 * Returns true only when both the frame-rate id and the quality id equal those of pref.
	 */
	public boolean cameraChanged(VideoSettings pref) {
		return (mFrameRateId == pref.mFrameRateId && mQualityId == pref.mQualityId); 
	}
	
	/**
	 * Support verification
	 */
	//check if height is supported by camera
	public boolean isHeightSupported(int height) {
		int i = 0;
		boolean found = false;
		for (Resolution res : CAMERA_RAW_QUALITIES) {
			if (res.height == height) {
				found = true;
				break;
			}
			i++;
		}
		return found;
	}
	
	/**
	 * If the height is absent, the current quality id is left unchanged.
	 */
	public void selectResolution(int height) {
		int i = 0;
		boolean found = false;
		for (Resolution res : CAMERA_RAW_QUALITIES) {
			if (res.height == height) {
				found = true;
				break;
			}
			i++;
		}
		if (found) {
			mQualityId = i;
		}
	}
	
	/**
	 * Prefers a constant range over a variable one, and among ranges of the same kind the higher
	 * max. A variable range never replaces a chosen constant one, and ties keep the earlier row.
	 */
	public void selectBestFrameRate() {
		if (CAMERA_RAW_FPSES != null && CAMERA_RAW_FPSES.length > 1) {
			int maxPos = 0;
			int currPos = 0;
			boolean oldFPS = false;
			for (int[] fps : CAMERA_RAW_FPSES) {
				if (currPos == 0) {
					oldFPS = false; 
					if (CAMERA_RAW_FPSES[0][0] == CAMERA_RAW_FPSES[0][1]) {
						//ConstantR FPs range
						oldFPS = true;
					}
				}
				else {
					boolean currFpsConstant = false;
					//The supported FPS value:
					if (CAMERA_RAW_FPSES[currPos][0] == CAMERA_RAW_FPSES[currPos][1]) {
						//ConstantR FPs range
						currFpsConstant = true;
					}
					
					//Both ranges are constant: 
					if (currFpsConstant && oldFPS) {
						if(CAMERA_RAW_FPSES[maxPos][1] < CAMERA_RAW_FPSES[currPos][1]) {
							maxPos = currPos;
							oldFPS = currFpsConstant;
						}
					}
					else if(currFpsConstant && !oldFPS) {
						//The new FPS is better than old
						//new Camera FPS is the constranFPS
						maxPos = currPos;
						oldFPS = currFpsConstant;
					}
					else if (!currFpsConstant && !oldFPS) {
						//This indicates that both are ranges of FPSes
						//we take the one with the higher max fps
						if(CAMERA_RAW_FPSES[maxPos][1] < CAMERA_RAW_FPSES[currPos][1]) {
							maxPos = currPos;
							oldFPS = currFpsConstant;
						}
					}
				
				}
				currPos++;
			}
			mFrameRateId = maxPos;
			mFrameRateMin = CAMERA_RAW_FPSES[mFrameRateId][0];
			mFrameRateMax = CAMERA_RAW_FPSES[mFrameRateId][1];
		}
		else if (CAMERA_RAW_FPSES != null) {
			mFrameRateId  = 0;
			mFrameRateMin = CAMERA_RAW_FPSES[mFrameRateId][0];
			mFrameRateMax = CAMERA_RAW_FPSES[mFrameRateId][1];
		}
	}
	
	public void selectBestResolution() {
		if (CAMERA_RAW_QUALITIES != null) {
			if (CAMERA_RAW_QUALITIES.length > 1) {
				int maxPos = 0;
				int currPos = 0;
				// Picks the tallest height; on equal heights the earliest row wins.
				for (Resolution res : CAMERA_RAW_QUALITIES) {
					if (currPos != 0) {
						if (res.height > CAMERA_RAW_QUALITIES[maxPos].height) {
							maxPos = currPos;
						}
					}
					currPos++;
				}
				mQualityId = maxPos;
			}
			else {
				mQualityId = 0;
			}
		}
	}
	
	public int getSelectedResolutionId() {
		return mQualityId;
	}
}
