/*
 * Shows floating windows over an activity while a recording runs: a camera preview box in mode 1
 * or a VoiceRecorder with no window in mode 2, plus an optional blinking REC icon. The static
 * startRec resets the saved edit model, builds these overlays in the constructor, then starts
 * recording to a path from MovieEditModel. stopRec stops the recorder, removes each overlay it
 * finds from the WindowManager, and saves the path only when the recorder reports a recording. If
 * the preview or the recording start throws, a full-screen dialog window is shown instead, and the
 * activity's window callback is wrapped so the back key is swallowed until stopRec restores it.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.MovieEditModel;
import jp.co.dalrizo.openrec.ui.PlayingRecFragment;

// 閲覧画面で録画するようために、一時的なオーバーレイを追加する
public class PlayingRecView {

    /**
     * Kept only for the dialog button listener, which has no other way to reach the activity when
     * it calls PlayingRecFragment.stopRec.
     */
    private final Activity mActivity;

    /**
     * Created on the constructing thread; blink timer ticks post here so that icon changes run on
     * this handler's looper and not on the Timer thread.
     */
    private Handler mHandler = null;

    /**
     * Each frame is a separate WindowManager window; stopRec removes whichever are non-null and
     * nulls them.
     */
    private FrameLayout	mRecIconFrame = null;
    private FrameLayout	mCameraFrame = null;
    /**
     * Non-null means the error dialog is up: stopRec then skips stopping the recorder, and
     * onKeyEvent consumes back.
     */
    private FrameLayout	mInvalidRecordingNotifyFrame = null;

    /**
     * Its tag holds a Boolean for whether the REC drawable is currently shown, toggled by the
     * blink timer.
     */
    private ImageView mRecIconView = null;
    /**
     * Only one of the two recorders is set, chosen by recordingMode; the camera is checked first
     * when starting and stopping.
     */
    private RecordingCameraView mCameraPreview = null;
    private VoiceRecorder mVoiceRecorder = null;

    /**
     * Null whenever no blink is scheduled.
     */
    private Timer mRecNoticeAnimationTimer = null;

    /**
     * Mode 1 builds the preview window, mode 2 only creates a VoiceRecorder, and any other value
     * records nothing but can still show the icon.
     */
    public PlayingRecView(Activity activity, int recordingMode, int cameraPreviewPosition, boolean isShowRecIcon, int recordIconPosition) {
        mActivity = activity;
        mHandler = new Handler();

        // カメラプレビュー表示
        if (recordingMode == 1) {
            try {
                setPreview(activity, cameraPreviewPosition);
            } catch (Exception e) {
                // The early return means the REC icon is never added when the preview fails.
                invalidRecordingNotifyDialog(activity);
                return;
            }
        }
        else if (recordingMode == 2) {
            mVoiceRecorder = new VoiceRecorder();
        }

        // REC表示
        if (isShowRecIcon)
            setRecIcon(activity, recordIconPosition);
    }

    /**
     * Masks the vertical gravity bits (0xf0) to choose bottom, centre or, by default, top with a
     * 10 dp margin, then subtracts half the screen height so the result is an offset from the
     * screen's vertical middle. Example: height 1920, density 3 gives pad 30; a 60 px item at
     * BOTTOM gives 1920-30-60 = 1830, minus 960 = 870.
     */
    private int getTopPosition(Context context, int position, int height) {
        DisplayMetrics disp = context.getResources().getDisplayMetrics();
        int pad = (int) (10 * disp.density);

        int t = 0;
        if ((position & 0xf0) == Gravity.BOTTOM)
            t = disp.heightPixels - pad - height;
        else if ((position & 0xf0) == Gravity.CENTER_VERTICAL)
            t = (disp.heightPixels - height) / 2;
        else
            t = pad;

        t = t - disp.heightPixels / 2;
        return t;
    }

    /**
     * The default is the right edge, so any horizontal gravity other than LEFT or
     * CENTER_HORIZONTAL lands right. Example: width 1080, pad 30, item 60 at LEFT gives 30-540 =
     * -510.
     */
    private int getRecIconLeftPosition(Context context, int position, int width) {
        DisplayMetrics disp = context.getResources().getDisplayMetrics();
        int pad = (int) (10 * disp.density);

        int l = 0;
        if ((position & 0xf) == Gravity.LEFT)
            l = pad;
        else if ((position & 0xf) == Gravity.CENTER_HORIZONTAL)
            l = (disp.widthPixels - width) / 2;
        else
            l = disp.widthPixels - pad - width;

        l = l - disp.widthPixels / 2;
        return l;
    }

    /**
     * Same as the icon calculation, except that the default is the left edge and only RIGHT moves
     * it right.
     */
    private int getPreviewLeftPosition(Context context, int position, int width) {
        DisplayMetrics disp = context.getResources().getDisplayMetrics();
        int pad = (int) (10 * disp.density);

        int l = 0;
        if ((position & 0xf) == Gravity.RIGHT)
            l = disp.widthPixels - pad - width;
        else if ((position & 0xf) == Gravity.CENTER_HORIZONTAL)
            l = (disp.widthPixels - width) / 2;
        else
            l = pad;

        l = l - disp.widthPixels / 2;
        return l;
    }

    /**
     * The window is TYPE_PHONE, not focusable and not touch-modal, so key input and touches
     * outside it still reach the activity below.
     */
    private void setRecIcon(Activity activity, int position) {
        WindowManager wm = activity.getWindowManager();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);

        // The icon is a 20 dp square; at density 3 that is 60 px, used both for the image size and
        // for the position maths.
        int length = (int) (20 * activity.getResources().getDisplayMetrics().density);
        int t = getTopPosition(activity, position, length);
        int l = getRecIconLeftPosition(activity, position, length);
        lp.y = t;
        lp.x = l;

        // 背景がない状態を設定しておく
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));

        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(R.drawable.icon_gamescreen_rec_on01);


        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(length, length);
        frame.addView(imageView, flp);

        mRecIconView = imageView;
        mRecIconFrame = frame;
        // Called before addView, so the blink timer is already running when the window appears;
        // its first toggle comes after one second.
        setIconVisible(View.VISIBLE);

        wm.addView(frame, lp);
    }

    /**
     * Exceptions from RecordingCameraView or addView propagate to the constructor, which turns
     * them into the error dialog.
     */
    private void setPreview(Activity activity, int position) throws Exception {
        WindowManager wm = activity.getWindowManager();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);

        DisplayMetrics disp = activity.getResources().getDisplayMetrics();

        float tempLength = RecordingCameraView.getPreviewSize(activity);
        // The float side is truncated to whole pixels; it only feeds the position, since the
        // window itself wraps its content.
        int length = (int) tempLength;
        int t = getTopPosition(activity, position, length);
        int l = getPreviewLeftPosition(activity, position, length);
        lp.y = t;
        lp.x = l;
        // Centre gravity makes lp.x and lp.y offsets from the screen centre, matching the
        // half-screen shift in the position helpers.
        lp.gravity = Gravity.CENTER;

        FrameLayout frame = new FrameLayout(activity);
        // A 1 dp padding on a white background leaves a thin white border around the camera
        // preview.
        frame.setPadding((int)(disp.density * 1), (int)(disp.density * 1), (int)(disp.density * 1), (int)(disp.density * 1));
        frame.setBackgroundColor(activity.getResources().getColor(android.R.color.white));

        // Assigned before addView, so if addView throws this field is still set while mCameraFrame
        // stays null.
        mCameraPreview = RecordingCameraView.setCameraPreview(frame);

        mCameraFrame = frame;
        wm.addView(frame, lp);
    }

    /**
     * VISIBLE starts the blink and any other value stops it; a missing icon or any exception also
     * stops the timer so no ticks outlive it.
     */
    private void setIconVisible(int visible) {
        if (mRecIconView != null) {
            try {
                if (visible == View.VISIBLE)
                    startRecAnimation();
                else
                    stopRecAnimation();

                mRecIconView.setVisibility(visible);
            } catch (Exception e) {
                stopRecAnimation();
            }
        } else
            stopRecAnimation();
    }

    /**
     * Ticks every 1000 ms after a 1000 ms delay; each tick posts to mHandler, so the tag reads and
     * image changes run on the handler's thread.
     */
    private void startRecAnimation() {
        mRecNoticeAnimationTimer = new Timer();
        mRecNoticeAnimationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mRecIconView != null)
                            try {
                                // A GONE icon ends the blink from inside the tick rather than
                                // leaving it running.
                                if (mRecIconView.getVisibility() == View.GONE) {
                                    stopRecAnimation();
                                } else {
                                    // Tag states: null or true switches to transparent and stores
                                    // false; false restores the REC drawable and stores true, so
                                    // the icon alternates every second starting hidden.
                                    Object isShow = mRecIconView.getTag();
                                    if (isShow == null) {
                                        mRecIconView.setImageResource(android.R.color.transparent);
                                        mRecIconView.setTag(false);
                                    } else if (isShow instanceof Boolean) {
                                        if ((Boolean) isShow) {
                                            mRecIconView.setImageResource(android.R.color.transparent);
                                            mRecIconView.setTag(false);
                                        } else {
                                            mRecIconView.setImageResource(R.drawable.icon_gamescreen_rec_on01);
                                            mRecIconView.setTag(true);
                                        }
                                        mRecIconView.invalidate();
                                    }
                                }
                            } catch (Exception e) {
                                stopRecAnimation();
                            }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Cancels and forgets the timer; with no timer it does nothing, so stopRec and the error paths
     * can call it freely.
     */
    private void stopRecAnimation() {
        if (mRecNoticeAnimationTimer != null) {
            mRecNoticeAnimationTimer.cancel();
            mRecNoticeAnimationTimer = null;
        }
    }

    //==================================================================================
    // アラートダイアログ
    //==================================================================================

    private void invalidRecordingNotifyDialog(Activity activity) {
        // Builds a full-screen overlay window with a half-transparent black backdrop and the
        // single-button alert layout, and hooks the window callback so back is ignored until
        // stopRec.
        WindowManager wm = activity.getWindowManager();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        String message = activity.getResources().getString(R.string.edit_video_rec_invalid_start);

        View view = LayoutInflater.from(activity).inflate(R.layout.fragment_alert_dialog_singlebutton, null);
        TextView tvMessage = (TextView) view.findViewById(R.id.alert_dialog_message);
        tvMessage.setText(message);
        // The only button runs PlayingRecFragment.stopRec, which is the way out of this dialog.
        view.findViewById(R.id.alert_dialog_yes).setOnClickListener(mOnClickInvalidRecordingNotifyDialogButtonListener);

        DisplayMetrics disp = activity.getResources().getDisplayMetrics();
        // Width is the shorter screen side, e.g. 1080 on a 1080x1920 display, so the dialog fits
        // in either orientation.
        int width = disp.widthPixels < disp.heightPixels ? disp.widthPixels : disp.heightPixels;

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;

        FrameLayout background = new FrameLayout(activity);
        // ARGB with alpha 0x80, about half-opaque black, dims the content underneath.
        background.setBackgroundColor(0x80000000);
        background.addView(view, flp);
        background.setFocusableInTouchMode(true);
        background.setFocusable(true);

        // Wraps whatever callback is current; stopRec unwraps it only if it is still this wrapper
        // type.
        HookWindowCallback recordWindowCallback = new HookWindowCallback(activity.getWindow().getCallback());
        activity.getWindow().setCallback(recordWindowCallback);

        // Setting this field switches stopRec into its error path.
        mInvalidRecordingNotifyFrame = background;
        wm.addView(background, lp);
    }

    /**
     * Runs on a click in the error dialog and hands stopping over to PlayingRecFragment with the
     * stored activity.
     */
    private View.OnClickListener mOnClickInvalidRecordingNotifyDialogButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PlayingRecFragment.stopRec(mActivity);
        }
    };

    // 戻るキーを無効化するためのフック
    private static class HookWindowCallback implements Window.Callback {
        /**
         * May be null; every forwarding method checks it and returns false or null, or does
         * nothing, in that case.
         */
        private Window.Callback mBase;

        public HookWindowCallback(Window.Callback base) {
            mBase = base;
        }

        /**
         * Lets stopRec put the original callback back.
         */
        public Window.Callback getBase() {
            return mBase;
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return mBase != null ? mBase.dispatchGenericMotionEvent(event) : false;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Returns true for back on both down and up, so it is consumed before the activity
            // sees it; every other key is forwarded.
            return (event.getKeyCode() == KeyEvent.KEYCODE_BACK) ? true : (mBase != null) ? mBase.dispatchKeyEvent(event) : false;
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return mBase != null ? mBase.dispatchKeyShortcutEvent(event) : false;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return mBase != null ? mBase.dispatchTouchEvent(event) : false;
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return mBase != null ? mBase.dispatchTrackballEvent(event) : false;
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return mBase != null ? mBase.dispatchPopulateAccessibilityEvent(event) : false;
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return mBase != null ? mBase.onCreatePanelView(featureId) : null;
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return mBase != null ? mBase.onCreatePanelMenu(featureId, menu) : false;
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return mBase != null ? mBase.onPreparePanel(featureId, view, menu) : false;
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return mBase != null ? mBase.onMenuOpened(featureId, menu) : false;
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return mBase != null ? mBase.onMenuItemSelected(featureId, item) : false;
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
            if (mBase != null) mBase.onWindowAttributesChanged(attrs);
        }

        @Override
        public void onContentChanged() {
            if (mBase != null) mBase.onContentChanged();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (mBase != null) mBase.onWindowFocusChanged(hasFocus);
        }

        @Override
        public void onAttachedToWindow() {
            if (mBase != null) mBase.onAttachedToWindow();
        }

        @Override
        public void onDetachedFromWindow() {
            if (mBase != null) mBase.onDetachedFromWindow();
        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {
            if (mBase != null) mBase.onPanelClosed(featureId, menu);
        }

        @Override
        public boolean onSearchRequested() {
            return mBase != null ? mBase.onSearchRequested() : false;
        }

        @Override
        public boolean onSearchRequested(android.view.SearchEvent searchEvent) {
            return mBase != null ? mBase.onSearchRequested(searchEvent) : false;
        }

        @Override
        public android.view.ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return mBase != null ? mBase.onWindowStartingActionMode(callback) : null;
        }

        @Override
        public android.view.ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return mBase != null ? mBase.onWindowStartingActionMode(callback, type) : null;
        }

        @Override
        public void onActionModeStarted(android.view.ActionMode mode) {
            if (mBase != null) mBase.onActionModeStarted(mode);
        }

        @Override
        public void onActionModeFinished(android.view.ActionMode mode) {
            if (mBase != null) mBase.onActionModeFinished(mode);
        }
    }

    /**
     * Returns true only for back while the error dialog is up, so a caller can treat that key as
     * handled; otherwise false.
     */
    public boolean onKeyEvent(int keyCode) {
        if (mInvalidRecordingNotifyFrame != null && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return false;
    }

    //==================================================================================
    // 録画処理
    //==================================================================================

    private void startRecInternal(Activity activity) {
        // The camera path takes the output location from the preview's context and the voice path
        // from the activity; with neither recorder nothing starts.
        try {
            if (mCameraPreview != null) {
                String path = MovieEditModel.getOutputFilePath(mCameraPreview.getContext(), MovieEditModel.RecType.MOVIE_PLAYING);
                mCameraPreview.startRec(path);
            } else if (mVoiceRecorder != null) {
                String path = MovieEditModel.getOutputFilePath(activity, MovieEditModel.RecType.MOVIE_PLAYING);
                mVoiceRecorder.startRec(path);
            }
        }
        catch (Exception e) {
            // A start failure shows the dialog, which also means stopRec later skips
            // stopRecInternal for this instance.
            invalidRecordingNotifyDialog(activity);
        }
    }

    /**
     * Returns the recorder's own report of whether something was recorded, or false when neither
     * recorder exists.
     */
    private boolean stopRecInternal() {
        boolean hasRecord = false;
        if (mCameraPreview != null)
            hasRecord = mCameraPreview.stopRec();
        else if (mVoiceRecorder != null)
            hasRecord = mVoiceRecorder.stopRec();
        return hasRecord;
    }

    //==================================================================================
    // 外部向け
    //==================================================================================

    private static void initMovieEditModel(Context context) {
        // Saves a new empty model, then deletes recording files and clears the stored game path
        // left over from an earlier session.
        MovieEditModel model = new MovieEditModel();
        model.save(context);

        // 映像が残った場合に削除しておく
        MovieEditModel.deleteRecFiles(context);
        MovieEditModel.clearGamePath(context);
    }

    /**
     * The order matters: the model and old files are reset before recording begins, so the new
     * path is not deleted; the caller must keep the returned instance for stopRec.
     */
    public static PlayingRecView startRec(Activity activity, int recordingMode, int cameraPreviewPosition, boolean isShowRecIcon, int recordIconPosition) {
        initMovieEditModel(activity);

        PlayingRecView controller = new PlayingRecView(activity, recordingMode, cameraPreviewPosition, isShowRecIcon, recordIconPosition);
        controller.startRecInternal(activity);
        return controller;
    }

    /**
     * Tears down every overlay whatever state the instance is in, and records the output path only
     * after a successful recording.
     */
    public void stopRec(Activity activity) {

        boolean hasRecord = false;
        // In the error state the recorder is not stopped, so hasRecord stays false and no path is
        // saved.
        if (mInvalidRecordingNotifyFrame == null)
            hasRecord = stopRecInternal();
        else {
            // The wrapper is removed only if it is still the current callback, so a callback set
            // by someone else is left in place.
            Window.Callback wc = activity.getWindow().getCallback();
            if (wc instanceof HookWindowCallback) {
                Window.Callback base = ((HookWindowCallback) wc).getBase();
                activity.getWindow().setCallback(base);
            }
        }

        WindowManager wm = activity.getWindowManager();

        if (mCameraFrame != null)
            wm.removeView(mCameraFrame);
        mCameraFrame = null;

        // The REC icon stops blinking as it goes.
        stopRecAnimation();
        if (mRecIconFrame != null)
            wm.removeView(mRecIconFrame);
        mRecIconFrame = null;

        if (mInvalidRecordingNotifyFrame != null)
            wm.removeView(mInvalidRecordingNotifyFrame);
        mInvalidRecordingNotifyFrame = null;

        // Only a recording the recorder reports is registered in MovieEditModel.
        if (hasRecord)
            MovieEditModel.savePath(activity, MovieEditModel.RecType.MOVIE_PLAYING);
    }
}
