/*
 * Wraps every action mode callback the WebView starts, such as the one for text selection, so a
 * listener hears when the mode is created and when it is destroyed. It also reports each finger
 * down and finger up to a touch callback. All events and callbacks still go on to the WebView's
 * own handling unchanged.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that tells its listener when a text-selection action mode opens and closes, and its
 * touch callback whether each touch is a finger going up.
 */
public class TouchDispatchWebView extends WebView {

    public interface TouchDispatchWebViewListener {
        void onCreateActionMode();

        void onDestroyActionMode();
    }

    public interface OnTouchEventCallback {
        /**
         * isActionUp is true for ACTION_UP and false for ACTION_DOWN; no other action is reported.
         */
        void onTouchStateChanged(boolean isActionUp);
    }

    private TouchDispatchWebViewListener mListener;
    private OnTouchEventCallback mOnTouchEventCallback;

    public TouchDispatchWebView(Context context) {
        super(context);
    }

    public TouchDispatchWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(TouchDispatchWebViewListener listener) {
        mListener = listener;
    }

    public void setOnTouchEventCallback(OnTouchEventCallback callback) {
        mOnTouchEventCallback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOnTouchEventCallback != null) {
            int action = event.getActionMasked();
            // Moves, cancels and extra pointers are skipped, so one touch sends at most one false
            // and one true.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                mOnTouchEventCallback.onTouchStateChanged(action == MotionEvent.ACTION_UP);
            }
        }
        // Always passed on to WebView, so reporting never consumes or changes the touch.
        return super.onTouchEvent(event);
    }

    /**
     * Both overloads wrap the callback, so the listener hears of action modes started through
     * either one.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return super.startActionMode(new ListeningCallback(callback), type);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return super.startActionMode(new ListeningCallback(callback));
    }

    private class ListeningCallback implements ActionMode.Callback {
        private final ActionMode.Callback mBase;

        ListeningCallback(ActionMode.Callback base) {
            mBase = base;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The listener is told before the wrapped callback runs, so it is told even when that
            // callback returns false and no mode starts.
            if (mListener != null) {
                mListener.onCreateActionMode();
            }
            return mBase.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return mBase.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return mBase.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Here the wrapped callback runs first, and the listener is told after it.
            mBase.onDestroyActionMode(mode);
            if (mListener != null) {
                mListener.onDestroyActionMode();
            }
        }
    }
}
