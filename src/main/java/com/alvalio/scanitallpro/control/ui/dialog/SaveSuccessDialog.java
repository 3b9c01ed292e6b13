/*
 * Shows a dialog after files are saved and lets the user open or share them. showFiles stores the
 * paths and uses their count and the first file's extension to set the share label and whether
 * Open is visible. It then shows the paths, with the storage root replaced by a readable name, and
 * opens the dialog. A button click dismisses the dialog; for Open or Share it also logs the action
 * to analytics and starts another app with FileProvider content URIs and read permission.
 * showFiles must run before any click, because onClick reads the stored paths.
 */
package com.alvalio.scanitallpro.control.ui.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvalio.scanitallpro.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Dialog which shows when a file is successfully saved to the
 * storage. It supports opening saved file or sharing it to another application.
 */
public class SaveSuccessDialog implements DialogInterface.OnClickListener, View.OnClickListener {

    /**
     * Base context.
     */
    private Context context;

    /**
     * Dialog instance.
     */
    private AlertDialog dialog;

    /**
     * Reference to the path of saved file.
     */
    private TextView pathText;

    /**
     * Label of the share button.
     */
    private TextView shareLabel;

    /**
     * Reference to the open button.
     */
    private View openButton;

    /**
     * Set by showFiles and read by onClick. It must hold at least one path, since both read index
     * 0, and the first path's extension picks the label and MIME type for the whole list.
     */
    private ArrayList<String> paths;

    private FirebaseAnalytics analytics;

