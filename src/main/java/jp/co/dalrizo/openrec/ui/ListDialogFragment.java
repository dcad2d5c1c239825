/*
 * Builds one centred TextView per string in the array resource, under a title and above a cancel
 * button; each item takes its colour and enabled state from the parallel arrays. Choosing an item
 * reports its position, and the cancel button reports onCancel, each with the caller's request
 * code. In both cases the dialog is then dismissed, and every dismissal also reports onDismiss.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;

/**
 * A titled list of choices from a string array, with a cancel button. colors holds one colour per
 * item and then the cancel button's; enables says which items can be chosen.
 */
public class ListDialogFragment extends DialogFragment {

    public interface OnSelectItemListener {
        void onSelectItem(int requestCode, int position);

        void onDismiss(int requestCode);

        void onCancel(int requestCode);
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_ITEMS = "items";
    private static final String ARG_COLORS = "colors";
    private static final String ARG_ENABLES = "enables";
    private static final String ARG_REQUEST_CODE = "request_code";

    private OnSelectItemListener mListener;
    private int mRequestCode;

    /**
     * colors needs items.length + 1 entries and enables needs items.length entries, or building
     * the view throws ArrayIndexOutOfBoundsException. The listener is held in a field, not in the
     * arguments.
     */
    public static ListDialogFragment newInstance(int titleRes, int arrayRes, int[] colors, boolean[] enables, int requestCode,
            OnSelectItemListener listener) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleRes);
        args.putInt(ARG_ITEMS, arrayRes);
        args.putIntArray(ARG_COLORS, colors);
        args.putBooleanArray(ARG_ENABLES, enables);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Kept in a field so the click handlers and onDismiss can report it.
        mRequestCode = args.getInt(ARG_REQUEST_CODE);
        int[] colors = args.getIntArray(ARG_COLORS);
        boolean[] enables = args.getBooleanArray(ARG_ENABLES);
        View view = inflater.inflate(R.layout.fragment_list_dialog, container, false);
        ((TextView) view.findViewById(R.id.list_dialog_title)).setText(args.getInt(ARG_TITLE));
        LinearLayout itemLayout = (LinearLayout) view.findViewById(R.id.list_dialog_item_layout);
        String[] items = getResources().getStringArray(args.getInt(ARG_ITEMS));
        for (int i = 0; i < items.length; i++) {
            final int position = i;
            TextView item = new TextView(getActivity());
            item.setText(items[i]);
            item.setTextColor(colors[i]);
            item.setGravity(Gravity.CENTER);
            // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to keep
            // it from being scaled a second time.
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.list_dialog_item_textsize));
            item.setEnabled(enables[i]);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reported before dismiss, so for a choice the listener sees onSelectItem and
                    // then onDismiss.
                    mListener.onSelectItem(mRequestCode, position);
                    dismiss();
                }
            });
            itemLayout.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.list_dialog_item_height)));
        }
        TextView cancel = (TextView) view.findViewById(R.id.list_dialog_cancel);
        // The extra last colour is the cancel button's; for a three-item array that is colors[3].
        cancel.setTextColor(colors[items.length]);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener hears onCancel and then, through dismiss, onDismiss.
                mListener.onCancel(mRequestCode);
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A back press reaches only this callback and not onCancel, because onCancel is sent only
        // from the cancel button.
        if (mListener != null) {
            mListener.onDismiss(mRequestCode);
        }
    }
}
