/*
 * Shows a modal bottom sheet of actions for one page and runs the chosen one: rename, delete, save
 * as PDF, share, upload, print, copy or move. A dispatcher listener with id 30 receives action 31
 * to look up the document and page by name in StorageManager and open the sheet. Action 32 does
 * the same lookups and opens the save-as dialog directly. Those lookups fill the page and document
 * fields that every later click and dialog result reads, so a show action must arrive before the
 * sheet or its dialogs are used. Rename and delete results come back through onResult and are
 * forwarded as dispatcher result 41 or 42 under id 40.
 */
package com.alvalio.scanitallpro.control.ui.page_list;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.ui.copy_move.CopyMoveActivity;
import com.alvalio.scanitallpro.control.ui.dialog.DeleteConfirmDialog;
import com.alvalio.scanitallpro.control.ui.dialog.OnDialogResultListener;
import com.alvalio.scanitallpro.control.ui.dialog.RenameDialog;
import com.alvalio.scanitallpro.control.ui.dialog.ResultDispatcher;
import com.alvalio.scanitallpro.control.ui.dialog.SaveAsDialog;
import com.alvalio.scanitallpro.control.ui.dialog.ShareDialog;
import com.alvalio.scanitallpro.control.ui.upload.UploadToCloudActivity;
import com.alvalio.scanitallpro.model.ScanItem;
import com.alvalio.scanitallpro.model.StorageManager;

import java.io.IOException;
import java.util.ArrayList;

/*
    This class is responsible of managing the bottom sheet view behavior, according to the result
    broadcasted to the registered listener using the dispatcher
 */

class PageActionBottomSheet implements View.OnClickListener, OnDialogResultListener {

    /**
     * Taken from the dialog's own container view, so it controls the BottomSheetDialog's sheet
     * rather than a view in the activity layout.
     */
    private BottomSheetBehavior behavior;
    private TextView nameView;
    private android.support.design.widget.BottomSheetDialog bottomSheet;
    private FirebaseAnalytics analytics;
    /**
     * One bundle shared by the rename and delete notifications; keys put by one call remain for
     * the next.
     */
    private Bundle extras;

    // page is the item the bottom sheet acts on, document is the one containing it
    private ScanItem page, document;

    private RenameDialog renameDialog;
    private DeleteConfirmDialog deleteDialog;
    private ShareDialog shareHandler;
    private SaveAsDialog pdfSaver;

    private ResultDispatcher dispatcher;
    private Activity activity;

    PageActionBottomSheet(final Activity activity, final ResultDispatcher dispatcher,
                          Handler handler){
        this.activity = activity;
        this.dispatcher = dispatcher;
        extras = new Bundle();

        final View view = activity.getLayoutInflater().
                inflate(R.layout.activity_page_list_bottom_sheet_more_action, null);
        bottomSheet = new android.support.design.widget.BottomSheetDialog(activity);
        bottomSheet.setContentView(view);
        // view.getParent() exists only after setContentView has placed the view inside the
        // dialog's sheet container, so this call must follow it.
        behavior = BottomSheetBehavior.from((View)view.getParent());
        nameView = (TextView) view.findViewById(R.id.tvName);

        setupClickListeners(view);

        renameDialog = new RenameDialog(activity, this);
        deleteDialog = new DeleteConfirmDialog(activity, this);
        pdfSaver     = new SaveAsDialog(activity, handler, dispatcher);
        shareHandler = new ShareDialog(activity, handler, dispatcher);

        dispatcher.addListener(new ResultDispatcher.ResultListener() {
            @Override
            public int getId() {
                return 30;
            }

            @Override
            public void onResult(int action, Bundle extras) {
                // Action 31 resolves ids to objects, sets the label and expands the behavior
                // before show, so the sheet opens fully expanded.
                if(action == 31) {// show the bottom sheet for the given page
                    // retrieving the document and page objects from the StorageManager
                    final String documentId = extras.getString("KEY_ACTION_SHOW_DOCUMENT_ID");
                    // The page lookup runs on the document found here, so both ids come from the
                    // same extras bundle.
                    document = StorageManager.getInstance().getRootItem().findChildByName(documentId);
                    final String pageId = extras.getString("KEY_ACTION_SHOW_PAGE_ID");
                    page = document.findChildByName(pageId);

                    // set the appropriate item name
                    nameView.setText(page.getLabel());

                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    bottomSheet.show();
                } else if(action == 32){
                    final String documentId = extras.getString("KEY_ACTION_SHOW_DOCUMENT_ID");
                    document = StorageManager.getInstance().getRootItem().findChildByName(documentId);
                    final String pageId = extras.getString("KEY_ACTION_SHOW_PAGE_ID");
                    page = document.findChildByName(pageId);
                    saveAsPdf();
                }
            }
        });

        analytics = FirebaseAnalytics.getInstance(activity);
    }



    // register click listener to menu items
    private void setupClickListeners(final View view){
        view.findViewById(R.id.btSaveAs).setOnClickListener(this);
        view.findViewById(R.id.btShare).setOnClickListener(this);
        view.findViewById(R.id.btUpload).setOnClickListener(this);

        View printView = view.findViewById(R.id.btPrint);
        // Below API 19 the print button keeps its layout space but is invisible and gets no
        // listener, so it cannot start printing.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){ // check android version
            printView.setVisibility(View.INVISIBLE); // hide if version < 4.4
        } else {
            printView.setOnClickListener(this);
        }

