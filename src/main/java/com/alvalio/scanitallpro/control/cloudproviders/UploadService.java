/*
 * Runs the uploads requested by CloudProvider.startUploadService. Each intent names a provider id
 * and carries file paths; the worker looks the provider up in ProviderRegistry and uploads the
 * paths in list order.
 */
package com.alvalio.scanitallpro.control.cloudproviders;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

/**
 * Uploads the files of each start request through the provider named in it. IntentService runs
 * the requests one after another on a single worker thread, and so the files too.
 */
public class UploadService extends IntentService {

    public static final String KEY_PROVIDER_ID = "key_provider_id";
    public static final String KEY_FILE_PATH = "key_file_path";

    public UploadService() {
        super("UploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CloudProvider provider = ProviderRegistry.getProvider(getApplicationContext(), intent.getStringExtra(KEY_PROVIDER_ID));
        ArrayList<String> files = intent.getStringArrayListExtra(KEY_FILE_PATH);
        for (String path : files) {
            // Each file has its own try, so a failed upload is logged and the remaining files are
            // still sent.
            try {
                provider.uploadFile(path);
                Log.d("scanitall_scanner", provider.getDisplayName() + " uploaded " + path);
            } catch (Exception e) {
                Log.e("scanitall_scanner", provider.getDisplayName() + " upload failed: " + path, e);
            }
        }
    }
}
