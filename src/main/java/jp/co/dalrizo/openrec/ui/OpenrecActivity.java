/*
 * Runs a video editing screen: it previews a source video, lets the user pick a play range on a
 * slider, records a face-camera movie or a voice track while that range plays, and trims the range
 * when the screen closes. MovieEditModel holds the range and current time, loaded and saved across
 * pauses. EditVideoFragment and the recording fragments call back into the activity to start,
 * pause, resume or finish recording. Trimming runs in AsyncTasks, which report to a static list of
 * TrimCallback listeners. Two loading flags, set while either video view prepares, block playback,
 * countdowns and recording until both views are ready.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.hardware.Camera;
import jp.co.dalrizo.openrec.model.MovieEditModel;
import jp.co.dalrizo.openrec.ui.widget.SquareVideoView;
import jp.co.dalrizo.openrec.ui.widget.VideoRangeSliderView;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.MovieParser;
import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 * Implements four listener interfaces so the slider, the edit fragment, the alert dialogs and the
 * camera recording fragment can all call back into this one activity, which keeps the playback and
 * recording state shared between them.
 */
public class OpenrecActivity extends Activity implements VideoRangeSliderView.OnMoveListener, EditVideoFragment.OnFragmentInteractionListener, AlertDialogFragment.OnButtonClickListener, MovieRecFragment.InitCallback {

    private static final String TAG = OpenrecActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; trim tasks iterate over a copy of it from a
     * background thread.
     */
    private static ArrayList<TrimCallback> sTrimCallbacks = new ArrayList<TrimCallback>();

    private static final String STATE_CURRENT_STATE = "current_state";
    private static final String TAG_FRAGMENT_EDIT_VIDEO = "fragment_edit_video";
    /**
     * Dialog type codes are passed to AlertDialogFragment and come back in onPositiveClick, which
     * picks the action for each code.
     */
    private static final int ALERT_DIALOG_TYPE_CONFIRM_RESET = 10;// 通常
    private static final int ALERT_DIALOG_TYPE_CONFIRM_REMOVE_PLAYING_VIDEO_ON_MOVIE = 11;// 表情アイコン動画つき
    private static final int ALERT_DIALOG_TYPE_CONFIRM_REMOVE_PLAYING_VIDEO_ON_VOICE = 12;// ボイスチェンジャー
    /**
     * Positive click on this type discards the current recording through resetRec.
     */
    public static final int ALERT_DIALOG_TYPE_DELETE_INVALID_FILE = 13;
    /**
     * Positive click on this type finishes the activity, which is reached after the source video
     * fails to prepare twice.
     */
    public static final int ALERT_DIALOG_TYPE_INVALID_START_VIDEO = 14;

    /**
     * Volume for the main video when the icon preview layout is GONE, set in startVideo.
     */
    public static final float VIDEO_VOLUME_LEVEL_ONLY = (float) 1.0;
    /**
     * Lower main video volume used whenever the icon preview layout is visible or invisible, so
     * the recorded track can still be heard over it.
     */
    public static final float VIDEO_VOLUME_LEVEL_WITH_PLAY_REC = (float) 0.2;

    /**
     * Lets anonymous runnables and listeners call runOnUiThread and build a MovingListener with
     * this activity as the context.
     */
    private OpenrecActivity mSelf;

    private View mRecNoticeView;
    private ImageView mRecNoticeImageView;
    private VideoView mVideoView;
    private ImageButton mStartStopButton;

    private View mIconLayout;
    private View mIconVideoViewLayout;
    private SquareVideoView mIconVideoView;

    /**
     * IDLE, RECORDING or PAUSING; it decides whether the start/stop button is shown and whether
     * onPause must discard a recording, and it survives recreation through onSaveInstanceState.
     */
    private RecFragment.Status mCurrentStatus;
    private EditVideoFragment mEditVideoFragment;
    private MovieEditModel mMovieEditModel;

    /**
     * Polls the playback position every 200 ms while the main video plays; startVideo cancels any
     * earlier timer before it makes a new one.
     */
    private Timer mVideoIntervalTimer;
    private Timer mRecNoticeAnimationTimer;

    private RecFragment mRecFragment;

    private Handler mHandler;

    private CountDownFragment mCountDownFragment;
    /**
     * Kept so that onPause can remove the pending countdown from the handler before it fires.
     */
    private Runnable mCountDownTask;

    private ProgressDialogFragment mProgress = null;
    /**
     * True from setInitialVideo until the main video's onPrepared; while this or the icon flag is
     * true, startVideo, onRecResume and startCountDown do nothing.
     */
    private boolean mVideoLoading = false;
    /**
     * True from showIconVideoIfNeeded until the icon video is prepared; resetRec clears it as
     * well.
     */
    private boolean mIconVideoLoading = false;
    private boolean mIsRecSuccess = false;
    /**
     * Allows one silent reload after a prepare error before the user is told; reset to true on
     * every successful prepare.
     */
    private boolean mVideoFirstError = true;

    /**
     * Default play and pause icons; applyPalette may swap them for custom drawables when those
     * exist.
     */
    private int mStartIconResId = R.drawable.edit_video_icon_play;
    private int mStopIconResId = R.drawable.edit_video_icon_pause;

    /**
     * Stays null until the main video is first prepared; the error listener uses this to tell a
     * first load from a later one.
     */
    private MediaPlayer mVideoMediaPlayer = null;


    /**
     * Does not check for duplicates, so a callback added twice is notified twice;
     * removeTrimCallback takes out only the first match.
     */
    public static void addTrimCallback(TrimCallback act) {
        sTrimCallbacks.add(act);

    }
    public static void removeTrimCallback(TrimCallback act) {
        sTrimCallbacks.remove(act);
    }

