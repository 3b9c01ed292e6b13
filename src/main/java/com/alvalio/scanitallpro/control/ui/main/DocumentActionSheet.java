/*
 * Bottom sheet offering actions on a single stored document: save as, share, upload, print,
 * preview, rename and delete. It is opened through the ResultDispatcher, where a listener with id
 * 30 looks the document up by name on result 31 (show the sheet) or 32 (go straight to save as).
 * Each button hides the sheet, logs an analytics select-content event and passes work to a dialog
 * or a background export. The rename and delete dialogs answer through onResult, which posts
 * change notifications to dispatcher id 40. Preview and upload export to a temporary file off the
 * main thread and raise dispatcher id 60 around the export.
 */
package com.alvalio.scanitallpro.control.ui.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.ui.dialog.DeleteConfirmDialog;
import com.alvalio.scanitallpro.control.ui.dialog.OnDialogResultListener;
import com.alvalio.scanitallpro.control.ui.dialog.RenameDialog;
import com.alvalio.scanitallpro.control.ui.dialog.ResultDispatcher;
import com.alvalio.scanitallpro.control.ui.dialog.SaveAsDialog;
import com.alvalio.scanitallpro.control.ui.dialog.ShareDialog;
import com.alvalio.scanitallpro.control.ui.upload.UploadToCloudActivity;
import com.alvalio.scanitallpro.model.ScanItem;
import com.alvalio.scanitallpro.model.StorageManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

class DocumentActionSheet implements View.OnClickListener, OnDialogResultListener {
    /**
     * Used only to post the delayed progress check in the preview and upload exports.
     */
    private Handler handler;
    private Activity activity;
    private ResultDispatcher dispatcher;
    /**
     * One Bundle reused for every onResult notification, so a key put for one result (such as the
     * "from" key on delete) is still present when a later rename notification is sent.
     */
    private Bundle bundle;

    private BottomSheetBehavior sheetBehavior;
    private BottomSheetDialog bottomSheet;
    private TextView nameView;


    private ShareDialog shareHandler;
    private SaveAsDialog saveAsHandler;
    private RenameDialog renameDialog;
    private DeleteConfirmDialog deleteDialog;

    /**
     * Set only by dispatcher results 31 and 32; every click handler and onResult dereference it,
     * so one of those results must arrive first.
     */
    private ScanItem document;

    private FirebaseAnalytics analytics;

