/*
 * Stand-in for OpenCV's Android loader callback (not in the desktop OpenCV jar).
 */
package org.opencv.android;

public interface LoaderCallbackInterface {
    /**
     * Only SUCCESS is defined here, whereas OpenCV also defines failure codes.
     */
    int SUCCESS = 0;

    void onManagerConnected(int status);
}
