/*
 * Runs the batch actions for the documents checked in the list, reading them from the controller
 * each time an action starts. Sheet buttons and menu items alike check that something is selected,
 * drop channel 10 back to single selection, log an analytics event, and then open a dialog, print,
 * or start an export. Deletion waits for a confirmation dialog. A dialog result with request code
 * 0 becomes a channel 40 removal request with source 2, so the list adapter removes the rows and
 * deletes the files. dispose closes any dialog the handler still has open.
 */
package com.alvalio.scanitallpro.control.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.logging.ViewUtils;
import com.alvalio.scanitallpro.control.ui.dialog.DeleteConfirmDialog;
import com.alvalio.scanitallpro.control.ui.dialog.OnDialogResultListener;
import com.alvalio.scanitallpro.control.ui.dialog.ResultDispatcher;
import com.alvalio.scanitallpro.control.ui.dialog.SaveAsDialog;
import com.alvalio.scanitallpro.control.ui.dialog.ShareDialog;
import com.alvalio.scanitallpro.control.ui.upload.UploadToCloudActivity;
import com.alvalio.scanitallpro.model.ScanItem;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Action bar for the multi-selection bottom sheet: save as, share and delete buttons, plus a more
 * menu with print and upload. Every action works on documentProvider.getSelectedDocuments(), and the selection
 * mode (channel 10) is moved from 12 back to 11 before the action runs.
 */
class SelectionActionHandler implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, OnDialogResultListener {

    private Activity activity;
    /**
     * Supplies the checked documents; it is queried on every action instead of being cached.
     */
    private RecyclerViewController documentProvider;
    private PopupMenu moreMenu;
    private BottomSheetBehavior bottomSheet;

    private DeleteConfirmDialog deleteController;
    private SaveAsDialog saveAsController;
    private ShareDialog shareController;

    private ResultDispatcher actionDispatcher;
    /**
     * One Bundle reused for every channel 40 removal request.
     */
    private Bundle actionArgs;
    private Handler handler;

    private FirebaseAnalytics analytics;

