/*
 * Fixes the app's storage paths on external storage and holds a single shared root ScanItem for
 * the "FOLDER_ROOT" directory inside the data directory. initStorage creates both directories,
 * checks that the media is mounted and then builds the shared instance. searchByName filters only
 * the root's direct children by a case-insensitive substring and returns them sorted
 * alphabetically.
 */
package com.alvalio.scanitallpro.model;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class StorageManager {

    /**
     * These paths are computed once, when the class loads.
     */
    public final static String dataDir = Environment.getExternalStorageDirectory() + File.separator
            + ".com.example.scanner.data";
    public final static String rootDir = dataDir + File.separator + "FOLDER_ROOT";
    public final static String scanItDir = Environment.getExternalStorageDirectory() + File.separator + "ScanItAll";
    private static StorageManager instance = null;
    private ScanItem rootItem;

    public StorageManager() {
        if (rootItem == null)
            rootItem = ScanItem.fromPath(dataDir, "FOLDER_ROOT");
    }

    /**
     * An empty query matches every child, because any string contains "". Items nested below the
     * root's children are never searched.
     */
    public ArrayList<ScanItem> searchByName(String query) {
        ArrayList<ScanItem> result = new ArrayList<ScanItem>();
        for (ScanItem item : rootItem.getChildren()) {
            if (item.getLabel().toLowerCase().contains(query.toLowerCase())) {
                result.add(item);
            }
        }
        Collections.sort(result, FileSorter.comparatorFor(FileSorter.ALPHA_ASC));
        return result;
    }

    public ScanItem getRootItem() {
        return rootItem;
    }

    public static StorageManager getInstance() {
        // Created on the first call and reused by every later call.
        if (instance == null)
            instance = new StorageManager();
        return instance;
    }

    public static void initStorage(Context context) throws IOException {
        // The data directory is made before the root, because mkdir creates only one level and
        // would fail for the root while its parent is missing.
        File dataFolder = new File(StorageManager.dataDir);
        if (!dataFolder.exists())
            if (!dataFolder.mkdir())
                throw new IOException("Can not create folder: " + ".com.example.scanner.data");
        File rootFolder = new File(StorageManager.rootDir);
        if (!rootFolder.exists())
            if (!rootFolder.mkdir())
                throw new IOException("Can not create folder: " + "FOLDER_ROOT");
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            throw new IOException("EXTERNAL_STORAGE_MEDIA_NOT_MOUNTED");
        StorageManager.getInstance();
    }

}
