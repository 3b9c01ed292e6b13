// Stand-in for Google Drive Android API's DriveFile: a file of the local drive.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.ChangeListener;

import java.io.File;

public class DriveFile {

    private final File file;

    DriveFile(File file) {
        this.file = file;
    }

    /**
     * The real drive reports the content change once the file reaches the server. The local file
     * is complete when createFile returns, so the change is reported at once, on this thread.
     */
    public void addChangeListener(GoogleApiClient client, ChangeListener listener) {
        listener.onChange(new ChangeEvent(file.isFile()));
    }

    /** No listener is kept, so there is none to remove. */
    public void removeChangeListener(GoogleApiClient client, ChangeListener listener) {
    }
}
