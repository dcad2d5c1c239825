/*
 * Native-app variant that startRec adds when isNative is true. It hands recording to
 * PlayingRecView and returns a transparent view that forwards key events to it. onPause calls
 * PlayingRecFragment.stopRec, which finds this fragment by tag and calls its stopRec, so leaving
 * the activity ends recording.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.dalrizo.openrec.ui.widget.PlayingRecView;

/**
 * <p> ゲームプレイ画像の録画中に表示するFragment(Nativeアプリ用) </p>
 * このFragmentは、キーイベントを受け取るためだけの透過Viewを保持する。
 */
public class PlayingRecNativeFragment extends Fragment {

	/**
	 * Set in onCreateView; while still null, stopRec only removes the fragment.
	 */
	private PlayingRecView					mPlayingRecView		= null;

	public PlayingRecView getPlayingRecView() {
		return this.mPlayingRecView;
	}

	public void stopRec(final Activity activity) {
		final PlayingRecView view = getPlayingRecView();
		if (view != null) {
			view.stopRec(activity);
		}

		final FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
		ft.remove(this);
		// commitAllowingStateLoss lets the removal succeed even when the activity's state has
		// already been saved.
		ft.commitAllowingStateLoss();
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final Bundle args                 = getArguments();
		final int recordingMode          = args.getInt(PlayingRecFragment.ARG_RECORDING_MODE);
		final int cameraViewPosition    = args.getInt(PlayingRecFragment.ARG_CAMERA_VIEW_POSITION);
		final boolean needRecordStatus	= args.getBoolean(PlayingRecFragment.ARG_NEED_RECORD_STATUS);
		final int statusViewPosition	= args.getInt(PlayingRecFragment.ARG_STATUS_VIEW_POSITION);

		// Passes the same arguments PlayingRecFragment wrote, unchanged.
		this.mPlayingRecView = PlayingRecView.startRec(getActivity(), recordingMode, cameraViewPosition, needRecordStatus, statusViewPosition);

		final View keyView = new View(getActivity());
		keyView.setBackgroundResource(android.R.color.transparent);
		keyView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				// Keys go to the view only once it exists; otherwise false lets the event
				// continue.
				return PlayingRecNativeFragment.this.mPlayingRecView != null ? PlayingRecNativeFragment.this.mPlayingRecView.onKeyEvent(keyCode) : false;
			}});

		return keyView;
	}

	@Override
	public void onPause() {
		super.onPause();
		PlayingRecFragment.stopRec(getActivity());
	}

}
