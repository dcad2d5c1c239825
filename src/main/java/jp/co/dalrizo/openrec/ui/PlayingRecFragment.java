/*
 * Shows a recording overlay on the activity window while gameplay is recorded, and stops it again.
 * The static entry points run on the UI thread. startRec stores the record type in MovieEditModel,
 * clears earlier paths and files, and adds this fragment or the native variant without a container
 * under one tag. onCreateView lays the view over the window, adds and starts a RecFragment child
 * for face camera or voice modes, and blinks a status icon through a Timer that posts to a
 * Handler. stopRec finds the tagged fragment; for this class, PlayingRecStopTask runs stop-pre,
 * stop and stop-post in order, removing both fragments and saving the path when stop-pre
 * succeeded.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.hardware.Camera;
import jp.co.dalrizo.openrec.model.MovieEditModel;

/**
 * ゲームプレイ画像の録画中に表示するFragment
 */
public class PlayingRecFragment extends Fragment {

	/**
	 * At most one recording fragment, this class or the native variant, sits under this tag:
	 * startRec checks it to ignore a repeated start, and stopRec uses it to find what to stop.
	 */
	public static final String	TAG_FRAGMENT_PLAYING_REC	= "playing_rec";

	/** 再生画面のみ */
	public static final int RECORDING_PLAY_ONLY = 0;

	/** 再生＋顔画像＋音声の録画 */
	public static final int RECORDING_PLAY_AND_FACECAM = 1;

	/** 再生＋音声のみの録画 */
	public static final int RECORDING_PLAY_AND_VOICE = 2;

	/** 不明 */
	public static final int RECORDING_UNKNOWN = -1;

	/**
	 * Gravity aliases callers can OR together as statusViewPosition, which onCreateView sets as
	 * the status icon's FrameLayout gravity.
	 */
	public static final int TOP				= Gravity.TOP;
	public static final int LEFT			= Gravity.LEFT;
	public static final int RIGHT			= Gravity.RIGHT;
	public static final int CENTER_VERTICAL	= Gravity.CENTER_VERTICAL;
	public static final int CENTER_HORIZONTAL	= Gravity.CENTER_HORIZONTAL;

	public static final int	ALERT_DIALOG_TYPE_CANT_SAVED_INVALID_FILE	= 23;

	/**
	 * Argument keys shared with PlayingRecNativeFragment, which reads the same bundle.
	 */
	public static final String ARG_RECORDING_MODE = "recording_mode";
	public static final String ARG_CAMERA_VIEW_POSITION = "camera_view_position";
	public static final String ARG_NEED_RECORD_STATUS = "need_record_status";
	public static final String ARG_STATUS_VIEW_POSITION = "status_view_position";

	/**
	 * Created in onCreateView on the UI thread; the blink timer posts through it so view changes
	 * never happen on the timer thread.
	 */
	private Handler	mHandler;

	/**
	 * Set from RecFragment.stopRecPre in the stop-pre step and read in stop-post to decide whether
	 * the movie path is saved.
	 */
	private boolean mIsRecSuccess = false;

	/**
	 * Non-null only while the icon blinks; stopRecAnimation cancels and clears it.
	 */
	private Timer mRecNoticeAnimationTimer;

	public static void clearRecordingType(Context context) {
		RecDialogFragment.clearRecordingType(context);
	}

	public static void showPlayingRecView(Activity activity, DialogInterface.OnDismissListener listener) {
		RecDialogFragment.show(activity, listener);
	}

	public static void startRec(final Activity activity, final int recMode, final int cameraViewPosition, final boolean needRecordStatus,
			final int statusViewPosition) {
		startRec(activity, recMode, cameraViewPosition, needRecordStatus, statusViewPosition, false);
	}