    /**
     * Constructor for the dialog. Initializes layout and buttons.
     * @param context   Base context.
     */
    public SaveSuccessDialog(Context context) {
        this.context = context;
        // Inflated with no parent because setView below attaches it to the dialog.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_save_success, null, false);

        openButton = view.findViewById(R.id.btOpenFile);
        View shareButton = view.findViewById(R.id.btShare);
        View closeButton = view.findViewById(R.id.btClose);
        shareLabel = (TextView) view.findViewById(R.id.tvBtShare);

        openButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        pathText = (TextView) view.findViewById(R.id.tvFilePath);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view)
                .setTitle(R.string.saved_successful_to);
        // Built once and reused by every showFiles call; it has no dialog buttons, so the three
        // layout buttons drive it through onClick(View).
        dialog = builder.create();

        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Shows the dialog.
     * @param paths The paths of saved file.
     */
    public void showFiles(ArrayList<String> paths) {
        this.paths = paths;
        File file = new File(paths.get(0));

        // Open is shown only for a single path that is an existing regular file; for example, two
        // JPEG paths hide it and set the label from share_images with the count 2.
        if (this.paths.size() == 1 && file.isFile()) {
            openButton.setVisibility(View.VISIBLE);
            shareLabel.setText(R.string.share);
        } else {
            // Only the first file's extension is checked, so a mixed list is labelled by its first
            // entry.
            if (org.apache.commons.io.FilenameUtils.getExtension(file.getName()).equalsIgnoreCase("pdf")) {
                shareLabel.setText(context.getString(R.string.share_files, String.valueOf(this.paths.size())));
            } else {
                shareLabel.setText(context.getString(R.string.share_images, String.valueOf(this.paths.size())));
            }

            openButton.setVisibility(View.GONE);
        }

        String externalStorage = Environment.getExternalStorageDirectory().getPath();
        if (this.paths.size() == 1) {
            // The storage root is swapped for a readable name, so root/Scans/a.pdf becomes the
            // device_storage text followed by /Scans/a.pdf.
            pathText.setText(this.paths.get(0).replaceFirst(externalStorage, context.getString(R.string.device_storage)));
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            // Starts empty so the first file always opens a bold folder heading; only consecutive
            // files with the same parent share a heading, so a folder that comes back later gets a
            // second heading.
            String currentFolder = "";

            for (int i = 0; i < this.paths.size(); i++) {
                File current = new File(this.paths.get(i));

                if (!current.getParent().equals(currentFolder)) {
                    // Adds a blank line before every heading but the first, because the previous
                    // file line already ends with a break; paths /r/A/1.jpg, /r/A/2.jpg,
                    // /r/B/3.jpg give heading A, 1.jpg, 2.jpg, a blank line, heading B, 3.jpg.
                    if (currentFolder.length() > 0) {
                        stringBuilder.append("<br>");
                    }
                    currentFolder = current.getParent();
                    stringBuilder.append("<b>")
                            .append(currentFolder.replaceFirst(externalStorage, context.getString(R.string.device_storage)))
                            .append(File.separator)
                            .append("</b>")
                            .append("<br>");
                }

                // Non-breaking spaces indent each name under its folder, since HTML collapses
                // plain spaces.
                stringBuilder.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(current.getName());
                // No break after the last name, so the text does not end with an empty line.
                if (i < this.paths.size() - 1) {
                    stringBuilder.append("<br>");
                }
            }

            // The overload with flags exists from API 24; older versions use the single-argument
            // form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                pathText.setText(Html.fromHtml(stringBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                pathText.setText(Html.fromHtml(stringBuilder.toString()));
            }
        }

        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Callback method for the buttons in the dialog. Triggers open file and
     * sharing operations. Also logs the action to Firebase analytics.
     * @param v The view which is clicked.
     */
    @Override
    public void onClick(View v) {
        File file = new File(paths.get(0));
        // Dismissed before the switch so every button closes it; Close has no case, so dismissing
        // is all it does.
        dialog.dismiss();
        switch (v.getId()) {
            // User clicks to open file. Provide a share url to the external application
            // using file provider. And set the permissions to be read-only.
            case R.id.btOpenFile:
                Bundle openBundle = new Bundle();
                openBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ITEM_ID_SAVE_SUCCESS_DIALOG_OPEN_FILE");
                openBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, openBundle);

                // getUriForFile throws IllegalArgumentException unless the authority names a
                // declared FileProvider that serves this file's path.
                Uri uri = FileProvider.getUriForFile(context,
                        "com.alvalio.scanitallpro.provider", file);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (org.apache.commons.io.FilenameUtils.getExtension(file.getName()).equalsIgnoreCase("pdf")) {
                    intent.setDataAndType(uri, "application/pdf");
                } else {
                    intent.setDataAndType(uri, "image/*");
                }
                // setFlags replaces all flags, so it must come before addFlags; otherwise the read
                // grant below would be lost.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // If no app can view the type, startActivity throws ActivityNotFoundException and
                // a short toast is shown instead.
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, R.string.no_applications_to_perform_this_action, Toast.LENGTH_SHORT).show();
                }

                break;

            // User clicks to share file. Provide a share url to the external application
            // using file provider. And set the permissions to be read-only.
            case R.id.btShare:
                Bundle shareBundle = new Bundle();

                intent = new Intent();
                // Several paths go out as one URI list with ACTION_SEND_MULTIPLE; a single path
                // uses ACTION_SEND with the file built from index 0.
                if (paths.size() > 1) {
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);

                    ArrayList<Uri> uris = new ArrayList<>();
                    for (String path: paths) {
                        uris.add(FileProvider.getUriForFile(context,
                                "com.alvalio.scanitallpro.provider", new File(path)));
                    }
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                } else {
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                            "com.alvalio.scanitallpro.provider", file));
                }

                // The MIME type and the logged item id both follow the first file's extension.
                if (org.apache.commons.io.FilenameUtils.getExtension(file.getName()).equalsIgnoreCase("pdf")) {
                    intent.setType("application/pdf");
                    shareBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ITEM_ID_SAVE_SUCCESS_DIALOG_SHARE_PDF");
                } else {
                    intent.setType("image/*");
                    shareBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ITEM_ID_SAVE_SUCCESS_DIALOG_SHARE_IMAGE");
                }

                shareBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, shareBundle);

                // Grants the receiving app read access to the content URIs; without it the app
                // cannot open the files.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(intent,
                        context.getResources().getString(R.string.share)));

                break;
        }
    }
}
