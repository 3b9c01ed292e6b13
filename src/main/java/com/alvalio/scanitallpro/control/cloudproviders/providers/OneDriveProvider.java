/*
 * Uploads scans to OneDrive through the OneDrive SDK. The constructor builds a client
 * configuration with an MSA authenticator and the read-write and offline-access scopes. signIn
 * logs in interactively and stores the resulting client in session, and upload and signOut check
 * session, not the signed-in flag, to decide whether a login is needed first. uploadFile reads a
 * whole file into memory and sends it as the content of a root child addressed by the file name.
 */
package com.alvalio.scanitallpro.control.cloudproviders.providers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.cloudproviders.CloudProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class OneDriveProvider extends CloudProvider {

    private com.onedrive.sdk.core.IClientConfig clientConfig = null;
    /**
     * Non-null only between a successful login and signOut.
     */
    private IOneDriveClient session = null;
    /**
     * The SDK callback reads this field when login finishes, not when it starts, so a second
     * signIn before the first completes sends both results to the newer callback.
     */
    private SignInCallback signInCallback = null;

    public OneDriveProvider(Context context) {
        super(context);

        clientConfig = com.onedrive.sdk.core.DefaultClientConfig.createWithAuthenticator(new MSAAuthenticator() {
            @Override
            public String getClientId() {
                return "YOUR_ONEDRIVE_CLIENT_ID";
            }

            @Override
            public String[] getScopes() {
                return new String[] { "onedrive.readwrite",  "wl.offline_access" };
            }
        });
    }

    @Override
    public String getId() {
        return "ONE_DRIVE";
    }

    @Override
    public void signOut(Activity activity) {

        Log.d("scanitall_scanner", "OneDrive  Try to log out..");
        // The flag is cleared at once, before any logout happens.
        setSignedIn(false);

        if(session != null) {

            session.getAuthenticator().logout();
            Log.d("scanitall_scanner", "OneDrive sign out success");
            session = null;
        } else {
            // With no session there is no authenticator to log out of, so a login runs first and
            // the logout happens in its success callback.
            signIn(activity, new CloudProvider.SignInCallback() {
                @Override
                public void onSuccess() {
                    session.getAuthenticator().logout();
                    Log.d("scanitall_scanner", "OneDrive sign out success");
                    session = null;
                    // The sign-in above set the flag again
                    setSignedIn(false);
                }

                @Override
                public void onFailure(String description) {
                    Log.d("scanitall_scanner", "OneDrive sign out error");
                }
            });
        }
    }

    @Override
    public void signIn(Activity activity, SignInCallback signInCallback) {

        this.signInCallback = signInCallback;

        new OneDriveClient.Builder()
                .fromConfig(clientConfig)
                .loginAndBuildClient(activity, new com.onedrive.sdk.concurrency.ICallback<IOneDriveClient>() {
                    @Override
                    public void success(IOneDriveClient result) {

                        Log.d("scanitall_scanner", "OneDrive sign in success");
                        setSignedIn(true);
                        session = result;
                        // session is assigned before onSuccess, which the signOut and upload
                        // callbacks rely on.
                        OneDriveProvider.this.signInCallback.onSuccess();

                    }
                    @Override
                    public void failure(com.onedrive.sdk.core.ClientException e) {

                        Log.d("scanitall_scanner", "OneDrive sign in fail");
                        setSignedIn(false);
                        e.printStackTrace();
                        OneDriveProvider.this.signInCallback.onFailure("OneDrive sign in fail");
                    }
                });
    }

    @Override
    public void upload(final Activity activity, final ArrayList<String> files) {

        // Uploads start at once when a session exists; otherwise they start only after a
        // successful login, and a failed login just logs.
        if(session != null) {
            startUploadService(activity, files);
        } else {
            signIn(activity, new CloudProvider.SignInCallback() {
                @Override
                public void onSuccess() {
                    Log.d("scanitall_scanner", "OneDrive sign in success. Begin call upload service");
                    startUploadService(activity, files);
                }

                @Override
                public void onFailure(String description) {
                    Log.d("scanitall_scanner", "OneDrive can not sign in! Upload failed");
                }
            });
        }
    }

    @Override
    public void uploadFile(String path) throws IOException {

        File file = new File(path);

        // Reads the whole file into memory in 1024-byte chunks; the input stream is closed after
        // the loop.
        FileInputStream fis = new FileInputStream(file.getPath());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int bytesRead = 0;
        while ((bytesRead = fis.read(b)) != -1)
        {
            bos.write(b, 0, bytesRead);
        }
        byte[] bytes = bos.toByteArray();
        fis.close();

        Log.d("scanitall_scanner", "OneDrive BEGIN UPLOADING");

        // Sends all the bytes in one PUT to the content of the root child named by the file name,
        // so a file with the same name is addressed at the root.
        session.getDrive().getRoot().getChildren().byId(file.getName()).getContent().buildRequest().put(bytes);

        Log.d("scanitall_scanner", "OneDrive END  UPLOADING");
    }

    @Override
    public String getDisplayName() {
        return "OneDrive";
    }

    @Override
    public int getIconResId() {
        return R.drawable.onedrive_icon;
    }
}
