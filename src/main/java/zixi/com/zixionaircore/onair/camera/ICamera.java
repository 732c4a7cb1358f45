/*
 * Wraps a camera behind a dedicated HandlerThread. Public calls turn into messages for
 * CameraHandler, which runs the private on* methods under the camera's lock, and those methods
 * keep the connected, preview and flash flags and call the abstract *Impl hooks that subclasses
 * supply. Results are reported to an ICameraEvents listener held only weakly. A camera must be
 * connected before starting the preview or changing resolution or frame rate, and release ends the
 * thread.
 */
package zixi.com.zixionaircore.onair.camera;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import zixi.com.zixionaircore.onair.Resolution;
import zixi.com.zixionaircore.onair.fragments.BackFragment.CameraType;

public abstract class ICamera {
	private final static String TAG = ICamera.class.getSimpleName().toString();


	/**
	 * Holds the camera only weakly, so queued messages don't keep it alive; messages that arrive
	 * after it is collected are dropped.
	 */
	private static class CameraHandler extends Handler {
		private static final int MSG_CONNECT = 1;
		private static final int MSG_DISCONNECT = 2;
		private static final int MSG_START_PREVIEW = 3;
		private static final int MSG_STOP_PREVIEW = 4;
		private static final int MSG_SET_PREVIEW = 5;
		private static final int MSG_SET_PREVIEW_RESOLUTION = 6;
		private static final int MSG_SET_PREVIEW_FPS = 7;
		private static final int MSG_TOGGLE_FLASH = 8;
		private static final int MSG_DISPLAY_ORIENTATION = 9;
		private static final int MSG_TOGGLE_RECORD = 10;
		private static final int MSG_CALLBACK_BUFFER = 11;

		private final WeakReference<ICamera> mCameraRef;

		public CameraHandler(ICamera camera, Looper forLooper) {
			super(forLooper);
			mCameraRef = new WeakReference<ICamera>(camera);
		}

		public void connect(CameraType type) {
			sendMessage(obtainMessage(MSG_CONNECT, type));
		}

		/**
		 * dispatchMessage calls handleMessage right away, so the disconnect is done when this
		 * returns and skips ahead of messages still queued.
		 */
		public void disconnect() {
			dispatchMessage(obtainMessage(MSG_DISCONNECT));
		}

		public void startPreview (){
			sendMessage(obtainMessage(MSG_START_PREVIEW));
		}

		public void stopPreview() {
			sendMessage(obtainMessage(MSG_STOP_PREVIEW));
		}

		public void setCameraPreview(SurfaceTexture surfaceTexture) {
			sendMessage(obtainMessage(MSG_SET_PREVIEW, surfaceTexture));
		}

		public void setPreviewResolution(Resolution res) {
			sendMessage(obtainMessage(MSG_SET_PREVIEW_RESOLUTION, res));
		}

		public void setPreviewFps(int[] selectedFrameRate) {
			sendMessage(obtainMessage(MSG_SET_PREVIEW_FPS, selectedFrameRate));
		}

		public void toggleFlash(boolean newState) {
			// The boolean is boxed into the message and unboxed again when the message is handled.
			sendMessage(obtainMessage(MSG_TOGGLE_FLASH, newState));
		}

		public void screenOrientationChanged(int rotation) {
			sendMessage(obtainMessage(MSG_DISPLAY_ORIENTATION, rotation));
		}

		public void callbackBuffer(byte[] buffer) {
			sendMessage(obtainMessage(MSG_CALLBACK_BUFFER, buffer));
		}

		public void toggleRecording() {
			sendMessage(obtainMessage(MSG_TOGGLE_RECORD));
		}
		@Override
		public void handleMessage(Message msg) {
			if (mCameraRef == null || mCameraRef.get() == null) return;

			ICamera iCamera = mCameraRef.get();
			// A disconnect runs on its caller's thread, so each message holds the camera while
			// it runs, and the two never interleave.
			synchronized (iCamera) {
				switch (msg.what) {
				case MSG_CONNECT:
					iCamera.onConnect((CameraType)msg.obj);
					break;
				case MSG_DISCONNECT:
					iCamera.onDisconnect();
					break;
				case MSG_START_PREVIEW:
					iCamera.onStartPreview();
					break;
				case MSG_STOP_PREVIEW:
					iCamera.onStopPreview();
					break;
				case MSG_SET_PREVIEW:
					iCamera.onSetPreview((SurfaceTexture)msg.obj);
					break;
				case MSG_SET_PREVIEW_RESOLUTION:
					iCamera.onSetResolution((Resolution)msg.obj);
					break;
				case MSG_SET_PREVIEW_FPS:
					iCamera.onSetFps((int[])msg.obj);
					break;
				case MSG_TOGGLE_FLASH:
					iCamera.onToggleFlash((Boolean)msg.obj);
					break;
				case MSG_DISPLAY_ORIENTATION:
					iCamera.onSetScreenOrientationn((Integer)msg.obj);
					break;
				// Each toggle flips whether camera buffers are needed; turning it off, from true
				// to false, also drops the PTS queue.
				case MSG_TOGGLE_RECORD:
					if (iCamera.mNeedCameraBuffers) {
						iCamera.mPtsQueue = null;
					}
					iCamera.mNeedCameraBuffers = !iCamera.mNeedCameraBuffers;
					break;
				case MSG_CALLBACK_BUFFER:
					iCamera.onCallbackBuffer((byte[])msg.obj);
				}
			}
		}
	}

