/*
 * Drives the action sheet shown while several pages are selected. It wires the sheet's buttons and
 * an overflow popup to delete, save-as-PDF, share, upload, print, copy and move, each applied to a
 * sorted snapshot of the pages read from the PageListController. Requests to the activity go out
 * as integer id/result pairs through the shared ResultDispatcher. Of the dialogs it creates, only
 * the delete confirmation reports back to this object's onResult. Before any action runs, a
 * dispatcher state of 12 under id 10 is switched to 11, and collapsing or hiding the sheet does
 * the same. release() dismisses or cancels the dialogs it owns.
 */
package com.alvalio.scanitallpro.control.ui.page_list;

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
import com.alvalio.scanitallpro.control.ui.copy_move.CopyMoveActivity;
import com.alvalio.scanitallpro.control.ui.dialog.DeleteConfirmDialog;
import com.alvalio.scanitallpro.control.ui.dialog.OnDialogResultListener;
import com.alvalio.scanitallpro.control.ui.dialog.ResultDispatcher;
import com.alvalio.scanitallpro.control.ui.dialog.SaveAsDialog;
import com.alvalio.scanitallpro.control.ui.dialog.ShareDialog;
import com.alvalio.scanitallpro.control.ui.upload.UploadToCloudActivity;
import com.alvalio.scanitallpro.model.FileSorter;
import com.alvalio.scanitallpro.model.ScanItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/*
    This class is responsible of managing the bottom sheet view behavior, according to the result
    broadcasted to the registered listener using the dispatcher. This menu is displayed
    when some pages are selected by the user
 */

class MultiPageActionMenu implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, OnDialogResultListener {

    private Activity activity;
    private BottomSheetBehavior behavior;
    /**
     * Built with this object as its listener, so its outcome arrives in onResult.
     */
    private DeleteConfirmDialog deleteDialog;
    private ShareDialog shareHandler;
    /**
     * The save-as and share dialogs receive the dispatcher rather than this object, so their
     * outcomes never pass through onResult.
     */
    private SaveAsDialog pdfSaver;
    private PopupMenu moreMenu;
    private FirebaseAnalytics analytics;

    private ResultDispatcher dispatcher;
    /**
     * Source of the current selection, read again on every click and on every dialog result rather
     * than cached.
     */
    private PageListController selectionProvider;
    /**
     * The containing document, used as the print source and as the document id passed to
     * CopyMoveActivity.
     */
    private ScanItem document;

    private Handler handler; // used to post delayed actions
    /**
     * One Bundle reused for every delete notification, so its keys are overwritten on each call
     * rather than rebuilt.
     */
    private Bundle extras;

