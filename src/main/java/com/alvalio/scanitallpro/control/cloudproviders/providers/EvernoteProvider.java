/*
 * Connects to Evernote through one EvernoteSession, built against the sandbox service once per
 * provider. signIn stores the callback and opens the login screen. The result comes back through
 * onLoginResult, which sets the preferences flag and answers the callback. upload sends files to
 * UploadService at once when the session is logged in, and otherwise only after a successful
 * login. uploadFile then runs on the service's worker thread.
 */
package com.alvalio.scanitallpro.control.cloudproviders.providers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.cloudproviders.CloudProvider;
import com.evernote.client.android.EvernoteSession;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Evernote-backed provider. The login screen is started for result (request code 14390) and its
 * answer comes back through UploadToCloudActivity to onLoginResult. Each file becomes one note.
 */
public class EvernoteProvider extends CloudProvider {

    private EvernoteSession session;
    private SignInCallback signInCallback = null;

    public EvernoteProvider(Context context) {
        super(context);

        session = new EvernoteSession.Builder(this.context)
                .setEvernoteService(EvernoteSession.EvernoteService.SANDBOX)
                .build("YOUR_EVERNOTE_CONSUMER_KEY", "YOUR_EVERNOTE_CONSUMER_SECRET");
    }

    @Override
    public String getId() {
        return "EVERNOTE";
    }

    @Override
    public void signIn(Activity activity, SignInCallback signInCallback) {
        this.signInCallback = signInCallback;
        // authenticate only starts the login screen; nothing counts as signed in until
        // onLoginResult runs.
        session.authenticate(activity);
    }

    /**
     * Receives the login screen's result code. signIn must have run first, as for Google Drive's
     * onSignInResult.
     */
    public void onLoginResult(int resultCode) {
        Log.d("scanitall_scanner", "Evernote: onLoginResult = " + resultCode);
        // Any code other than RESULT_OK, such as a cancel, counts as a failure.
        if (resultCode == Activity.RESULT_OK) {
            setSignedIn(true);
            signInCallback.onSuccess();
        } else {
            setSignedIn(false);
            signInCallback.onFailure("Evernote sign in fail");
        }
    }

    @Override
    public void signOut(Activity activity) {
        Log.d("scanitall_scanner", "Evernote  Try to log out..");
        setSignedIn(false);
        session.logOut();
    }

    @Override
    public void upload(final Activity activity, final ArrayList<String> files) {

        // upload asks the session, not the preferences flag, whether a login is in place.
        if (session.isLoggedIn()) {
            startUploadService(activity, files);
        } else {
            signIn(activity, new CloudProvider.SignInCallback() {
                @Override
                public void onSuccess() {
                    Log.d("scanitall_scanner", "Evernote sign in success. Begin call upload service");
                    startUploadService(activity, files);
                }

                @Override
                public void onFailure(String description) {
                    Log.d("scanitall_scanner", "Evernote can not sign in! Upload failed");
                }
            });
        }
    }

    /**
     * Puts the whole file into one note titled with the file's name.
     */
    @Override
    public void uploadFile(String path) throws IOException {
        File file = new File(path);

        // The whole file is read into memory in 1024-byte chunks, so memory use grows with the
        // file size; read returns -1 only at the end.
        FileInputStream fis = new FileInputStream(file);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int bytesRead;
        while ((bytesRead = fis.read(b)) != -1) {
            bos.write(b, 0, bytesRead);
        }
        fis.close();

        // The bytes become the body of a Data, which becomes a Resource attached to a note titled
        // with the file's name.
        Data data = new Data();
        data.setBody(bos.toByteArray());
        Resource resource = new Resource();
        resource.setData(data);
        Note note = new Note();
        note.setTitle(file.getName());
        note.addToResources(resource);

        // createNote waits on the network, which is allowed here because uploadFile runs on the
        // upload worker thread.
        session.getEvernoteClientFactory().getNoteStoreClient().createNote(note);
    }

    @Override
    public String getDisplayName() {
        return "Evernote";
    }

    @Override
    public int getIconResId() {
        return R.drawable.evernote_icon;
    }
}
