package com.alvalio.scanitallpro.control.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.alvalio.scanitallpro.R;

/**
 * Delete confirmation dialog; this one instance handles both of its buttons.
 */
public class DeleteConfirmDialog implements DialogInterface.OnClickListener {
    android.support.v7.app.AlertDialog dialog;
    OnDialogResultListener callback;

    /**
     * Instantiates a new Delete confirm dialog.
     *
     * @param context  the context
     * @param callback the callback
     */
    public DeleteConfirmDialog(Context context, OnDialogResultListener callback) {
        this.callback = callback;

        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.delete);
        dialogBuilder.setPositiveButton(R.string.delete, this);
        dialogBuilder.setNegativeButton(R.string.cancel, this);
        dialog = dialogBuilder.create();
    }

    /**
     * Dismiss dialog.
     */
    public void dismissDialog() {
        if (dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * Sets the item count message and shows the dialog.
     *
     * @param itemCount the item count
     */
    public void showItemCount(int itemCount) {
        // itemCount picks the plural form and also fills in the number in the message.
        dialog.setMessage(dialog.getContext().getResources().getQuantityString(R.plurals.numberOfItemDeleted, itemCount, itemCount));
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Delete reports request code 0 with no value; callback is used without a null check.
            callback.onResult(0, 0, 0, null);
        }
        else { // cancel
            // Any other button cancels the dialog without calling the callback.
            di.cancel();
        }
    }
}
