/*
 * Signs in to Dropbox through the Dropbox Auth activity, builds a client from the returned token
 * and uploads files through it. signIn only stores the callback and opens the sign-in page.
 * finishSignIn turns the token into the client, sets the preferences flag and answers the
 * callback. upload starts UploadService at once when a client exists and otherwise from the
 * sign-in callback. uploadFile then uses the client on the service's worker thread, so client is
 * shared between that thread and the main thread.
 */
package com.alvalio.scanitallpro.control.cloudproviders.providers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.cloudproviders.CloudProvider;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Dropbox-backed provider. The sign-in page hands the token back by returning to the screen, so
 * a sign-in is completed in finishSignIn, which UploadToCloudActivity calls on every resume.
 * client is non-null only between a successful sign-in and a sign-out.
 */
public class DropboxProvider extends CloudProvider {

    private DbxClientV2 client = null;
    // Non-null only while a sign-in started here waits for finishSignIn
    private SignInCallback signInCallback = null;

    public DropboxProvider(Context context) {
        super(context);
    }

    @Override
    public String getId() {
        return "DROP_BOX";
    }

    /**
     * Completes a pending sign-in with the token the sign-in page left; does nothing when no
     * sign-in is pending.
     */
    public void finishSignIn() {
        if (signInCallback == null) {
            return;
        }
        // The callback is cleared before it runs, so a later resume returns at once, and a sign-in
        // that the callback itself starts keeps its own callback.
        SignInCallback callback = signInCallback;
        signInCallback = null;

        // null means no token came back, which is handled as a failed sign-in.
        String token = Auth.getOAuth2Token();
        if (token != null) {
            Log.d("scanitall_scanner", "DropBox sign in success");
            client = new DbxClientV2(new DbxRequestConfig("ScanItAll"), token);
            setSignedIn(true);
            callback.onSuccess();
        } else {
            Log.d("scanitall_scanner", "DropBox sign in fail");
            setSignedIn(false);
            callback.onFailure("DropBox sign in fail");
        }
    }

    @Override
    public void signIn(Activity activity, SignInCallback signInCallback) {
        // A second signIn before finishSignIn replaces the stored callback, so only the latest
        // caller is answered.
        this.signInCallback = signInCallback;
        Auth.startOAuth2Authentication(activity, "YOUR_DROPBOX_APP_KEY");
    }

    @Override
    public void signOut(Activity activity) {

        Log.d("scanitall_scanner", "DropBox  Try to log out..");
        // The flag is cleared first, so isSignedIn reads false even while the revoke runs or if
        // the sign-in below fails.
        setSignedIn(false);

        if (client != null) {
            endSession();
        } else {
            // As for OneDrive: with no session, a sign-in runs first so there is one to end.
            signIn(activity, new CloudProvider.SignInCallback() {
                @Override
                public void onSuccess() {
                    endSession();
                }

                @Override
                public void onFailure(String description) {
                    Log.d("scanitall_scanner", "DropBox sign out error");
                }
            });
        }
    }

    private void endSession() {
        // A failed revoke is only logged; the client is still dropped and the flag cleared, so
        // locally the provider always ends signed out.
        try {
            client.auth().tokenRevoke();
            Log.d("scanitall_scanner", "DropBox sign out success");
        } catch (DbxException e) {
            Log.e("scanitall_scanner", "DropBox sign out error", e);
        }
        client = null;
        setSignedIn(false);
    }

    @Override
    public void upload(final Activity activity, final ArrayList<String> files) {

        // This checks the client, not the preferences flag, so in a new process the flag can read
        // true while a sign-in is still needed here.
        if (client != null) {
            startUploadService(activity, files);
        } else {
            signIn(activity, new CloudProvider.SignInCallback() {
                @Override
                public void onSuccess() {
                    Log.d("scanitall_scanner", "DropBox sign in success. Begin call upload service");
                    startUploadService(activity, files);
                }

                @Override
                public void onFailure(String description) {
                    Log.d("scanitall_scanner", "DropBox can not sign in! Upload failed");
                }
            });
        }
    }

    /**
     * Sends the file under its own name into the app's Dropbox folder.
     */
    @Override
    public void uploadFile(String path) throws IOException {
        File file = new File(path);
        FileInputStream fis = new FileInputStream(file);
        // The stream is opened before the try, so a missing file throws FileNotFoundException with
        // nothing to close; once it is open, finally closes it on every path. DbxException is
        // wrapped so that only IOException leaves.
        try {
            client.files().uploadBuilder("/" + file.getName()).uploadAndFinish(fis);
        } catch (DbxException e) {
            throw new IOException("DropBox upload failed: " + path, e);
        } finally {
            fis.close();
        }
    }

    @Override
    public String getDisplayName() {
        return "Dropbox";
    }

    @Override
    public int getIconResId() {
        return R.drawable.dropbox_icon;
    }
}
