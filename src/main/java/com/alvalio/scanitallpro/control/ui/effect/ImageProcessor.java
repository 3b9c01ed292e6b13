/*
 * Keeps the edit state of one page (accumulated rotation, two flip flags, color and output filter
 * modes, effect value and crop corners) next to a working preview bitmap. Rotate and flip calls
 * change the preview bitmap at once, hand it to the EffectProvider and reprocess it with zero
 * rotation and no flips, because the preview already carries them. exportProcessed reloads the
 * source URI at the resolution chosen in preferences and crops it with the stored corners. It then
 * asks the provider to apply the recorded rotation, flips and modes in a single pass. recycle
 * frees the bitmap, may delete the source and clears Glide's caches; the application class creates
 * and releases the shared instance.
 */
package com.alvalio.scanitallpro.control.ui.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.alvalio.scanitallpro.control.logging.DebugLog;
import com.alvalio.scanitallpro.control.logging.PrefsHelper;
import com.alvalio.scanitallpro.control.ui.main.ScanItAllApplication;
import com.alvalio.scanitallpro.filter.BitmapUtils;
import com.alvalio.scanitallpro.filter.EffectProvider;
import com.alvalio.scanitallpro.filter.EffectProvider.FilterMode;
import com.alvalio.scanitallpro.filter.OpenCvFilter;
import com.alvalio.scanitallpro.filter.PaperDetector;

import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;

/**
 * Holds the editing state of one page (rotation, flips, color and output modes, effect value) and
 * applies it twice: to the preview bitmap as the user edits, and once more in full to a freshly
 * loaded source on export.
 */
public class ImageProcessor {
    private Context context;
    private Uri uri;

    /**
     * Corner points measured on an image of size cropPointsImageSize; exportProcessed rescales
     * them to whatever size the reloaded source has.
     */
    private ArrayList<Point> cropPoints;
    private Bitmap bitmap;
    /**
     * Passed unchanged to every processImage call; setColorMode sets it together with the color
     * mode.
     */
    private int effectValue;

    /**
     * Degrees summed over all rotate calls; only an exact +360 or -360 is folded back to 0, so
     * four +90 calls give 90, 180, 270, then 0.
     */
    private int rotation = 0;
    /**
     * Flips still to be applied on export, expressed after the rotation; rotate swaps them on each
     * call.
     */
    private boolean flipHorizontal = false, flipVertical = false;
    private FilterMode colorMode = null, outputMode = null;

    private int cpuCores;

    public int action = -1;

    public String documentId = null;
    public String pageId = null;
    public boolean deleteOnRecycle = true;

    /**
     * Starts as an empty Size and is replaced by setCropPoints with the size the corners were
     * measured on.
     */
    public Size cropPointsImageSize = new Size();
    /**
     * recycle puts this back to -1.
     */
    public int selectedIndex = -1;

