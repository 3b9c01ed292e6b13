/*
 * Connects to Google Drive through a single GoogleApiClient that is built on first use. Its
 * connection events go to one shared GoogleApiCallbacks holder. signIn, signOut and upload each
 * store an activity and a SignInCallback in that holder before calling connect(), and onConnected
 * or onConnectionFailed then calls whichever callback was stored last. upload passes file lists to
 * the inherited upload service. uploadFile blocks the calling thread while it writes one file into
 * a ScanItAll folder, which is found or created once and cached, and then waits on a latch for a
 * content-change event. When sign-in needs a resolution activity, its result must be passed back
 * through onSignInResult.
 */
package com.alvalio.scanitallpro.control.cloudproviders.providers;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.ChangeListener;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.cloudproviders.CloudProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GoogleDriveProvider extends CloudProvider {

    /**
     * Stays null until initClient runs on the first signIn, signOut or upload; after that the same
     * client is reused for every connect and disconnect.
     */
    private GoogleApiClient apiClient = null;
    /**
     * Holds the activity and callback for the pending connect(); each setter call replaces the
     * previous value.
     */
    private GoogleApiCallbacks connectionCallbacks = null;
    /**
     * Cache filled by findOrCreateScanFolder; signOut resets it so the next account searches
     * again.
     */
    private DriveFolder scanFolder = null;
    /**
     * A field rather than a local because the anonymous change listener counts it down; a new
     * latch is made for each uploadFile call.
     */
    private CountDownLatch uploadLatch = null;

    public GoogleDriveProvider(Context context) {
        super(context);
    }

    /**
     * Returns the cached folder if there is one. Otherwise it runs a blocking query for an
     * untrashed "ScanItAll" item, takes the first match that is a folder, and failing that creates
     * the folder under the root. It returns null if the query status or the creation status is
     * missing or unsuccessful.
     */
    private DriveFolder findOrCreateScanFolder() {

        if(scanFolder != null) {
            return scanFolder;
        }

        // The title filter can also match plain files, so the loop below still checks isFolder().
        Query query = new Query.Builder()
                .addFilter(Filters.and(
                        Filters.eq(SearchableField.TITLE, "ScanItAll"),
                        Filters.eq(SearchableField.TRASHED, false))
                    )
                .build();
        DriveApi.MetadataBufferResult result =
                Drive.DriveApi.query(apiClient, query).await();

        // A null return makes uploadFile throw an IOException.
        if(result.getStatus() == null || result.getStatus().isSuccess() == false ) {
            return null;
        }

        MetadataBuffer buffer = null;

        // Reuse an existing ScanItAll folder if the query returns one
        try {
            buffer = result.getMetadataBuffer();
            for (Metadata m : buffer) {
                if (m == null) {
                    continue;
                }

                if (m.isFolder()
                        && m.getTitle().equals("ScanItAll")) {
                    scanFolder = m.getDriveId().asDriveFolder();
                    break;
                }
            }
        } finally {
            // The buffer is released even if iteration throws; the DriveFolder taken from it is
            // kept in scanFolder.
            if (buffer != null) {
                buffer.release();
            }
        }

        if(scanFolder != null) {
            return scanFolder;
        }

        // Otherwise create the folder
        MetadataChangeSet changeSet =
                new MetadataChangeSet.Builder().setTitle("ScanItAll").build();

        DriveFolder.DriveFolderResult folderResult =
                Drive.DriveApi.getRootFolder(apiClient).createFolder(
                apiClient, changeSet).await();

        // The same null-or-failed status check as the query; the new folder is cached only on
        // success.
        if(folderResult.getStatus() == null || folderResult.getStatus().isSuccess() == false ) {
            return null;
        }

        scanFolder = folderResult.getDriveFolder();

        return scanFolder;
    }

    @Override
    public String getId() {
        return "GOOGLE_DRIVE";
    }

    /**
     * Passes on the result of the resolution activity started in onConnectionFailed. RESULT_OK
     * retries connect() so that onConnected fires the stored callback, and any other code reports
     * failure to it.
     */
    public void onSignInResult(int resultCode) {
        Log.d("scanitall_scanner", "GoogleDrive: onSignInCallback = " + resultCode);
        if(resultCode == Activity.RESULT_OK) {
            apiClient.connect();
        } else {
            connectionCallbacks.callback.onFailure("Google Drive Connect fail");
        }
    }

    @Override
    public void signOut(Activity activity) {

        Log.d("scanitall_scanner", "GoogleDrive: signOut");

        // Creates the client and the callback holder on the first call, so neither is null below.
        if(apiClient == null) {
            initClient(activity);
        }

        // When isConnected() is false, the same disconnect steps run later from onSuccess, which onConnected
        // invokes.
        if (apiClient.isConnected()) {
            // Clears the chosen account and then disconnects, so the next sign-in asks for an
            // account again.
            apiClient.clearDefaultAccountAndReconnect();
            apiClient.disconnect();
            scanFolder = null;
            setSignedIn(false);
        } else {
            CloudProvider.SignInCallback callback = new CloudProvider.SignInCallback() {
                @Override
                public void onSuccess() {
                    // onConnected sets the signed-in flag to true just before calling this, so the
                    // flag is reset to false here.
                    Log.d("scanitall_scanner", "Google Drive sign in success. Begin call sign out. Crazy :(");
                    if (apiClient.isConnected()) {
                        apiClient.clearDefaultAccountAndReconnect();
                        apiClient.disconnect();
                        scanFolder = null;
                        setSignedIn(false);
                    }
                }

                @Override
                public void onFailure(String description) {
                    // Connecting failed, so there is no connected account to clear.
                    Log.d("scanitall_scanner", "Google Drive can not sign in!  Already sign out!");
                }
            };

            // Activity and callback are set before connect(), so onConnected and onConnectionFailed see
            // this request's values. Any earlier pending callback is replaced.
            connectionCallbacks.setActivity(activity);
            connectionCallbacks.setCallback(callback);
            apiClient.connect();
        }
    }

    @Override
    public void signIn(Activity activity, SignInCallback signInCallback) {

        if(apiClient == null) {
            initClient(activity);
        }

        // Replaces any pending callback, so an earlier request that has not yet connected gets no
        // result.
        connectionCallbacks.setActivity(activity);
        connectionCallbacks.setCallback(signInCallback);
        apiClient.connect();
    }

    @Override
    public void upload(final Activity activity, final ArrayList<String> files) {

        if(apiClient == null) {
            initClient(activity);
        }

        // Files go straight to the service when isConnected() is true. Otherwise they are held in the
        // callback and sent only on success, and dropped with a log on failure.
        if (apiClient.isConnected()) {
            startUploadService(activity, files);
        } else {
            CloudProvider.SignInCallback callback = new CloudProvider.SignInCallback() {
                @Override
                public void onSuccess() {
                    Log.d("scanitall_scanner", "Google Drive sign in success. Begin call upload service");
                    startUploadService(activity, files);
                }

                @Override
                public void onFailure(String description) {
                    Log.d("scanitall_scanner", "Google Drive can not sign in!   Upload failed");
                }
            };

            connectionCallbacks.setActivity(activity);
            connectionCallbacks.setCallback(callback);
            apiClient.connect();
        }
    }

    /**
     * Buffers the whole file, writes it into new contents, and creates it under its own name in
     * the ScanItAll folder. It then waits for the change listener. Any failed status, or no
     * change within the wait, becomes an IOException.
     */
    @Override
    public void uploadFile(String path) throws IOException, InterruptedException {
        // Contents are created before the folder lookup, so a missing folder fails only after the
        // file has been written into new contents.
        File file = new File(path);

        DriveApi.DriveContentsResult contentsResult =
                Drive.DriveApi.newDriveContents(apiClient).await();

        if(!contentsResult.getStatus().isSuccess()) {
            throw new IOException("Failed to create new contents");
        }

        // Both streams are closed by try-with-resources. The whole file is copied into memory in
        // 1024-byte chunks and then written in one call, so memory use grows with file size.
        try (OutputStream outputStream = contentsResult.getDriveContents().getOutputStream();
             FileInputStream fis = new FileInputStream(file.getPath())) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = fis.read(b)) != -1)
            {
                bos.write(b, 0, bytesRead);
            }
            outputStream.write(bos.toByteArray());
        }


        String fileName = file.getName();
        // The MIME type is always PDF, whatever the file's extension.
        MetadataChangeSet changeSet =
                new MetadataChangeSet.Builder()
                .setMimeType("application/pdf")
                .setTitle(fileName).build();

        DriveFolder folder = findOrCreateScanFolder();

        if(folder == null) {
            throw new IOException("Can not find ScanItAll folder");
        }

        DriveFolder.DriveFileResult fileResult =
                folder.createFile(apiClient,
                changeSet, contentsResult.getDriveContents()).await();

        if(!fileResult.getStatus().isSuccess()) {
            throw new IOException("Error while trying to create the file"+fileResult.getStatus().getStatusMessage());
        }

        // A count of 1, so the first content-change event releases the waiting thread.
        uploadLatch = new CountDownLatch(1);

        // Released by the listener once the new file reports the expected change
        ChangeListener changeListener = new ChangeListener() {
            @Override
            public void onChange(ChangeEvent event) {
                Log.d("scanitall_scanner", "File change event: "+event);
                // Events that do not report a content change leave the latch as it is.
                if (event.hasContentChanged()){
                    uploadLatch.countDown();
                }
            }
        };
        fileResult.getDriveFile().addChangeListener(apiClient, changeListener);

        // The thread waits for an event with hasContentChanged() true, for at most five minutes.
        boolean changed = uploadLatch.await(5, TimeUnit.MINUTES);
        // The listener is removed whether the wait succeeded or timed out.
        fileResult.getDriveFile().removeChangeListener(apiClient, changeListener);
        if (!changed) {
            throw new IOException("Upload did not finish in time");
        }


        Log.d("scanitall_scanner", "Upload finished!!!");
    }

    @Override
    public String getDisplayName() {
        return "Google Drive";
    }

    /**
     * Each part is created only if it is null, so repeated calls are harmless. The client requests
     * the Drive API with the file scope, which covers files this app creates or opens, and uses
     * the holder for both connection events and failures.
     */
    public void initClient(Activity activity) {
        if(connectionCallbacks == null) {
            connectionCallbacks = new GoogleApiCallbacks();
        }

        if(apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionCallbacks)
                    .build();
        }
    }

    @Override
    public int getIconResId() {
        return R.drawable.google_drive_icon;
    }

    /**
     * One instance handles every connection result of the client; its activity and callback fields
     * are set by the outer methods before each connect().
     */
    private class GoogleApiCallbacks implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

        SignInCallback callback;
        Activity activity;

        @Override
        public void onConnectionSuspended(int cause) {
            Log.d("scanitall_scanner", "GoogleApiClient connection suspended");
            // Only the flag is cleared; the pending callback is not notified.
            setSignedIn(false);
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            Log.d("scanitall_scanner","GoogleApiClient connected.");
            // The flag is set before onSuccess so that the callback sees the signed-in state.
            setSignedIn(true);
            callback.onSuccess();
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {

            Log.d("scanitall_scanner","GoogleApiClient connection failed: " + result.toString());

            // Without an activity, no dialog or resolution can be shown, so the failure is
            // reported right away.
            if (activity == null) {
                setSignedIn(false);
                callback.onFailure("Can not connect to Google Drive");
                return;
            }

            if (!result.hasResolution()) {
                setSignedIn(false);
                // Shows the Play services error dialog for the error code, with request code 0,
                // and then reports failure.
                GoogleApiAvailability.getInstance().getErrorDialog(activity, result.getErrorCode(), 0).show();
                callback.onFailure("Can not connect to Google Drive");
                return;
            }

            try {
                Log.d("scanitall_scanner", "Check solution");
                // Request code 100. The callback stays pending until onSignInResult is called with
                // the activity result, and the signed-in flag is not changed here.
                result.startResolutionForResult(activity, 100);
            } catch (IntentSender.SendIntentException e) {
                Log.e("scanitall_scanner", "Exception while starting resolution activity", e);
                callback.onFailure("Exception while starting resolution activity");
            }
        }

        public void setCallback(SignInCallback callback) {
            this.callback = callback;
        }
    };
    }
