// Stand-in for the Dropbox SDK's DbxRequestConfig: names the app making the requests.
package com.dropbox.core;

public class DbxRequestConfig {

    private final String clientIdentifier;

    public DbxRequestConfig(String clientIdentifier) {
        this.clientIdentifier = clientIdentifier;
    }

    @Override
    public String toString() {
        return clientIdentifier;
    }
}