    DocumentActionSheet(Activity activity, ResultDispatcher dispatcher, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        this.dispatcher = dispatcher;
        this.bundle = new Bundle();

        View view = activity.getLayoutInflater().inflate(R.layout.activity_main_bottom_sheet_more_action, null);

        bottomSheet = new BottomSheetDialog(activity);
        bottomSheet.setContentView(view);
        // The behavior comes from the parent view that BottomSheetDialog wraps the content in, so
        // it can only be read after setContentView.
        sheetBehavior = BottomSheetBehavior.from((View) view.getParent());

        nameView = view.findViewById(R.id.tvName);
        bindClickListeners(view);
        renameDialog = new RenameDialog(activity, this);
        deleteDialog = new DeleteConfirmDialog(activity, this);

        shareHandler = new ShareDialog(activity, this.handler, dispatcher);
        saveAsHandler = new SaveAsDialog(activity, this.handler, dispatcher);

        // Listener id 30 routes results to this sheet; the document id arrives under
        // "KEY_ACTION_SHOW_DOCUMENT_ID" and is matched against child names of the storage root.
        dispatcher.addListener(new ResultDispatcher.ResultListener() {
            @Override
            public int getId() {
                return 30;
            }

            @Override
            public void onResult(int result, Bundle bundle) {
                if (result == 31) {
                    // show the sheet for the given document
                    final String docId = bundle.getString("KEY_ACTION_SHOW_DOCUMENT_ID");
                    document = StorageManager.getInstance().getRootItem().findChildByName(docId);
                    nameView.setText(document.getLabel());
                    bottomSheet.show();
                    // Forces the fully expanded state rather than the collapsed peek height, so
                    // every button is visible.
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else if (result == 32) {
                    // open "save as" directly for the given document
                    String docId = bundle.getString("KEY_ACTION_SHOW_DOCUMENT_ID");
                    document = StorageManager.getInstance().getRootItem().findChildByName(docId);
                    openSaveAs();
                }
            }
        });
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Toasts are requested through dispatcher id 80 with code 1 rather than shown here; the export
     * tasks call this from doInBackground.
     */
    private void showMessage(int id) {
        Bundle b = new Bundle();
        b.putInt("ACTION_ACTIVITY_SHOW_TOAST_RES_MESSAGE_KEY", id);
        dispatcher.setResultAndNotify(80, 1, b);
    }

    private void bindClickListeners(View view) {
        view.findViewById(R.id.btSaveAs).setOnClickListener(this);
        view.findViewById(R.id.btShare).setOnClickListener(this);
        view.findViewById(R.id.btUpload).setOnClickListener(this);
        View btPrint = view.findViewById(R.id.btPrint);
        // Below KitKat the print button is made invisible (it keeps its space in the layout) and
        // gets no listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            btPrint.setVisibility(View.INVISIBLE);
        } else {
            btPrint.setOnClickListener(this);
        }
        view.findViewById(R.id.btPreview).setOnClickListener(this);
        view.findViewById(R.id.btRename).setOnClickListener(this);
        view.findViewById(R.id.btDelete).setOnClickListener(this);
    }

    private void openSaveAs() {
        ArrayList<ScanItem> items = new ArrayList<>();
        items.add(document);
        saveAsHandler.show(items);
    }


    /**
     * Each teardown step is guarded by a null check; the sheet itself is only cancelled while it
     * is showing.
     */
    void release() {
        if (deleteDialog != null) {
            deleteDialog.dismissDialog();
        }

        if (renameDialog != null) {
            renameDialog.dismiss();
        }

        if (shareHandler != null) {
            shareHandler.cancel();
        }

        if (saveAsHandler != null) {
            saveAsHandler.hide();
        }

        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.cancel();
        }
    }