        view.findViewById(R.id.btRename).setOnClickListener(this);
        view.findViewById(R.id.btDelete).setOnClickListener(this);
        view.findViewById(R.id.btCopy).setOnClickListener(this);
        view.findViewById(R.id.btMove).setOnClickListener(this);
    }


    /**
     * Wraps the current page in a one-element list because SaveAsDialog takes a list; shared by
     * the save-as button and action 32.
     */
    private void saveAsPdf(){
        ArrayList<ScanItem> list = new ArrayList<>();
        list.add(page);
        pdfSaver.show(list);
    }

    // cancel any ongoing process/operation
    void release(){
        // Closes each dialog and, if showing, cancels the sheet; Dialog.cancel also runs any
        // cancel listener before dismissing.
        if(deleteDialog != null)
            deleteDialog.dismissDialog();
        if(renameDialog != null)
            renameDialog.dismiss();
        if (shareHandler != null)
            shareHandler.cancel();
        if (pdfSaver != null)
            pdfSaver.hide();
        if (bottomSheet != null)
            if(bottomSheet.isShowing())
                bottomSheet.cancel();
    }

    @Override
    public void onResult(int dialogId, int buttonId, int position, String newName) {
        // Case 1 applies the new name and case 0 reports a deletion; buttonId and position are not
        // read.
        switch (dialogId) {
            case 1:
                try {
                    // setName can throw IOException; the notification below is sent only if the
                    // rename succeeded, otherwise a toast appears.
                    page.setName(newName);

                    ArrayList<String> list = new ArrayList<>();
                    list.add(page.getFileName());

                    //notify recyclerview about changes in page item
                    extras.putStringArrayList("ACTION_RECYCLER_VIEW_NOTIFY_ITEM_ID_LIST_KEY", list);
                    dispatcher.setResultAndNotify(40
                            , 41, extras);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                }
                break;

            case 0:
                ArrayList<String> list = new ArrayList<>();
                list.add(page.getFileName());

                //notify recyclerview about changes in page item
                extras.putStringArrayList("ACTION_RECYCLER_VIEW_NOTIFY_ITEM_ID_LIST_KEY", list);
                // The from value here is 1, where the multi-page menu sends 2 with the same result
                // 42.
                extras.putInt("ACTION_RECYCLER_VIEW_NOTIFY_FROM_KEY", 1);
                dispatcher.setResultAndNotify(40
                        , 42, extras);
                break;
        }
    }

    // called when a click occurs on a bottom sheet menu item
    @Override
    public void onClick(View v) {
        // The sheet is hidden first, so any dialog or activity opened below does not appear under
        // it.
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        switch (v.getId()){
            case R.id.btRename: {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_PAGE_RENAME");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                // Prefilled with the display name; the new name arrives in onResult case 1.
                renameDialog.show(page.getDisplayName());
                break;
            }

            case R.id.btDelete: {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_PAGE_DELETE");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                // The count is fixed at 1; the page itself is read from the field when the result
                // arrives.
                deleteDialog.showItemCount(1);
                break;
            }

            case R.id.btSaveAs: {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_PAGE_SAVE_AS_DIALOG");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                saveAsPdf();
                break;

            }

            case R.id.btShare:{
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_PAGE_SHARE");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                ArrayList<ScanItem> list = new ArrayList<>();
                list.add(page);

                shareHandler.show(list);
                break;
            }

            case R.id.btUpload:{
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_PAGE_UPLOAD");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                // the JPG_QUALITY should be 50 for uploading
                final int JPG_QUALITY = 50;
                String filePath = null;
                try {
                    // Writes a temporary file with quality 50; on IOException no activity starts
                    // and a toast is shown instead.
                    filePath = page.exportToTemp(JPG_QUALITY);

                    Intent intent = new Intent(activity, UploadToCloudActivity.class);
                    ArrayList<String> list = new ArrayList<>();
                    list.add(filePath);
                    intent.putStringArrayListExtra("key_file_path", list);

                    activity.startActivity(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.something_went_wrong,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.btPrint:{
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_PAGE_PRINT");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                try {
                    // An IOException is only logged; the user sees no message.
                    page.print(activity);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }

            case R.id.btCopy:{
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_PAGE_COPY");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                // Copy and move send the same extras and differ only in the TYPE value.
                Intent intent = new Intent(activity, CopyMoveActivity.class);
                intent.putExtra("KEY_DOCUMENT_ID", document.getFileName());
                ArrayList<String> list = new ArrayList<>();
                list.add(page.getFileName());
                intent.putStringArrayListExtra("KEY_PAGE_ID_LIST", list);
                intent.putExtra("TYPE", CopyMoveActivity.TYPE_COPY);
                activity.startActivity(intent);
                break;
            }

            case R.id.btMove:{
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_PAGE_MOVE");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                Intent intent = new Intent(activity, CopyMoveActivity.class);
                intent.putExtra("KEY_DOCUMENT_ID", document.getFileName());
                ArrayList<String> list = new ArrayList<>();
                list.add(page.getFileName());
                intent.putStringArrayListExtra("KEY_PAGE_ID_LIST", list);
                intent.putExtra("TYPE", 1);
                activity.startActivity(intent);
                break;
            }
        }

    }
}
