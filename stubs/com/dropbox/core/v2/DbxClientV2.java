// Stand-in for the Dropbox SDK's DbxClientV2: requests go to the local account its token opens.
package com.dropbox.core.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.auth.DbxUserAuthRequests;
import com.dropbox.core.v2.files.DbxUserFilesRequests;

public class DbxClientV2 {

    private final String accessToken;

    public DbxClientV2(DbxRequestConfig config, String accessToken) {
        // The config is ignored here, while the SDK sends its client identifier.
        this.accessToken = accessToken;
    }

    public DbxUserFilesRequests files() {
        return new DbxUserFilesRequests(accessToken);
    }

    public DbxUserAuthRequests auth() {
        return new DbxUserAuthRequests(accessToken);
    }
}
