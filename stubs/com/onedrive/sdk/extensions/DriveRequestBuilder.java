// Stand-in for the OneDrive SDK's DriveRequestBuilder: the local drive folder.
package com.onedrive.sdk.extensions;

import java.io.File;

public class DriveRequestBuilder {

    private final File root;

    DriveRequestBuilder(File root) {
        this.root = root;
    }

    public ItemRequestBuilder getRoot() {
        return new ItemRequestBuilder(root);
    }
}
