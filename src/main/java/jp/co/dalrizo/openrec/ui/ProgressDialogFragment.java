/*
 * Shows a non-cancelable progress dialog: a custom dialog with a rotating image when neither a
 * title nor a message is given, and otherwise a platform spinner ProgressDialog. The dialog is
 * built once and kept in mProgressDialog, which getDialog returns, and the field is cleared in
 * onDestroy.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import jp.co.dalrizo.openrec.R;

public class ProgressDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private Dialog mProgressDialog = null;

    /**
     * Null values are left out of the bundle, so onCreateDialog reads them back as null and picks
     * the custom dialog only when both are missing.
     */
    public static ProgressDialogFragment newInstance(final String title, final String message) {
        final ProgressDialogFragment f  = new ProgressDialogFragment();
        final Bundle args = new Bundle();
        if (title != null) {
        	args.putString(ARG_TITLE, title);
        }
        if (message != null) {
        	args.putString(ARG_MESSAGE, message);
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // A second call on the same instance returns the dialog already built instead of making a
        // new one.
        if (mProgressDialog != null) {
            return mProgressDialog;
        }
        final Bundle bundle = getArguments();
        final String title = bundle.getString(ARG_TITLE, null);
        final String message = bundle.getString(ARG_MESSAGE, null);
        if (title == null && message == null) {
        	mProgressDialog = new OpenrecProgressDialog(getActivity());
        } else {
	        final ProgressDialog dialog = new ProgressDialog(getActivity());
	        if (title != null) dialog.setTitle(title);
	        if (message != null) dialog.setMessage(message);
	        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	mProgressDialog = dialog;
        }
        // Both the dialog and the fragment are made non-cancelable, so back presses and outside
        // taps cannot close it.
        mProgressDialog.setCancelable(false);
        setCancelable(false);
        return mProgressDialog;
    }

    @Override
    public Dialog getDialog() {
    	return mProgressDialog;
    }

    @Override
    public void onDestroy() {
    	mProgressDialog = null;
    	super.onDestroy();
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

    private class OpenrecProgressDialog extends Dialog {

    	private ImageView mImageView = null;

		public OpenrecProgressDialog(final Context context) {
			super(context, R.style.OpenrecProgressDialogTheme);
			setContentView(R.layout.openrec_progress_dialog);
			mImageView = (ImageView) findViewById(R.id.loading_dialog_animation_image);
			// The rotation starts in the constructor, so it runs as soon as the dialog exists;
			// getActivity here is the outer fragment's.
			mImageView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_indefinitely));
		}

		@Override
		public void dismiss() {
			// Stops the rotation before the dialog goes away.
			mImageView.clearAnimation();
			super.dismiss();
		}
    }
}