    /**
     * Action 0 arrives from the delete dialog and 1 from the rename dialog; any other action value
     * is ignored.
     */
    @Override
    public void onResult(int action, int target, int errorCode, String message) {
        switch (action) {
            case 0: {
                // document deleted
                ArrayList<String> ids = new ArrayList<>();
                // The deleted document's file name is sent with "from" value 1 under dispatcher id
                // 40 code 42.
                ids.add(document.getFileName());
                bundle.putStringArrayList("ACTION_RECYCLER_VIEW_NOTIFY_ITEM_ID_LIST_KEY", ids);
                bundle.putInt("ACTION_RECYCLER_VIEW_NOTIFY_FROM_KEY", 1);
                dispatcher.setResultAndNotify(40, 42, bundle);
                break;
            }
            case 1:
                // document renamed
                if (TextUtils.isEmpty(message)) {
                    Toast.makeText(activity, R.string.document_name_can_not_be_empty, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        document.setName(message);

                        ArrayList<String> ids = new ArrayList<>();
                        // The file name is read after setName, so the notification carries the new
                        // name under id 40 code 41.
                        ids.add(document.getFileName());
                        bundle.putStringArrayList("ACTION_RECYCLER_VIEW_NOTIFY_ITEM_ID_LIST_KEY", ids);

                        dispatcher.setResultAndNotify(40, 41, bundle);
                    } catch (IOException e) {
                        // If renaming fails, no notification is sent and only a toast tells the
                        // user.
                        e.printStackTrace();
                        Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                    }
                }


                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Runs for every button before its action, so the sheet is already hidden when a dialog
        // opens.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        switch (view.getId()) {
            case R.id.btRename: {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_DOC_RENAME");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                renameDialog.show(document.getLabel());
                break;
            }

            case R.id.btDelete: {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_DOC_DELETE");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                // Only asks for confirmation; the deletion is reported back later through onResult
                // action 0.
                deleteDialog.showItemCount(1);
                break;
            }

            case R.id.btPreview: {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_DOC_PREVIEW");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                new AsyncTask<Void, Void, String>() {
                    // Read by the delayed runnable: if the export finishes in, say, 300 ms,
                    // onPostExecute sets it first and the 61 notification at 500 ms is skipped,
                    // while 62 is always sent.
                    boolean finished = false;

                    @Override
                    protected void onPreExecute() {
                        // show the progress dialog only if the export takes longer than 500 ms
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!finished) {
                                    dispatcher.setResultAndNotify(60, 61, null);
                                }
                            }
                        }, 500);
                    }

                    @Override
                    protected String doInBackground(Void... voids) {
                        String path = null;
                        try {
                            // On IOException the path stays null, an error message is requested
                            // and nothing is opened.
                            path = document.exportToTemp(50);
                        } catch (IOException e) {
                            e.printStackTrace();
                            showMessage(R.string.something_went_wrong);
                        }
                        return path;
                    }

                    @Override
                    protected void onPostExecute(String filePath) {
                        finished = true;
                        dispatcher.setResultAndNotify(60, 62, null);
                        if (filePath != null && filePath.length() > 0) {
                            // The authority string must match the FileProvider declared in the
                            // manifest; the read grant lets the viewer open the content URI, and
                            // NO_HISTORY keeps the viewer out of the back stack.
                            Uri outputFile = FileProvider.getUriForFile(activity, "com.alvalio.scanitallpro.provider", new File(filePath));
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                            viewIntent.setDataAndType(outputFile, "application/pdf");
                            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                activity.startActivity(viewIntent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(activity, R.string.no_applications_to_perform_this_action, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }.execute();
                break;
            }

            case R.id.btSaveAs: {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_DOC_SAVE_AS_DIALOG");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                openSaveAs();
                break;
            }

            case R.id.btShare: {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_DOC_SHARE");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                ArrayList<ScanItem> items = new ArrayList<>();
                items.add(document);
                shareHandler.show(items);
                break;
            }

            case R.id.btPrint:
                // Declared without braces, so this variable stays in scope for the btUpload case
                // below, which reassigns it; wrapping this case in braces would break that case.
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_DOC_PRINT");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                try {
                    document.print(activity);
                } catch (IOException e) {
                    // A print failure is only printed; the user sees no message.
                    e.printStackTrace();
                }
                break;
            case R.id.btUpload:
                bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BS_DOC_UPLOAD");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                // Same delayed-progress export as preview, but the result goes to the upload
                // screen instead of a viewer.
                new AsyncTask<Void, Void, String>() {
                    boolean finished = false;

                    @Override
                    protected void onPreExecute() {
                        // show the progress dialog only if the export takes longer than 500 ms
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!finished) {
                                    dispatcher.setResultAndNotify(60, 61, null);
                                }
                            }
                        }, 500);
                    }

                    @Override
                    protected String doInBackground(Void... voids) {
                        String path = null;
                        try {
                            path = document.exportToTemp(50);
                        } catch (IOException e) {
                            e.printStackTrace();
                            showMessage(R.string.something_went_wrong);
                        }
                        return path;
                    }

                    @Override
                    protected void onPostExecute(String filePath) {
                        finished = true;
                        dispatcher.setResultAndNotify(60, 62, null);
                        if (filePath != null && filePath.length() > 0) {
                            Intent i = new Intent(activity, UploadToCloudActivity.class);
                            ArrayList<String> filesPath = new ArrayList<>();
                            filesPath.add(filePath);
                            // The single exported path is passed as a one-element list under
                            // "key_file_path".
                            i.putStringArrayListExtra("key_file_path", filesPath);
                            activity.startActivity(i);
                        }
                    }
                }.execute();
                break;
        }
    }
}
