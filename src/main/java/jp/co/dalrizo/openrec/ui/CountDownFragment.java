/*
 * Shows 3 as soon as the view is created. A Handler on the main thread then lowers it to 2 after
 * one second and to 1 after two seconds, and stops there.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;

/**
 * Counts 3, 2, 1 a second apart over the edit screen before a commentary recording starts; the
 * screen removes it when recording begins.
 */
public class CountDownFragment extends Fragment {
    private static final int START_COUNT = 3;

    private final Handler mHandler = new Handler();
    private TextView mTimeText;
    private int mCount;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Reposts itself only while the count is above 1: at 2 it shows 1 and schedules
            // nothing more, so 1 stays on screen until the fragment is removed.
            if (mCount > 1) {
                mCount--;
                mTimeText.setText(String.valueOf(mCount));
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_count_down, container, false);
        mTimeText = (TextView) view.findViewById(R.id.count_down_time_text);
        mCount = START_COUNT;
        mTimeText.setText(String.valueOf(mCount));
        mHandler.postDelayed(mTick, 1000);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Drops a pending tick so it cannot write to the text of the destroyed view.
        mHandler.removeCallbacks(mTick);
        super.onDestroyView();
    }
}
