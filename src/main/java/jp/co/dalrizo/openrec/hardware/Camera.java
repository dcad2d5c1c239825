/*
 * Opens one hardware camera by index, keeps its CameraInfo, sets its display orientation from the
 * current screen rotation and caches its Parameters for size queries. getFrontCamera opens the
 * first front-facing camera, and the size helpers pick the smallest supported size reaching a
 * minimum on both sides. release frees the device and nulls it, so getCamera returns null
 * afterwards.
 */
package jp.co.dalrizo.openrec.hardware;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * Camera interface.
 */
public class Camera {
    private static final String TAG = Camera.class.getSimpleName();

    private android.hardware.Camera mCamera;
    private int mOrientation;
    private android.hardware.Camera.CameraInfo mCameraInfo;

    private int mCameraIndex;
    /**
     * Read once in the constructor; the size methods query this snapshot, not the live device.
     */
    private android.hardware.Camera.Parameters mCameraParameters;

    public static class CameraException extends Exception {
        CameraException() {
            super();
        }
        CameraException(String message) {
            super(message);
        }
        CameraException(String message, Throwable e) {
            super(message, e);
        }
        public CameraException(Throwable e) {
            super(e);
        }
    }

    // Constructor (indicate passed a camera index)
    public Camera(int index, Context context) throws CameraException {
        mCameraIndex = index;

        mCameraInfo = new CameraInfo();
        android.hardware.Camera.getCameraInfo(mCameraIndex, mCameraInfo);

        try {
            mCamera = android.hardware.Camera.open(mCameraIndex);
        } catch (Exception e) {
            throw new CameraException("cannot open camera. index =" + mCameraIndex, e);
        }

        mOrientation = setCameraDisplayOrientation(mCamera, mCameraInfo, context);

        mCameraParameters = mCamera.getParameters();


    }

    /**
     * Maps the display rotation to degrees, where an unknown rotation stays 0, adds the sensor
     * orientation and mirrors the sum. Example: sensor 270 with rotation 0 gives 270, then
     * (360-270)%360=90; with rotation 90 the sum wraps to 0 and the outer modulo turns 360-0 back
     * into 0.
     */
    public static int setCameraDisplayOrientation(android.hardware.Camera camera, CameraInfo info, Context context) {
        int rotation = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        result = (info.orientation + degrees) % 360;
        result = (360 - result) % 360;  // compensate the mirror
        camera.setDisplayOrientation(result);
        return result;
    }

    /**
     * Checks cameras in index order and opens the first front-facing one; an open failure
     * propagates as the constructor's CameraException.
     */
    public static Camera getFrontCamera(Context context) throws CameraException {

        int cameraNum = android.hardware.Camera.getNumberOfCameras();
        for (int i = 0; i < cameraNum; i++) {
            CameraInfo camInfo = new CameraInfo();
            android.hardware.Camera.getCameraInfo(i, camInfo);
            if (camInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                return new Camera(i, context);
            }
        }
        throw new CameraException("front camera is not found.");
    }

    public static boolean checkCameraHardware(Context context){
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    public android.hardware.Camera getCamera() {
        return mCamera;
    }
    public android.hardware.Camera.CameraInfo getCameraInfo() {
        return mCameraInfo;
    }
    public int getOrientation() {
        return mOrientation;
    }

    public void startPreview(SurfaceTexture surface) {
        // setPreviewTexture's IOException is rethrown unchecked, so callers need no throws clause.
        try {
            mCamera.setPreviewTexture(surface);
            mCamera.startPreview();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    public void stopPreview() {
        mCamera.stopPreview();
    }
    public void unlock() {
        mCamera.unlock();
    }
    public void release() {
        // The null check makes repeated release calls no-ops; the preview callback is cleared
        // before stopping and releasing.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Falls back to preview sizes when the video size list is null, and throws only if both are
     * null.
     */
    public Size getMinimumVideoRecSize(int minimum) throws CameraException {
        List<Size> supportedSizes = mCameraParameters.getSupportedVideoSizes();
        if (supportedSizes == null) supportedSizes = mCameraParameters.getSupportedPreviewSizes();
        if (supportedSizes == null) throw new CameraException("SupportedVideoSizes is null.");

        return getMinimumVideoSize(minimum, supportedSizes);
    }

    public Size getMinimumVideoPreviewSize(int minimum) throws CameraException {
        List<Size> supportedSizes = mCameraParameters.getSupportedPreviewSizes();
        if (supportedSizes == null) throw new CameraException("SupportedVideoSizes is null.");

        return getMinimumVideoSize(minimum, supportedSizes);
    }

    /**
     * A size becomes the pick only if both sides reach minimum and it is strictly smaller than the
     * current pick in both width and height. Example, minimum 480 over 1280x720, 640x480, 720x480:
     * 1280x720 is picked first, 640x480 replaces it, 720x480 is not narrower and is skipped.
     */
    public Size getMinimumVideoSize(int minimum, List<Size> supportedSizes){
        Size result = null;
        for (Size size : supportedSizes) {
            if (size.width >= minimum && size.height >= minimum) {
                if (result == null || (result.width > size.width && result.height > size.height)) {
                    result = size;
                }
            }
        }
        // When no size reaches the minimum, the first listed size is returned even though it is
        // below it; an empty list makes get(0) throw IndexOutOfBoundsException.
        if (result == null) {
            result = supportedSizes.get(0);
        }
        return result;
    }



}
