/*
 * Stand-in for OpenCV's Android loader: loads the native library that org.openpnp:opencv ships.
 */
package org.opencv.android;

import android.content.Context;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Ignores version and context and calls back at once, without OpenCV Manager.
     */
    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        boolean loaded = initDebug();
        callback.onManagerConnected(loaded ? LoaderCallbackInterface.SUCCESS : -1);
        return loaded;
    }
}
