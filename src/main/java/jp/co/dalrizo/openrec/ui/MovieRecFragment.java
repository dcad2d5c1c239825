/*
 * Front-camera fragment that shows a live preview and records video with microphone audio to a
 * file through MediaRecorder. onCreateView opens the camera and adds a CameraPreview, or shows an
 * alert and returns no view when the camera fails. Either way it then tells the static
 * InitCallback that setup ended. onPause releases the camera and onResume reopens it, and while
 * resumed a process-wide uncaught-exception handler releases the camera on a crash.
 * startRecInternal records at once when a camera is open, or saves the path and starts once the
 * preview surface is ready.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.hardware.Camera;
import jp.co.dalrizo.openrec.ui.widget.CameraPreview;

public class MovieRecFragment extends RecFragment {
    private static final String TAG = MovieRecFragment.class.getSimpleName();

    /**
     * Dialog type passed to AlertDialogFragment when the camera cannot be opened.
     */
    public static final int ALERT_DIALOG_TYPE_CANT_SAVED_INVALID_FILE_MOVIEREC = 24;

    private static final String PARAM_GRAVITY = "gravity";
    private static final int DEFAULT_GRAVITY = Gravity.TOP | Gravity.LEFT;
    private static final int VIDEO_FRAME_RATE = 30;

    private Camera mCamera;
    private CameraPreview mPreview = null;
    /**
     * Set when a start was asked for while no camera was open; the preview-ready listener from
     * onResume clears it and replays the start with mPendingFilePath.
     */
    private boolean mPendingStart = false;
    private String mPendingFilePath;
    private View.OnTouchListener mMovingListener = null;
    // The handler onResume puts in place, and the one it wraps, which onPause puts back.
    private Thread.UncaughtExceptionHandler mCameraReleaseHandler = null;
    private Thread.UncaughtExceptionHandler mPreviousHandler = null;

    /**
     * Static, so one callback is shared by every instance; it stays set until removeInitCallback
     * is called.
     */
    private static InitCallback sInitCallback = null;

    public static void setInitCallback(InitCallback callback) {
        sInitCallback = callback;
    }

    public static void removeInitCallback() {
        sInitCallback = null;
    }

    /**
     * The gravity goes into the arguments so it survives recreation; onCreateView falls back to
     * top-left when arguments are missing.
     */
    public static MovieRecFragment newInstance(int gravity) {
        MovieRecFragment fragment = new MovieRecFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_GRAVITY, gravity);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Any earlier dialog under the same tag is removed in the same transaction, so only one alert
     * shows at a time.
     */
    private void invalidRecordingNotify(String msg) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        AlertDialogFragment newFragment = AlertDialogFragment.newInstance(
                msg,
                ALERT_DIALOG_TYPE_CANT_SAVED_INVALID_FILE_MOVIEREC,
                R.layout.fragment_alert_dialog_singlebutton,
                true,
                true
        );

        newFragment.show(ft, "alert_dialog");

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int gravity = DEFAULT_GRAVITY;
        if (getArguments() != null) {
            gravity = getArguments().getInt(PARAM_GRAVITY, DEFAULT_GRAVITY);
        }

        View rootView = inflater.inflate(R.layout.fragment_rec, container, false);
        FrameLayout wrapperLayout = (FrameLayout) rootView.findViewById(R.id.rec_wrapper_layout);
        // The cast expects the container to be a FrameLayout, whose params the inflate gives the
        // root view.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        params.gravity = gravity;

        try {
            mCamera = Camera.getFrontCamera(this.getActivity());
        } catch (Camera.CameraException e) {
            e.printStackTrace();
            // The camera field is cleared so later lifecycle calls see no camera.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            setInitializedCamera(false);
            invalidRecordingNotify(getString(R.string.edit_video_rec_invalid_start));

            if(sInitCallback != null) {
                sInitCallback.initEnd();
            }
            // Returning no view leaves mPreview null, which makes onResume return early.
            return null;
        }
        setInitializedCamera(true);

        mPreview = new CameraPreview(this.getActivity(), mCamera);
        // A listener set before the view existed is applied now; setMovingListener covers the case
        // where it comes later.
        if (mMovingListener != null) {
            wrapperLayout.setOnTouchListener(mMovingListener);
        }
        wrapperLayout.addView(mPreview);
        if(sInitCallback != null) {
            sInitCallback.initEnd();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a preview the view was never made, as the camera failed then; there is nothing
        // to resume.
        if (mPreview == null) {
            return;
        }
        // After onPause released the camera it is reopened and given to the existing preview, so
        // the view needn't be rebuilt.
        if (mCamera == null) {
            try {
                mCamera = Camera.getFrontCamera(this.getActivity());
                mPreview.setCamera(mCamera);
            } catch (Camera.CameraException e) {
                e.printStackTrace();
                if (mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
                // The handler and preview listener below are skipped, so a start request stays
                // pending until a later resume succeeds.
                return;
            }
        }

        /* アクティビティが異常終了した際にカメラを解放する。
         * カメラを使用する際のお作法である! */
        mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
        mCameraReleaseHandler = new Thread.UncaughtExceptionHandler() {
            // The wrapped handler is kept per instance, so it still passes the crash on even after
            // onPause clears the fields.
            private final Thread.UncaughtExceptionHandler sDefaultHandler = mPreviousHandler;

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                if (mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
                // Passing the exception on keeps the normal crash handling once the camera is
                // freed.
                sDefaultHandler.uncaughtException(thread, ex);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(mCameraReleaseHandler);

        mPreview.setOnSurfaceTexturePreparedListener(new CameraPreview.OnSurfaceTexturePreparedListener() {
            @Override
            public void onSurfaceTexturePreparedListener() {
                try {
                    // A start requested while no camera was available is replayed once, when the
                    // preview surface is ready.
                    if ((mPendingStart)) {
                        mPendingStart = false;
                        startRecInternal(mPendingFilePath);
                    }
                } catch (Camera.CameraException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        // The handler resume put in place gives way to the one it wrapped.
        if (mCameraReleaseHandler != null && Thread.getDefaultUncaughtExceptionHandler() == mCameraReleaseHandler) {
            Thread.setDefaultUncaughtExceptionHandler(mPreviousHandler);
        }
        mCameraReleaseHandler = null;
    }

    @Override
    protected void startRecInternal(String filePath) throws Camera.CameraException {
        // Without a camera the request is only saved and the method returns normally, so the
        // caller cannot tell the start was postponed.
        if (mCamera == null) {
            mPendingStart = true;
            mPendingFilePath = filePath;
            return;
        }

        try {
            // レコーダーの初期化

            mCamera.unlock();
            mRecorder = new MediaRecorder();
            mRecorder.setCamera(mCamera.getCamera());

            //mediarecorderのsourceをセット
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            //outputformatをセット
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            //videoのエンコーダーをセット
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            //audioのエンコーダーをセット
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            //出力ファイルをセット
            mRecorder.setOutputFile(filePath);

            //frame rateをセット
            mRecorder.setVideoFrameRate(VIDEO_FRAME_RATE);

            // 画面回転に合わせてrecにセットする
            android.hardware.Camera.Size size = mCamera.getMinimumVideoRecSize(200);
            mRecorder.setVideoSize(size.width, size.height);
            int rotation = mCamera.getOrientation();

            int videoRotation;
            // Reverses the camera orientation for the hint: 90 gives 360 - 90 = 270, and 0 gives
            // 360, which the modulo turns back into 0.
            videoRotation = 360 - rotation;
            videoRotation = videoRotation % 360;

            mRecorder.setOrientationHint(videoRotation);
            //録画の準備
            try {
                // Prepare failures become CameraException, which the outer catch still wraps in a
                // RuntimeException.
                mRecorder.prepare();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.getMessage());
                throw new Camera.CameraException(e);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new Camera.CameraException(e);
            }
            //録画を開始
            mRecorder.start();
        } catch (Throwable t) {
            // Any failure releases the camera and rethrows unchecked, so callers see a
            // RuntimeException rather than CameraException. The released camera is not kept, and
            // the recorder lets go of the microphone.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
            throw new RuntimeException(t);
        }

    }

    /**
     * Kept for onCreateView and also applied at once when the view already exists, so call order
     * against view creation does not matter.
     */
    public void setMovingListener(View.OnTouchListener listener) {
        mMovingListener = listener;
        if (getView() != null) {
            View view = getView().findViewById(R.id.rec_wrapper_layout);
            if (view != null) {
                view.setOnTouchListener(listener);
            }
        }
    }

    /**
     * Called when onCreateView finishes setting up the camera, whether or not the camera opened.
     */
    public static interface InitCallback {
        public void initEnd();
    }
}
