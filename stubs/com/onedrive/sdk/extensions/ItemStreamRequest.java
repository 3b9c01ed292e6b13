// Stand-in for the OneDrive SDK's ItemStreamRequest: put() writes the item's content locally.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ItemStreamRequest {

    private final File item;

    ItemStreamRequest(File item) {
        this.item = item;
    }

    /**
     * Returns nothing, where the SDK's put gives back the uploaded Item.
     */
    public void put(byte[] content) {
        try {
            item.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(item);
            try {
                out.write(content);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new ClientException("Upload of " + item.getName() + " failed", e);
        }
    }
}
