/*
 * Lets the user share a list of scan items as PDFs or as images. show stores the items and opens
 * the dialog. A button click logs the choice and starts an AsyncTask that exports the items to
 * temporary files off the main thread and turns them into FileProvider URIs; the dialog is then
 * dismissed. Progress goes out through the ResultDispatcher under id 60: result 61 if the export
 * is still running after 500 ms, and result 62 when it ends. After the export, a chooser is
 * started for one or several URIs, with read permission granted.
 */
package com.alvalio.scanitallpro.control.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.model.ScanItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ShareDialog implements View.OnClickListener {

    private AlertDialog dialog;

    private Context context;

    /**
     * Set by show and read by the export tasks, so show must run before any button is clicked.
     */
    private ArrayList<ScanItem> items;

    /**
     * Receives the id 60 progress results from both export tasks.
     */
    private ResultDispatcher dispatcher;

    /**
     * Posts the toasts and the delayed progress check; toasts raised during an export reach the
     * screen through it.
     */
    private Handler handler;

    private FirebaseAnalytics analytics;


    /**
     * Constructor to initialize dialog. Sets view-click listeners.
     * @param context Base context.
     */
    public ShareDialog(Context context, Handler handler, ResultDispatcher dispatcher) {
        this.context = context;
        this.handler = handler;
        this.dispatcher = dispatcher;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_share, null, false);

        view.findViewById(R.id.btShareAsPdf).setOnClickListener(this);
        view.findViewById(R.id.btShareAsImage).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view)
                .setTitle(R.string.share);
        dialog = builder.create();

        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Shows a toast message in the screen. If this method is called from another thread,
     * then message is shown in handler's thread.
     * @param stringResourceId Message id.
     */
    private void showToast(final int stringResourceId) {
        // doInBackground calls this off the main thread, so the toast is built and shown on the
        // handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, stringResourceId, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void cancel() {
        // Does nothing when the dialog is not showing.
        if (dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * Shows the dialog.
     */
    public void show(ArrayList<ScanItem> scanItems) {
        // Keeps the caller's list itself, so changes made to it before an export task reads it are
        // seen by that task.
        this.items = scanItems;
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btShareAsPdf:
                Bundle pdfBundle = new Bundle();
                pdfBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ITEM_ID_SHARE_DIALOG_SHARE_AS_PDF");
                pdfBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, pdfBundle);

                (new AsyncTask<Void, Void, ArrayList<Uri>>() {

                    // Set in launchShare; the delayed check reads it, so an export that ends
                    // within 500 ms sends only result 62.
                    boolean finished = false;

                    @Override
                    protected void onPreExecute() {
                        // Notify the listeners if the export is still running
                        // after 500 milliseconds.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // With a 2-second export, listeners get 61 at 500 ms and 62 at
                                // about 2 s; with a 200 ms export they get only 62.
                                if (!finished) {
                                    dispatcher.setResultAndNotify(60, 61, null);
                                }
                            }
                        }, 500);
                    }

                    @Override
                    protected ArrayList<Uri> doInBackground(Void... params) {
                        try {
                            ArrayList<Uri> uris = new ArrayList<>();
                            // The first item's type decides for the whole list. Type 3 merges all
                            // items into one PDF, and any other type exports one PDF per item. An
                            // empty list exports nothing.
                            if (!items.isEmpty() && items.get(0).getType() == 3) {
                                // The merged PDF gives one URI; the per-item branch gives one URI
                                // per item, so three items give three PDFs and
                                // ACTION_SEND_MULTIPLE.
                                String pdfPath = ScanItem.exportPdfOfItems(items, 50);
                                uris.add(FileProvider.getUriForFile(context,
                                        "com.alvalio.scanitallpro.provider", new File(pdfPath)));
                            } else {
                                for (ScanItem item : items) {
                                    String pdfPath = item.exportToTemp(50);
                                    uris.add(FileProvider.getUriForFile(context,
                                            "com.alvalio.scanitallpro.provider", new File(pdfPath)));
                                }
                            }
                            return uris;
                        } catch (IOException e) {
                            // On failure a toast is posted and null is returned; onPostExecute
                            // still runs, so listeners get 62 and no chooser opens.
                            e.printStackTrace();
                            showToast(R.string.something_went_wrong);
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(ArrayList<Uri> uris) {
                        // Runs on the main thread once the export returns.
                        launchShare(uris);
                    }

                    private void launchShare(ArrayList<Uri> uris) {
                        // Set before notifying, so a delayed check that runs later skips result
                        // 61.
                        finished = true;

                        // Sent on success, on failure and for an empty list alike, so listeners
                        // can always end their progress state.
                        dispatcher.setResultAndNotify(60, 62, null);

                        // A null result after a failure, or an empty list from no items, starts no
                        // share.
                        if (uris != null && uris.size() > 0) {
                            Intent intent = new Intent();
                            // One URI is sent with ACTION_SEND; more than one is sent as a list
                            // with ACTION_SEND_MULTIPLE.
                            if (uris.size() == 1) {
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                            } else {
                                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            }

                            // Grants read access to the content URIs, which the receiving app
                            // needs in order to open the PDFs.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("application/pdf");
                            ShareDialog.this.context.startActivity(Intent.createChooser(intent,
                                    context.getResources().getString(R.string.share)));
                        }
                    }
                }).execute();
                break;
            case R.id.btShareAsImage:
                Bundle imageBundle = new Bundle();
                imageBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ITEM_ID_SHARE_DIALOG_SHARE_AS_IMAGE");
                imageBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, imageBundle);

                (new AsyncTask<Void, Void, ArrayList<Uri>>() {

                    boolean finished = false;

                    @Override
                    protected void onPreExecute() {
                        // Notify the listeners if the export is still running
                        // after 500 milliseconds.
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
                    protected ArrayList<Uri> doInBackground(Void... params) {
                        try {
                            ArrayList<Uri> uris = new ArrayList<>();
                           // Every item's children are exported and flattened into one list; items
                           // with 3 and 2 children give 5 URIs and ACTION_SEND_MULTIPLE.
                           for (ScanItem item : items) {
                               ArrayList<String> outputFilename = item.exportChildrenToTemp(50);
                                for (String filename: outputFilename) {
                                    uris.add(FileProvider.getUriForFile(context,
                                            "com.alvalio.scanitallpro.provider", new File(filename)));
                                }
                           }
                            return uris;
                        } catch (IOException e) {
                            // Same failure path as the PDF task: a toast, then null, which
                            // launchShare treats as nothing to share.
                            e.printStackTrace();
                            showToast(R.string.something_went_wrong);
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(ArrayList<Uri> uris) {
                        launchShare(uris);
                    }

                    private void launchShare(ArrayList<Uri> uris) {
                        finished = true;

                        // Result 62 here also ends the progress for the image export, whether or
                        // not any files were made.
                        dispatcher.setResultAndNotify(60, 62, null);

                        if (uris != null && uris.size() > 0) {
                            Intent intent = new Intent();
                            if (uris.size() == 1) {
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                            } else {
                                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            }

                            // The wildcard image type is used for every exported child file.
                            intent.setType("image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            ShareDialog.this.context.startActivity(Intent.createChooser(intent,
                                    context.getResources().getString(R.string.share)));
                        }
                    }
                }).execute();
                break;
        }
        // Runs right after a task is started, not when it ends; the task keeps using the stored
        // context and items, and any other view id only dismisses.
        dialog.dismiss();
    }
}
