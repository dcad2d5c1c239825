/*
 * Lets the user pick one of three recording modes with toggles that behave like radio buttons,
 * starting from the mode stored in the db_openrec preferences. Whenever the dialog closes, by the
 * yes button or otherwise, onDismiss stores the checked index, sends it to the game as a string,
 * and only then calls the caller's dismiss listener.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 * The recording settings dialog: the game screen alone, with the face camera, or with the voice.
 * The choice is stored and told to the game when the dialog closes ("0", "1" or "2", as
 * PlayingRecFragment's RECORDING_* values), then the caller's dismiss listener runs.
 */
public class RecDialogFragment extends DialogFragment {
    private static final String TAG = "rec_dialog";
    private static final String PREFS = "db_openrec";
    private static final String KEY_RECORDING_TYPE = "openrec_recording_type";

    private DialogInterface.OnDismissListener mListener;
    private CompoundButton[] mToggles;

    public static void show(Activity activity, DialogInterface.OnDismissListener listener) {
        RecDialogFragment fragment = new RecDialogFragment();
        fragment.mListener = listener;
        fragment.show(activity.getFragmentManager(), TAG);
        // Tells RequestUtils that the settings dialog is open; cameraSettingHidden in onDismiss is
        // its counterpart.
        RequestUtils.cameraSettingShown();
    }

    /**
     * Removing the key makes the next dialog open on RECORDING_PLAY_ONLY, the default used when
     * nothing is stored.
     */
    public static void clearRecordingType(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_RECORDING_TYPE).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rec_dialog, container, false);
        // Indexed by the RECORDING_* value each one chooses.
        mToggles = new CompoundButton[]{
                (CompoundButton) view.findViewById(R.id.rec_dialog_screen_rec_toggle),
                (CompoundButton) view.findViewById(R.id.rec_dialog_playing_rec_toggle),
                (CompoundButton) view.findViewById(R.id.rec_dialog_voice_rec_toggle)};
        // When nothing is stored, the toggle at the RECORDING_PLAY_ONLY index is checked.
        final int stored = getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_RECORDING_TYPE, PlayingRecFragment.RECORDING_PLAY_ONLY);
        for (int i = 0; i < mToggles.length; i++) {
            final int type = i;
            mToggles[i].setChecked(i == stored);
            mToggles[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks the tapped toggle and unchecks the rest. Tapping the toggle that is
                    // already checked leaves it checked rather than clearing the choice.
                    for (int j = 0; j < mToggles.length; j++) {
                        mToggles[j].setChecked(j == type);
                    }
                }
            });
        }
        view.findViewById(R.id.rec_dialog_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // If no toggle is checked this default is kept; if several are checked, the last one wins.
        int type = PlayingRecFragment.RECORDING_PLAY_ONLY;
        for (int i = 0; i < mToggles.length; i++) {
            if (mToggles[i].isChecked()) {
                type = i;
            }
        }
        // commit writes synchronously, so the stored value is in place before the game is told and
        // before the listener runs.
        getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_RECORDING_TYPE, type).commit();
        // For example, with the voice toggle checked the game receives "2".
        RequestUtils.cameraSettingHidden(String.valueOf(type));
        if (mListener != null) {
            mListener.onDismiss(dialog);
        }
    }
}
