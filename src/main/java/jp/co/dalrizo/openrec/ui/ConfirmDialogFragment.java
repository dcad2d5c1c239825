/*
 * Shows one message in a title-less, full-screen-flagged, transparent, non-cancelable dialog with
 * a single close button. The host activity must implement OnButtonClickListener, which onAttach
 * enforces. Pressing close reports the stored request code to it and then dismisses. newInstance
 * puts the message and request code into the fragment arguments, and onActivityCreated reads them
 * back and sizes the window.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;

/**</br>
 * アクション確認用のテキストのみを表示するダイアログ。</br>
 *
 */
public class ConfirmDialogFragment extends DialogFragment {

    /**</br>
     * ボタン押下を通知するリスナー。</br>
     *
     */
    public interface OnButtonClickListener {
        /**</br>
         * 自分の終了を通知する。</br>
         */
        public void onClose(int requestCode);
    }

    private static final String EXTRA_MESSAGE = "extra_message";
    private static final String EXTRA_REQUEST_CODE = "extra_request_code";

    private String mMessage;
    private int mRequestCode;

    private TextView mMessageView;

    private OnButtonClickListener mListener;

    /**
     * Values are kept in the arguments Bundle rather than fields so they are restored along with
     * the fragment after recreation.
     */
    public static ConfirmDialogFragment newInstance(String message, int requestCode) {
        ConfirmDialogFragment f = new ConfirmDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_MESSAGE, message);
        bundle.putInt(EXTRA_REQUEST_CODE, requestCode);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_confirm_dialog, container, false);
        mMessageView = (TextView)v.findViewById(R.id.confirm_dialog_message);
        View closeButton = v.findViewById(R.id.confirm_dialog_close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener runs before dismiss; ChangeProfileIconActivity finishes itself in
                // onClose.
                mListener.onClose(mRequestCode);
                dismiss();
            }
        });
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to come before any content is added to the window, and onCreateDialog
        // runs before the fragment's view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        //背景は透明
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //back keyによるキャンセルを無効化
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView has already run by now, so mMessageView is set when the text is applied.
        mMessage = getArguments().getString(EXTRA_MESSAGE);
        mRequestCode = getArguments().getInt(EXTRA_REQUEST_CODE);

        mMessageView.setText(mMessage);

        Dialog dialog = getDialog();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int s = (dm.widthPixels < dm.heightPixels) ? dm.widthPixels : dm.heightPixels;
        // The width is the shorter screen side minus 20dp on each side; for example 1080 px wide
        // at density 3 gives 1080 - 120 = 960 px.
        lp.width = s - (int)(20 * dm.density * 2);
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast check makes a host that does not implement OnButtonClickListener fail as
            // soon as the fragment attaches, not later when the button is pressed.
            mListener = (OnButtonClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnButtonClickListener");
        }
    }
}
