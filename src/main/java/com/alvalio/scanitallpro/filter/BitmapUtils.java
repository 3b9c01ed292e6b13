/*
 * Helpers for page bitmaps: conversion between Android Bitmaps and OpenCV Mats, and scaling that
 * keeps the aspect ratio and fits a target box through computeScaledSize. Rotation and flips each
 * build an android.graphics.Matrix and apply it in one createBitmap call. Resolution lists fixed
 * target sizes whose width and height can serve as that box.
 */
package com.alvalio.scanitallpro.filter;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.alvalio.scanitallpro.control.logging.DebugLog;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class BitmapUtils {
    /**
     * Target sizes with ids 1 to 16 in declaration order.
     */
    public enum Resolution{
        /**
         * All rows are portrait, with width below height, except res16k and res32k, which are
         * landscape.
         */
        _72(360,640,1),
        _100(500,888,2),
        _120(992,1403,3),
        _130(1074, 1519,4),
        _180(1487,2103,5),
        _200(1654,2339,6),
        _210(1737,2455,7),
        _250(2068,2923,8),
        _270(2233,3157,9),
        _290(2398,3390,10),
        _300(2480,3508,11),
        _310(2563,3700,12),
        _600(4961,7016,13),
        res8k(9921,14031,14),
        res16k(15360,8640,15),
        res32k(30720,17280,16);

        private int id;
        private int width;
        private int height;
        private int pixelCount;
        Resolution(int width, int height,int id)
        {
            // Largest is 30720 × 17280 = 530,841,600, within int range.
            this.pixelCount = width*height;
            this.id = id;
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    // Keeps the source aspect ratio: fills the target width, then shrinks to the target height if needed.
    private static int[] computeScaledSize(int srcWidth, int srcHeight, int targetWidth, int targetHeight) {

        int[] dstSize = null;
        double fRatio;
        int dstWidth , dstHeight;
        DebugLog.log("Des width = " + targetWidth + " - height = " + targetHeight);

        fRatio = (double)srcWidth / (double) srcHeight;
        DebugLog.log("Raito = " + fRatio );
        dstWidth = targetWidth;
        // Truncation can lose a pixel: source 1000×2000 into 500×888 gives 500×1000, too tall, so
        // 444×888.
        dstHeight = (int) ((double) dstWidth / fRatio);
        // Only the height needs checking: the width set first equals the target, and after the
        // shrink the new width is below the target too, since the height overflowed.
        if (dstHeight > targetHeight) {
            dstHeight = targetHeight;
            dstWidth = (int) ((double) dstHeight * fRatio);
        }

        dstSize = new int[] {dstWidth,dstHeight};
        DebugLog.log("Result width = " + dstSize[0] + " - height = " + dstSize[1]);
        return dstSize;
    }

    public static Bitmap matToBitmap(Mat mat) {
        if(mat == null) return null;
        // Bitmap takes the Mat's cols × rows; null gives null.
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap, true);
        return bitmap;
    }
    public static Mat bitmapToMat(Bitmap bitmap) {
        if(bitmap == null) return null;
        Mat srcMat = new Mat();
        // The OpenCV result has four 8-bit channels; true un-premultiplies alpha.
        Utils.bitmapToMat(bitmap, srcMat, true);
        return srcMat;
    }

    /**
     * Aspect-fits into the box, scaling up or down; returns the same bitmap if null, already
     * exactly maxWidth×maxHeight, or a computed side is zero.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        Bitmap resizedBitmap = bitmap;
        if(bitmap != null){
            // Only an exact match skips the work, and the box can also enlarge: 500×250 into
            // 1000×888 has ratio 2, so width 1000 gives height 500 and the result is 1000×500.
            if(bitmap.getWidth() != maxWidth || bitmap.getHeight() != maxHeight){
                int[] dstSize = computeScaledSize(bitmap.getWidth(),bitmap.getHeight(), maxWidth, maxHeight);
                // A side can truncate to zero: 1×1000 into 500×888 first gives height 500000, then
                // height 888 and width (int) 0.888 = 0, so the original comes back.
                if(dstSize[0] > 0 && dstSize[1] > 0){
                    resizedBitmap = Bitmap.createScaledBitmap(bitmap, dstSize[0], dstSize[1], true);
                }
            }

        }
        return resizedBitmap;
    }

    // Rotation and flips return a new bitmap and leave the source as it is.

    // Clockwise by the given degrees.
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return transform(bitmap, matrix);
    }

    public static Bitmap flipHorizontal(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);
        return transform(bitmap, matrix);
    }

    public static Bitmap flipVertical(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);
        return transform(bitmap, matrix);
    }

    private static Bitmap transform(Bitmap bitmap, Matrix matrix) {
        // filter true smooths the result, which takes the size of the transformed bounds, so a
        // 90-degree turn of 300×200 gives 200×300. The bounds are moved back to the origin, which
        // is why the flips need no translation.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
