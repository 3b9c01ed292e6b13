/*
 * Application subclass holding process-wide static state: the application context, a lazily
 * created shared ImageProcessor, a worker thread count, and the image resolution chosen in
 * preferences. onCreate fills the context and thread count, so getAppContext returns null until it
 * has run, and getImageProcessor and getAutoQuality rely on that context.
 */
package com.alvalio.scanitallpro.control.ui.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;
import android.support.v7.preference.PreferenceManager;

import com.alvalio.scanitallpro.control.logging.DebugLog;
import com.alvalio.scanitallpro.control.ui.dialog.CpuUtils;
import com.alvalio.scanitallpro.control.ui.effect.ImageProcessor;
import com.alvalio.scanitallpro.filter.BitmapUtils;

public class ScanItAllApplication extends MultiDexApplication {
    private static Context appContext;
    private static ImageProcessor imageProcessor;
    private static int threadCount;
    /**
     * Upper limit applied to threadCount in onCreate.
     */
    private final int maxThreads = 20;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Created on first use with the application context; later calls return the same instance
     * until releaseImageProcessor.
     */
    public static ImageProcessor getImageProcessor() {
        if (imageProcessor == null) {
            imageProcessor = new ImageProcessor(getAppContext());
        }
        return imageProcessor;
    }

    /**
     * Recycles before dropping the reference, so the next getImageProcessor builds a fresh
     * instance.
     */
    public static void releaseImageProcessor() {
        if (imageProcessor != null) {
            imageProcessor.recycle();
            imageProcessor = null;
        }
    }

    public static int getThreadCount() {
        return threadCount;
    }

    public static BitmapUtils.Resolution getAutoQuality() {
        BitmapUtils.Resolution resolution = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        // The preference is stored as a string and parsed here; a non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        int quality = Integer.valueOf(sp.getString("pref_quality", "3"));
        DebugLog.log("Auto quality setting: " + quality);
        switch (quality) {
            case 1:
                resolution = BitmapUtils.Resolution._210;
                break;
            case 2:
                resolution = BitmapUtils.Resolution._250;
                break;
            case 3:
                resolution = BitmapUtils.Resolution._270;
                break;
            case 4:
                resolution = BitmapUtils.Resolution._310;
                break;
            // Any number outside 1 to 4 gets the same resolution as the default setting 3.
            default:
                resolution = BitmapUtils.Resolution._270;
                break;
        }
        return resolution;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        threadCount = CpuUtils.getCoreCount();
        // Four threads per core, capped at maxThreads: 4 cores give 16, while 8 cores give 32,
        // which is cut to 20.
        threadCount = threadCount * 4;
        if (threadCount > maxThreads) {
            threadCount = maxThreads;
        }
        DebugLog.log("Thread count = " + threadCount);
    }
}