    /**
     * Called by MovieRecFragment once its camera setup ends. On failure the icon layout is hidden
     * and no countdown starts; on success the movie countdown begins here rather than in
     * startCountDown, and recording starts 4000 ms later.
     */
    @Override
    public void initEnd() {
        if(mRecFragment.isInitializedCamera() == false){
            mIconLayout.setVisibility(View.INVISIBLE);
        } else {
            mEditVideoFragment.hide();
            mStartStopButton.setVisibility(View.GONE);

            mCountDownFragment = new CountDownFragment();

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.edit_video_wrapper, mCountDownFragment);
            ft.commit();

            mCountDownTask = new CountDownTask(MovieEditModel.RecType.MOVIE);
            mHandler.postDelayed(mCountDownTask, 4000);
        }
    }

    /**
     * Fires when the countdown ends and starts recording with the stored type. The handler is made
     * on the main thread, so runOnUiThread runs the body at once.
     */
    class CountDownTask implements Runnable {
        MovieEditModel.RecType mRecType;

        CountDownTask(MovieEditModel.RecType recType) {
            this.mRecType = recType;
        }

        @Override
        public void run() {
            // Skips all work if the activity was destroyed while the countdown was pending.
            if (isDestroyed() == false) {
                Runnable r = new Runnable() {
                    public void run() {
                        // The fragment and model are marked as recording before the countdown is
                        // removed. startRec runs before startVideo so that playback of the range
                        // and recording begin together.
                        mEditVideoFragment.changeRecording(true);
                        mMovieEditModel.setRecorded(true);

                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.remove(mCountDownFragment);
                        ft.commit();
                        mCountDownFragment = null;

                        mEditVideoFragment.hide();
                        mStartStopButton.setVisibility(View.GONE);
                        mRecNoticeView.setVisibility(View.VISIBLE);
                        startRec(mRecType);
                        mEditVideoFragment.changeState(EditVideoFragment.Status.RECORDING);
                        startVideo();
                    }
                };
                mSelf.runOnUiThread(r);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Rotation is fixed before the layout is chosen, because the landscape test below decides
        // which layout to inflate.
        mSelf = this;

        ActivityRotationUtil.setRotation(this);

        // Clears any finish task so finish() can start a fresh one; the lock field is set by its
        // initializer before onCreate runs.
        synchronized (mFinishTaskLock) {
            mFinishTask = null;
        }

        // Registers this activity as the static camera-init callback; onDestroy removes it.
        MovieRecFragment.setInitCallback(this);

        mHandler = new Handler();

        mVideoLoading = false;
        mIconVideoLoading = false;

        if (ActivityRotationUtil.isLandscape(this)) {
            setContentView(R.layout.activity_edit_video_land);
        } else {
            setContentView(R.layout.activity_edit_video);
        }

        // set palette
        applyPalette();

        mMovieEditModel = new MovieEditModel();
        // Loads the saved range and position. A stored reset flag then clears the range once and
        // is switched off, so later starts keep the range.
        mMovieEditModel.load(this);

        if (RequestUtils.getPrefModelReset(getApplicationContext())) {
            mMovieEditModel.resetRange();
            RequestUtils.setPrefModelReset(false, getApplicationContext());
        }

        // On a first run the fragment is created with the video path and retained across
        // recreation. On recreation the retained fragment is found by its tag and the saved status
        // is restored.
        if (savedInstanceState == null) {
            /*
             *  First Time Run
             */
            mEditVideoFragment = new EditVideoFragment();
            mEditVideoFragment.setRetainInstance(true);

            Bundle args = new Bundle();
            args.putString("jp.co.dalrizo.openrec_android.extra.video_path", MovieEditModel.getVideoPath(this));
            mEditVideoFragment.setArguments(args);

            getFragmentManager().beginTransaction()
                    .add(R.id.container, mEditVideoFragment, TAG_FRAGMENT_EDIT_VIDEO).commit();

            mCurrentStatus = RecFragment.Status.IDLE;
        } else {
            /*
             *  Already created
             */
            mEditVideoFragment = (EditVideoFragment) getFragmentManager().findFragmentByTag(
                    TAG_FRAGMENT_EDIT_VIDEO);
            mCurrentStatus = (RecFragment.Status) savedInstanceState.getSerializable(STATE_CURRENT_STATE);
        }

        mRecNoticeView = (View) findViewById(R.id.edit_video_rec_notice);
        mRecNoticeImageView = (ImageView) findViewById(R.id.edit_video_rec_notice_image);
        mVideoView = (VideoView) findViewById(R.id.edit_video_video);
        // Each new creation starts with one silent retry allowed for a main video error.
        mVideoFirstError = true;
        mVideoView.setOnErrorListener(mVideoErrorListener);
        mStartStopButton = (ImageButton) findViewById(R.id.edit_video_start_stop_button);
        mIconLayout = (View) findViewById(R.id.edit_video_icon_layout);
        mIconVideoViewLayout = (View) findViewById(R.id.edit_video_icon_video_layout);
        mIconVideoView = (SquareVideoView) findViewById(R.id.edit_video_icon_video);

        mVideoView.setOnPreparedListener(mVideoPrepareListener);

        // Sets the loading flag and starts preparing; the prepared listener later seeks, sets up
        // the model and clears the flag.
        setInitialVideo();

        mVideoView.setOnTouchListener(mVideoTouchListener);
        mStartStopButton.setOnClickListener(mStartStopListener);
        // The tag holds the default play or pause drawable id and tracks which state the button
        // shows; the touch listener and onHide read it back.
        mStartStopButton.setTag(R.drawable.edit_video_icon_play);
    }

    /**
     * カスタムのリソースが存在した場合に適用する
     */
    private void applyPalette() {
        // The custom play icon is applied at once because the button starts in the play state; the
        // custom pause icon is only stored for startVideo to use.
        if (FileUtils.isResourceExists(this, "my_openrec_edit_video_play", "drawable")) {
            ImageView edit_video_start_stop_button = (ImageView) findViewById(R.id.edit_video_start_stop_button);
            mStartIconResId = FileUtils.getResourceId(this, "my_openrec_edit_video_play", "drawable");
            edit_video_start_stop_button.setImageDrawable(getResources().getDrawable(mStartIconResId));
        }
        if (FileUtils.isResourceExists(this, "my_openrec_edit_video_pause", "drawable")) {
            mStopIconResId = FileUtils.getResourceId(this, "my_openrec_edit_video_pause", "drawable");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Delays showing the video views until the activity animation's duration, read from a
        // string resource, has passed.
        showVideoViewDelayed();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // After a recording the edit controls come back in the completed state and the recorded
        // preview is reloaded.
        if (mMovieEditModel.isRecorded()) {
            mEditVideoFragment.changeState(EditVideoFragment.Status.RECORD_COMPLETE);
            mEditVideoFragment.show();

            showIconVideoIfNeeded();
        }
        // Reloads the model from storage and moves the slider to the loaded range before the
        // loading dialog check.
        if (mMovieEditModel.isPrepared()) {
            mMovieEditModel.load(this);
            mEditVideoFragment.preparePosition(mMovieEditModel);
        }
        showLoadingIfNeeded();
    }

    @Override
    protected void onPause() {
        // Playback stops first. A recording that is in progress is paused and then thrown away, so
        // a resumed screen never continues a half-finished take.
        stopVideo();
        if (mCurrentStatus == RecFragment.Status.RECORDING) {
            onRecPause();
            resetRec();
            mEditVideoFragment.show();
        }

        // A pending countdown also resets: it is called off and taken from the screen. The model
        // is saved after either reset.
        if (mCountDownFragment != null) {
            mHandler.removeCallbacks(mCountDownTask);
            getFragmentManager().beginTransaction().remove(mCountDownFragment).commit();
            mCountDownFragment = null;
            mEditVideoFragment.show();
            resetRec();
        }
        // The model is saved after any reset above so the stored state matches what is shown.
        mMovieEditModel.save(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the static init callback so MovieRecFragment no longer calls back into this
        // destroyed activity.
        MovieRecFragment.removeInitCallback();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_CURRENT_STATE, mCurrentStatus);
    }

    /**
     * Guards mFinishTask so finish() starts at most one finish task for each activity instance;
     * onCreate clears it again.
     */
    private Object mFinishTaskLock = new Object();
    private EditVideoActivityFinishTask mFinishTask = null;

    @Override
    public void finish() {
        synchronized (mFinishTaskLock) {
            if (mFinishTask == null) {
                mFinishTask = new EditVideoActivityFinishTask(this);
                mFinishTask.execute();
            }
        }
    }

    private void superFinish(int result) {
        // The result is set before finishing, and overridePendingTransition must follow
        // super.finish for the close animation to apply.
        setResult(result);
        super.finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    /**
     * Does the closing work off the main thread behind a progress dialog and then finishes the
     * activity with RESULT_OK or RESULT_CANCELED.
     */
    private static class EditVideoActivityFinishTask extends AsyncTask<Void, Void, Integer> {
        private ProgressDialogFragment mProgress = null;
        private OpenrecActivity mActivity;

        public EditVideoActivityFinishTask(final OpenrecActivity activity) {
            mActivity = activity;
        }

        @Override
        public Integer doInBackground(Void... params) {
            mActivity.mEditVideoFragment.changeRecording(false);
            // A changed slider with no recording trims the main video and any played-back
            // recording to the new range. An unchanged slider with no recording clears the saved
            // game path and the face-camera file. When a recording exists, neither branch runs.
            if (mActivity.mEditVideoFragment.isSliderChanged() == true) {
                // 録画済みの場合は処理しない
                if (mActivity.mMovieEditModel.isRecorded() == false) {
                    String video = MovieEditModel.getOutputFilePath(mActivity, MovieEditModel.RecType.MOVIE_PLAYING);
                    File file = new File(video);
                    // 前回録画したアイコンビデオの存在確認
                    if (file.exists() == true) {
                        LogUtils.LOGD(TAG, "IconVideo:exit");
                        PostVideoActivity.sHasIconVideo = true;
                    }
                    mActivity.trim();
                    mActivity.trimIconVideoIfNeeded();
                }
            } else {
                if(mActivity.mMovieEditModel.isRecorded() == false) {
                    MovieEditModel.clearGamePath(mActivity);
                    mActivity.clearIconVideoIfNeeded();
                }
            }
            // OK when the range moved or the fragment reports a trim, for example after a
            // recording was made; otherwise CANCELED.
            int result = mActivity.mEditVideoFragment.isSliderChanged() || mActivity.mEditVideoFragment.isTrimmed() ? RESULT_OK
                    : RESULT_CANCELED;

            // 再生位置を開始位置に戻す
            mActivity.mMovieEditModel.setCurrentTime(mActivity.mMovieEditModel.getStartTime());

            try {
                // Holds the finish back for half a second after the work above before the dialog
                // is dismissed.
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            // mProgress starts null in each new task, so in practice a fresh dialog is shown on
            // the activity's fragment manager.
            if (mProgress != null) {
                mProgress.getDialog().dismiss();
            }
            mProgress = ProgressDialogFragment.newInstance(null, null);
            mProgress.show(mActivity.getFragmentManager(), "openrec_progress_dialog");
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Any exception from dismissing the dialog is swallowed, so the activity still
            // finishes.
            try {
                mProgress.getDialog().dismiss();
            } catch (Exception e) {
            }
            mActivity.superFinish(result);
        }
    }

    /**
     * On each touch-down the slider is refreshed from the model and the controls are shown; the
     * play button appears only while IDLE. The icon is restored from the tag, which holds the
     * default play or pause drawable. Returning true consumes every touch on the video.
     */
    View.OnTouchListener mVideoTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mMovieEditModel.isPrepared()) {
                    mEditVideoFragment.preparePosition(mMovieEditModel);
                }
                mEditVideoFragment.show();
                if (mCurrentStatus == RecFragment.Status.IDLE) {
                    mStartStopButton.setVisibility(View.VISIBLE);
                }
                int resId = (Integer) mStartStopButton.getTag();
                mStartStopButton.setImageResource(resId);
            }
            return true;
        }
    };

    View.OnClickListener mStartStopListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LogUtils.LOGD(TAG, "mStartStopListener onClick");
            // Toggles playback based on whether the main video is playing now.
            if (mVideoView.isPlaying()) {
                stopVideo();
            } else {
                startVideo();
            }
        }
    };

    private OnVideoPrepareListener mVideoPrepareListener = new OnVideoPrepareListener();
    private OnVideoErrorListener mVideoErrorListener = new OnVideoErrorListener();

    @Override
    public void onChange(VideoRangeSliderView sliderView, int start, int end, int current, boolean moving) {
        if (mVideoView.isPlaying()) {
            stopVideo();
        }
        if (mMovieEditModel.isPrepared()) {
            mMovieEditModel.setRange(start, end, current);
        }
        if (moving) {
            int position = (int) Math.floor(current);
            mVideoView.seekTo(position);
            seekToIconVideoView(position);
            setTimetable(current / 1000);
        }
    }

    @Override
    public void onComplete() {
        if (mVideoView.isPlaying()) {
            stopVideo();
        }
        finish();
    }

    @Override
    public void onRecVoice() {
        String video = MovieEditModel.getOutputFilePath(this, MovieEditModel.RecType.MOVIE_PLAYING);
        File file = new File(video);
        if (file.exists()) {
            confirmRemovePlayingVideo(MovieEditModel.RecType.VOICE);
        } else {
            startCountDown(MovieEditModel.RecType.VOICE);
        }
    }

    @Override
    public void onRecMovie() {
        String video = MovieEditModel.getOutputFilePath(this, MovieEditModel.RecType.MOVIE_PLAYING);
        File file = new File(video);
        if (file.exists()) {
            confirmRemovePlayingVideo(MovieEditModel.RecType.MOVIE);
        } else {
            startCountDown(MovieEditModel.RecType.MOVIE);
        }
    }

    @Override
    public void onRecStop() {
        stopRecAnimation();
        stopVideo();
        mRecFragment.pauseRec();
        mEditVideoFragment.pauseRec();
        mRecNoticeView.setVisibility(View.GONE);
        confirmReset();
        mEditVideoFragment.changeRecording(false);
        mCurrentStatus = RecFragment.Status.PAUSING;
    }

    @Override
    public void onRecPause() {
        stopRecAnimation();
        stopVideo();
        mRecFragment.pauseRec();
        mEditVideoFragment.pauseRec();
        mRecNoticeView.setVisibility(View.GONE);
        mCurrentStatus = RecFragment.Status.PAUSING;
    }

    @Override
    public void onRecResume() {
        // Ignored while either video is still loading. A camera failure on resume is rethrown
        // unchecked, so the steps after it are not reached.
        if(mVideoLoading == false && mIconVideoLoading == false) {
            startRecAnimation();
            mEditVideoFragment.resumeRec();
            try {
                mRecFragment.resumeRec();
            } catch (Camera.CameraException e) {
                throw new RuntimeException(e);
            }
            mRecNoticeView.setVisibility(View.VISIBLE);
            startVideo();
            mCurrentStatus = RecFragment.Status.RECORDING;
        }
    }

    @Override
    public void onRecComplete() {
        mEditVideoFragment.changeRecording(false);

        // Removes the drag handler so the recording preview can no longer be moved.
        mIconLayout.setOnTouchListener(null);
        stopRecAnimation();
        mMovieEditModel.setRecorded(true);
        mStartStopButton.setVisibility(View.VISIBLE);
        mRecFragment.stopRecPre();
        mRecNoticeView.setVisibility(View.GONE);
        stopVideo();
        mIconLayout.setVisibility(View.INVISIBLE);
        mIconVideoViewLayout.setVisibility(View.GONE);
        mRecFragment.stopRec();
        mRecFragment.stopRecPost();

        mEditVideoFragment.changeState(EditVideoFragment.Status.RECORD_COMPLETE);

        if (mMovieEditModel.isPrepared()) {
            mEditVideoFragment.preparePosition(mMovieEditModel);
        }

        mEditVideoFragment.show();

        resetSeek();

        // RecFragmentを取り除く
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.remove(mRecFragment);
        ft.commit();

        mRecFragment = null;

        showIconVideoIfNeeded();

        mCurrentStatus = RecFragment.Status.IDLE;
    }

    @Override
    public void onRecReset() {
        confirmReset();
    }

    @Override
    public void onHide() {
        int resId = (Integer) mStartStopButton.getTag();
        if (resId == R.drawable.edit_video_icon_pause) {
            mStartStopButton.setImageResource(0);
        }
    }

    @Override
    public void onPositiveClick(int type) {
        switch (type) {
            // Removing a played-back take resets first and then starts the countdown for the type
            // held in the dialog code.
            case ALERT_DIALOG_TYPE_CONFIRM_RESET:
                resetRec();
                break;
            case ALERT_DIALOG_TYPE_CONFIRM_REMOVE_PLAYING_VIDEO_ON_MOVIE:
                resetRec();
                startCountDown(MovieEditModel.RecType.MOVIE);
                break;
            case ALERT_DIALOG_TYPE_CONFIRM_REMOVE_PLAYING_VIDEO_ON_VOICE:
                resetRec();
                startCountDown(MovieEditModel.RecType.VOICE);
                break;
            case ALERT_DIALOG_TYPE_DELETE_INVALID_FILE:
                resetRec();
                break;
            case ALERT_DIALOG_TYPE_INVALID_START_VIDEO:
                finish();
                break;
        }
    }

    @Override
    public void onNegativeClick(int type) {
        // No dialog type takes an action on a negative click.
        switch (type) {
            default:
                break;
        }
    }

    private void showVideoViewDelayed() {
        // The handler is made on the main thread, so the delayed runnable can touch views.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mVideoView.setVisibility(View.VISIBLE);
                showIconVideoIfNeeded();
            }
        }, Integer.parseInt(getString(R.string.activity_animation_duration)));
    }

    private void setInitialVideo() {
        String url = MovieEditModel.getVideoPath(this);
        // The flag is set before the URI so startVideo and recording stay blocked until the
        // prepared listener clears it.
        mVideoLoading = true;
        mVideoView.setVideoURI(Uri.parse(url));
    }

    /**
     * カウントダウンを開始する。カウント終了後、録画の開始を行う。
     *
     * @param recType 録画の種類
     */
    private void startCountDown(MovieEditModel.RecType recType) {
        // Does nothing while either video loads. Playback is stopped and rewound to the range
        // start, the range is trimmed into the game output, and the recording fragment is added.
        // Only VOICE starts its countdown here; MOVIE waits for initEnd once the camera is ready.
        if(mVideoLoading == false && mIconVideoLoading == false) {
            stopVideo();
            resetSeek();

            trim();
            showRecFragment(recType);

            if (recType == MovieEditModel.RecType.VOICE) {
                mEditVideoFragment.hide();
                mStartStopButton.setVisibility(View.GONE);

                mCountDownFragment = new CountDownFragment();

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.edit_video_wrapper, mCountDownFragment);
                ft.commit();

                mCountDownTask = new CountDownTask(recType);
                mHandler.postDelayed(mCountDownTask, 4000);
            }
        }
    }

    private void trim() {
        LogUtils.LOGD(TAG, "trim:start");
        // Marks the video as not postable and stores the range length. Example: start 2000 and
        // stop 12000 give 10000.
        PostVideoActivity.sCanPostVideo = false;
        PostVideoActivity.sTrimmedDuration = mMovieEditModel.getStopTime() - mMovieEditModel.getStartTime();
        // トリミング
        final String inputFile;
        final String outputFile;
        try {
            // Paths are resolved and the old output is deleted on the calling thread; an
            // IOException there is rethrown unchecked.
            inputFile = new File(MovieEditModel.getVideoPath(this)).getCanonicalPath();
            File out = new File(MovieEditModel.getGameOutputFilePath(this));
            outputFile = out.getCanonicalPath();
            if (out.exists()) {
                out.delete();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // On a trim failure the game path is not saved and no callback is told.
                    MovieParser.trimVideo(inputFile, outputFile, mMovieEditModel.getStartTime(), mMovieEditModel.getStopTime());
                    MovieEditModel.saveGamePath(getApplicationContext());
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                // トリム完了を通知するコールバックを呼び出す
                for (TrimCallback callback : new ArrayList<TrimCallback>(sTrimCallbacks)) {
                    if (callback != null) {
                        callback.processComplete(PostVideoActivity.sHasIconVideo);
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * モード別ビデオのトリミングを実施
     */
    private void trimIconVideoIfNeeded() {
        int recType = MovieEditModel.getPlayingRecType(getApplicationContext());
        final MovieEditModel.RecType targetRecType;
        // The stored play-back type selects the output: 2 maps to VOICE, 1 to MOVIE, and any other
        // value skips trimming.
        if (recType == 2) {
            targetRecType = MovieEditModel.RecType.VOICE;
        } else if (recType == 1) {
            targetRecType = MovieEditModel.RecType.MOVIE;
        } else {
            return;
        }

        final String vcInputFile;
        final String vcOutputFile;
        try {
            String vcInputVideoPath = MovieEditModel.getOutputFilePath(this, MovieEditModel.RecType.MOVIE_PLAYING);
            File in = new File(vcInputVideoPath);
            // Nothing is trimmed when no played-back take exists or its paths cannot be resolved.
            if (!in.exists()) {
                return;
            }
            vcInputFile = in.getCanonicalPath();
            String vcOutputVideoPath = MovieEditModel.getOutputFilePath(this, targetRecType);
            File out = new File(vcOutputVideoPath);
            vcOutputFile = out.getCanonicalPath();
            if (out.exists()) {
                out.delete();
            }
        } catch (IOException e) {
            return;
        }
        // The target type's path is saved before the background trim begins, even if that trim
        // later fails.
        MovieEditModel.savePath(this, targetRecType);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    MovieParser.trimVideo(vcInputFile, vcOutputFile, mMovieEditModel.getStartTime(), mMovieEditModel.getStopTime());
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                // After a successful trim the shared flag is cleared, and the callbacks are told
                // that no icon video is pending.
                PostVideoActivity.sHasIconVideo = false;
                // トリム完了を通知するコールバックを呼び出す
                for (TrimCallback callback : new ArrayList<TrimCallback>(sTrimCallbacks)) {
                    if (callback != null) {
                        callback.processComplete(PostVideoActivity.sHasIconVideo);
                    }
                }
                return null;
            }
        }.execute();
    }

    private void clearIconVideoIfNeeded() {
        SharedPreferences sp = getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        String facecamMoviePath = sp.getString("openrec_facecam_movie_path", null);
        // Deletes the face-camera file and its preference key only when no recording exists; apply
        // writes the change in the background.
        if (facecamMoviePath != null && mMovieEditModel.isRecorded() == false) {
            new File(facecamMoviePath).delete();
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("openrec_facecam_movie_path");
            editor.apply();
        }
    }

    private void showIconVideoIfNeeded() {
        // Returns while an earlier load is still preparing so two loads never overlap.
        if (mIconVideoLoading) {
            // まだ読み込み中
            return;
        }

        String videoPath = null;
        MovieEditModel.RecType recType = null;

        // MOVIE_PLAYING wins over MOVIE, and a MOVIE file found next to it is deleted. VOICE
        // overrides either one when it exists. Example: MOVIE_PLAYING and VOICE both present loads
        // VOICE.
        String iconVideo = MovieEditModel.getOutputFilePath(this, MovieEditModel.RecType.MOVIE_PLAYING);
        if (new File(iconVideo).exists() == true) {
            videoPath = iconVideo;
            recType = MovieEditModel.RecType.MOVIE_PLAYING;
        }

        iconVideo = MovieEditModel.getOutputFilePath(this, MovieEditModel.RecType.MOVIE);
        if (new File(iconVideo).exists() == true) {
            if (videoPath == null) {
                videoPath = iconVideo;
                recType = MovieEditModel.RecType.MOVIE;
            } else {
                new File(iconVideo).delete();
            }
        }

        iconVideo = MovieEditModel.getOutputFilePath(this, MovieEditModel.RecType.VOICE);
        if (new File(iconVideo).exists() == true) {
            videoPath = iconVideo;
            recType = MovieEditModel.RecType.VOICE;
        }

        if (videoPath == null) {
            return;
        }

        mIconVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mIconVideoLoading = false;
                // Start then pause shows a frame, which is then moved to the model's current time,
                // mapped by seekToIconVideoView.
                mIconVideoView.start();
                mIconVideoView.pause();
                seekToIconVideoView(mMovieEditModel.getCurrentTime());

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mIconVideoViewLayout.getLayoutParams();

                MovingListener movingListener = new MovingListener(mSelf);
                View parentLayout = (View) mIconVideoViewLayout.getParent();
                int margin = movingListener.getMargin();
                int marginTop = margin + parentLayout.getPaddingTop();
                // Places the preview in the top-right corner inside padding plus margin. Example:
                // parent width 1080, no padding, margin 4 and width 300 give left 776 and right 4.
                int marginLeft = parentLayout.getWidth() - parentLayout.getPaddingRight() - margin - params.width;
                int marginRight = parentLayout.getWidth() - params.width - marginLeft;
                int marginBottom = parentLayout.getHeight() - params.height - marginTop;

                params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
                parentLayout.requestLayout();

                mIconVideoViewLayout.setOnTouchListener(movingListener);
                hideLoadingIfPossible();
            }
        });

        if (recType != null) {
            // A movie take is shown and a voice take is loaded but kept invisible. A played-back
            // take is shown only when its stored type is 1.
            switch (recType) {
                case MOVIE:
                    mIconVideoViewLayout.setVisibility(View.VISIBLE);
                    break;
                case VOICE:
                    mIconVideoViewLayout.setVisibility(View.INVISIBLE);
                    break;
                case MOVIE_PLAYING: {
                    if (MovieEditModel.getPlayingRecType(getApplicationContext()) == 1) {
                        mIconVideoViewLayout.setVisibility(View.VISIBLE);
                    } else {
                        mIconVideoViewLayout.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                default:
                    mIconVideoViewLayout.setVisibility(View.GONE);
            }
        }

        // Set before loading, so a RuntimeException leaves it true until the user confirms the
        // reset dialog, where resetRec clears it.
        mIconVideoLoading = true;
        try {
            mIconVideoView.setVideoPath(videoPath);
            if (recType == null) {
                return;
            }
        } catch (RuntimeException re) {
            LogUtils.LOGD(TAG, "exception trapped");
            re.printStackTrace();
            invalidRecordingNotify(getString(R.string.edit_video_rec_invalid_reset));
            return;
        }

        // Records which output type the preview uses.
        MovieEditModel.savePath(this, recType);
    }// showIconVideoIfNeeded

    private void setTimetable(float sec) {
        // Splits seconds into minutes and two-digit seconds. Example: 125 gives 2 and 5, shown as
        // "2:05".
        int min = (int) Math.floor(sec / 60);
        int newSec = (int) Math.floor(sec % 60);
        String time = String.format(Locale.getDefault(), "%d:%02d", min, newSec);
        mEditVideoFragment.setTimeText(time);
    }

    private void startVideo() {
        // Does nothing while either video is loading.
        if (mVideoLoading || mIconVideoLoading == true) {
            return;
        }
        // Errors from setting the volume are ignored, for example when the player is still null.
        try {
            if (mIconVideoViewLayout.getVisibility() == View.GONE) {
                mVideoMediaPlayer.setVolume(VIDEO_VOLUME_LEVEL_ONLY, VIDEO_VOLUME_LEVEL_ONLY);
            } else {
                mVideoMediaPlayer.setVolume(VIDEO_VOLUME_LEVEL_WITH_PLAY_REC, VIDEO_VOLUME_LEVEL_WITH_PLAY_REC);
            }
        } catch (Exception ignored) {
        }
        mVideoView.start();
        mIconVideoView.start();
        // The stored custom pause icon is shown, while the tag keeps the default id as the state
        // marker. The image is cleared at once if the controls are hidden.
        mStartStopButton.setImageResource(mStopIconResId);
        mStartStopButton.setTag(R.drawable.edit_video_icon_pause);
        if (mEditVideoFragment.isShow() == false) {
            mStartStopButton.setImageResource(0);
        }

        if (mVideoIntervalTimer != null) {
            mVideoIntervalTimer.cancel();
        }

        mVideoIntervalTimer = new Timer();
        // Runs on the timer thread. The time text is posted to the main handler, while the
        // fragment is notified from the timer thread itself. Example: position 5999 shows 5 s
        // because the division is done in integers.
        mVideoIntervalTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                final int current = mVideoView.getCurrentPosition();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setTimetable((float) (current / 1000));
                    }
                });
                mEditVideoFragment.notifyVideoPosition(current);
                // When playback stops or reaches the range end, the timer cancels itself. On the
                // UI thread it completes any recording, reloads both videos and rewinds to the
                // range start; the reload sets the loading flag again.
                if (!mVideoView.isPlaying() || current >= mMovieEditModel.getStopTime()) {
                    mVideoView.pause();
                    if (mVideoIntervalTimer != null) {
                        mVideoIntervalTimer.cancel();
                        mVideoIntervalTimer = null;
                    }
                    Runnable r = new Runnable() {
                        public void run() {
                            if (mRecFragment != null) {
                                onRecComplete();
                            }
                            stopVideo();
                            setInitialVideo();
                            showIconVideoIfNeeded();
                            resetSeek();
                        }
                    };
                    mSelf.runOnUiThread(r);
                }
            }
        }, 0, 200);
    }

    private void resetSeek() {
        // A negative start is clamped to zero. Both videos, the model, the time text and the
        // slider are then moved to the same start.
        int start = mMovieEditModel.getStartTime();
        if (start < 0) {
            start = 0;
        }
        mMovieEditModel.setCurrentTime(start);
        mVideoView.seekTo(start);
        seekToIconVideoView(start);
        setTimetable((float) (start / 1000));
        mEditVideoFragment.notifyVideoPosition(start);
    }

    private void seekToIconVideoView(int position) {
        int pos;
        String iconVideo = MovieEditModel.getOutputFilePath(this, MovieEditModel.RecType.MOVIE_PLAYING);
        // With a played-back take the preview shares the main timeline. Otherwise the take begins
        // at the range start, because startCountDown rewinds before recording, so the start is
        // subtracted. Example: start 3000 and position 5000 give 2000; position 1000 gives 0.
        if (new File(iconVideo).exists() == true) {
            pos = position;
        } else {
            pos = position - mMovieEditModel.getStartTime();
            if (pos < 0) {
                pos = 0;
            }
        }
        mIconVideoView.seekTo(pos);
    }

    private void stopVideo() {
        // Pauses and resets the button at once, then repeats the same steps through runOnUiThread,
        // which runs them immediately when already on the UI thread.
        mVideoView.pause();
        mIconVideoView.pause();
        mStartStopButton.setImageResource(mStartIconResId);
        mStartStopButton.setTag(R.drawable.edit_video_icon_play);
        if (mCurrentStatus == RecFragment.Status.IDLE) {
            mStartStopButton.setVisibility(View.VISIBLE);
        }
        if (mVideoIntervalTimer != null) {
            mVideoIntervalTimer.cancel();
            mVideoIntervalTimer = null;
        }

        Runnable r = new Runnable() {
            public void run() {
                mVideoView.pause();
                mIconVideoView.pause();
                mStartStopButton.setImageResource(mStartIconResId);
                mStartStopButton.setTag(R.drawable.edit_video_icon_play);
                if (mCurrentStatus == RecFragment.Status.IDLE) {
                    mStartStopButton.setVisibility(View.VISIBLE);
                }
                if (mVideoIntervalTimer != null) {
                    mVideoIntervalTimer.cancel();
                    mVideoIntervalTimer = null;
                }
            }
        };
        mSelf.runOnUiThread(r);
    }

    private void showRecFragment(MovieEditModel.RecType recType) {
        // A movie take needs the camera preview placed top-right and draggable, using the same
        // margin maths as the icon preview.
        if (recType == MovieEditModel.RecType.MOVIE) {
            View movingLayout = mIconLayout;

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) movingLayout.getLayoutParams();

            MovingListener movingListener = new MovingListener(this);
            View parentLayout = (View) movingLayout.getParent();
            int margin = movingListener.getMargin();
            int marginTop = margin + parentLayout.getPaddingTop();
            int marginLeft = parentLayout.getWidth() - parentLayout.getPaddingRight() - margin - params.width;
            int marginRight = parentLayout.getWidth() - params.width - marginLeft;
            int marginBottom = parentLayout.getHeight() - params.height - marginTop;

            params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            parentLayout.requestLayout();

            movingLayout.setOnTouchListener(movingListener);
            mIconLayout.setVisibility(View.VISIBLE);
        }

        // MOVIE gets the camera-backed MovieRecFragment; any other type gets a plain RecFragment,
        // placed inside the icon layout.
        if (recType == MovieEditModel.RecType.MOVIE) {
            mRecFragment = new MovieRecFragment();
        } else {
            mRecFragment = new RecFragment();
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.edit_video_icon_layout, mRecFragment);
        ft.commit();
    }

    private void startRec(MovieEditModel.RecType recType) {
        startRecAnimation();
        try {
            // Status is set before recording starts, so it reads RECORDING even if startRec
            // throws; that exception is only printed.
            mCurrentStatus = RecFragment.Status.RECORDING;
            mRecFragment.startRec(MovieEditModel.getOutputFilePath(this, recType));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void confirmReset() {
        String message = getString(R.string.edit_video_rec_confirm_reset);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Removes any shown alert first so only one alert exists, and adds it to the back stack so
        // Back dismisses it.
        Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        AlertDialogFragment.newInstance(message, ALERT_DIALOG_TYPE_CONFIRM_RESET,
                R.layout.fragment_alert_dialog, false, false).show(ft, "alert_dialog");
    }

    /**
     * Shows a single-button alert whose positive click resets the recording.
     */
    private void invalidRecordingNotify(String message) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        AlertDialogFragment.newInstance(message, ALERT_DIALOG_TYPE_DELETE_INVALID_FILE,
                R.layout.fragment_alert_dialog_singlebutton, true, false).show(ft, "alert_dialog");
    }

    /**
     * Shows a single-button alert whose positive click finishes the activity.
     */
    private void invalidStartVideoNotify(String message) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        AlertDialogFragment.newInstance(message, ALERT_DIALOG_TYPE_INVALID_START_VIDEO,
                R.layout.fragment_alert_dialog_singlebutton, true, false).show(ft, "alert_dialog");
    }

    private void confirmRemovePlayingVideo(MovieEditModel.RecType recType) {
        String message = getString(R.string.edit_video_rec_confirm_remove_playing_video);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // The dialog code carries the wanted take type through to onPositiveClick.
        int requestType;
        if (recType == MovieEditModel.RecType.MOVIE) {
            requestType = ALERT_DIALOG_TYPE_CONFIRM_REMOVE_PLAYING_VIDEO_ON_MOVIE;
        } else {
            requestType = ALERT_DIALOG_TYPE_CONFIRM_REMOVE_PLAYING_VIDEO_ON_VOICE;
        }

        AlertDialogFragment.newInstance(message, requestType,
                R.layout.fragment_alert_dialog, false, false).show(ft, "alert_dialog");
    }

    private void resetRec() {

        // Clears the recording and loading flags, rebuilds the model from the main video's
        // duration and rewinds. It then stops the preview, deletes the recorder's take, removes
        // the recorder and deletes all recording files, leaving the screen ready to record again.
        mEditVideoFragment.changeRecording(false);
        mIconVideoLoading = false;
        mMovieEditModel.setRecorded(false);
        mMovieEditModel.prepare(mVideoView.getDuration());
        resetSeek();
        mIconVideoView.stopPlayback();
        mEditVideoFragment.changeState(EditVideoFragment.Status.PRE_RECORDING);
        if (mRecFragment != null) {
            mRecFragment.deleteRec();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(mRecFragment);
            ft.commit();
            mRecFragment = null;
            mIconLayout.setVisibility(View.INVISIBLE);
        }
        MovieEditModel.deleteRecFiles(this);
        mIconVideoViewLayout.setVisibility(View.GONE);
        mStartStopButton.setVisibility(View.VISIBLE);
    }

    private void startRecAnimation() {
        // Toggles the notice image every second after a one-second delay, with each toggle posted
        // to the main handler.
        mRecNoticeAnimationTimer = new Timer();
        mRecNoticeAnimationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mRecNoticeImageView.getVisibility() == View.VISIBLE) {
                            mRecNoticeImageView.setVisibility(View.INVISIBLE);
                        } else {
                            mRecNoticeImageView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    private void stopRecAnimation() {
        // Does nothing when no blink timer is running.
        if (mRecNoticeAnimationTimer != null) {
            mRecNoticeAnimationTimer.cancel();
            mRecNoticeAnimationTimer = null;
        }
    }

    private void showLoadingIfNeeded() {
        // Also shows the dialog when the icon view reports no video path.
        if (mVideoLoading == true || mIconVideoLoading == true || mIconVideoView.getVideoPath() == null) {
            mProgress = ProgressDialogFragment.newInstance(null, null);
            mProgress.show(getFragmentManager(), "openrec_loading_fragment");
        }

    }

    private void hideLoadingIfPossible() {
        // Called from both prepared listeners; the dialog is dismissed only when both loads have
        // finished, and the views are redrawn.
        if (mVideoLoading == false && mIconVideoLoading == false) {
            if (mProgress != null) {
                mProgress.dismiss();
            }
            if (mVideoView != null) {
                mVideoView.invalidate();
            }
            if (mIconVideoView != null) {
                mIconVideoView.invalidate();
                if (mIconVideoViewLayout != null) {
                    mIconVideoViewLayout.invalidate();
                }
            }
        }
    }


    /**
     * Drags a view inside its parent by changing its margins, keeping it within the parent's
     * padding plus a 2dp margin.
     */
    private static class MovingListener implements View.OnTouchListener {

        private int mOldx = 0;
        private int mOldy = 0;
        private int mMargin = 0;

        public MovingListener(Context context) {
            super();
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Converts 2dp to pixels. Example: density 3 gives 6.
            mMargin = (int) (2 * dm.density); // 2dp
        }

        public int getMargin() {
            return mMargin;
        }

        public boolean onTouch(View v, MotionEvent ev) {
            final int action = ev.getAction();
            final int x = (int) ev.getRawX();
            final int y = (int) ev.getRawY();
            // Any non-move event sets the raw touch point as the drag anchor.
            if (action != MotionEvent.ACTION_MOVE) {
                mOldx = x;
                mOldy = y;
            } else {
                View parent = (View) v.getParent();
                int marginTop = mMargin + parent.getPaddingTop();
                int marginLeft = mMargin + parent.getPaddingLeft();
                int marginBottom = parent.getHeight() - mMargin - parent.getPaddingBottom();
                int marginRight = parent.getWidth() - mMargin - parent.getPaddingRight();

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                int width = params.width;
                int height = params.height;

                // Shifts by the finger's movement, then clamps to the bounds. Right and bottom
                // margins are derived from the result. Example: left margin 100 and a 50 px move
                // give 150, unless 150 plus the width reaches the right bound, where the view is
                // pinned.
                int dstLeft = params.leftMargin + (x - mOldx);
                if (dstLeft < marginLeft) {
                    dstLeft = marginLeft;
                } else if (dstLeft + width >= marginRight) {
                    dstLeft = marginRight - width;
                }
                int dstTop = params.topMargin + (y - mOldy);
                if (dstTop < marginTop) {
                    dstTop = marginTop;
                } else if (dstTop + height >= marginBottom) {
                    dstTop = marginBottom - height;
                }
                int dstRight = parent.getWidth() - width - dstLeft;
                int dstBottom = parent.getHeight() - height - dstTop;
                params.setMargins(dstLeft, dstTop, dstRight, dstBottom);
                parent.requestLayout();
                mOldx = x;
                mOldy = y;
            }
            return true;
        }
    }

    /**
     * プレビューVideoが準備完了処理
     */
    class OnVideoPrepareListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Storing the player marks that the main video has been prepared at least once, which
            // the error listener checks.
            mVideoMediaPlayer = mediaPlayer;
            mVideoLoading = false;
            mVideoFirstError = true;
            // Start then pause draws a frame before seeking to the model's saved position. The
            // model takes the duration only the first time.
            mVideoView.start();
            mVideoView.pause();
            mVideoView.seekTo(mMovieEditModel.getCurrentTime());
            if (!mMovieEditModel.isPrepared()) {
                mMovieEditModel.prepare(mediaPlayer.getDuration());
            }
            setTimetable(mMovieEditModel.getCurrentTime() / 1000);
            hideLoadingIfPossible();
        }
    }

    /**
     * プレビューVideoにおけるエラー処理
     */
    class OnVideoErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // Resets the player before reloading. Before any prepare, the first error reloads
            // silently and later errors show a dialog that finishes the activity. After a prepare,
            // every error reloads the video.
            mediaPlayer.reset();
            if (mVideoMediaPlayer == null) {// 一度も準備完了していない場合
                if (mVideoFirstError) {
                    mVideoFirstError = false;
                    setInitialVideo();
                } else {// 2回目以降のエラーは通知する
                    invalidStartVideoNotify(getString(R.string.edit_video_invalid_start_video));
                }
            } else {
                setInitialVideo();
            }
            return true; // trueとするとonCompletionが呼ばれない
        }
    }

    /**
     * Notified on a background thread after each successful trim, with whether an icon video is
     * still pending.
     */
    public interface TrimCallback {

        void processComplete(boolean hasIcon);
    }

}