    SelectionActionHandler(Activity activity, View bottom, ResultDispatcher actionDispatcher, RecyclerViewController documentProvider, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        this.actionDispatcher = actionDispatcher;
        this.documentProvider = documentProvider;

        deleteController = new DeleteConfirmDialog(activity, this);
        saveAsController = new SaveAsDialog(activity, this.handler, this.actionDispatcher);
        shareController = new ShareDialog(activity, this.handler, this.actionDispatcher);
        actionArgs = new Bundle();

        // Both the collapsed and hidden states end multi selection, but only while channel 10
        // holds 12. A sheet closed after an action has already reset the mode therefore sends no
        // second notice.
        bottomSheet = BottomSheetBehavior.from(bottom);
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_COLLAPSED:
                    case BottomSheetBehavior.STATE_HIDDEN:
                        // selection mode (10): 12 = multi selection, 11 = single selection
                        if (SelectionActionHandler.this.actionDispatcher.getResult(10) == 12) {
                            SelectionActionHandler.this.actionDispatcher.setResultAndNotify(10, 11, null);
                        }
                        break;
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });

        View moreActionAnchor = bottom.findViewById(R.id.moreActionAnchor);
        moreMenu = new PopupMenu(activity, moreActionAnchor, Gravity.END);
        moreMenu.getMenuInflater().inflate(R.menu.activity_main_select_multi_more_action, moreMenu.getMenu());
        // The item at index 1 of the more menu is hidden below API level 19.
        MenuItem item = moreMenu.getMenu().getItem(1);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            item.setVisible(false);
        }
        ViewUtils.forceShowPopupIcons(moreMenu);
        moreMenu.setOnMenuItemClickListener(this);

        bindClickListeners(bottom);

        analytics = FirebaseAnalytics.getInstance(activity);
    }

    private void bindClickListeners(View view) {
        view.findViewById(R.id.btSaveAs).setOnClickListener(this);
        view.findViewById(R.id.btShare).setOnClickListener(this);
        view.findViewById(R.id.btDelete).setOnClickListener(this);
        view.findViewById(R.id.btMoreAction).setOnClickListener(this);
    }

    /**
     * Hands the toast to whatever listens on channel 80 with code 1, passing only the string
     * resource id.
     */
    private void showMessage(int messageId) {
        Bundle messageArgs = new Bundle();
        messageArgs.putInt("ACTION_ACTIVITY_SHOW_TOAST_RES_MESSAGE_KEY", messageId);
        actionDispatcher.setResultAndNotify(80, 1, messageArgs);
    }

    /**
     * Closes the delete, share and save-as dialogs this handler created.
     */
    void dispose() {
        if (deleteController != null) {
            deleteController.dismissDialog();
        }
        if (shareController != null) {
            shareController.cancel();
        }
        if(saveAsController!=null){
            saveAsController.hide();
        }
    }

    void setSheetState(int state) {
        bottomSheet.setState(state);
    }

    @Override
    public void onResult(int requestCode, int resultCode, int resultData, String value) {
        if (requestCode == 0) {
            ArrayList<ScanItem> items = documentProvider.getSelectedDocuments();
            ArrayList<String> list = new ArrayList<>();
            for (ScanItem each : items) {
                list.add(each.getFileName());
            }
            actionArgs.putStringArrayList("ACTION_RECYCLER_VIEW_NOTIFY_ITEM_ID_LIST_KEY", list);
            actionArgs.putInt("ACTION_RECYCLER_VIEW_NOTIFY_FROM_KEY", 2);
            actionDispatcher.setResultAndNotify(40, 42, actionArgs);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        final ArrayList<ScanItem> items = documentProvider.getSelectedDocuments();

        // An empty selection shows a toast and still returns true, so the click counts as handled
        // and the mode is left as it was.
        if (items.size() == 0) {
            Toast.makeText(activity, R.string.select_an_item_first, Toast.LENGTH_LONG).show();
            return true;
        }

        if (actionDispatcher.getResult(10) == 12) {
            actionDispatcher.setResultAndNotify(10, 11, null);
        }

        switch (item.getItemId()) {
            case R.id.menu_print: {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_DOC_MULTI_PRINT");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                try {
                    // The first selected item performs the print for everyone. documents flattens
                    // the children of all items, each item's in page order, and the label joins
                    // their labels. For example, labels "A", "B" and "C" give "A, B, C".
                    ScanItem carrier = items.get(0);

                    ArrayList<ScanItem> documents = new ArrayList<>();
                    String label = items.get(0).getLabel();
                    for (int i = 0; i < items.size(); i++) {
                        documents.addAll(items.get(i).sortedChildren());
                        if (i > 0) {
                            label = label + ", " + items.get(i).getLabel();
                        }
                    }
                    // The first item's printFiles receives the flattened pages and the joined
                    // label. An IOException is only printed.
                    carrier.printFiles(activity, documents, label);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.menu_upload: {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_DOC_MULTI_UPLOAD_TO_CLOUD");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                // Exports each selected document on a background thread, then opens the upload
                // screen with the resulting temporary paths.
                new AsyncTask<Void, Void, ArrayList<String>>() {

                    // Set in onPostExecute and read by the delayed check, so channel 60 code 61 is
                    // sent only if the export takes longer than 500 ms. An export done in 200 ms
                    // sends just 62. One taking 2 s sends 61 at 500 ms and 62 at 2 s.
                    boolean uploadStarted = false;

                    @Override
                    protected void onPreExecute() {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!uploadStarted) {
                                    actionDispatcher.setResultAndNotify(60, 61, null);
                                }
                            }
                        }, 500);
                    }

                    @Override
                    protected ArrayList<String> doInBackground(Void... params) {
                        ArrayList<String> paths = null;
                        try {
                            paths = new ArrayList<>();
                            for (ScanItem each : items) {
                                // Every item is exported with the argument 50, and the paths keep
                                // the order of the selection.
                                String path = each.exportToTemp(50);
                                paths.add(path);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            showMessage(R.string.something_went_wrong);
                            paths = null;
                        }
                        return paths;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<String> paths) {
                        uploadStarted = true;
                        actionDispatcher.setResultAndNotify(60, 62, null);
                        // Channel 60 code 62 is sent in every case, but the upload screen starts
                        // only with a non-empty path list.
                        if (paths != null && paths.size() > 0) {
                            Intent intent = new Intent(activity, UploadToCloudActivity.class);
                            intent.putStringArrayListExtra("key_file_path", paths);
                            activity.startActivity(intent);
                        }
                    }
                }.execute();
                break;
            }
        }

        return true;
    }

    @Override
    public void onClick(View v) {

        // The more button only opens the popup. The selection check and mode reset happen later,
        // when a menu item is picked.
        if (v.getId() == R.id.btMoreAction) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_DOC_MULTI_MORE");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            moreMenu.show();
            return;
        }

        ArrayList<ScanItem> items = documentProvider.getSelectedDocuments();

        if (items.size() == 0) {
            Toast.makeText(activity, R.string.select_an_item_first, Toast.LENGTH_LONG).show();
            return;
        }

        // In the adapter, channel 10 only swaps the mode and rebinds. The selection is kept, so
        // the dialogs below and a later delete confirmation still see the same items.
        if (actionDispatcher.getResult(10) == 12) {
            actionDispatcher.setResultAndNotify(10, 11, null);
        }

        switch (v.getId()) {
            case R.id.btSaveAs: {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_DOC_MULTI_SAVE_AS_DIALOG");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                saveAsController.show(items);
                break;
            }
            case R.id.btShare: {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_DOC_MULTI_SHARE");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                shareController.show(items);
                break;
            }
            case R.id.btDelete: {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_DOC_MULTI_DELETE");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                // Only the count is shown now. The selected items are read again from
                // documentProvider when the confirmation arrives in onResult.
                deleteController.showItemCount(items.size());
                break;
            }
        }
    }
}
