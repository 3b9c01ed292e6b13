// Stand-in for the Evernote SDK's EvernoteSession. The login page is the stand-in
// EvernoteOAuthActivity; it keeps the auth token in the app's preferences, where the session
// reads it. Notes go to the local note store, cloud/evernote under the app's files dir.
package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evernote.client.android.asyncclient.EvernoteClientFactory;

import java.io.File;

public class EvernoteSession {

    public static final int REQUEST_CODE_LOGIN = 14390;

    static final String PREFERENCES = "evernote_session";
    static final String KEY_AUTH_TOKEN = "auth_token";

    public enum EvernoteService { SANDBOX, PRODUCTION }

    private final Context context;
    private final EvernoteService service;
    private final String consumerKey;
    private final String consumerSecret;

    private EvernoteSession(Context context, EvernoteService service, String consumerKey, String consumerSecret) {
        this.context = context;
        this.service = service;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    /** Starts the login page for result with REQUEST_CODE_LOGIN. */
    public void authenticate(Activity activity) {
        Intent intent = new Intent(activity, EvernoteOAuthActivity.class)
                .putExtra(EvernoteOAuthActivity.EXTRA_CONSUMER_KEY, consumerKey)
                .putExtra(EvernoteOAuthActivity.EXTRA_CONSUMER_SECRET, consumerSecret)
                .putExtra(EvernoteOAuthActivity.EXTRA_SERVICE, service.name());
        activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    public boolean isLoggedIn() {
        return preferences().getString(KEY_AUTH_TOKEN, null) != null;
    }

    public boolean logOut() {
        preferences().edit().remove(KEY_AUTH_TOKEN).apply();
        return true;
    }

    public EvernoteClientFactory getEvernoteClientFactory() {
        // This factory never reads the auth token, so notes are written even after logOut; the
        // SDK's note store sends the token with each call.
        return new EvernoteClientFactory(new File(context.getFilesDir(), "cloud/evernote"));
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static class Builder {

        private final Context context;
        private EvernoteService service = EvernoteService.PRODUCTION;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setEvernoteService(EvernoteService service) {
            this.service = service;
            return this;
        }

        public EvernoteSession build(String consumerKey, String consumerSecret) {
            return new EvernoteSession(context, service, consumerKey, consumerSecret);
        }
    }
}
