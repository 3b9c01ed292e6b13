// Stand-in for the Evernote SDK's OAuth login activity. It forms the authorization address with
// scribe's EvernoteApi endpoints, as the real page does, but reaches no server: the request token
// is made here, the user's approval is taken as given, and a new auth token is kept for the
// session before it answers RESULT_OK.
package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.EvernoteApi;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

import java.util.UUID;

public class EvernoteOAuthActivity extends Activity {

    static final String EXTRA_CONSUMER_KEY = "consumer_key";
    static final String EXTRA_CONSUMER_SECRET = "consumer_secret";
    static final String EXTRA_SERVICE = "evernote_service";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean sandbox = EvernoteSession.EvernoteService.SANDBOX.name().equals(getIntent().getStringExtra(EXTRA_SERVICE));
        OAuthService service = new ServiceBuilder()
                .provider(sandbox ? EvernoteApi.Sandbox.class : EvernoteApi.class)
                .apiKey(getIntent().getStringExtra(EXTRA_CONSUMER_KEY))
                .apiSecret(getIntent().getStringExtra(EXTRA_CONSUMER_SECRET))
                .build();
        Token requestToken = new Token(UUID.randomUUID().toString(), "");
        Log.d("EvernoteOAuthActivity", "Authorize at " + service.getAuthorizationUrl(requestToken));

        getSharedPreferences(EvernoteSession.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(EvernoteSession.KEY_AUTH_TOKEN, UUID.randomUUID().toString())
                .apply();
        setResult(RESULT_OK);
        finish();
    }
}
