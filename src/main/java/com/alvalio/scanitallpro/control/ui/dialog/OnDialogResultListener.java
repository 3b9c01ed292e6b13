/*
 * Callback dialogs use to report a result; requestCode tells them apart.
 */
package com.alvalio.scanitallpro.control.ui.dialog;

public interface OnDialogResultListener {
    void onResult(int requestCode, int resultCode, int where, String value);
}
