/*
 * Shows a message dialog whose text, layout, cancelability and type come from the arguments bundle
 * built by newInstance, so they survive the fragment being re-created. onAttach takes the host
 * activity as the listener unless the dialog is for the game. onCreateView then wires the yes
 * button and, when the layout has one, the no button. Each press dismisses the dialog first and
 * then reports the dialog's type, so one activity can tell its several dialogs apart.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;

/**
 * A message with a yes button (fragment_alert_dialog_singlebutton) or yes and no buttons
 * (fragment_alert_dialog). The host activity hears which button was pressed, with the dialog's
 * type, unless it is the game (fromGame), which is not told.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Implemented by the host activity; type is the value that was given to newInstance.
     */
    public interface OnButtonClickListener {
        void onPositiveClick(int type);

        void onNegativeClick(int type);
    }

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_TYPE = "type";
    private static final String ARG_LAYOUT = "layout";
    private static final String ARG_CANCELABLE = "cancelable";
    private static final String ARG_FROM_GAME = "from_game";

    private OnButtonClickListener mListener;

    public static AlertDialogFragment newInstance(String message, int type, int layout, boolean cancelable, boolean fromGame) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_TYPE, type);
        args.putInt(ARG_LAYOUT, layout);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        args.putBoolean(ARG_FROM_GAME, fromGame);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Unless fromGame is set, the host activity must implement OnButtonClickListener, or this
        // cast throws a ClassCastException.
        if (!getArguments().getBoolean(ARG_FROM_GAME)) {
            mListener = (OnButtonClickListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final int type = args.getInt(ARG_TYPE);
        setCancelable(args.getBoolean(ARG_CANCELABLE));
        View view = inflater.inflate(args.getInt(ARG_LAYOUT), container, false);
        ((TextView) view.findViewById(R.id.alert_dialog_message)).setText(args.getString(ARG_MESSAGE));
        view.findViewById(R.id.alert_dialog_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Null when fromGame was set, so then the press only closes the dialog.
                if (mListener != null) {
                    mListener.onPositiveClick(type);
                }
            }
        });
        // Single-button layouts have no alert_dialog_no view, so findViewById returns null and
        // only the yes button is wired.
        View no = view.findViewById(R.id.alert_dialog_no);
        if (no != null) {
            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (mListener != null) {
                        mListener.onNegativeClick(type);
                    }
                }
            });
        }
        return view;
    }
}
