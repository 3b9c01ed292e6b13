/*
 * Builds the sort-order picker for the main list. Two radio groups, one for the field (date or
 * name) and one for the direction, are preset from the current FileSorter code. When OK is pressed
 * they are combined back into a single code and sent to the callback.
 */
package com.alvalio.scanitallpro.control.ui.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.ui.dialog.OnDialogResultListener;
import com.alvalio.scanitallpro.model.FileSorter;

/**
 * The Dialog superclass is only constructed. The usable dialog comes from buildDialog, which
 * creates a fresh AlertDialog from the stored builder on each call.
 */
class SortByDialog extends Dialog {

    private AlertDialog.Builder dialogBuilder;
    private OnDialogResultListener callback;
    private RadioGroup sortByGroup;
    private RadioGroup orderByGroup;

    // Sort codes: 1 = date ascending, 2 = date descending, 3 = name ascending, 4 = name descending
    SortByDialog(Activity activity, int sortPreference, OnDialogResultListener callback) {
        super(activity);
        this.callback = callback;

        View dialogView = activity.getLayoutInflater().inflate(R.layout.activity_main_dialog_sort_by, null);

        sortByGroup = dialogView.findViewById(R.id.rbgSortBy);
        // Any code other than the two name codes presets date, and any code other than the two
        // ascending codes presets descending, so an unknown value opens as date, descending.
        if (sortPreference == FileSorter.ALPHA_ASC || sortPreference == FileSorter.ALPHA_DESC) {
            sortByGroup.check(R.id.rbSortByAlphabet);
        } else {
            sortByGroup.check(R.id.rbSortByDate);
        }
        orderByGroup = dialogView.findViewById(R.id.rbgOrderBy);
        if (sortPreference == FileSorter.ALPHA_ASC || sortPreference == FileSorter.MODIFIED_ASC) {
            orderByGroup.check(R.id.rbgOrderByAsc);
        } else {
            orderByGroup.check(R.id.rbgOrderByDes);
        }

        dialogBuilder = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int newSortPreference;
                        // Any field not checked as date is read as name, and any direction not
                        // checked as descending is read as ascending.
                        if (sortByGroup.getCheckedRadioButtonId() == R.id.rbSortByDate) {
                            if (orderByGroup.getCheckedRadioButtonId() == R.id.rbgOrderByDes) {
                                newSortPreference = FileSorter.MODIFIED_DESC;
                            } else {
                                newSortPreference = FileSorter.MODIFIED_ASC;
                            }
                        } else {
                            if (orderByGroup.getCheckedRadioButtonId() == R.id.rbgOrderByDes) {
                                newSortPreference = FileSorter.ALPHA_DESC;
                            } else {
                                newSortPreference = FileSorter.ALPHA_ASC;
                            }
                        }
                        // Request code 2 identifies this dialog to the shared listener, the new
                        // code goes in resultCode, resultData is 0 and value is null. Cancel sends
                        // nothing.
                        SortByDialog.this.callback.onResult(2, newSortPreference, 0, null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    public Dialog buildDialog() {
        return dialogBuilder.create();
    }
}
