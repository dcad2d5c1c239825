/*
 * Overlays playback controls that report every user action to an OnControlListener and ask it for
 * the position, playing state and duration. The listener must be set before the user can touch
 * anything, because the click handlers call it without a null check. The owner drives the view
 * back through setPlaying, setTotalTime and setEnded. While playing, a runnable posted on this
 * view reads the position twice a second and moves the seek bar, whose values are in milliseconds.
 * A second runnable hides the controls three seconds after the last postHide.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import jp.co.dalrizo.openrec.R;

/**
 * The player's controls over a video: play/pause (restart once the video has ended), a seek bar
 * with the current and total times, zoom and close. A tap on the video shows them; they hide
 * again a few seconds later.
 */
public class VideoControllerView extends FrameLayout {
    private static final int HIDE_DELAY_MS = 3000;
    private static final int PROGRESS_INTERVAL_MS = 500;

    public interface OnControlListener {
        boolean canZoom();

        void onZoom(boolean isZoomIn);

        void onClickStart();

        void onClickStop();

        void onClickRestart();

        void onProgressChanged(int progress, boolean fromUser);

        void onStartTrackingTouch();

        void onStopTrackingTouch(int progress);

        void onClose();

        int getCurrentPosition();

        boolean isPlaying();

        int getDuration();
    }

    private final View mControls;
    private final View mStartStopButton;
    private final View mZoomButton;
    private final View mLoading;
    private final SeekBar mSeekBar;
    private final TextView mCurrentTime;
    private final TextView mTotalTime;
    private OnControlListener mListener;
    private boolean mPlaying;
    private boolean mEnded;
    private boolean mZoomIn;

    /**
     * Posted only through postHide and setEnded's removal, so the three seconds count from the
     * latest interaction.
     */
    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            mControls.setVisibility(View.GONE);
        }
    };

    private final Runnable mProgress = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once playing turns false; setPlaying also removes any pending
            // run.
            if (mListener != null && mPlaying) {
                // With tracking false the seek bar moves, and when its value changes it fires
                // onProgressChanged with fromUser false.
                setCurrentTime(mListener.getCurrentPosition(), false);
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public VideoControllerView(Context context) {
        super(context);
        inflate(context, R.layout.video_controller_view, this);
        mControls = findViewById(R.id.video_controller_wrapper_layout);
        mStartStopButton = findViewById(R.id.video_controller_start_stop_button);
        mZoomButton = findViewById(R.id.video_controller_zoom_button);
        mLoading = findViewById(R.id.video_controller_loading);
        mSeekBar = (SeekBar) findViewById(R.id.video_controller_seek_bar);
        mCurrentTime = (TextView) findViewById(R.id.video_controller_current_time_label);
        mTotalTime = (TextView) findViewById(R.id.video_controller_total_time_label);

        mStartStopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the end the button acts as restart and loses its activated look. Otherwise
                // it sends stop or start and leaves the playing state to the owner's setPlaying
                // call.
                if (mEnded) {
                    mEnded = false;
                    mStartStopButton.setActivated(false);
                    mListener.onClickRestart();
                } else if (mPlaying) {
                    mListener.onClickStop();
                } else {
                    mListener.onClickStart();
                }
                postHide();
            }
        });
        mZoomButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the listener refuses zoom the tap changes nothing. Otherwise the state
                // flips and the new state is reported; for example, false becomes true and
                // onZoom(true) is sent.
                if (mListener.canZoom()) {
                    setZoomButtonState(!mZoomIn);
                    mListener.onZoom(mZoomIn);
                }
            }
        });
        findViewById(R.id.video_controller_close_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClose();
            }
        });
        findViewById(R.id.video_controller_overlay_view).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mControls.setVisibility(View.VISIBLE);
                    postHide();
                }
                // Returning false lets the touch carry on to the views beneath, so showing the
                // controls does not swallow it.
                return false;
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for progress set in code as well, so the time label follows both the timer
                // and a drag.
                mCurrentTime.setText(format(progress));
                mListener.onProgressChanged(progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The controls stay visible for the whole drag, and the hide timer starts again on
                // release.
                removeCallbacks(mHide);
                mListener.onStartTrackingTouch();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mListener.onStopTrackingTouch(seekBar.getProgress());
                postHide();
            }
        });
    }

    public void setOnControlListener(OnControlListener listener) {
        mListener = listener;
    }

    public void showLoading() {
        mLoading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        mLoading.setVisibility(View.GONE);
    }

    public void setPlaying(boolean playing) {
        mPlaying = playing;
        mStartStopButton.setSelected(playing);
        // Removed first, so repeated calls never leave two update loops running.
        removeCallbacks(mProgress);
        if (playing) {
            post(mProgress);
        }
    }

    public void setZoomButtonState(boolean zoomIn) {
        mZoomIn = zoomIn;
        mZoomButton.setSelected(zoomIn);
    }

    public void setTotalTime(int totalMs) {
        // The maximum is the duration in milliseconds, so progress values are positions in
        // milliseconds.
        mSeekBar.setMax(totalMs);
        mTotalTime.setText(format(totalMs));
    }

    /** While the user drags the seek bar (tracking), only the time label follows. */
    public void setCurrentTime(int currentMs, boolean tracking) {
        mCurrentTime.setText(format(currentMs));
        if (!tracking) {
            mSeekBar.setProgress(currentMs);
        }
    }

    /** The video reached its end: the play button becomes restart, and the controls show. */
    public void setEnded() {
        setPlaying(false);
        mEnded = true;
        mStartStopButton.setActivated(true);
        // Any pending hide is dropped, so the controls stay visible until the next tap schedules a
        // hide.
        removeCallbacks(mHide);
        mControls.setVisibility(View.VISIBLE);
    }

    public void postHide() {
        removeCallbacks(mHide);
        postDelayed(mHide, HIDE_DELAY_MS);
    }

    private static String format(int ms) {
        // Minutes are not folded into hours: 75500 ms gives "1:15" and 3725000 ms gives "62:05".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
