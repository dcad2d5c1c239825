/*
 * Wraps an AlertDialog.Builder to show a message with a single OK button in the given context.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A plain message with an OK button.
 */
public class CustomAlertDialog {
    private final Context mContext;

    public CustomAlertDialog(Context context) {
        mContext = context;
    }

    public void showMessage(String message) {
        // The OK button has no listener, so pressing it only closes the dialog.
        new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
