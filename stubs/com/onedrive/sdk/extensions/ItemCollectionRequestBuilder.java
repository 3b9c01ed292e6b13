// Stand-in for the OneDrive SDK's ItemCollectionRequestBuilder: the children of a local folder.
package com.onedrive.sdk.extensions;

import java.io.File;

public class ItemCollectionRequestBuilder {

    private final File folder;

    ItemCollectionRequestBuilder(File folder) {
        this.folder = folder;
    }

    /**
     * The id is used as a child file name here.
     */
    public ItemRequestBuilder byId(String id) {
        return new ItemRequestBuilder(new File(folder, id));
    }
}
