// Stand-in for Google Drive Android API's DriveFolder: a folder of the local drive.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DriveFolder {

    private final File dir;

    DriveFolder(File dir) {
        this.dir = dir;
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        File folder = new File(dir, changeSet.getTitle());
        Status status = DriveApi.statusOf(client);
        // An existing folder with this title is reused, while Drive would create a second folder
        // with the same title.
        if (status.isSuccess() && !folder.mkdirs() && !folder.isDirectory()) {
            status = new Status(8, "Can not create folder " + changeSet.getTitle());
        }
        return new PendingResult<>(new DriveFolderResult(status, new DriveFolder(folder)));
    }

    /** Stores the contents under the change set's title in this folder. */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        File file = new File(dir, changeSet.getTitle());
        Status status = DriveApi.statusOf(client);
        if (status.isSuccess()) {
            try {
                // A file with this title is overwritten, while Drive would keep both as separate
                // files.
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(contents.getBytes());
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                status = new Status(8, e.getMessage());
            }
        }
        return new PendingResult<>(new DriveFileResult(status, new DriveFile(file)));
    }

    public static class DriveFolderResult {
        private final Status status;
        private final DriveFolder driveFolder;

        DriveFolderResult(Status status, DriveFolder driveFolder) {
            this.status = status;
            this.driveFolder = driveFolder;
        }

        public Status getStatus() {
            return status;
        }

        public DriveFolder getDriveFolder() {
            return driveFolder;
        }
    }

    public static class DriveFileResult {
        private final Status status;
        private final DriveFile driveFile;

        DriveFileResult(Status status, DriveFile driveFile) {
            this.status = status;
            this.driveFile = driveFile;
        }

        public Status getStatus() {
            return status;
        }

        public DriveFile getDriveFile() {
            return driveFile;
        }
    }
}
