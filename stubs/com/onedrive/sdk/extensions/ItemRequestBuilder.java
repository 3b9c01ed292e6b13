// Stand-in for the OneDrive SDK's ItemRequestBuilder: one item (file or folder) of the local drive.
package com.onedrive.sdk.extensions;

import java.io.File;

public class ItemRequestBuilder {

    private final File item;

    ItemRequestBuilder(File item) {
        this.item = item;
    }

    public ItemCollectionRequestBuilder getChildren() {
        return new ItemCollectionRequestBuilder(item);
    }

    public ItemStreamRequestBuilder getContent() {
        return new ItemStreamRequestBuilder(item);
    }
}
