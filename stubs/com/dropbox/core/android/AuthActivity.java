// Stand-in for the Dropbox SDK's AuthActivity (the sign-in page). It signs the user in to the
// local account at once: it issues a new token, notes the account folder cloud/dropbox under the
// app's files dir for it (the stand-in server's side) and returns to the app.
package com.dropbox.core.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AuthActivity extends Activity {

    public static final String EXTRA_ACCESS_TOKEN = "ACCESS_TOKEN";

    /** The result of the last sign-in, read by Auth.getOAuth2Token(). */
    public static Intent result = null;

    /** Tokens issued and not revoked, each with the account folder it opens. */
    public static final Map<String, File> ISSUED_TOKENS = new ConcurrentHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String token = UUID.randomUUID().toString();
        ISSUED_TOKENS.put(token, new File(getFilesDir(), "cloud/dropbox"));
        result = new Intent().putExtra(EXTRA_ACCESS_TOKEN, token);
        finish();
    }
}
