/*
 * Shows a square front-camera preview that can be dragged around, and records it with microphone
 * audio to an MP4 file. setCameraPreview builds the view inside a FrameLayout, and the constructor
 * opens the camera and installs a crash handler. Once the SurfaceTexture is available,
 * updateCamera picks the most square preview size, sets the display orientation and the transform,
 * and starts the preview. startRec records at once if a size is already known; otherwise it sets a
 * pending start that updateCamera completes. The recording path, the crash handler and the surface
 * callbacks all share the recorder and camera, and each sets to null whatever it releases.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

public class RecordingCameraView extends TextureView implements TextureView.SurfaceTextureListener {
    private final static String TAG = RecordingCameraView.class.getSimpleName();
    /**
     * Frames per second passed to the encoder through setVideoFrameRate.
     */
    private final static int VIDEO_FRAME_RATE = 30;

    /**
     * Null when the device has no front-facing camera, and again after any release below.
     */
    private Camera mCamera = null;
    private Camera.CameraInfo mCameraInfo = null;
    /**
     * Set by updateCamera and null until the surface is ready; startRec tests this to decide
     * whether to defer recording.
     */
    private Camera.Size mCameraSize = null;
    private MediaRecorder mRecorder = null;
    /**
     * Display rotation in degrees from setCameraDisplayOrientation, reused to derive the
     * recording's orientation hint.
     */
    private int mCameraOrientation = 0;

    private String mFilePath = null;
    /**
     * Set when startRec arrives before a preview size exists; updateCamera retries the start and
     * clears the flag.
     */
    private boolean mPendingStart = false;
    // The handler this view puts in place, and the one it wraps.
    private final Thread.UncaughtExceptionHandler mCameraReleaseHandler;
    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    /*
     * public methods
     */
    public static RecordingCameraView setCameraPreview(FrameLayout layout) throws Exception {
        // The constructor is private, so this is the only way to create the view. The view is
        // added as a square sized by getPreviewSize, and the drag listener is attached to the
        // containing layout, not to the view.
        Context context = layout.getContext();

        RecordingCameraView preview = new RecordingCameraView(context);
        // The cast truncates: at density 2.0 the size is 157.5 px, so the view is 157 px on each
        // side.
        int size = (int) getPreviewSize(context);
        FrameLayout.LayoutParams previewLayoutParams = new FrameLayout.LayoutParams(size, size);
        layout.addView(preview, previewLayoutParams);

        MovingListener listener = new MovingListener(context);
        layout.setOnTouchListener(listener);

        return preview;
    }

    /**
     * Converts 78.75 dp to pixels with the display density.
     */
    public static float getPreviewSize(Context context) {
        Resources r = context.getResources();
        float size = 78.75f * r.getDisplayMetrics().density;
        return size;
    }

    /**
     * Records straight away only when updateCamera has already chosen a preview size; otherwise
     * the path is kept and the start waits for the surface. Any failure in startRecInternal
     * arrives as a RuntimeException, after both the recorder and the camera have been released.
     */
    public void startRec(String path) throws Exception {
        mFilePath = path;
        if (mCameraSize == null) {
            mPendingStart = true;
        } else {
            startRecInternal();
        }
    }

    /**
     * Returns true only if MediaRecorder.stop succeeded. stop throws a RuntimeException, for
     * example when stopped before any data was written, and that case returns false. The recorder
     * is reset, released and dropped either way, so each recording needs a new startRec; with
     * nothing recording this returns false.
     */
    public boolean stopRec() {
        boolean ret = false;
        if (mRecorder != null) {
            try {
                mRecorder.stop();
                ret = true;
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            }

        }

        return ret;
    }

    /*
     * private methods
     */
    private void startRecInternal() throws Exception {
        // Calls follow MediaRecorder's required order: the camera is unlocked before setCamera so
        // the recorder can drive it, sources come before the output format, encoders and output
        // settings come after it, and prepare comes before start.
        try {
            mRecorder = new MediaRecorder();
            mCamera.unlock();

            mRecorder.setCamera(mCamera);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            // mp4ファイルとして出力
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            mRecorder.setOutputFile(mFilePath);
            mRecorder.setVideoFrameRate(VIDEO_FRAME_RATE);
            // Records at the chosen preview size, so the video is as close to square as the camera
            // allows.
            mRecorder.setVideoSize(mCameraSize.width, mCameraSize.height);
            // Undoes the mirror compensation of setCameraDisplayOrientation: a display rotation of
            // 90 gives a hint of 270, and 0 stays 0.
            int reverseOrientation = (360 - mCameraOrientation) % 360;
            mRecorder.setOrientationHint(reverseOrientation);

            try {
                mRecorder.prepare();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.getMessage());
                // Both prepare failures are wrapped in CameraException, which the outer catch then
                // wraps again in a RuntimeException.
                throw new jp.co.dalrizo.openrec.hardware.Camera.CameraException(e);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new jp.co.dalrizo.openrec.hardware.Camera.CameraException(e);
            }
            mRecorder.start();
        } catch (Throwable t) {
            // The recorder and the released camera are not kept, so neither is used again.
            if (mRecorder != null) {
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            }
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            throw new RuntimeException(t);
        }
    }

    // アスペクト比が1に最も近いプレビューサイズを選んでプレビューを開始する
    private void updateCamera() {
        // Runs only from onSurfaceTextureAvailable, when the view has a size and a SurfaceTexture;
        // updateTextureMatrix and setPreviewTexture both need these.
        Camera.Parameters params = mCamera.getParameters();

        mCameraOrientation = setCameraDisplayOrientation(getContext());

        List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();

        Camera.Size bestPickupSize = null;
        // Score is how far the long side over the short side is from 1: 640x480 scores 0.333 and
        // 480x480 scores 0. The strict comparison keeps the earlier size on a tie.
        double aspectRatioFactor = 0.f;
        for (Camera.Size size : supportedPreviewSizes) {
            // 高さが幅より大きい場合は縦長とみなす
            double ratioFactor;
            if (size.height > size.width) {
                //縦長とみなす場合はheight/widthを基準にする
                ratioFactor = Math.abs(1 - (double) size.height / (double) size.width);
            } else {
                //横長とみなす場合はwidth/heightを基準にする
                ratioFactor = Math.abs(1 - (double) size.width / (double) size.height);
            }

            if (bestPickupSize == null || aspectRatioFactor > ratioFactor) {
                aspectRatioFactor = ratioFactor;
                bestPickupSize = size;
            }
        }

        mCameraSize = bestPickupSize;

        // The transform is set from the chosen size before the preview starts, so the first frames
        // already fill the view.
        updateTextureMatrix(mCameraOrientation, mCameraSize.width, mCameraSize.height);
        params.setPreviewSize(mCameraSize.width, mCameraSize.height);

        mCamera.setParameters(params);

        try {
            mCamera.setPreviewTexture(getSurfaceTexture());
        } catch (IOException e) {
            // Ignore.
        }

        mCamera.startPreview();
        // A start requested before the surface existed runs now, and startRec records directly
        // because mCameraSize is set. Failures are dropped, and the flag is cleared either way.
        if (mPendingStart) {
            try {
                startRec(mFilePath);
            } catch (Exception e) {
                // Ignore.
            }
            mPendingStart = false;
        }
    }


    /**
     * Opens the camera here, before any surface exists, so mCamera is already settled when
     * onSurfaceTextureAvailable tests it.
     */
    private RecordingCameraView(Context context) {
        super(context);

        // Replaces the process-wide default handler, so a crash on any thread first resets and
        // releases the recorder and camera, then passes on to the handler that was set before.
        // onDetachedFromWindow puts that handler back.
        mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
        mCameraReleaseHandler = new Thread.UncaughtExceptionHandler() {
            // Captures the handler that was the default when this view was built, so a second
            // view's handler passes on to the first one's.
            private final Thread.UncaughtExceptionHandler sDefaultHandler = mPreviousHandler;
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                if (mRecorder != null) {
                    mRecorder.reset();
                    mRecorder.release();
                    mRecorder = null;
                }

                if (mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
                sDefaultHandler.uncaughtException(thread, throwable);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(mCameraReleaseHandler);

        initializeCamera(context);
        setSurfaceTextureListener(this);
    }

    /**
     * Opens the first camera that reports front facing. With none, mCamera and mCameraInfo stay
     * null and no preview starts. The one CameraInfo object is refilled on each pass, so after the
     * break it holds the front camera's data.
     */
    private void initializeCamera(Context context) {
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mCamera = Camera.open(i);
                mCameraInfo = cameraInfo;
                break;
            }
        }
    }

    /**
     * Sets and returns the rotation for the front camera: sensor orientation plus display
     * rotation, then negated mod 360 for the mirror. Example: sensor 270 with the display at
     * ROTATION_0 gives 270, then (360 - 270) % 360 = 90.
     */
    private int setCameraDisplayOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // Stays 0 if the rotation matches none of the four constants.
        int degrees = 0;
        switch (rotation) {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        }

        int result = (mCameraInfo.orientation + degrees) % 360;
        result = (360 - result) % 360; // compensate the mirror
        mCamera.setDisplayOrientation(result);

        return result;
    }

    /**
     * Scales the view's content about its centre so the preview keeps its aspect ratio; whatever
     * extends past the view's edges is not shown.
     */
    private void updateTextureMatrix(int displayOrientation,
               int previewWidth, int previewHeight) {
        int textureWidth = getWidth();
        int textureHeight = getHeight();
        // At 90 or 270 degrees the camera image is turned, so width and height trade places before
        // the ratios are compared.
        if (displayOrientation == 90 || displayOrientation == 270) {
            int tmp = previewWidth;
            previewWidth = previewHeight;
            previewHeight = tmp;
        }
        float ratioSurface = (float) previewWidth / previewHeight;
        float ratioPreview = (float) textureWidth / textureHeight;
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        // One axis is scaled up so the preview fills the view instead of stretching. Example: a
        // rotated 480x640 preview in a square view gives ratioSurface 0.75, so scaleY = 1 / 0.75 =
        // 1.333.
        if (ratioSurface > ratioPreview) {
            // The preview is wider than the view, so it is stretched horizontally: 640x480 in a
            // square view gives scaleX = 1.333.
            scaleX = ratioSurface / ratioPreview;
        } else {
            scaleY = ratioPreview / ratioSurface;
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, textureWidth / 2, textureHeight / 2);
        setTransform(matrix);
    }

    /*
     * implements TextureView.SurfaceTextureListener
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // A device without a front camera has nothing to preview.
        if (mCamera != null) {
            updateCamera();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Restores the old handler only while this view's handler is still the default, so a
        // handler installed afterwards stays in place.
        if (Thread.getDefaultUncaughtExceptionHandler() == mCameraReleaseHandler) {
            Thread.setDefaultUncaughtExceptionHandler(mPreviousHandler);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Stops the preview and frees the camera when the surface goes away. Returning true lets
        // the TextureView release the SurfaceTexture itself.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    /*
     * private class
     */
    private static class MovingListener implements View.OnTouchListener {

        /**
         * Last raw touch position; each move shifts the layout position by the change since then.
         */
        private int mOldx = 0;
        private int mOldy = 0;

        // viewが画面外に移動するのを防ぐために座標の関係を保持する
        private int mTopLimit;
        private int mLeftLimit;
        private int mRightLimit;
        private int mBottomLimit;

        private WindowManager.LayoutParams mLayoutParams;

        public MovingListener(Context context) {
            // viewが画面内に留まる最大の移動量をピクセル単位で算出
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // The limits lie half the screen size on either side of zero, inset by 2 dp. Example:
            // 1080x1920 at density 3 gives res 6, left and right limits of -534 and 534, and top
            // and bottom limits of -954 and 954.
            int res = (int)(dm.density * 2);
            mTopLimit = res - dm.heightPixels / 2;
            mLeftLimit = res - dm.widthPixels  / 2;
            mBottomLimit = dm.heightPixels / 2 - res;
            mRightLimit = dm.widthPixels / 2 - res;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            // Any event other than a move (down, up, cancel) only records the finger position, so
            // the next move starts from it without a jump.
            if (action != MotionEvent.ACTION_MOVE) {
                mOldx = x;
                mOldy = y;
                return true;
            }

            int width = v.getWidth();
            int height = v.getHeight();

            WindowManager.LayoutParams mLayoutParams = (WindowManager.LayoutParams) v.getLayoutParams();

            // Left
            int absoluteLeft = mLayoutParams.x + (x - mOldx);
            // The left edge stays at or above mLeftLimit, and left plus width stays below
            // mRightLimit. With the limits above and a width of 157, left is held between -534 and
            // 377.
            if (absoluteLeft < mLeftLimit) {
                absoluteLeft = mLeftLimit;
            } else if (absoluteLeft + width >= mRightLimit) {
                absoluteLeft = mRightLimit - width;
            }

            // Top
            int absoluteTop = mLayoutParams.y + (y - mOldy);
            // The vertical clamp works the same way, using the top and bottom limits and the
            // view's height.
            if (absoluteTop < mTopLimit) {
                absoluteTop = mTopLimit;
            } else if (absoluteTop + height >= mBottomLimit) {
                absoluteTop = mBottomLimit - height;
            }

            mLayoutParams.x = absoluteLeft;
            mLayoutParams.y = absoluteTop;
            WindowManager windowManager = (WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE);
            // Applies the clamped position through the window manager rather than through a layout
            // pass.
            windowManager.updateViewLayout(v, mLayoutParams);

            mOldx = x;
            mOldy = y;
            return true;
        }
    }
}
