/*
 * Base for each cloud service: a subclass supplies its id, name and icon and does sign-in,
 * sign-out and upload. Most uploads go through startUploadService, which passes the id and the
 * file paths to UploadService. That service finds the same provider by id and calls uploadFile
 * once per path. The signed-in flag lives in preferences under "signed_in_" plus the id.
 */
package com.alvalio.scanitallpro.control.cloudproviders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alvalio.scanitallpro.control.logging.PrefsHelper;

import java.io.IOException;
import java.util.ArrayList;

/**
 * One cloud service the user can sign in to and upload files to. The signed-in flag is kept in
 * preferences under the provider's id, so it outlives the process while the session does not.
 */
public abstract class CloudProvider {

    protected Context context;

    protected CloudProvider(Context context) {
        // The application context is kept because ProviderRegistry holds providers for the life of
        // the process, longer than any activity.
        this.context = context.getApplicationContext();
    }

    public abstract String getId();

    public abstract String getDisplayName();

    public abstract int getIconResId();

    public abstract void signIn(Activity activity, SignInCallback signInCallback);

    public abstract void signOut(Activity activity);

    public abstract void upload(Activity activity, ArrayList<String> files);

    /**
     * Sends one file. Called by UploadService on its worker thread, so it may block.
     */
    public abstract void uploadFile(String path) throws IOException, InterruptedException;

    public boolean isSignedIn() {
        // For DROP_BOX the key is "signed_in_DROP_BOX"; a key never written reads as false.
        return PrefsHelper.getBoolean(context, "signed_in_" + getId(), false);
    }

    public void setSignedIn(boolean signedIn) {
        PrefsHelper.putBoolean(context, "signed_in_" + getId(), signedIn);
    }

    protected void startUploadService(Activity activity, ArrayList<String> files) {
        Intent intent = new Intent(activity, UploadService.class);
        intent.putExtra(UploadService.KEY_PROVIDER_ID, getId());
        intent.putStringArrayListExtra(UploadService.KEY_FILE_PATH, files);
        activity.startService(intent);
    }

    public interface SignInCallback {
        void onSuccess();

        void onFailure(String description);
    }
}
