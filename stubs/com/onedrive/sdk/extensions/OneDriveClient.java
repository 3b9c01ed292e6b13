// Stand-in for the OneDrive SDK's OneDriveClient. The drive is a local folder, cloud/onedrive
// under the files dir of the activity that logged in; requests need a signed-in authenticator.
package com.onedrive.sdk.extensions;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;

import java.io.File;

public class OneDriveClient implements IOneDriveClient {

    private final MSAAuthenticator authenticator;
    private final File root;

    private OneDriveClient(MSAAuthenticator authenticator, File root) {
        this.authenticator = authenticator;
        this.root = root;
    }

    @Override
    public MSAAuthenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public DriveRequestBuilder getDrive() {
        if (!authenticator.isSignedIn()) {
            throw new ClientException("Not signed in to OneDrive", null);
        }
        return new DriveRequestBuilder(root);
    }

    public static class Builder {

        private IClientConfig config;

        public Builder fromConfig(IClientConfig config) {
            this.config = config;
            return this;
        }

        /** Logs in and hands the client to the callback on the main thread. */
        public void loginAndBuildClient(Activity activity, final ICallback<IOneDriveClient> callback) {
            final MSAAuthenticator authenticator = config.getAuthenticator();
            final File root = new File(activity.getFilesDir(), "cloud/onedrive");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The callback's failure is never called, because this login always succeeds;
                    // the SDK reports sign-in errors through failure.
                    authenticator.login(null);
                    callback.success(new OneDriveClient(authenticator, root));
                }
            });
        }
    }
}
