/*
 * Plays one community movie, handed over as a serialized MovieDetail extra, and reports back to
 * the screen that started it for a result. onCreate fixes the orientation, builds the layout and
 * adds a VideoView with a VideoControllerView over it. loadMovie then fetches the stream address
 * and cool state off the main thread, adds a view, and starts playback once the media is prepared.
 * The cool button flips the cool state through toggleCool. finish packs the last cool count,
 * whether the view count was added, and the movie into the result.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.MovieDetail;
import jp.co.dalrizo.openrec.model.MoviePlay;
import jp.co.dalrizo.openrec.ui.widget.VideoControllerView;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 * The player of a community movie: it plays the movie from RequestUtils.moviePlay, counts the
 * view, lets the user cool it, and gives the video page back what changed.
 */
public class PlayDefaultVideoActivity extends Activity {
    private static final String TAG = PlayDefaultVideoActivity.class.getSimpleName();
    /**
     * Key for the MovieDetail in the starting intent and in the result intent.
     */
    public static final String EXTRA_MOVIE = "jp.co.cyber_z.openrecviewapp.ui.PlayVideoActivity.extra.movie";

    private MovieDetail mMovie;
    private VideoView mVideoView;
    private VideoControllerView mController;
    private TextView mCoolCount;
    private View mCoolButton;
    /** The cool count after the user's last change, or -1. */
    private long mChangedCool = -1;
    private boolean mChangedViews;
    /**
     * Whether this user has cooled the movie, as the server last reported; toggleCool uses it to
     * choose between cool and cancel.
     */
    private boolean mCooled;

    /**
     * Started for a result, so the caller gets the changes that finish puts in the result intent.
     */
    public static void startPlayVideoActivity(Activity fromActivity, MovieDetail movie, int requestCode) {
        Intent intent = new Intent(fromActivity, PlayDefaultVideoActivity.class);
        intent.putExtra(EXTRA_MOVIE, movie);
        fromActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMovie = (MovieDetail) getIntent().getSerializableExtra(EXTRA_MOVIE);
        // An orientation of 1 locks the screen to landscape following the sensor; any other value
        // locks it to portrait.
        setRequestedOrientation(mMovie.getOrientation() == 1
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_play_default_video);
        mCoolCount = (TextView) findViewById(R.id.video_detail_cool_count_label);
        mCoolButton = findViewById(R.id.video_detail_cool_button);
        mCoolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCool();
            }
        });
        mVideoView = new VideoView(this);
        ((ViewGroup) findViewById(R.id.play_video_video_layout)).addView(mVideoView);
        mController = new VideoControllerView(this);
        mController.setOnControlListener(mControlListener);
        mController.showLoading();
        ((ViewGroup) findViewById(R.id.play_video_video_controller_view)).addView(mController);
        loadMovie();
    }

    private void loadMovie() {
        new AsyncTask<Void, Void, MoviePlay>() {
            @Override
            protected MoviePlay doInBackground(Void... params) {
                try {
                    MoviePlay play = RequestUtils.moviePlay(PlayDefaultVideoActivity.this, mMovie.getMovieId());
                    // Runs only after moviePlay has succeeded. A NetworkException from either call
                    // makes the task return null, and the movie is then not played.
                    mChangedViews = RequestUtils.viewCountAdd(PlayDefaultVideoActivity.this, mMovie.getMovieId());
                    return play;
                } catch (RequestUtils.NetworkException e) {
                    LogUtils.LOGE(TAG, "catch exception", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(MoviePlay play) {
                mController.hideLoading();
                // After a failure only the spinner goes away; nothing is played and the cool
                // button keeps its initial state.
                if (play == null) {
                    return;
                }
                mCooled = play.isCooled();
                mCoolButton.setSelected(mCooled);
                mCoolCount.setText(String.valueOf(play.getCoolNum()));
                // The listeners are set before setVideoURI so the prepare and completion callbacks
                // reach them.
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // The duration is in milliseconds and becomes the seek bar's maximum, so
                        // seek bar progress and VideoView positions share one unit.
                        mController.setTotalTime(mediaPlayer.getDuration());
                        mVideoView.start();
                        mController.setPlaying(true);
                        mController.postHide();
                    }
                });
                mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mController.setEnded();
                    }
                });
                mVideoView.setVideoURI(Uri.parse(play.getMediaUrl()));
            }
        }.execute();
    }

    private void toggleCool() {
        // Captured before the request so the result is read against the state that was toggled.
        // For example, if cooled is true this request cancels, and success leaves it false.
        final boolean cancel = mCooled;
        // Disabled until the request returns, so a second tap cannot send another request while
        // one is pending.
        mCoolButton.setEnabled(false);
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                try {
                    return cancel ? RequestUtils.cancelCool(PlayDefaultVideoActivity.this, mMovie.getMovieId())
                            : RequestUtils.cool(PlayDefaultVideoActivity.this, mMovie.getMovieId());
                } catch (RequestUtils.NetworkException e) {
                    LogUtils.LOGE(TAG, "catch exception", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Long coolNum) {
                mCoolButton.setEnabled(true);
                // On failure the state and the count stay as they were, and the button is only
                // enabled again.
                if (coolNum != null) {
                    mCooled = !cancel;
                    mCoolButton.setSelected(mCooled);
                    // Kept for finish; it stays -1 until a toggle succeeds.
                    mChangedCool = coolNum;
                    mCoolCount.setText(String.valueOf(coolNum));
                }
            }
        }.execute();
    }

    @Override
    public void finish() {
        // Every exit that calls finish, including the close control and the default back press,
        // returns RESULT_OK with these extras.
        Intent data = new Intent();
        // Sent as an int, with -1 meaning the cool count did not change; a count that became 12
        // arrives as 12.
        data.putExtra("response_changed_cool", (int) mChangedCool);
        data.putExtra("response_changed_views", mChangedViews);
        data.putExtra(EXTRA_MOVIE, mMovie);
        setResult(RESULT_OK, data);
        super.finish();
    }

    private final VideoControllerView.OnControlListener mControlListener = new VideoControllerView.OnControlListener() {
        @Override
        public boolean canZoom() {
            // Returning false makes the controller ignore taps on the zoom button.
            return false;
        }

        @Override
        public void onZoom(boolean isZoomIn) {
        }

        @Override
        public void onClickStart() {
            mVideoView.start();
            mController.setPlaying(true);
        }

        @Override
        public void onClickStop() {
            mVideoView.pause();
            mController.setPlaying(false);
        }

        @Override
        public void onClickRestart() {
            // Used after the end: playback starts again from the beginning.
            mVideoView.seekTo(0);
            onClickStart();
        }

        @Override
        public void onProgressChanged(int progress, boolean fromUser) {
            // Only drags seek; the controller's own timer updates report the position the video is
            // already at.
            if (fromUser) {
                mVideoView.seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch() {
            // Paused while the thumb is dragged, and resumed at the released position in
            // onStopTrackingTouch.
            mVideoView.pause();
        }

        @Override
        public void onStopTrackingTouch(int progress) {
            mVideoView.seekTo(progress);
            mVideoView.start();
        }

        @Override
        public void onClose() {
            finish();
        }

        @Override
        public int getCurrentPosition() {
            return mVideoView.getCurrentPosition();
        }

        @Override
        public boolean isPlaying() {
            return mVideoView.isPlaying();
        }

        @Override
        public int getDuration() {
            return mVideoView.getDuration();
        }
    };
}
