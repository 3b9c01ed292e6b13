// Stand-in for the OneDrive SDK's MSAAuthenticator. There is no Microsoft account page here:
// login() signs the local account in at once, logout() signs it out.
package com.onedrive.sdk.authentication;

public abstract class MSAAuthenticator {

    private volatile boolean signedIn = false;

    public abstract String getClientId();

    public abstract String[] getScopes();

    /**
     * emailAddressHint is ignored.
     */
    public void login(String emailAddressHint) {
        signedIn = true;
    }

    public void logout() {
        signedIn = false;
    }

    public boolean isSignedIn() {
        return signedIn;
    }
}