    /**
     * reset clears modes, rotation and flips; effectValue keeps the int default of 0 until
     * setColorMode is called.
     */
    public ImageProcessor(Context context) {
        this.context = context;
        cpuCores = PrefsHelper.getInt(context, "KEY_CPU_CORES", 2);
        reset();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap rotate(int degree, EffectProvider filter) {
        if (filter == null)
            return null;

        // No wrap-around beyond the exact 360 check, so a value such as 450 stays as it is.
        rotation = rotation + degree;
        if (Math.abs(rotation) == 360)
            rotation = 0;

        // A horizontal flip followed by a 90 degree turn equals the turn followed by a vertical
        // flip, so the flags trade places; the swap happens for any degree passed in.
        boolean tmp;
        tmp = flipHorizontal;
        flipHorizontal = flipVertical;
        flipVertical = tmp;

        // The preview itself is rotated here, which is why processImage below gets rotation 0 and
        // no flips; passing the stored values again would apply them twice.
        bitmap = BitmapUtils.rotate(bitmap, degree);
        filter.setPreview(bitmap);
        // In COLOR2 mode the filter's black-and-white preview is rebuilt from the new preview; a
        // filter that is not an OpenCvFilter throws ClassCastException, which is printed and
        // processing carries on.
        if (colorMode == FilterMode.COLOR2) {
            try {
                DebugLog.log("COLOR2: ini export");
                ((OpenCvFilter) filter).updateBwPreview(-1);
                DebugLog.log("COLOR2: done ini export");
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }
        }
        return filter.processImage(0, false, false, effectValue, colorMode, outputMode);
    }

    /**
     * Package-private. The source is reloaded before the null checks, so a null filter still costs
     * a full load; any of the four nulls makes the result null.
     */
    Bitmap exportProcessed(EffectProvider filter) {
        Bitmap origin = loadBitmap(ScanItAllApplication.getAutoQuality());
        if (filter == null || origin == null || cropPoints == null || bitmap == null) {
            return null;
        }
        Mat matImage = BitmapUtils.bitmapToMat(origin);

        // The stored points are scaled from cropPointsImageSize to the size of this reloaded image
        // before correction.
        Mat tmpMat = PaperDetector.correctPerspective(matImage, PaperDetector.scalePoints(cropPoints, cropPointsImageSize, matImage.size()), matImage.size());
        Bitmap tmpBitmap = BitmapUtils.matToBitmap(tmpMat);
        // Both Mats are freed right after conversion; from here on tmpBitmap holds the corrected
        // pixels.
        matImage.release();
        tmpMat.release();
        filter.setPreview(tmpBitmap);

        if (colorMode == FilterMode.COLOR2) {
            try {
                DebugLog.log("COLOR2: ini export");
                ((OpenCvFilter) filter).updateBwPreview(-1);
                DebugLog.log("COLOR2: done ini export");
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }
        }

        DebugLog.log("Export with config: " + colorMode + " - " + outputMode + " - " + rotation + " - " + flipHorizontal + " - " + flipVertical + " - " + effectValue);

        // Unlike the preview paths, the full rotation and flips go to processImage, because the
        // freshly loaded source has none of them.
        return filter.processImage(rotation, flipHorizontal, flipVertical, effectValue, colorMode, outputMode);
    }

    /**
     * Load bitmap with specific width and height
     *
     * @param res resolution
     * @return bitmap
     */
    public Bitmap loadBitmap(BitmapUtils.Resolution res) {
        // Returns null without any load when uri or res is null.
        Bitmap bitmap = null;
        if (uri != null && res != null) {
            try {
                // get() blocks the calling thread until Glide has decoded the image; fitCenter
                // scales it to fit within the resolution's width and height, keeping its aspect
                // ratio.
                bitmap = Glide.with(ScanItAllApplication.getAppContext())
                        .load(uri)
                        .asBitmap()
                        .fitCenter()
                        .into(res.getWidth(), res.getHeight())
                        .get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            DebugLog.log("load new with target dpi and auto save to cache");
            if (bitmap != null)
                DebugLog.log("Load bitmap successfully with width = " + bitmap.getWidth() + ", height = " + bitmap.getHeight());
        }
        return bitmap;
    }

    /**
     * A null argument is ignored and the current preview kept; the replaced bitmap is not recycled
     * here.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            this.bitmap = bitmap;
        }
    }

    /**
     * The flag chosen here decides whether recycle later deletes the URI through the
     * ContentResolver.
     */
    public void setSource(Uri uri, boolean deleteOnRecycle) {
        this.uri = uri;
        this.deleteOnRecycle = deleteOnRecycle;
    }

    public void setOutputMode(FilterMode mode) {
        this.outputMode = mode;
    }

    /**
     * Choosing a color mode clears any output mode picked earlier, so setOutputMode has to be
     * called after this.
     */
    public void setColorMode(FilterMode mode, int effectValue) {
        outputMode = null;
        this.effectValue = effectValue;
        this.colorMode = mode;
    }

    /**
     * The size must be that of the image the points were taken on, or exportProcessed will scale
     * them wrongly.
     */
    public void setCropPoints(ArrayList<Point> cropPoints, Size cropPointsImageSize) {
        this.cropPoints = cropPoints;
        this.cropPointsImageSize = cropPointsImageSize;
    }

    /**
     * Same sequence as rotate: toggle the flag, flip the preview, refresh COLOR2 and reprocess
     * with no transforms.
     */
    public Bitmap flipHorizontal(EffectProvider filter) {
        if (filter == null)
            return null;
        flipHorizontal = !flipHorizontal;
        bitmap = BitmapUtils.flipHorizontal(bitmap);
        filter.setPreview(bitmap);
        if (colorMode == FilterMode.COLOR2) {
            try {
                DebugLog.log("COLOR2: ini export");
                ((OpenCvFilter) filter).updateBwPreview(-1);
                DebugLog.log("COLOR2: done ini export");
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }
        }
        return filter.processImage(0, false, false, effectValue, colorMode, outputMode);
    }

    /**
     * Leaves crop points, effect value, bitmap and URI as they are.
     */
    public void reset() {
        colorMode = null;
        outputMode = null;
        rotation = 0;
        flipVertical = flipHorizontal = false;
    }

    /**
     * Mirror of flipHorizontal for the vertical axis.
     */
    public Bitmap flipVertical(EffectProvider filter) {
        if (filter == null)
            return null;
        flipVertical = !flipVertical;
        bitmap = BitmapUtils.flipVertical(bitmap);
        filter.setPreview(bitmap);
        if (colorMode == FilterMode.COLOR2) {
            try {
                DebugLog.log("COLOR2: ini export");
                ((OpenCvFilter) filter).updateBwPreview(-1);
                DebugLog.log("COLOR2: done ini export");
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }
        }
        return filter.processImage(0, false, false, effectValue, colorMode, outputMode);
    }

    public ArrayList<Point> getCropPoints() {
        return cropPoints;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Encodes the flags as 0 for none, 1 for horizontal only, 2 for vertical only and 3 for both.
     */
    public int getFlipMode() {
        int mode = 0;
        if (flipHorizontal && !flipVertical) {
            mode = 1;
        } else if (!flipHorizontal && flipVertical) {
            mode = 2;
        } else if (flipHorizontal) {
            mode = 3;
        }
        return mode;
    }

    public void recycle() {
        DebugLog.log("Recycle photo");
        selectedIndex = -1;
        if (bitmap != null) {
            bitmap.recycle();
        }

        // Without a source URI nothing is deleted and the Glide caches are left alone.
        if (uri != null) {
            if (deleteOnRecycle) {
                // Deletion runs on its own thread; a failure is only logged and never reported to
                // the caller.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DebugLog.log("Try to delete photo with mUri: " + uri.getPath());
                            ScanItAllApplication.getAppContext().getContentResolver().delete(uri, null, null);
                        } catch (Exception e) {
                            try {
                                DebugLog.log("Cannot delete file with URI path: " + uri.getPath());
                                e.printStackTrace();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                DebugLog.log("Cannot delete captured photo: " + ex.toString());
                            }
                        }
                    }
                }).start();
            }

            // disk cache is cleared off the main thread, memory cache on the calling thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Glide.get(ScanItAllApplication.getAppContext()).clearDiskCache();
                }
            }).start();
            Glide.get(ScanItAllApplication.getAppContext()).clearMemory();
        }
    }

}
