// Stand-in for Google Drive Android API's DriveApi, working on the local folder
// cloud/google_drive under the client's files dir. Calls on a client that is not connected
// answer with a failed status.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DriveApi {

    DriveApi() {
    }

    /** Finds every file and folder in the drive that the query matches. */
    public PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query) {
        List<Metadata> found = new ArrayList<>();
        Status status = statusOf(client);
        if (status.isSuccess()) {
            collect(rootOf(client), query, found);
        }
        return new PendingResult<>(new MetadataBufferResult(status, new MetadataBuffer(found)));
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(rootOf(client));
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new PendingResult<>(new DriveContentsResult(statusOf(client), new DriveContents()));
    }

    static Status statusOf(GoogleApiClient client) {
        // The real API throws IllegalStateException for a client that is not connected, while this
        // stub answers with a failed status.
        return client.isConnected() ? new Status(0, null) : new Status(4, "Not signed in");
    }

    private static File rootOf(GoogleApiClient client) {
        File root = new File(client.getContext().getFilesDir(), "cloud/google_drive");
        root.mkdirs();
        return root;
    }

    private static void collect(File dir, Query query, List<Metadata> found) {
        for (File file : dir.listFiles()) {
            Metadata metadata = new Metadata(file);
            if (query.matches(metadata)) {
                found.add(metadata);
            }
            if (file.isDirectory()) {
                collect(file, query, found);
            }
        }
    }

    public static class MetadataBufferResult {
        private final Status status;
        private final MetadataBuffer metadataBuffer;

        MetadataBufferResult(Status status, MetadataBuffer metadataBuffer) {
            this.status = status;
            this.metadataBuffer = metadataBuffer;
        }

        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return metadataBuffer;
        }
    }

    public static class DriveContentsResult {
        private final Status status;
        private final DriveContents driveContents;

        DriveContentsResult(Status status, DriveContents driveContents) {
            this.status = status;
            this.driveContents = driveContents;
        }

        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return driveContents;
        }
    }
}
