// Stand-in for the Dropbox SDK's UploadBuilder: writes the stream to the path in the local
// account folder of the token.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.AuthActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UploadBuilder {

    private final String accessToken;
    private final String path;

    UploadBuilder(String accessToken, String path) {
        this.accessToken = accessToken;
        this.path = path;
    }

    public void uploadAndFinish(InputStream in) throws DbxException, IOException {
        File account = AuthActivity.ISSUED_TOKENS.get(accessToken);
        if (account == null) {
            throw new DbxException("Invalid access token");
        }
        File file = new File(account, path);
        file.getParentFile().mkdirs();
        // The SDK's default add mode reports a conflict for an existing file, while this stub
        // overwrites it.
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }
}
