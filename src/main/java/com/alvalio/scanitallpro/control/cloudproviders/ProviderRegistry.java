/*
 * Creates each cloud provider the first time its id is asked for and caches it in a static map by
 * id. Every caller in the process, the screens and UploadService alike, then gets the same
 * instance, and so the same session and pending sign-in callback.
 */
package com.alvalio.scanitallpro.control.cloudproviders;

import android.content.Context;

import com.alvalio.scanitallpro.control.cloudproviders.providers.DropboxProvider;
import com.alvalio.scanitallpro.control.cloudproviders.providers.EvernoteProvider;
import com.alvalio.scanitallpro.control.cloudproviders.providers.GoogleDriveProvider;
import com.alvalio.scanitallpro.control.cloudproviders.providers.OneDriveProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one provider per id for the whole process, so sessions and pending sign-ins survive the
 * screens that start them.
 */
public class ProviderRegistry {

    private static final String[] IDS = { "GOOGLE_DRIVE", "ONE_DRIVE", "DROP_BOX", "EVERNOTE" };
    private static final Map<String, CloudProvider> providers = new HashMap<>();

    /**
     * Synchronized so the main thread and the upload worker can't both find no entry and build two
     * providers for one id. An unknown id returns null and caches nothing.
     */
    public static synchronized CloudProvider getProvider(Context context, String id) {
        CloudProvider provider = providers.get(id);
        if (provider == null) {
            Context appContext = context.getApplicationContext();
            switch (id) {
                case "GOOGLE_DRIVE":
                    provider = new GoogleDriveProvider(appContext);
                    break;
                case "ONE_DRIVE":
                    provider = new OneDriveProvider(appContext);
                    break;
                case "DROP_BOX":
                    provider = new DropboxProvider(appContext);
                    break;
                case "EVERNOTE":
                    provider = new EvernoteProvider(appContext);
                    break;
                default:
                    return null;
            }
            providers.put(id, provider);
        }
        return provider;
    }

    public static List<CloudProvider> getProviders(Context context) {
        List<CloudProvider> list = new ArrayList<>();
        // The list follows IDS: Google Drive, OneDrive, Dropbox, Evernote. An id added to IDS
        // without a matching case in getProvider would put null into the list.
        for (String id : IDS) {
            list.add(getProvider(context, id));
        }
        return list;
    }
}