	/**
	 * Same arguments as startRec, but adds PlayingRecNativeFragment, which records through
	 * PlayingRecView.
	 */
	public static void startRecNative(final Activity activity, final int recMode, final int cameraViewPosition, final boolean needRecordStatus,
			final int statusViewPosition) {
		startRec(activity, recMode, cameraViewPosition, needRecordStatus, statusViewPosition, true);
	}

	private static void startRec(final Activity activity, final int recMode, final int cameraViewPosition, final boolean needRecordStatus,
			final int statusViewPosition, final boolean isNative) {
		// Posted to the UI thread, so callers on other threads can use it while the fragment
		// manager and window are touched only there.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Fragment recFragment = activity.getFragmentManager().findFragmentByTag(TAG_FRAGMENT_PLAYING_REC);
				// A fragment already under the tag means recording is running, so the call does
				// nothing and the stored type and files stay untouched.
				if (recFragment == null) {
					// Any mode other than face camera or voice, including RECORDING_UNKNOWN, is
					// stored as type 0; e.g. RECORDING_PLAY_AND_VOICE stores 2.
					switch (recMode) {
						case RECORDING_PLAY_AND_FACECAM: {
							MovieEditModel.setPlayingRecType(activity, 1);
							break;
						}
						case RECORDING_PLAY_AND_VOICE: {
							MovieEditModel.setPlayingRecType(activity, 2);
							break;
						}
						default: {
							MovieEditModel.setPlayingRecType(activity, 0);
							break;
						}
					}

					final Bundle args = new Bundle();
					args.putInt(ARG_RECORDING_MODE, recMode);
					args.putInt(ARG_CAMERA_VIEW_POSITION, cameraViewPosition);
					args.putBoolean(ARG_NEED_RECORD_STATUS, needRecordStatus);
					args.putInt(ARG_STATUS_VIEW_POSITION, statusViewPosition);

					// Old recording files and paths are cleared before the new fragment starts
					// writing.
					initMovieEditModel(activity);

					final FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
					final Fragment newFragment = isNative == false ? new PlayingRecFragment() : new PlayingRecNativeFragment();
					newFragment.setArguments(args);
					// Added with no container; onCreateView lays the fragment's view over the
					// window instead.
					ft.add(newFragment, TAG_FRAGMENT_PLAYING_REC);
					ft.commit();
				}
			}});
	}

	/**
	 * true maps to RECORDING_PLAY_AND_FACECAM and false to RECORDING_PLAY_ONLY, always using the
	 * non-native fragment.
	 */
	@Deprecated
	public static void startRec(final Activity activity, final boolean needFaceCamera, final int cameraViewPosition,
			final boolean needRecordStatus, final int statusViewPosition) {
		startRec(activity, needFaceCamera ? RECORDING_PLAY_AND_FACECAM : RECORDING_PLAY_ONLY, cameraViewPosition, needRecordStatus, statusViewPosition);
	}

	public static void stopRec(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With nothing under the tag, nothing happens.
				final Fragment fragment = activity.getFragmentManager().findFragmentByTag(TAG_FRAGMENT_PLAYING_REC);
				if (fragment instanceof PlayingRecFragment) {
					final PlayingRecStopTask task = new PlayingRecStopTask(activity, (PlayingRecFragment)fragment);
					task.execute();
				} else if (fragment instanceof PlayingRecNativeFragment) {
					final PlayingRecNativeFragment nativeFragment = (PlayingRecNativeFragment)fragment;
					nativeFragment.stopRec(activity);
				}
			}});
	}

	/**
	 * MovieEditModelの各パスをクリア
	 */
	private static void initMovieEditModel(final Context context) {
		// The empty model is saved first, then recorded files and the game path are cleared.
		final MovieEditModel movieEditModel = new MovieEditModel();
		movieEditModel.save(context);
		MovieEditModel.deleteRecFiles(context);
		MovieEditModel.clearGamePath(context);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_playing_rec, container, false);

		mHandler = new Handler();
		// Added straight to the window at full size, not to container; onDestroyView takes it off
		// again.
		getActivity().getWindow().addContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		final Bundle args          = getArguments();
		final int recordingMode = args.getInt(ARG_RECORDING_MODE);
		final int cameraViewPosition = args.getInt(ARG_CAMERA_VIEW_POSITION);
		final boolean needRecordStatus = args.getBoolean(ARG_NEED_RECORD_STATUS);
		final int statusViewPosition = args.getInt(ARG_STATUS_VIEW_POSITION);

		// Only face camera and voice modes start a RecFragment; play-only mode shows at most the
		// status icon.
		switch (recordingMode) {
			case RECORDING_PLAY_AND_FACECAM:
			case RECORDING_PLAY_AND_VOICE: {
				try {
					final RecFragment f = showRecFragment(getActivity(), recordingMode, cameraViewPosition, new MovingListener(getActivity()));
					// null: the recording fragment is already there, as after the activity was
					// recreated, and is not started again.
					if (f != null) {
						f.startRec(MovieEditModel.getOutputFilePath(getActivity(), MovieEditModel.RecType.MOVIE_PLAYING));
					}
				} catch (final Camera.CameraException e) {
					e.printStackTrace();
					// A camera failure leaves this fragment in place; the user sees an alert and
					// stopRec still has to be called.
					invalidRecordingNotify(getString(R.string.edit_video_rec_invalid_start));
				}
				break;
			}
			default: {
				break;
			}
		}
		if (needRecordStatus) {
			final View targetView = setIconVisible(View.VISIBLE);

			// The cast expects the icon to sit in a FrameLayout; e.g. TOP | RIGHT puts it in the
			// top right corner.
			final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)targetView.getLayoutParams();
			lp.gravity = statusViewPosition;
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The view was laid over the window by onCreateView, so it is taken off it here.
		final View rootView = getView();
		if (rootView != null && rootView.getParent() != null) {
			((ViewGroup)rootView.getParent()).removeView(rootView);
		}
	}

	/** 録画開始不可のダイアログ表示 */
	private void invalidRecordingNotify(final String text) {
		// Any earlier alert is removed in the same transaction so only one shows; addToBackStack
		// lets Back undo it.
		final FragmentTransaction ft = getFragmentManager().beginTransaction();
		final Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		final AlertDialogFragment newFragment = AlertDialogFragment.newInstance(
				text, ALERT_DIALOG_TYPE_CANT_SAVED_INVALID_FILE, 
				R.layout.fragment_alert_dialog_singlebutton, true, true);
		newFragment.show(ft, "alert_dialog");
	}

	private void startRecAnimation() {
		// Toggles the icon every 1000 ms after a first 1000 ms delay, e.g. VISIBLE at start,
		// INVISIBLE at 1 s, VISIBLE at 2 s; a GONE icon is left as is, and the runnable skips when
		// the fragment is detached.
		mRecNoticeAnimationTimer = new Timer();
		mRecNoticeAnimationTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					// Run on UI Thead
					@Override
					public void run() {
						final Activity activity = getActivity();
						if (activity != null) {
							final View view = activity.findViewById(R.id.playing_rec_recording_icon);
							if (view != null) {
								final int visibility = view.getVisibility();
								if (visibility == View.VISIBLE) {
									view.setVisibility(View.INVISIBLE);
								} else if (visibility == View.INVISIBLE) {
									view.setVisibility(View.VISIBLE);
								}
							}
						}
					}});
			}}, 1000, 1000);
	}

	private void stopRecAnimation() {
		// With no timer running, this does nothing.
		if (mRecNoticeAnimationTimer != null) {
			mRecNoticeAnimationTimer.cancel();
			mRecNoticeAnimationTimer = null;
		}
	}

	// 録画アイコンを表示します。
	private static RecFragment showRecFragment(final Activity activity, final int recordingMode, final int cameraViewPosition, final View.OnTouchListener movingListener) {
		// An existing child is discarded only when it is not added and its type does not match the
		// mode; otherwise it is reused.
		RecFragment f = (RecFragment)activity.getFragmentManager().findFragmentByTag("rec_fragment");
		if (f != null && f.isAdded() == false && checkRecFragmentType(recordingMode, f) == false) {
			// 現在のRecFragmentと録画モードが合致していない場合
			// Fragmentを破棄して、作り直します。
			final FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
			ft.remove(f);
			ft.commit();
			f = null;
		}

		if (f == null) {
			// Voice and every other mode get a plain RecFragment; only face camera gets a
			// MovieRecFragment placed by cameraViewPosition.
			switch (recordingMode) {
				case RECORDING_PLAY_AND_FACECAM: {
					f = MovieRecFragment.newInstance(cameraViewPosition);
					break;
				}
				case RECORDING_PLAY_AND_VOICE: {
					f = new RecFragment();
					break;
				}
				default: {
					f = new RecFragment();
					break;
				}
			}
		}

		// MovieRecFragmentの場合はレイアウトを表示し、移動リスナーを設定します。
		final View layout = activity.findViewById(R.id.playing_rec_icon_layout);
		// The icon layout is shown and the moving listener set only for the camera fragment.
		if (f instanceof MovieRecFragment) {
			layout.setVisibility(View.VISIBLE);
			((MovieRecFragment)f).setMovingListener(movingListener);
		}

		// A new or reused unadded fragment is committed into the icon layout and returned; an
		// added one gives null so the caller does not start it again.
		if (f.isAdded() == false) {
			final FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
			ft.add(R.id.playing_rec_icon_layout, f, "rec_fragment");
			ft.commit();
		} else {
			// 二重に読んだ場合、コミットされないようにnullで返します。
			f = null;
		}

		return f;
	}

	// 渡されたrecordingModeと、分岐してFragmentのタイプが合致するかどうかを検証します。
	private static boolean checkRecFragmentType(final int recordingMode, final Fragment fragment) {
		// && binds tighter than ||. Since a MovieRecFragment is stored as a RecFragment, it also
		// passes the voice check and is reused in voice mode.
		return recordingMode == RECORDING_PLAY_AND_FACECAM && fragment instanceof MovieRecFragment
				|| recordingMode == RECORDING_PLAY_AND_VOICE && fragment instanceof RecFragment;
	}

	/**
	 * First stop step, on the UI thread: hides the icon, stops the blink, and keeps the child's
	 * stopRecPre result. Returns null when no child exists, and the task then skips both later
	 * steps.
	 */
	private RecFragment stopPlayingRecPre(final Activity activity) {
		setIconVisible(View.GONE);

		RecFragment recFragment = (RecFragment)getActivity().getFragmentManager().findFragmentByTag("rec_fragment");
		if (recFragment != null) {
			this.mIsRecSuccess = recFragment.stopRecPre();

			final View layout = activity.findViewById(R.id.playing_rec_icon_layout);
			layout.setVisibility(View.GONE);
		}
		return recFragment;
	}

	/**
	 * Runs on the AsyncTask worker thread, between the pre and post steps.
	 */
	private void stopPlayingRec(final RecFragment fragment) {
		fragment.stopRec();
	}

	/**
	 * Last step, on the UI thread; commitAllowingStateLoss lets the removal go through even after
	 * the activity saved its state.
	 */
	private void stopPlayingRecPost(final RecFragment fragment) {
		fragment.stopRecPost();

		final FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
		ft.remove(fragment);
		ft.commitAllowingStateLoss();

		if (this.mIsRecSuccess) {
			MovieEditModel.savePath(getActivity(), MovieEditModel.RecType.MOVIE_PLAYING);
		}
	}

	/**
	 * Returns the icon, or null when the activity is gone or the lookup or visibility change
	 * throws; the blink timer is started only for VISIBLE and stopped in every other case.
	 */
	private View setIconVisible(final int visible) {
		final Activity activity = getActivity();
		View view;
		if (activity != null) {
			try {
				view = activity.findViewById(R.id.playing_rec_recording_icon);
				view.setVisibility(visible);
				if (visible == View.VISIBLE) {
					startRecAnimation();
				} else {
					stopRecAnimation();
				}
			} catch (final Exception e) {
				stopRecAnimation();
				view = null;
			}
		} else {
			stopRecAnimation();
			view = null;
		}
		return view;
	}

	// Recボタンの移動処理。
	private static class MovingListener implements View.OnTouchListener {

		/**
		 * Raw screen coordinates of the last event, used to get each move's delta.
		 */
		private int mOldX;
		private int mOldY;
		private int	mMargin;

		public MovingListener(final Context context) {
			mOldX = 0;
			mOldY = 0;
			mMargin = 0;

			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// 2 dp in pixels: at density 3.0, (int)(2*3.0) = 6 px kept free from each inner edge
			// of the parent.
			mMargin = (int)(2 * dm.density);
		}

		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			final int action = event.getAction();
			int x = (int)event.getRawX();
			int y = (int)event.getRawY();
			if (action != MotionEvent.ACTION_MOVE) { // MOVEではないactionが来たら最近動いた座標を更新するだけ。
				mOldX = x;
				mOldY = y;
				return true;
			}

			// Bounds are the parent's padded area less mMargin. Example: parent 1080 wide, no
			// padding, margin 6, view 300 wide: right = 1074, so newLeft 800 gives 800+300 >= 1074
			// and is clamped to 774.
			final View vg = (View)v.getParent();
			int top = vg.getPaddingTop() + mMargin;
			int left = vg.getPaddingLeft() + mMargin;
			int bottom = vg.getHeight() - vg.getPaddingBottom() - mMargin;
			int right = vg.getWidth() - vg.getPaddingRight() - mMargin;

			int width = v.getWidth();
			int height = v.getHeight();
			int newLeft = v.getLeft() + (x - mOldX);
			if (newLeft < left) {
				newLeft = left;
			} else if (newLeft + width >= right) {
				newLeft = right - width;
			}

			int newTop = v.getTop() + (y - mOldY);
			if (newTop < top) {
				newTop = top;
			} else if (newTop + height >= bottom) {
				newTop = bottom - height;
			}

			v.layout(newLeft, newTop, newLeft + width, newTop + height);

			mOldX = x;
			mOldY = y;

			// Every event is consumed so the drag keeps receiving moves.
			return true;
		}

	}

	/**
	 * Runs the stop steps in AsyncTask order: onPreExecute on the UI thread, doInBackground on a
	 * worker, onPostExecute back on the UI thread; mChildFragment carries the child between them.
	 */
	private static class PlayingRecStopTask extends AsyncTask<Void, Void, Void>{

		private Activity		mActivity;
		private RecFragment		mChildFragment	= null;
		private PlayingRecFragment mFragment;

		public PlayingRecStopTask(final Activity activity, final PlayingRecFragment fragment) {
			this.mActivity = activity;
			this.mFragment = fragment;
		}

		@Override
		public Void doInBackground(final Void... params) {
			if (this.mChildFragment != null) {
				this.mFragment.stopPlayingRec(this.mChildFragment);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			this.mChildFragment = this.mFragment.stopPlayingRecPre(this.mActivity);
		}

		@Override
		protected void onPostExecute(final Void data) {
			if (this.mChildFragment != null) {
				this.mFragment.stopPlayingRecPost(this.mChildFragment);
			}

			// This fragment is removed even when no child was found, freeing the tag for the next
			// startRec.
			final FragmentTransaction ft = this.mActivity.getFragmentManager().beginTransaction();
			ft.remove(this.mFragment);
			ft.commitAllowingStateLoss();
		}
	}
}
