// Stand-in for the Dropbox SDK's DbxUserAuthRequests.
package com.dropbox.core.v2.auth;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.AuthActivity;

public class DbxUserAuthRequests {

    private final String accessToken;

    public DbxUserAuthRequests(String accessToken) {
        this.accessToken = accessToken;
    }

    public void tokenRevoke() throws DbxException {
        if (AuthActivity.ISSUED_TOKENS.remove(accessToken) == null) {
            // The SDK throws InvalidAccessTokenException, a DbxException subclass, here.
            throw new DbxException("Invalid access token");
        }
    }
}
