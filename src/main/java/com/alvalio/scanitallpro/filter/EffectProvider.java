/*
 * Contract for an image effect engine: it is given a preview bitmap and returns filtered bitmaps.
 * processImage builds one from a rotation, flips, an effect value and two filter modes;
 * applyFilter takes one mode with its arguments in a Bundle.
 */
package com.alvalio.scanitallpro.filter;

import android.graphics.Bitmap;
import android.os.Bundle;

public interface EffectProvider {
    /**
     * Filter choices for processImage and applyFilter; processImage also takes a second mode,
     * applied to the whole filtered image.
     */
    enum FilterMode {
        AUTO,
        NONE,
        COLOR,
        COLOR2,
        GRAY,
        BW,
        TEXT1,
        TEXT2,
        TEXT3,
        TEXT4
    }
    public Bitmap processImage(int rotation, boolean flipHorizontal, boolean flipVertical, int effectValue , FilterMode mode, FilterMode secondMode);
    public Bitmap applyFilter(FilterMode mode, Bundle arg);
    public void release();
    public void setThreadCount(int count);
    public void setPreview(Bitmap bitmap);


}
