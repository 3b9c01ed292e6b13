/*
 * Keeps one non-cancelable progress dialog and lets several callers share it by id. show records
 * the caller's id, and dismiss closes the dialog only for that same id. showLocked pins the dialog
 * open until dismissAll clears the lock.
 */
package com.alvalio.scanitallpro.control.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.logging.DebugLog;

public class ProgressDialogHelper {

    private Dialog dialog;
    TextView messageView;
    Context context;
    /**
     * -1 is the id used by showLocked and dismissAll.
     */
    int shownId = -1;
    private boolean masterLocked = false;

    /**
     * Instantiates a new Progress dialog helper.
     *
     * @param context the context
     */
    public ProgressDialogHelper(Context context) {
        this.context = context;
        if (dialog != null) {
            dismissAll();
            dialog = null;
        }
        dialog = new Dialog(this.context);
        // Android needs window features requested before content is set, so this order must stay.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.progress_dialog_layout);
        dialog.setCancelable(false);
        messageView = (TextView) dialog.findViewById(R.id.processText);
    }

    /**
     * Show locked.
     */
    public void showLocked() {
        masterLocked = true;
        show(-1);
    }

    /**
     * Show.
     *
     * @param id the id
     */
    public void show(int id) {
        DebugLog.log("Show dialog: " + id);
        // The last caller wins: after show(1) then show(2), dismiss(1) leaves the dialog open and
        // only dismiss(2) closes it.
        shownId = id;
        if (!dialog.isShowing()) {
            try {
                dialog.show();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets message.
     *
     * @param activity the activity
     * @param message  the message
     */
    public void setMessage(Activity activity, final String message) {
        // Posts the change to the UI thread, so this overload is for background callers; the
        // overload below must run on the UI thread.
        if (activity != null && messageView != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageView.setText(message);
                }
            });
    }

    /**
     * Sets message.
     *
     * @param message the message
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * Dismiss all.
     */
    public void dismissAll() {
        DebugLog.log("Dismiss master dialog");
        shownId = -1;
        masterLocked = false;
        // With shownId reset to -1 and the lock cleared, dismiss(-1) matches and closes a showing
        // dialog.
        dismiss(-1);
    }

    /**
     * Dismiss.
     *
     * @param id the id
     */
    public void dismiss(int id) {
        DebugLog.log("Dismiss dialog: " + id);
        if (masterLocked) {
            return;
        }
        // shownId is not reset here, so a repeated dismiss with the same id finds the dialog
        // already hidden and does nothing.
        if (shownId == id) {
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
