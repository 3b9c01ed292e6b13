/*
 * Builds an AlertDialog with a radio group preset from the current sort order. On OK it reports
 * the chosen FileSorter value to the callback, as dialog id 2 with the order in the button-id
 * slot. The dialog shown is the one createDialog returns, not this Dialog subclass itself, and
 * cancel reports nothing.
 */
package com.alvalio.scanitallpro.control.ui.page_list;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioGroup;

import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.ui.dialog.OnDialogResultListener;
import com.alvalio.scanitallpro.model.FileSorter;

/*
    The dialog used to choose the page sorting order
 */

class SortByDialog extends Dialog{

    private OnDialogResultListener callback;
    private android.support.v7.app.AlertDialog.Builder builder;
    private RadioGroup radioGroup;

    SortByDialog(Activity activity, final int sortBy
            , OnDialogResultListener callback){
        super(activity);
        this.callback = callback;

        View view = activity.getLayoutInflater().inflate(R.layout.activity_page_list_dialog_sort_by, null);
        radioGroup = (RadioGroup) view.findViewById(R.id.rbgSortBy);

        // check the appropriate value
        if(sortBy == FileSorter.ALPHA_ASC)
            radioGroup.check(R.id.rbFistOnTop);
        else
            radioGroup.check(R.id.rbLastOnTop);

        builder = new android.support.v7.app.AlertDialog.Builder(activity);

        builder.setView(view)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // determine which radio button is checked

                int newSortBy = FileSorter.ALPHA_DESC;
                switch (radioGroup.getCheckedRadioButtonId()){
                    case R.id.rbFistOnTop:
                        newSortBy = FileSorter.ALPHA_ASC;
                        break;
                    case R.id.rbLastOnTop:
                        newSortBy = FileSorter.ALPHA_DESC;
                        break;
                }

                // Example: with first-on-top checked this calls onResult(2, ALPHA_ASC, 0, null).
                SortByDialog.this.callback.onResult(2, newSortBy,
                        0, null);
            }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
    }

    /**
     * Each call creates a new AlertDialog from the stored builder and its single inflated view.
     */
    public Dialog createDialog() {
        return builder.create();
    }
}
