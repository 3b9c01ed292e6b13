// Stand-in for the OneDrive SDK's ItemStreamRequestBuilder: the content of a local item.
package com.onedrive.sdk.extensions;

import java.io.File;

public class ItemStreamRequestBuilder {

    private final File item;

    ItemStreamRequestBuilder(File item) {
        this.item = item;
    }

    public ItemStreamRequest buildRequest() {
        return new ItemStreamRequest(item);
    }
}