	/**
	 * connect reports onConnected or onConnectCameraFailed from the camera thread, and disconnect
	 * reports onDisconnected from the calling thread.
	 */
	public interface ICameraEvents {
		public void onConnected();
		public void onDisconnected();
		public SurfaceTexture requestSurfaceTexture();
		public void onConnectCameraFailed();
		public void onRequestRender();
		public boolean onCameraFrameReady(byte[] frame);
		public int getClockTimestamp();
	}

	public abstract int getPreviewFormat();
	protected abstract boolean onSetPreviewImpl(SurfaceTexture previewTexture);
	protected abstract boolean onConnectImpl(CameraType cameraId);
	protected abstract boolean onDisconnectImpl();
	protected abstract boolean onStartPreviewImpl();
	protected abstract boolean onStopPreviewImpl();
	protected abstract boolean onToggleFlashImpl(boolean newState);
	protected abstract ArrayList<Resolution> onGetAviliableResolutionsImpl();
	protected abstract List<int []> onGetAviliableFpsRangesImpl();
	protected abstract void onSetResolutionImpl(Resolution resolution);
	protected abstract void onSetFpsImpl(int[] desiredFrameRates);
	protected abstract void onSetScreenOrientationnImpl(int orientation_in_degrees);
	protected abstract void onCallbackBufferImpl(byte[] buffer);

	/**
	 * Set by setPtsQueue on the caller's thread and cleared when recording is toggled off; these
	 * fields are kept for subclasses.
	 */
	protected ConcurrentLinkedQueue<Long> mPtsQueue;
	protected long mPtsCorrection;
	protected boolean mNeedCameraBuffers;
	
	public void setPtsQueue(ConcurrentLinkedQueue<Long> ptsQueue, long correction) {
		Log.e(TAG, "pts correction factor " + correction + " queue is " + (ptsQueue == null ? "null" : "goody"));
		mPtsCorrection = correction;
		mPtsQueue = ptsQueue;
	}
	protected CameraType mCameraType;
	protected WeakReference<ICameraEvents> mEventsHandler;
	private boolean mIsConnected;
	private boolean mIsPreviewUp;
	private boolean mIsFlashOn;
	protected Resolution mMaxRes;
	private ArrayList<Resolution> mSupportedResolutions;
	private List<int []> mSupportedFps;
	public boolean isPreviewUp() { return mIsPreviewUp; }
	

	private HandlerThread mThread;
	private CameraHandler mHandler;
	
	/**
	 * Starts a new thread for each instance, which keeps running until release is called.
	 */
	public ICamera(ICameraEvents evtHandler) {
		Log.e(TAG, "ICamera -> CTor");
		mIsConnected = false;
		mIsPreviewUp = false;
		mNeedCameraBuffers = false;
		mEventsHandler = new WeakReference<ICameraEvents>(evtHandler);
		mThread = new HandlerThread(TAG); mThread.start();
		mHandler = new CameraHandler(this, mThread.getLooper());
	}

	public void screenOrienationChanged(int newOrientation) {
		mHandler.screenOrientationChanged(newOrientation);
	}


	public void toggleRecording() {
		mHandler.toggleRecording();
	}

	/**
	 * A connected camera ignores this call; the reconnect path in onConnect covers a connect
	 * already queued.
	 */
	public void connect(CameraType type) {
		if (!mIsConnected) {
			mHandler.connect(type);
		}
	}

	public void disconnect() {
		mHandler.disconnect();
	}

	/**
	 * Ends the camera thread once the camera is no longer used.
	 */
	public void release() {
		// Quitting the looper drops any messages still queued, so pending requests are not carried
		// out.
		mThread.quit();
	}

	public void startPreview()  {
		mHandler.startPreview();
	}

	public void stopPreview() {
		mHandler.stopPreview();
	}

	public void toggleFlash() {
		// The new state is taken from the flag when the call is made, so two calls queued before
		// the first is handled both ask for the same state, and the second does nothing.
		mHandler.toggleFlash(!mIsFlashOn);
	}

