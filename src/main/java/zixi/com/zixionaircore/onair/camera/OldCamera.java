/*
 * Wraps the legacy android.hardware.Camera API behind the ICamera hook methods: it opens the back
 * or front camera, tunes its parameters per device model, and hands frames to the events handler.
 * Frames arrive in one of two ways, chosen by SystemConfiguration.isNewAndroidVersion(). When that
 * is false, a preview callback fills a small pool of byte buffers queued on the camera. When it is
 * true, SurfaceTexture frame notifications push rounded timestamps into mPtsQueue. onConnectImpl
 * must run first, because it sets mCamera and mParameters, which the other hooks read. Most hooks
 * lock mAntiRace so that connect, disconnect, preview and parameter changes on different threads
 * do not interleave.
 */
package zixi.com.zixionaircore.onair.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zixi.com.zixionaircore.onair.Resolution;
import zixi.com.zixionaircore.onair.SystemConfiguration;
import zixi.com.zixionaircore.onair.encoding.IAvcEncoder;
import zixi.com.zixionaircore.onair.fragments.BackFragment;

@SuppressWarnings("deprecation")
public class OldCamera extends ICamera implements Camera.PreviewCallback, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = OldCamera.class.getSimpleName().toString();

    /**
     * Filled once by the static block below. CT_USB is never mapped, so looking it up yields null.
     */
    private static HashMap<BackFragment.CameraType, Integer> mCameraMatcher = new HashMap<BackFragment.CameraType, Integer>();    // Map camera types to camera ids

    /**
     * Number of preview buffers allocated for the callback path; fewer may exist if allocation
     * runs out of memory.
     */
    private static final int CAMERA_FRAMES_INTERN = 5;

    private Camera mCamera;
    private Camera.Parameters mParameters;
    private int mPreviewFormat;
    private boolean mFaceBack;
    private int mCameraOrientation;
    private SurfaceTexture mSurfaceTexture;
    /**
     * Kept across connects, so a later camera reuses these buffers when they are already big
     * enough.
     */
    private ArrayList<byte[]> mPreviewBuffers = null;

    static {
        // build map
        int cameraNum = Camera.getNumberOfCameras();
        Camera.CameraInfo mInfo = new Camera.CameraInfo();
        // When several cameras face the same way, put overwrites the entry, so the highest id of
        // each facing wins.
        for (int i = 0; i < cameraNum; i++) {
            Camera.getCameraInfo(i, mInfo);
            if (mInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCameraMatcher.put(BackFragment.CameraType.CT_BACK, new Integer(i));
            } else if (mInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mCameraMatcher.put(BackFragment.CameraType.CT_FRONT, new Integer(i));
            }
        }
    }

    public OldCamera(ICameraEvents eventsHandler) {
        super(eventsHandler);
    }

    /**
     * Shared lock for every hook that touches mCamera or mParameters.
     */
    private Object mAntiRace = new Object();

    /**
     * Returns false only when no camera id is found, Camera.open throws, or parameters are null.
     * Later failures, such as setParameters or setPreviewTexture, are logged or ignored and still
     * return true. Preview starts here only when a SurfaceTexture was already supplied; otherwise
     * onSetPreviewImpl starts it later.
     */
    @Override
    protected boolean onConnectImpl(BackFragment.CameraType type) {
        Integer search;
        int cameraId = -1;
        boolean doPreview = false;

        synchronized (mAntiRace) {
            Log.e(TAG, "onConnectImpl");

            // get camera id
            if (type != BackFragment.CameraType.CT_USB) {
                // USB and unmapped types leave cameraId at -1, which ends the connect with false
                // below.
                search = mCameraMatcher.get(type);
                if (search != null) {
                    cameraId = search.intValue();
                }
            }
            Log.e(TAG, "onConnectImpl - got camera type -> " + cameraId);
            if (cameraId != -1) {
                try {
                    mCamera = Camera.open(cameraId);
                    Log.e(TAG, "Have mCamera");
                } catch (Exception e) {
                    Log.e(TAG, "onConnectImpl - failed to open camera");
                    return false;
                }
            } else {
                Log.e(TAG, "onConnectImpl - failed");
                return false;
            }

            // Initialize camera and flip flag if needed
            mFaceBack = type == BackFragment.CameraType.CT_BACK;
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            // Sensor mounting angle in degrees, as reported by CameraInfo for this id.
            mCameraOrientation = info.orientation;
            mParameters = mCamera.getParameters();

            // if failed to get parameters abandon this camera
            if (mParameters == null) {
                try {
                    mCamera.release();
                } catch (Exception e) {
                }
                mCamera = null;
                return false;
            }

            // get parameters
            mMaxRes = getMaxResolutionIntern();

            // Model-suffix checks pick the tuning. YV12 is forced only when not on the new Android
            // path, because only the byte-buffer callback reads raw frame bytes. I337 and I537
            // keep the driver defaults.
            String model = android.os.Build.MODEL;
            if (model.endsWith("I9300")) {
                mParameters.setRecordingHint(true);
            } else if (model.endsWith("SAMSUNG-SM-G900A")){
                if (!SystemConfiguration.isNewAndroidVersion())
                mParameters.setPreviewFormat(ImageFormat.YV12);
                mParameters.setRecordingHint(true);
            } else if (model.endsWith("I9295")) {
                if (!SystemConfiguration.isNewAndroidVersion())
                mParameters.setPreviewFormat(ImageFormat.YV12);
            }else if (model.endsWith("I337")||model.endsWith("I537")){
                // keep the default parameters on these models
            } else {
                mParameters.setRecordingHint(true);
                if (!SystemConfiguration.isNewAndroidVersion())
                mParameters.setPreviewFormat(ImageFormat.YV12);

            }

            // set anti band to auto if needed
            boolean haveAntibanding = false;
            // Auto antibanding is set only if the camera lists it; the compare ignores case.
            if (mParameters.getSupportedAntibanding() != null)
                for (int i = 0; i < mParameters.getSupportedAntibanding().size() && !haveAntibanding; i++)
                    if (mParameters.getSupportedAntibanding().get(i).compareToIgnoreCase(Camera.Parameters.ANTIBANDING_AUTO) == 0)
                        haveAntibanding = true;
            if (haveAntibanding){
                mParameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
            }

            // get preview format
            mPreviewFormat = mParameters.getPreviewFormat();

            // set focus to continuous video if supported
            boolean haveAutoFocus = false;
            int i;
            // Continuous-video focus is requested only when the supported list contains it;
            // otherwise the driver's focus mode stays.
            List<String> focusModes = mParameters.getSupportedFocusModes();
            for (i = 0; i < focusModes.size() && !haveAutoFocus; i++) {
                if (focusModes.get(i).compareToIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) == 0) {
                    haveAutoFocus = true;
                }
            }

            if (haveAutoFocus) {
                mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            // set parameters
            try {
                // A rejected parameter set is only logged, so the camera keeps running with
                // whatever the driver last accepted.
                mCamera.setParameters(mParameters);
                Log.e(TAG, "onConnectImpl - setParameters");
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed to set parameters");
            } catch (Exception e) {
                Log.e(TAG, "Failed to set parameters");
            }

            // set preview callback
            if (!SystemConfiguration.isNewAndroidVersion()) {
                // With a buffered callback, frames are delivered only into buffers queued through
                // addCallbackBuffer, so the allocation below is required for any frame to arrive.
                mCamera.setPreviewCallbackWithBuffer(this);
                Log.e(TAG, "onConnectImpl - setting previewBuffer CB");
            }

            // set the texture as preview
            if (mSurfaceTexture != null) {
                // On the new path, frame timing comes from the texture listener instead of byte
                // callbacks.
                if (SystemConfiguration.isNewAndroidVersion())
                    mSurfaceTexture.setOnFrameAvailableListener(this);
                try {
                    mCamera.setPreviewTexture(mSurfaceTexture);
                    Log.e(TAG, "onConnectImpl -  setting previewTexture");
                    doPreview = true;
                } catch (IOException e) {
                }
            }
            // Each buffer holds a 12-bit-per-pixel 4:2:0 frame at the largest preview size. For
            // example, 1920x1080 gives 1920*1080*3/2 = 3,110,400 bytes, so five buffers take about
            // 15.5 MB.
            if (!SystemConfiguration.isNewAndroidVersion()) {
                // allocate buffers, again when this camera's largest preview size needs bigger
                // ones than an earlier camera's
                if (mPreviewBuffers == null || mPreviewBuffers.isEmpty()
                        || mPreviewBuffers.get(0).length < mMaxRes.height * mMaxRes.width * 3 / 2) {
                    mPreviewBuffers = new ArrayList<byte[]>();


                    // Each new buffer is queued right away. On OutOfMemoryError the loop stops,
                    // and the buffers already added stay queued and in the list.
                    for (i = 0; i < OldCamera.CAMERA_FRAMES_INTERN; i++) {
                        try {
                            mPreviewBuffers.add(new byte[mMaxRes.height * mMaxRes.width * 3 / 2]);
                            mCamera.addCallbackBuffer(mPreviewBuffers.get(i));
                        } catch (OutOfMemoryError ex) {
                            break;
                        }
                    }

                    Log.e(TAG, "onConnectImpl - intialized buffers");
                }
            }
            //start preview
            if (doPreview)
                startPreview();
        }
        Log.e(TAG, "onConnectImpl - done");
        return true;
    }

    /**
     * Picks the supported preview size with the largest area; on equal areas the first listed
     * wins. For example, 1280x720 (921,600) loses to 1920x1080 (2,073,600). An empty list returns
     * a default Resolution.
     */
    private Resolution getMaxResolutionIntern() {
        Resolution ret = new Resolution();

        // search for max res
        int maxRes = 0, currRes;
        for (Camera.Size size : mParameters.getSupportedPreviewSizes()) {
            currRes = size.height * size.width;
            if (maxRes < currRes) {
                maxRes = currRes;
                ret.height = size.height;
                ret.width = size.width;
            }
        }

        return ret;
    }

    /**
     * Safe to call repeatedly; after the first release mCamera is null and the body is skipped.
     */
    @Override
    protected boolean onDisconnectImpl() {
        synchronized (mAntiRace) {
            // Sanity check
            if (mCamera != null) {
                Log.e(TAG, "onDisconnectImpl " + Thread.currentThread().getId());
                mCamera.release();
                Log.e(TAG, "released");
                mCamera = null;
            }
            return true;
        }
    }

    /**
     * Re-registers the callback and texture before starting, then re-queues every pooled buffer,
     * but only if startPreview succeeded. The null check on mCamera happens outside the lock. If
     * the camera is not connected, this only logs and still reports success.
     */
    @Override
    protected boolean onStartPreviewImpl() {
        boolean error = false;
        Log.e(TAG, "onStartPreviewImpl " + Thread.currentThread().getId());

        if (mCamera == null) {
            // Sanity check
            Log.e(TAG, "onStartPreviewImpl mCamera null");
            error = true;
        }else {
            synchronized (mAntiRace) {
                if (isConnected()) {
                    if (!SystemConfiguration.isNewAndroidVersion())
                        mCamera.setPreviewCallbackWithBuffer(this);

                    // set the texture as preview
                    if (mSurfaceTexture != null) {
                        if (SystemConfiguration.isNewAndroidVersion())
                            mSurfaceTexture.setOnFrameAvailableListener(this);
                        try {
                            mCamera.setPreviewTexture(mSurfaceTexture);
                        } catch (IOException e1) {
                            Log.e(TAG, "Surface set failed!");
                            error = true;
                        }
                    }
                    if (!error) {
                        try {
                            Log.e(TAG, "mCamera.startPreview");
                            mCamera.startPreview();
                            Log.e(TAG, "mCamera.startPreview OK");
                        } catch (RuntimeException ex1) {
                            Log.e(TAG, "mCamera.startPreview Failed");
                            error = true;
                        }
                    }
                    // hand the preview buffers to the camera
                    if (!SystemConfiguration.isNewAndroidVersion())
                    if (!error && mPreviewBuffers != null)
                        // add buffers to camera's queue
                        for (byte[] b : mPreviewBuffers)
                            mCamera.addCallbackBuffer(b);
                } else
                    Log.e(TAG, "Camera not connect, not starting preview");

            }
        }
        return !error;
    }

    /**
     * Stops frames without releasing the camera, so a later start can resume on the same instance.
     */
    @Override
    protected boolean onStopPreviewImpl() {
        synchronized (mAntiRace) {
            Log.e(TAG, "onStopPreviewImpl");
            // Check camera
            if (mCamera != null && isConnected()) {
                mCamera.stopPreview();
            }

            return true;
        }
    }

    /**
     * Unlike most hooks, the return value is an error flag: true means failure. The surface is
     * stored first so that a forced connect can attach it and start preview itself. The texture is
     * then detached and reattached to point the camera at the new surface.
     */
    @Override
    protected boolean onSetPreviewImpl(SurfaceTexture surface) {
        boolean error = false;
        synchronized (mAntiRace) {
            Log.e(TAG, "onSetPreviewImpl " + Thread.currentThread().getId());
            mSurfaceTexture = surface;

            // Force connect
            if (!isConnected()) {
                // force start of camera
                onConnectImpl(mCameraType);
            }
            if (SystemConfiguration.isNewAndroidVersion()) {
                // On the new path the listener must be on this surface, since onFrameAvailable is
                // what feeds mPtsQueue.
                mSurfaceTexture.setOnFrameAvailableListener(this);
                Log.e(TAG, "Setting frame cb");
            }

            if (isConnected() && mCamera != null) {

                try {
                    mCamera.setPreviewTexture(null);
                    mCamera.setPreviewTexture(surface);
                } catch (IOException ex) {
                    error = true;
                }
                // A display rotation of 180 is applied only for the back camera when
                // IAvcEncoder.isAmitNexus5x() reports true.
                if (mFaceBack && IAvcEncoder.isAmitNexus5x()) {
                    mCamera.setDisplayOrientation(180);
                }
            } else {
                error = true;
            }

            return error;
        }
    }

    /**
     * A null resolution is ignored. A rejected size is swallowed, but mParameters still holds the
     * requested size and sends it again with the next setParameters call.
     */
    @Override
    protected void onSetResolutionImpl(Resolution res) {
        if (res != null) {
            synchronized (mAntiRace) {
                if (isConnected()) {
                    Log.e(TAG, "onSetResolutionImpl " + res.toString());
                    mParameters.setPreviewSize(res.width, res.height);
                    try {
                        mCamera.setParameters(mParameters);
                    } catch (Exception e) {
                    }
                } else {
                    Log.e(TAG, "Camera not connected, not setting preview resolution!!!");
                }
            }
        }
    }

    /**
     * Expects a two-element array {min, max}, passed unchanged. The Camera API uses frames per
     * second scaled by 1000, as getSupportedPreviewFpsRange returns them.
     */
    @Override
    protected void onSetFpsImpl(int[] fps) {
        Log.e(TAG, "onSetFpsImpl");
        synchronized (mAntiRace) {
            if (fps != null && isConnected()) {
                Log.e(TAG, "Setting to " + fps[0] + " - " + fps[1]);
                mParameters.setPreviewFpsRange(fps[0], fps[1]);
                try {
                    mCamera.setParameters(mParameters);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Does nothing unless more than one flash mode is supported. Enabling prefers torch, which
     * stays lit during preview, and falls back to FLASH_MODE_ON. Returns true only when
     * setParameters succeeded.
     */
    @Override
    protected boolean onToggleFlashImpl(boolean enable) {
        boolean ret = false;
        synchronized (mAntiRace) {
            // Only if camera configured
            if (mParameters != null && mCamera != null) {
                if (mParameters.getSupportedFlashModes() != null && mParameters.getSupportedFlashModes().size() > 1) {
                    if (enable) {
                        // check if have torch
                        boolean tourched = false;
                        for (String s : mParameters.getSupportedFlashModes())
                            if (s.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                                tourched = true;
                                break;
                            }
                        if (tourched)
                            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        else
                            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    } else
                        mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

                    try {
                        mCamera.setParameters(mParameters);
                        ret = true;
                    }catch (RuntimeException ex)
                    {

                    }
                }
            }
        }
        return ret;
    }

    @Override
    protected void onSetScreenOrientationnImpl(int orientation_degrees) {
        Log.e(TAG, "onSetScreenOrientationnImpl");
        // The angle goes straight to the camera; the Camera API accepts 0, 90, 180 or 270.
        mCamera.setDisplayOrientation(orientation_degrees);
    }

    /**
     * Returns a buffer that the handler kept from onPreviewFrame, so the camera can fill it again.
     */
    @Override
    protected void onCallbackBufferImpl(byte[] frame) {
        if (mCamera != null)
            mCamera.addCallbackBuffer(frame);
    }

    /**
     * Reads from the parameters captured at connect, so the list belongs to the last connected
     * camera.
     */
    @Override
    protected ArrayList<Resolution> onGetAviliableResolutionsImpl() {
        Log.e(TAG, "onGetAviliableResolutionsImpl");
        ArrayList<Resolution> ret = new ArrayList<Resolution>();
        List<Camera.Size> supported = mParameters.getSupportedPreviewSizes();
        for (Camera.Size size : supported) {
            ret.add(new Resolution(size.width, size.height));
        }

        return ret;
    }

    @Override
    protected List<int[]> onGetAviliableFpsRangesImpl() {
        return mParameters.getSupportedPreviewFpsRange();
    }

    /**
     * Every frame triggers a render request. The buffer is then re-queued unless the handler takes
     * it: onCameraFrameReady returning true means the handler keeps the buffer and must return it
     * through onCallbackBufferImpl. If buffers are never re-queued, the camera runs out of buffers
     * and stops delivering frames.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mCamera != null) {
            if (mEventsHandler != null && mEventsHandler.get() != null)
                mEventsHandler.get().onRequestRender();

            if (!mNeedCameraBuffers) {   // We do not have request yet for frames, or the camera is just disconnected
                if (mCamera != null)
                    mCamera.addCallbackBuffer(data);
            } else                        // Otherwise notify about frame
            {
                if (mEventsHandler != null && mEventsHandler.get() != null) {


                    if (!mEventsHandler.get().onCameraFrameReady(data)) {
                        mCamera.addCallbackBuffer(data);
                    }
                } else
                    mCamera.addCallbackBuffer(data);
            }
        }
    }

    @Override
    public int getPreviewFormat() {
        return mPreviewFormat;
    }

    /**
     * Runs on the new path instead of onPreviewFrame. It queues one timestamp per frame while
     * buffers are wanted, then requests a render. A timestamp of -1 is queued unrounded.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (mEventsHandler != null && mEventsHandler.get() != null) {
            if(mNeedCameraBuffers && mPtsQueue == null)
            {
                Log.e(TAG, "HaveFrame -> mPtsQueue is null!!!");
            }
            if (mNeedCameraBuffers && mPtsQueue != null) {
                long ts = mEventsHandler.get().getClockTimestamp();

                // round the timestamp to a multiple of the pts correction
                if (ts != -1) {
                    // Scales by 1000/9, rounds to the nearest multiple of mPtsCorrection, then
                    // scales back. For example, ts = 900 with mPtsCorrection = 33333 gives 100000,
                    // then (100000 + 16666) / 33333 = 3, so 99999, and 99999*9/1000 = 899.
                    ts = ((ts * 1000) / 9);
                    ts = ((ts + mPtsCorrection / 2) / mPtsCorrection) * mPtsCorrection;
                    ts = (ts * 9) / 1000;
                }
                if (mPtsQueue != null)
                    mPtsQueue.add(ts);
            }

            mEventsHandler.get().onRequestRender();
        }
    }
}
