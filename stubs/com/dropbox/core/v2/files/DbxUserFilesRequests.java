// Stand-in for the Dropbox SDK's DbxUserFilesRequests.
package com.dropbox.core.v2.files;

/**
 * Built from a bare access token, unlike the SDK's class, which is built from a raw client.
 */
public class DbxUserFilesRequests {

    private final String accessToken;

    public DbxUserFilesRequests(String accessToken) {
        this.accessToken = accessToken;
    }

    public UploadBuilder uploadBuilder(String path) {
        return new UploadBuilder(accessToken, path);
    }
}
