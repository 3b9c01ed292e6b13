// Stand-in for the Evernote SDK's EvernoteClientFactory.
package com.evernote.client.android.asyncclient;

import java.io.File;

/**
 * Built from a local note store folder, unlike the SDK's factory, which is built from the session
 * and an HTTP client.
 */
public class EvernoteClientFactory {

    private final File noteStoreDir;

    public EvernoteClientFactory(File noteStoreDir) {
        this.noteStoreDir = noteStoreDir;
    }

    public EvernoteNoteStoreClient getNoteStoreClient() {
        return new EvernoteNoteStoreClient(noteStoreDir);
    }
}
