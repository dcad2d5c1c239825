/*
 * Shows a video trimming panel with a range slider and three sets of recording controls, and
 * forwards each button press to the host activity through OnFragmentInteractionListener. onAttach
 * takes both listeners from the activity. onCreateView then inflates the portrait or landscape
 * layout, swaps in optional replacement icons, wires the buttons and creates the Handler that
 * notifyVideoPosition posts to. The host drives the panel with changeState, which picks the
 * visible control layout and locks or unlocks the slider, and with pauseRec/resumeRec, which flip
 * the pause/resume button via its tag. Most public methods touch views, so onCreateView must have
 * run first.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.MovieEditModel;
import jp.co.dalrizo.openrec.ui.widget.VideoRangeSliderView;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.FileUtils;

public class EditVideoFragment extends Fragment {

    /**
     * Argument key for the video file path; onCreateView reads it from getArguments() and hands it
     * to the slider, so the fragment must be created with arguments holding it.
     */
    public static final String EXTRA_VIDEO_PATH = "jp.co.dalrizo.openrec_android.extra.video_path";
    /**
     * Both listeners are the host activity itself, set in onAttach and cleared in onDetach; button
     * clicks after detach would hit a null listener.
     */
    private OnFragmentInteractionListener mInteractionListener;
    private VideoRangeSliderView.OnMoveListener mSliderMoveListener;

    private View mRootView;
    private Handler mHandler;

    private View mWrapperView;
    private View mCompleteButton;
    private TextView mTimeTextView;
    private VideoRangeSliderView mVideoRangeSliderView;

    private View mPreRecLayout;
    private View mRecordingLayout;
    private View mRecCompLayout;

    private View mVoiceButton;
    private View mMovieButton;
    private View mRecStopButton;
    private View mRecPauseResumeButton;
    private View mRecCompleteButton;
    private View mRecResetButton;
    /**
     * Icons shown by resumeRec and pauseRec; they start as the built-in drawables and applyPalette
     * may replace them with resources found by name.
     */
    private int mRecPauseIconId = R.drawable.edit_video_mic_pause;
    private int mRecResumeIconId = R.drawable.edit_video_mic_go;

    /**
     * The three screens of the recording flow; changeState maps each to one visible control
     * layout.
     */
    enum Status {
        PRE_RECORDING,
        RECORDING,
        RECORD_COMPLETE,
    }


    public EditVideoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is chosen once per view creation, so a rotation that recreates the view also
        // picks the other layout.
        if(ActivityRotationUtil.isLandscape(getActivity())){
            mRootView = inflater.inflate(R.layout.fragment_edit_video_land, container, false);
        }else{
            mRootView = inflater.inflate(R.layout.fragment_edit_video, container, false);
        }
        // Runs before the fields below are looked up; it only works on mRootView, so it needs the
        // inflate above and nothing else.
        applyPalette();
        mWrapperView = mRootView.findViewById(R.id.edit_video_wrapper);
        mCompleteButton = mRootView.findViewById(R.id.edit_video_complete_button);
        mTimeTextView = (TextView) mRootView.findViewById(R.id.edit_video_time_text);

        mVideoRangeSliderView = (VideoRangeSliderView) mRootView.findViewById(R.id.edit_video_video_range_slider);
        mPreRecLayout = mRootView.findViewById(R.id.edit_video_pre_rec_layout);
        mRecordingLayout = mRootView.findViewById(R.id.edit_video_recording_layout);
        mRecCompLayout = mRootView.findViewById(R.id.edit_video_rec_comp_layout);

        mVoiceButton = mRootView.findViewById(R.id.edit_video_voice_button);
        mMovieButton = mRootView.findViewById(R.id.edit_video_movie_button);
        mRecStopButton = mRootView.findViewById(R.id.edit_video_rec_stop_button);
        mRecPauseResumeButton = mRootView.findViewById(R.id.edit_video_rec_pause_resume_button);
        mRecCompleteButton = mRootView.findViewById(R.id.edit_video_rec_complete_button);
        mRecResetButton = mRootView.findViewById(R.id.edit_video_rec_reset_button);

        // A press anywhere on the wrapper's own area closes the panel, and returning true consumes
        // every touch event so none fall through to views underneath.
        mWrapperView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    hide();
                }
                return true;
            }
        });

        mCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInteractionListener.onComplete();
            }
        });

        // getArguments() must be non-null here, or this line throws.
        mVideoRangeSliderView.setVideo(getArguments().getString(EXTRA_VIDEO_PATH));
        // The activity receives slider moves directly; this fragment does not see them.
        mVideoRangeSliderView.setOnMoveListener(mSliderMoveListener);

        mVoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInteractionListener.onRecVoice();
            }
        });
        mMovieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInteractionListener.onRecMovie();
            }
        });
        mRecStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInteractionListener.onRecStop();
            }
        });
        // The tag holds the built-in drawable id as a state marker, separate from the icon
        // actually shown, so palette overrides in applyPalette don't change which callback a click
        // picks.
        mRecPauseResumeButton.setTag(R.drawable.edit_video_mic_pause);
        mRecPauseResumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A pause tag means recording is live, so the click asks to pause; any other tag
                // asks to resume.
                int tag = (int) mRecPauseResumeButton.getTag();
                if( tag == R.drawable.edit_video_mic_pause){
                    mInteractionListener.onRecPause();
                }else{
                    mInteractionListener.onRecResume();
                }
            }
        });
        mRecCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInteractionListener.onRecComplete();
            }
        });
        mRecResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInteractionListener.onRecReset();
            }
        });

        // A Handler made with no arguments binds to the looper of the thread running onCreateView,
        // normally the main thread, which notifyVideoPosition relies on.
        mHandler = new Handler();
        return mRootView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Both casts sit in one try, so an activity missing either interface fails here with a
            // RuntimeException.
            mSliderMoveListener = (VideoRangeSliderView.OnMoveListener) this.getActivity();
            mInteractionListener = (OnFragmentInteractionListener) this.getActivity();
        } catch (ClassCastException e) {
            throw new RuntimeException(activity.toString()
                    + " must implement VideoRangeSliderView.OnMoveListener", e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mSliderMoveListener = null;
        mInteractionListener = null;
    }

    public void setTimeText(String timeText) {
        mTimeTextView.setText(timeText);
    }

    /**
     * Safe to call from a worker thread: the seek is posted to the handler's thread, so the slider
     * only changes on the thread that created it. mHandler is null until onCreateView runs.
     */
    public void notifyVideoPosition(final int msec) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mVideoRangeSliderView.setSeek(msec);
            }
        });
    }

    /**
     * Counts as trimmed whenever the slider reports it can no longer be dragged.
     */
    public boolean isTrimmed() {
        return !mVideoRangeSliderView.isDraggableSlier();
    }

    public boolean isShow() {
        return mWrapperView.getVisibility() == View.VISIBLE;
    }

    public void show() {
        mWrapperView.setVisibility(View.VISIBLE);
        mVideoRangeSliderView.setVisibility(View.VISIBLE);
    }

    /**
     * The listener hears onHide before the views are hidden, so it still sees isShow() return
     * true.
     */
    public void hide() {
        mInteractionListener.onHide();
        mWrapperView.setVisibility(View.GONE);
        mVideoRangeSliderView.setVisibility(View.GONE);
    }

    /**
     * Unlike the other methods, this one does nothing if the view has not been created yet.
     */
    public void changeRecording(boolean isRecording) {
        if (mVideoRangeSliderView != null) {
            mVideoRangeSliderView.changeRecording(isRecording);
        }
    }

    /**
     * In RECORDING and RECORD_COMPLETE the trim range is fixed and the seek handle locked; only
     * PRE_RECORDING unlocks both. Each case sets all three layouts, so the result never depends on
     * the previous state.
     */
    public void changeState(Status status) {
        switch (status) {
            case PRE_RECORDING:
                mVideoRangeSliderView.setTrimFix(false);
                mVideoRangeSliderView.setDraggableSeek(true);
                mPreRecLayout.setVisibility(View.VISIBLE);
                mRecordingLayout.setVisibility(View.GONE);
                mRecCompLayout.setVisibility(View.GONE);
                mCompleteButton.setVisibility(View.VISIBLE);
                // Going back to pre-recording resets the pause/resume button to its pause state,
                // so a new recording does not start with the resume label.
                resumeRec();
                break;
            case RECORDING:
                mVideoRangeSliderView.setTrimFix(true);
                mVideoRangeSliderView.setDraggableSeek(false);
                mPreRecLayout.setVisibility(View.GONE);
                mRecordingLayout.setVisibility(View.VISIBLE);
                mRecCompLayout.setVisibility(View.GONE);
                mCompleteButton.setVisibility(View.GONE);
                break;
            case RECORD_COMPLETE:
                mVideoRangeSliderView.setTrimFix(true);
                mVideoRangeSliderView.setDraggableSeek(false);
                mPreRecLayout.setVisibility(View.GONE);
                mRecordingLayout.setVisibility(View.GONE);
                mRecCompLayout.setVisibility(View.VISIBLE);
                mCompleteButton.setVisibility(View.VISIBLE);
                break;
            // Any other value leaves the views unchanged.
            default:
        }
    }

    public boolean isSliderChanged() {
        return mVideoRangeSliderView.isChanged();
    }

    /**
     * Passes the edit model to the slider, which positions itself from it.
     */
    public void preparePosition(MovieEditModel movieEditModel) {
        mVideoRangeSliderView.setMovieEditModel(movieEditModel);
    }

    /**
     * Shows the resume icon and label and sets the tag so the next click calls onRecResume;
     * resumeRec reverses all three. The child views are looked up on each call, so both need the
     * created view.
     */
    public void pauseRec() {
        ImageView mRecPauseResumeButtonImage = (ImageView) mRootView.findViewById(R.id.edit_video_rec_pause_resume_button_image);
        TextView mRecPauseResumeButtonText = (TextView) mRootView.findViewById(R.id.edit_video_rec_pause_resume_button_text);

        mRecPauseResumeButtonImage.setImageResource(mRecResumeIconId);
        mRecPauseResumeButtonText.setText("実況再開");
        mRecPauseResumeButton.setTag(R.drawable.edit_video_mic_go);
    }

    public void resumeRec() {
        ImageView mRecPauseResumeButtonImage = (ImageView) mRootView.findViewById(R.id.edit_video_rec_pause_resume_button_image);
        TextView mRecPauseResumeButtonText = (TextView) mRootView.findViewById(R.id.edit_video_rec_pause_resume_button_text);

        mRecPauseResumeButtonImage.setImageResource(mRecPauseIconId);
        mRecPauseResumeButtonText.setText("実況停止");
        mRecPauseResumeButton.setTag(R.drawable.edit_video_mic_pause);
    }

    interface OnFragmentInteractionListener {
        public void onComplete();
        public void onHide();
        public void onRecVoice();
        public void onRecMovie();
        public void onRecStop();
        public void onRecPause();
        public void onRecResume();
        public void onRecComplete();
        public void onRecReset();
    }

    /**
     * Each block checks for an optional drawable by name and, when it exists, loads it into the
     * matching image view. Absent resources leave the layout's own icons in place. Both layouts
     * must contain every looked-up id, or a found resource would hit a null view.
     */
    private void applyPalette () {
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_edit_video_ok", "drawable")) {
            ImageView bu_check_comp_iv = (ImageView) mRootView.findViewById(R.id.bu_check_comp_iv);
            bu_check_comp_iv.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_edit_video_ok", "drawable")));
        }
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_edit_video_mic_go", "drawable")) {
            ImageView edit_video_mic_go_iv = (ImageView) mRootView.findViewById(R.id.edit_video_mic_go_iv);
            // The resume icon id is stored as well as shown, so later pauseRec calls keep using
            // the replacement.
            mRecResumeIconId = FileUtils.getResourceId(getActivity(), "my_openrec_edit_video_mic_go", "drawable");
            edit_video_mic_go_iv.setImageDrawable(getResources().getDrawable(mRecResumeIconId));
        }
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_edit_video_camera_go", "drawable")) {
            ImageView edit_video_camera_go_iv = (ImageView) mRootView.findViewById(R.id.edit_video_camera_go_iv);
            edit_video_camera_go_iv.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_edit_video_camera_go", "drawable")));
        }
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_edit_video_popup_cancel", "drawable")) {
            ImageView edit_video_icon_popup_cancel_iv = (ImageView) mRootView.findViewById(R.id.edit_video_icon_popup_cancel_iv);
            edit_video_icon_popup_cancel_iv.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_edit_video_popup_cancel", "drawable")));
        }

        if (FileUtils.isResourceExists(getActivity(), "my_openrec_edit_video_pause", "drawable")) {
            ImageView edit_video_rec_pause_resume_button_image = (ImageView) mRootView.findViewById(R.id.edit_video_rec_pause_resume_button_image);
            // Kept as the pause icon, so resumeRec shows it again; my_openrec_edit_video_mic_pause
            // below takes its place when it exists.
            mRecPauseIconId = FileUtils.getResourceId(getActivity(), "my_openrec_edit_video_pause", "drawable");
            edit_video_rec_pause_resume_button_image.setImageDrawable(getResources().getDrawable(mRecPauseIconId));
        }

        // The same optional drawable also goes to a second check image, the one on the other
        // control layout.
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_edit_video_ok", "drawable")) {
            ImageView bu_check_iv = (ImageView) mRootView.findViewById(R.id.bu_check_iv);
            bu_check_iv.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_edit_video_ok", "drawable")));
        }
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_edit_video_mic_back", "drawable")) {
            ImageView edit_video_mic_back_iv = (ImageView) mRootView.findViewById(R.id.edit_video_mic_back_iv);
            edit_video_mic_back_iv.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_edit_video_mic_back", "drawable")));
        }
        // Only the stored id changes here; the image currently on screen keeps whatever the
        // earlier block set until resumeRec next runs.
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_edit_video_mic_pause", "drawable")) {
            mRecPauseIconId = FileUtils.getResourceId(getActivity(), "my_openrec_edit_video_mic_pause", "drawable");
        }
    }

}
