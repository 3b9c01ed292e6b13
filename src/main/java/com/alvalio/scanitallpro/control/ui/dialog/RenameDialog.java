/*
 * Asks the user for a new name in an AlertDialog with one text field and reports it through
 * OnDialogResultListener with requestCode 1. An input filter strips characters that are not
 * allowed in file names as they are typed or pasted. show fills in the old name, selects it and
 * forces the soft keyboard open, and the dismiss listener toggles the keyboard again.
 */
package com.alvalio.scanitallpro.control.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alvalio.scanitallpro.R;

public class RenameDialog implements DialogInterface.OnClickListener {
    EditText input;
    android.support.v7.app.AlertDialog dialog;
    Context context;
    OnDialogResultListener callback;

    /**
     * Instantiates a new Rename dialog.
     *
     * @param context  the context
     * @param callback the callback
     */
    public RenameDialog(final Context context, OnDialogResultListener callback) {
        this.context = context;
        this.callback = callback;

        // Drops each character that is not allowed in file names
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // An empty source means a deletion, and returning null accepts the edit unchanged.
                if (source.length() < 1) return null;
                String invalidCharacters = "?:\"*|/\\<>";
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++)
                    if (invalidCharacters.indexOf(source.charAt(i)) < 0) kept.append(source.charAt(i));
                // A shorter result replaces the inserted text, so pasting a/b:c inserts abc; if
                // nothing was dropped, null keeps the source with its spans.
                if (kept.length() < end - start) return kept;
                return null;
            }
        };

        View viewInflated = LayoutInflater.from(context).inflate(R.layout.dialog_rename_layout, null, false);
        input = (EditText) viewInflated.findViewById(R.id.input);
        input.setFilters(new InputFilter[]{inputFilter});

        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
        dialogBuilder.setView(viewInflated);
        dialogBuilder.setTitle(R.string.rename);
        dialogBuilder.setPositiveButton(R.string.ok, this);
        dialogBuilder.setNegativeButton(R.string.cancel, this);
        dialog = dialogBuilder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard state, undoing the forced show made in show.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, 0);
            }
        });
    }

    /**
     * Dismiss.
     */
    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * Show.
     *
     * @param oldTitle the old title
     */
    public void show(String oldTitle) {
        dialog.show();
        input.setText(oldTitle);
        // Selecting all lets the first keystroke replace the whole old name.
        input.selectAll();
        input.requestFocus();

        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            String newTitle = input.getEditableText().toString();
            // The field's text is sent as is, with no check for an empty name.
            callback.onResult(1, 0, 0, newTitle);
        }
        else { // cancel
            // Cancelling fires the dismiss listener, which toggles the keyboard.
            di.cancel();
        }
    }
}