    /**
     * Binds to an already inflated sheet view; actionView must contain moreActionAnchor and the
     * four button ids looked up below, or findViewById returns null and a NullPointerException
     * follows.
     */
    MultiPageActionMenu(final Activity activity, final ScanItem document, final View actionView, final ResultDispatcher dispatcher
            , final PageListController selectionProvider, final Handler handler){
        this.activity = activity;
        this.handler = handler;
        this.dispatcher = dispatcher;
        this.selectionProvider = selectionProvider;
        this.document = document;

        deleteDialog = new DeleteConfirmDialog(activity, this);
        pdfSaver = new SaveAsDialog(activity, handler, this.dispatcher);
        shareHandler = new ShareDialog(activity, handler, this.dispatcher);
        extras = new Bundle();

        // BottomSheetBehavior.from throws IllegalArgumentException unless actionView's layout
        // params carry a BottomSheetBehavior, as inside a CoordinatorLayout.
        behavior = BottomSheetBehavior.from(actionView);

        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Only the hidden and collapsed states act; the expanded, dragging and settling
                // states leave the dispatcher untouched.
                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        break;
                    case BottomSheetBehavior.STATE_HIDDEN:
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        // reset the activity state when the sheet is collapsed or hidden
                        if(dispatcher.getResult(10) == 12)
                            dispatcher.setResultAndNotify(10, 11, null);
                        break;
                }
            }
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        View moreButton = actionView.findViewById(R.id.moreActionAnchor);
        moreMenu = new PopupMenu(activity, moreButton, Gravity.END);
        // Gravity.END aligns the popup with the end edge of the more button.
        moreMenu.getMenuInflater().inflate(R.menu.activity_page_list_select_multi_more_action, moreMenu.getMenu());
        // hide the print action if the API Level is below 19 (Kitkat)

        MenuItem printMenuItem = moreMenu.getMenu().getItem(3);

        // On API levels below 19 the item at index 3 is hidden rather than removed, so the menu
        // keeps its indices and ids.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            printMenuItem.setVisible(false);
        }

        ViewUtils.forceShowPopupIcons(moreMenu);
        moreMenu.setOnMenuItemClickListener(this);

        setupClickListeners(actionView);

        analytics = FirebaseAnalytics.getInstance(activity);
    }

    // setup the menu buttons click listeners
    private void setupClickListeners(final View view){

        view.findViewById(R.id.btSaveAs).setOnClickListener(this);
        view.findViewById(R.id.btShare).setOnClickListener(this);
        view.findViewById(R.id.btDelete).setOnClickListener(this);
        view.findViewById(R.id.btMoreAction).setOnClickListener(this);
    }

    // cancel the ongoing operation
    void release(){
        if(deleteDialog != null)
            deleteDialog.dismissDialog();
        if(shareHandler != null)
            shareHandler.cancel();
        if(pdfSaver !=null)
            pdfSaver.hide();
    }

    // sets the bottom sheet's state
    void setSheetState(int state) {
        // Takes a BottomSheetBehavior state constant; setting collapsed or hidden fires the
        // callback above and can reset state 12 to 11.
        behavior.setState(state);
    }

    @Override
    public void onResult(int dialogId, int buttonId, int inputValue, String name) {
        // Only dialog id 0, the delete confirmation, is handled; buttonId, inputValue and name are
        // not read.
        switch (dialogId){

            // when the confirm delete dialog returns result
            case 0:
                // The selection is read when the result arrives, so pages selected or deselected
                // while the dialog was open are what gets reported.
                ArrayList<ScanItem> pagesToRemove = selectionProvider.getSelectedPages();

                ArrayList<String> idList = new ArrayList<>();
                for(ScanItem item:pagesToRemove)
                    idList.add(item.getFileName());

                // The id list follows the provider's order, unsorted, unlike the lists built by
                // the click handlers.
                extras.putStringArrayList("ACTION_RECYCLER_VIEW_NOTIFY_ITEM_ID_LIST_KEY", idList);
                extras.putInt("ACTION_RECYCLER_VIEW_NOTIFY_FROM_KEY", 2);
                dispatcher.setResultAndNotify(40
                        , 42, extras);
                break;
        }
    }

    // handle the click action on more menu item click
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // ALPHA_ASC is the value SortByDialog returns for rbFistOnTop.
        final ArrayList<ScanItem> selected = new ArrayList<>(selectionProvider.getSelectedPages());

        // An empty selection shows a toast and runs no action, but the method still returns true
        // below.
        if(selected.size() == 0){
            Toast.makeText(activity, R.string.select_an_item_first,
                    Toast.LENGTH_LONG).show();
        } else {
            // sort the selected pages
            Collections.sort(selected, FileSorter.comparatorFor(FileSorter.ALPHA_ASC));

            // update the activity state before running the action
            if(dispatcher.getResult(10) == 12) {
                // Done before the switch so the activity leaves state 12 before any dialog, task
                // or activity starts.
                dispatcher.setResultAndNotify(10, 11, null);
            }

            // An item id not matched here does nothing beyond the state reset above.
            switch (item.getItemId()){

                //------------------------------ UPLOAD TO CLOUD ------------------------------//
                case R.id.menu_upload:
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_PAGE_MULTI_UPLOAD_TO_CLOUD");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    // Builds one PDF from the sorted pages off the main thread, then opens the
                    // upload screen with its path; selected is final, so the worker reads the same
                    // snapshot the user picked.
                    AsyncTask<Void, Void, String> uploadTask = new AsyncTask<Void, Void, String>(){
                        // Read by the delayed runnable so the progress notice is skipped when the
                        // export has already ended.
                        boolean finished = false;
                        @Override
                        protected String doInBackground(Void... params) {
                            String path = null;
                            try {
                                // 50 is the same value the single-page upload names JPG_QUALITY;
                                // an IOException leaves path null.
                                path = ScanItem.exportPdfOfItems(selected, 50);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A Toast needs the main thread, so the message is posted there.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToastMessage(R.string.something_went_wrong);
                                    }
                                });
                            }
                            // Null on failure, which onPostExecute uses to skip the upload screen.
                            return path;
                        }

                        @Override
                        protected void onPreExecute() {
                            // notify the activity after 500 ms if the task has not finished yet
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Example: an export taking 2 s sends 61 at 500 ms and then 62
                                    // when it ends; one taking 200 ms sends only 62.
                                    if(!finished)
                                        dispatcher.setResultAndNotify(60
                                            , 61, null);
                                }
                            }, 500);
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            // Set before notifying, so a delayed runnable that has not run yet
                            // sees it and skips sending 61.
                            finished = true;

                            // notify the activity that the task has finished
                            dispatcher.setResultAndNotify(60
                                    , 62, null);

                            // do not start the upload activity when no file was created
                            if(result == null || result.length() <= 0)
                                return;

                            // UploadToCloudActivity gets a one-element list under key_file_path,
                            // the same extra shape the single-page sheet sends.
                            Intent intent = new Intent(activity,
                                    UploadToCloudActivity.class);
                            ArrayList<String> list = new ArrayList<>();
                            list.add(result);
                            intent.putStringArrayListExtra("key_file_path", list);
                            activity.startActivity(intent);
                        }

                    };
                    uploadTask.execute();
                    break;

                                    //------------------------------- PRINT -------------------------------//
                case R.id.menu_print:
                    // The bundle variable is declared in the upload case; Java scopes it to the
                    // whole switch, so it is only reassigned here.
                    bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_PAGE_MULTI_PRINT");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    try {
                        // Printing runs on the main thread; an IOException is only logged, and no
                        // message is shown to the user.
                        document.printItems(activity, selected);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;

                                    //------------------------- COPY -------------------------//
                case R.id.menu_copy:
                    bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_PAGE_MULTI_COPY");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    // Copy and move send the same extras and differ only in the TYPE value.
                    Intent intent = new Intent(activity, CopyMoveActivity.class);
                    intent.putExtra("TYPE", CopyMoveActivity.TYPE_COPY);
                    intent.putExtra("KEY_DOCUMENT_ID", document.getFileName());

                    // Names follow the sorted order of the snapshot.
                    ArrayList<String> fileNames = new ArrayList<>();
                    for(ScanItem page:selected){
                        fileNames.add(page.getFileName());
                    }
                    intent.putStringArrayListExtra("KEY_PAGE_ID_LIST", fileNames);

                    activity.startActivity(intent);
                    break;

                                            //------------------------- MOVE -------------------------//
                case R.id.menu_move:
                    bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_PAGE_MULTI_MOVE");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    intent = new Intent(activity, CopyMoveActivity.class);
                    intent.putExtra("TYPE", 1);
                    intent.putExtra("KEY_DOCUMENT_ID", document.getFileName());

                    ArrayList<String> movedFileNames = new ArrayList<>();
                    for(ScanItem page:selected){
                        movedFileNames.add(page.getFileName());
                    }
                    intent.putStringArrayListExtra("KEY_PAGE_ID_LIST", movedFileNames);

                    activity.startActivity(intent);
                    break;
            }
        }


        // Returns true for every item, including when the selection is empty, so the click counts
        // as handled.
        return true;
    }


    // handles click actions on the menu buttons
    @Override
    public void onClick(View v) {
        // The more button opens the popup before any selection check, so an empty selection is
        // reported only when a popup item is chosen.
        if(v.getId() == R.id.btMoreAction){
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_PAGE_MULTI_MORE");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            moreMenu.show();
            return;
        }

        // Sorting this copy leaves the order of the provider's list unchanged.
        final ArrayList<ScanItem> selected = new ArrayList<>(selectionProvider.getSelectedPages());
        // With an empty selection the method returns before the dispatcher state is touched.
        if(selected.size() == 0){
            Toast.makeText(activity, R.string.select_an_item_first,
                    Toast.LENGTH_LONG).show();

            return;
        } else {
            // sort the selected pages
            Collections.sort(selected, FileSorter.comparatorFor(FileSorter.ALPHA_ASC));
        }

        // update the activity state before running the action
        if(dispatcher.getResult(10) == 12) {
            dispatcher.setResultAndNotify(10, 11, null);
        }

        // Nothing is deleted, saved or shared here; each case logs an analytics event and hands
        // the sorted snapshot, or its size, to a dialog.
        switch (v.getId()){

            // when the user presses on 'Delete' button
            case R.id.btDelete:
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_PAGE_MULTI_DELETE");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                // Only the count is passed; the pages are read again in onResult.
                deleteDialog.showItemCount(selected.size());
                break;

            // when the user presses on 'SaveAs' button
            case R.id.btSaveAs:
                bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_PAGE_MULTI_SAVE_PDF");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                // show the save as dialog for the selected pages
                pdfSaver.show(selected);
                break;

            // share the selected pages
            case R.id.btShare:
                bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_PAGE_MULTI_SHARE");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                shareHandler.show(selected);
                break;
        }
    }

    // ask the activity to show a toast message
    private void showToastMessage(int resId){
        // Reached from the export worker through handler.post; asks the activity, under id 80 with
        // result 1, to show the string resource resId.
        Bundle bundle = new Bundle();
        bundle.putInt("ACTION_ACTIVITY_SHOW_TOAST_RES_MESSAGE_KEY", resId);
        dispatcher.setResultAndNotify(80
                , 1, bundle);
    }
}
