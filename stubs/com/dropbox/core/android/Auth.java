// Stand-in for the Dropbox SDK's Auth: starts the stand-in sign-in page and reads the token it
// left behind.
package com.dropbox.core.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Auth {

    /** The stand-in has one local account, so the app key selects nothing. */
    public static void startOAuth2Authentication(Context context, String appKey) {
        AuthActivity.result = null;
        // Unlike the SDK, this never checks the app key or the manifest setup.
        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The token of the last sign-in, or null when none finished since it was started. */
    public static String getOAuth2Token() {
        return AuthActivity.result == null ? null : AuthActivity.result.getStringExtra(AuthActivity.EXTRA_ACCESS_TOKEN);
    }
}