	public void selectPreviewResolution(Resolution res) {
		mHandler.setPreviewResolution(res);
	}

	public void selectPreviewFrameRate(int[] selectedFrameRate) {
		mHandler.setPreviewFps(selectedFrameRate);
	}

	public void setCameraPreview(SurfaceTexture cameraPreview) {
		mHandler.setCameraPreview(cameraPreview);
	} 

	/**
	 * Calls the hook directly on the caller's thread, without the handler or the camera's lock.
	 */
	public void callbackBuffer(byte[] buffer) {
		onCallbackBufferImpl(buffer);
	}

	/**
	 * An already connected camera is disconnected first. A successful connect clears the preview
	 * flag and stores the resolution and frame-rate lists that the getters return.
	 */
	private void onConnect(CameraType type) {
		if (mIsConnected) {
			onDisconnect();
		}

		if (onConnectImpl(type)) {
			mIsConnected = true;
			mCameraType = type;
			mIsPreviewUp = false;
			mSupportedResolutions = onGetAviliableResolutionsImpl();
			mSupportedFps = onGetAviliableFpsRangesImpl();
			if (mEventsHandler != null && mEventsHandler.get() != null) {
				mEventsHandler.get().onConnected();
			}
		} else {				
			if (mEventsHandler != null && mEventsHandler.get() != null) {
				mEventsHandler.get().onConnectCameraFailed();
			}
		}
	}


	/**
	 * The preview is stopped first, and the connected flag is cleared even if the disconnect hook
	 * fails; onDisconnected is sent only when the hook succeeds.
	 */
	private void onDisconnect() {
		Log.e(TAG, "onDisconnect");
		if (mIsPreviewUp) {
			onStopPreview();
		}
		mIsConnected = false;
		if (onDisconnectImpl()) {
			if (mEventsHandler != null && mEventsHandler.get() != null) {
				mEventsHandler.get().onDisconnected();
			}
		}
	}

	/**
	 * The flag is set only when the hook succeeds, so a failed start can be tried again.
	 */
	private void onStartPreview() {
		if (mIsConnected && !mIsPreviewUp) {
			if (onStartPreviewImpl()) {
				mIsPreviewUp = true;
			} else {
				Log.e(TAG, "failed to start preview!!!");
			}
		}
	}

	private void onStopPreview() {
		if (mIsConnected && mIsPreviewUp) {
			if (onStopPreviewImpl()) {
				mIsPreviewUp = false;
			}
		}

	}

	private void onToggleFlash(boolean newState) {
		if (mIsFlashOn != newState) {
			if (onToggleFlashImpl(newState)) {
				mIsFlashOn = newState;
			}
		}
	}


	public List<int[]> getAviliableFps() {
		return mSupportedFps;
	}

	public Resolution getMaxResolution() {
		return mMaxRes;
	}


	/**
	 * Resolutions are hidden while disconnected, but getAviliableFps still returns the list from
	 * the last connection.
	 */
	public ArrayList<Resolution> getAviliableResolutions() {
		return mIsConnected ? mSupportedResolutions : null;
	}


	private void onSetPreview(SurfaceTexture surfaceTexture) {
		onSetPreviewImpl(surfaceTexture);
	}

	private void onSetResolution (Resolution resolution) {
		if (this.isConnected()) {
			// The preview is restarted through the hooks directly, so mIsPreviewUp stays true and
			// the hooks' results are ignored; onSetFps and onSetScreenOrientationn follow the same
			// pattern.
			if (mIsPreviewUp) {
				onStopPreviewImpl();
				onSetResolutionImpl(resolution);
				onStartPreviewImpl();
			} else {
				onSetResolutionImpl(resolution);
			}
		}
	}

	private void onSetFps(int [] desiredFrameRates) {
		if (!this.isConnected()) {
			Log.e(TAG, "onSetFPS failed camera not connected!!!");
			return;
		}

		if (mIsPreviewUp) {
			onStopPreviewImpl();
			onSetFpsImpl(desiredFrameRates);
			onStartPreviewImpl();
		} else {
			onSetFpsImpl(desiredFrameRates);
		}
	}

	/**
	 * Unlike resolution and frame rate, the orientation is passed on even when the camera is not
	 * connected.
	 */
	private void onSetScreenOrientationn(int orieantation_in_degrees) {
		if (mIsPreviewUp) {
			onStopPreviewImpl();
			onSetScreenOrientationnImpl(orieantation_in_degrees);
			onStartPreviewImpl();
		} else {
			onSetScreenOrientationnImpl(orieantation_in_degrees);
		}
	}

	private void onCallbackBuffer(byte[] buffer) {
		onCallbackBufferImpl(buffer);
	}
	
	public boolean isConnected() {
		return mIsConnected;
	}

}
