// Stand-in for Google Drive Android API's Metadata, read from a file of the local drive (which
// has no trash).
package com.google.android.gms.drive;

import java.io.File;

public class Metadata {

    private final File file;

    Metadata(File file) {
        this.file = file;
    }

    public boolean isFolder() {
        return file.isDirectory();
    }

    public String getTitle() {
        return file.getName();
    }

    public boolean isTrashed() {
        return false;
    }

    public DriveId getDriveId() {
        return new DriveId(file);
    }
}
