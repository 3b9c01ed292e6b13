/*
 * Applies OpenCV image filters to a preview bitmap and returns the result as a bitmap. setPreview
 * converts the bitmap into sourceMat, which later calls read but do not change. processInParallel
 * cuts sourceMat into horizontal stripes, filters each stripe on its own thread through
 * applyEffect, or through applyEffectWithMask for COLOR2, and stacks the stripes back together.
 * updateBwPreview stores an inverted black-and-white pass in bwMask, and COLOR2 only blends if
 * that ran first. processImage can then run a second mode on the whole image before converting,
 * rotating and flipping.
 */
package com.alvalio.scanitallpro.filter;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.alvalio.scanitallpro.control.logging.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class OpenCvFilter implements EffectProvider {

    /**
     * Number of horizontal stripes, and so of worker threads, that processInParallel uses; the
     * last stripe also takes the leftover rows.
     */
    int threadCount = 2;
    /**
     * Percent passed to kernelSize for the adaptive threshold block, so the block depends only on
     * image size and never on the slider value.
     */
    final int fixedLevel = 90;
    /**
     * Neutral slider value: colour and sketch shifts use progress minus this, so 70 gives a factor
     * of 20 and 50 gives no hue or saturation change.
     */
    int baseLevel = 50;
    /**
     * Level that updateBwPreview falls back to when it is given a non-positive progress.
     */
    int lastLevel = baseLevel;

    /**
     * Both are read by every worker thread; bwMask is cut with the same row ranges and sourceMat's
     * column count, so it has to be at least as large as sourceMat.
     */
    Mat sourceMat, bwMask;
    /**
     * Decides blur kernel size
     *
     * @param size    Mat size
     * @param percent blur level percentage
     * @return recommended kernel size that is odd and bigger than 1
     */
    private int kernelSize(Size size, float percent) {

        // The longer side drives the size, so a portrait or landscape image of the same extent
        // gets the same kernel.
        float dim = (float) Math.max(size.width, size.height);
        DebugLog.log("Blur size: " + size.width + ", " + size.height + " - level = " + percent);
        float blurWeight = percent / 100;

        // For example a stripe 1000 by 500 at 90 percent gives 1000 * 0.9 * 0.4 = 360, which the
        // even check below turns into 361.
        int kernelSize = (int) (dim * blurWeight * .4f);

        // Results of 0 or 1 become 3, because adaptiveThreshold needs an odd block size greater
        // than 1.
        if (kernelSize <= 1) {
            kernelSize = 3;
        }

        if (kernelSize % 2 == 0) {
            kernelSize++;
        }

        DebugLog.log("Blur size: " + kernelSize);
        return kernelSize;
    }

    /**
     * Converts Mat to Bitmap
     *
     * @param img mat
     * @return bitmap from mat
     */
    private static Bitmap matToBitmap(Mat img) {
        if (img == null) return null;
        // The bitmap takes its width from cols and its height from rows; the final true argument
        // of matToBitmap marks alpha as premultiplied.
        Bitmap bmp = Bitmap.createBitmap(img.cols(), img.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(img, bmp, true);
        return bmp;
    }

    /**
     * Applies Filter
     *
     * @param mode   filter mode
     * @param img    source mat
     * @param params params
     * @return effected mat
     */
    private Mat applyEffect(FilterMode mode, Mat img, Bundle params) {

        // Modes without a case here, COLOR2 included, return the input stripe unchanged.
        switch (mode) {
            case BW:
                img = adaptiveBinarize(img, params);
                break;
            case COLOR:
                img = applyColor(img, params);
                break;
            case GRAY:
                img = toGray(img, params);
                break;
            case TEXT1:
                img = enhanceText1(img, params);
                break;
            case TEXT2:
                img = enhanceText2(img, params);
                break;
            case TEXT3:
                img = enhanceText3(img, params);
                break;
            case TEXT4:
                img = enhanceText4(img, params);
                break;
        }

        return img;
    }

    /**
     * Applies Filter
     *
     * @param mode   filter mode
     * @param img    source mat
     * @param params params
     * @return effected mat
     */
    private Mat applyEffectWithMask(FilterMode mode, Mat img, Mat bw, Bundle params) {
        switch (mode) {

            case COLOR2:
                img = blendWithMask(img, bw, params);
                break;
        }

        return img;
    }

    /**
     * Applies Gray Scale Filter
     *
     * @param img    source mat
     * @param params additional params
     * @return effected mat
     */
    private Mat toGray(Mat img, Bundle params) {
        // Runs the colour shift first, so the gray output follows the slider through hue and
        // saturation before collapsing to one channel.
        Mat gray = new Mat();
        img = colorTransform(img, params);
        Imgproc.cvtColor(img, gray, Imgproc.COLOR_BGR2GRAY);
        return gray;
    }

    /**
     * Blends 2 mat with mask
     *
     * @param img    source mat
     * @param mask   mask mat
     * @param params additional params
     * @return effected mat
     */
    private Mat blendWithMask(Mat img, Mat mask, Bundle params) {

        // Without a mask the stripe is returned unfiltered.
        if (mask == null)
            return img;
        Mat gray = sketchTransform(img, params);
        // Builds an all-white canvas: the add saturates every 8-bit value at 255. copyTo then
        // writes the sketch pixels only where the mask is nonzero, so everywhere else stays white.
        Mat white = new Mat(gray.size(), gray.type());
        Core.add(white, Scalar.all(255.0), white);
        gray.copyTo(white, mask);
        return white;
    }

    private static Mat bitmapToMat(Bitmap bitmap) {

        if (bitmap == null) return null;

        Mat mat = new Mat();
        // The bitmap becomes a four-channel 8-bit Mat, the CV_8UC4 case the colour transforms
        // check for.
        Utils.bitmapToMat(bitmap, mat, true);
        return mat;
    }

    private Mat processInParallel(final FilterMode mode, final Bundle params) {

        Mat result = null;
        // Without a preview the method returns null, and callers pass that on as a null bitmap.
        if (sourceMat != null) {

            List<Thread> threads;
            int cores = threadCount;
            DebugLog.log("Number of cores = " + cores);
            // Integer division: 1001 rows with 2 threads gives a stripe of 500, so thread 0
            // handles rows 0 to 500 and thread 1 handles rows 500 to 1001. Each stripe is filtered
            // alone, so the blur, the threshold and kernelSize see only that stripe's rows.
            final int stripe = sourceMat.rows() / cores;

            // Each thread writes only its own index, so the threads share no slot.
            final Mat[] results = new Mat[cores];
            threads = new ArrayList<>();

            for (int i = 0; i < cores; i++) {

                final int index = i;
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        //do the task in parts
                        int start = stripe * index;
                        int end;

                        if (index == threadCount - 1)
                            end = sourceMat.rows();
                        else
                            end = start + stripe;

                        // The mask stripe uses the same row range, so its pixels line up with the
                        // source stripe.
                        if (mode == FilterMode.COLOR2 && bwMask != null) {
                            results[index] = applyEffectWithMask(mode,
                                    sourceMat.submat(start, end, 0, sourceMat.cols()),
                                    bwMask.submat(start, end, 0, sourceMat.cols()),
                                    params);
                        } else {
                            // single task
                            results[index] = applyEffect(mode,
                                    sourceMat.submat(start, end, 0, sourceMat.cols()),
                                    params);
                        }
                    }
                });
                threads.add(t);
            }

            // All threads start before any join, so the stripes run concurrently, and the join
            // loop waits until each has finished.
            for (Thread t : threads) {
                t.start();
            }

            for (Thread t : threads) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    DebugLog.log("Thread " + t.getId() + " has been interrupted");
                    e.printStackTrace();
                }
            }

            DebugLog.log("Check bitmap valid " + results);
            // If any stripe is missing, the whole unfiltered source is returned rather than a
            // partial image.
            for (Mat b : results) {
                if (b == null) {
                    //interrupted
                    return sourceMat;
                }
            }

            //return result bitmap
            DebugLog.log("Concat bitmap");
            result = new Mat();
            // Stacks the stripes in index order, which is top to bottom. This needs equal column
            // counts and types, which holds because every stripe went through the same mode.
            Core.vconcat(Arrays.asList(results), result);
        }

        return result;
    }

    private Mat applyColor(Mat img, Bundle params) {
        return colorTransform(img, params);
    }

    private Mat colorTransform(Mat img, Bundle params) {

        // With no value in params the progress is 10, giving a factor of -40.
        int progress = getEffectValue(params);
        int factor = progress - this.baseLevel;
        // Works on a copy, so the stripe, which is a view into sourceMat, keeps its pixels.
        Mat source = img.clone();
        Mat destination = new Mat();

        if (source.type() == CvType.CV_8UC4)
            Imgproc.cvtColor(source, destination, Imgproc.COLOR_BGRA2BGR);

        // BGR to HSV
        Imgproc.cvtColor(source, destination, Imgproc.COLOR_BGR2HSV);
        List<Mat> list = new ArrayList<>();
        // Splits the result into hue, saturation and value planes, which are shifted separately
        // and merged again below.
        Core.split(destination, list);

        Mat hue = list.get(0);
        Mat sat = list.get(1);
        Mat val = list.get(2);

        // Adds offsets with 8-bit saturation; factor / 10 is integer division. A factor of 20 adds
        // 2 to hue, 40 to saturation and always 20 to value.
        hue.convertTo(hue, -1, 1.0, factor / 10);
        sat.convertTo(sat, -1, 1.0, factor * 2);
        val.convertTo(val, -1, 1.0, 20.0);

        Mat finalHsv = new Mat();
        Core.merge(list, finalHsv);

        // HSV back to BGR
        Mat finalColor = new Mat();
        Imgproc.cvtColor(finalHsv, finalColor, Imgproc.COLOR_HSV2BGR);

        return finalColor;
    }

    private Mat sketchTransform(Mat img, Bundle params) {

        int progress = getEffectValue(params);
        int factor = progress - this.baseLevel;
        Mat source = img.clone();
        Mat destination = new Mat();

        if (source.type() == CvType.CV_8UC4)
            Imgproc.cvtColor(source, destination, Imgproc.COLOR_BGRA2BGR);

        // BGR to HSV
        Imgproc.cvtColor(source, destination, Imgproc.COLOR_BGR2HSV);
        List<Mat> list = new ArrayList<>();
        Core.split(destination, list);

        Mat hue = list.get(0);
        Mat sat = list.get(1);
        Mat val = list.get(2);

        // Same pipeline as colorTransform but with a stronger hue step and a smaller brightening:
        // a factor of 20 adds 4 to hue, 40 to saturation and 10 to value.
        hue.convertTo(hue, -1, 1.0, factor / 5);
        sat.convertTo(sat, -1, 1.0, factor * 2);
        val.convertTo(val, -1, 1.0, 10.0);

        Mat finalHsv = new Mat();
        Core.merge(list, finalHsv);

        // HSV back to BGR
        Mat finalColor = new Mat();
        Imgproc.cvtColor(finalHsv, finalColor, Imgproc.COLOR_HSV2BGR);

        return finalColor;
    }

    private Mat adaptiveBinarize(Mat src, Bundle params) {

        Mat result = src;
        try {

            // opt becomes the threshold constant C. At progress 30 the difference is 20 and C = 10
            // - 5 = 5. At 70 the difference is -20 and C = 10 + 10 = 20. At the default of 10, C =
            // 0.
            int progress = getEffectValue(params);
            int opt = baseLevel - progress;
            if (opt >= 0) {
                opt = 10 - Math.abs(opt) / 4;
            } else {
                opt = 10 + Math.abs(opt) / 2;
            }

            boolean invert = false;
            // processImage never sets this flag, while updateBwPreview sets it to true to build
            // the mask.
            if (params != null)
                invert = params.getBoolean("ARG_BW_INV", false);

            // to gray
            Mat tempMat = new Mat();
            Imgproc.cvtColor(src, tempMat, Imgproc.COLOR_BGR2GRAY);

            Mat gaussianMat = new Mat();
            // A zero kernel size lets OpenCV derive the kernel from sigma 3.
            Imgproc.GaussianBlur(tempMat, gaussianMat, new Size(0, 0), 3);

            // Subtracts half of the blurred image from the gray image, with saturation, before
            // thresholding.
            Core.addWeighted(tempMat, 1.f, gaussianMat, -.5f, 0.0, tempMat);
            // Adaptive Threshold (mean method, binary or inverted binary)
            Imgproc.adaptiveThreshold(tempMat, tempMat, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, invert ? Imgproc.THRESH_BINARY_INV : Imgproc.THRESH_BINARY, kernelSize(src.size(), fixedLevel), opt);
            result = tempMat;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Erodes with a 1x2 and then a 2x1 rectangle, given as width by height, taking the local
     * minimum so dark strokes grow. TEXT2 to TEXT4 repeat this with kernels one pixel larger per
     * step.
     */
    private Mat enhanceText1(Mat src, Bundle params) {
        Mat result = new Mat();
        Imgproc.erode(src, result,
                Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1, 2)));
        Imgproc.erode(result, result,
                Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2, 1)));
        return result;
    }

    /**
     * Same two-pass erosion as enhanceText1, with 2x3 and 3x2 rectangles.
     */
    private Mat enhanceText2(Mat src, Bundle params) {
        Mat result = new Mat();
        Imgproc.erode(src, result,
                Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2, 3)));
        Imgproc.erode(result, result,
                Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 2)));
        return result;
    }

    /**
     * Same two-pass erosion with 3x4 and 4x3 rectangles.
     */
    private Mat enhanceText3(Mat src, Bundle params) {
        Mat result = new Mat();
        Imgproc.erode(src, result,
                Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 4)));
        Imgproc.erode(result, result,
                Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(4, 3)));
        return result;
    }

    /**
     * Largest step of the ladder, using 4x5 and 5x4 rectangles.
     */
    private Mat enhanceText4(Mat src, Bundle params) {
        Mat result = new Mat();
        Imgproc.erode(src, result,
                Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(4, 5)));
        Imgproc.erode(result, result,
                Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(5, 4)));
        return result;
    }

    // params
    public int getEffectValue(Bundle params) {
        // The default of 10 is used when params or the key is absent, for example by applyFilter
        // with null params.
        int progress = 10;
        if (params != null) {
            progress = params.getInt("ARG_EFFECT_VALUE", progress);
        }
        return progress;
    }

    @Override
    public Bitmap processImage(int rotation, boolean flipHorizontal, boolean flipVertical,
                               int effectValue, FilterMode mode, FilterMode secondMode) {

        Bundle params = new Bundle();
        // Only the effect value is set, so a BW pass here is never inverted.
        params.putInt("ARG_EFFECT_VALUE", effectValue);
        Mat result = processInParallel(mode, params);
        // The second mode runs once over the whole joined image, not in stripes, and through
        // applyEffect only, so COLOR2 here leaves the image unchanged.
        if (secondMode != null)
            result = applyEffect(secondMode, result, params);

        // Rotation and flips below act on the bitmap, after all filtering is done.
        Bitmap bitmap = matToBitmap(result);

        // Rotation, horizontal flip and vertical flip are applied in that order to the filtered bitmap.
        if (rotation != 0)
            bitmap = BitmapUtils.rotate(bitmap, rotation);

        if (flipHorizontal)
            bitmap = BitmapUtils.flipHorizontal(bitmap);

        if (flipVertical)
            bitmap = BitmapUtils.flipVertical(bitmap);

        return bitmap;
    }

    @Override
    public Bitmap applyFilter(FilterMode mode, Bundle params) {

        // Returns early, so processInParallel is never entered without a source.
        if (sourceMat == null) return null;

        Mat result;
        result = processInParallel(mode, params);
        return matToBitmap(result);
    }

    @Override
    public void release() {
        // Frees the native buffer of sourceMat; setPreview must run again before the next filter
        // call.
        if (sourceMat != null) sourceMat.release();
    }

    @Override
    public void setThreadCount(int count) {
        // This value becomes the number of stripes and threads processInParallel uses.
        threadCount = count;
    }

    @Override
    public void setPreview(Bitmap bitmap) {
        // A null bitmap keeps the previous source rather than clearing it.
        if (bitmap != null)
            sourceMat = bitmapToMat(bitmap);
    }

    public void updateBwPreview(int progress) {
        // Zero or a negative value reuses the last positive level, while a positive value replaces
        // it.
        if (progress <= 0)
            progress = lastLevel;
        else
            lastLevel = progress;
        Bundle params = new Bundle();
        params.putInt("ARG_EFFECT_VALUE", progress);
        // Inverted so the mask is nonzero where pixels fall below the local threshold;
        // blendWithMask keeps colour only there.
        params.putBoolean("ARG_BW_INV", true);
        // Must run after setPreview, which leaves the mask with the same rows and columns as
        // sourceMat.
        bwMask = processInParallel(FilterMode.BW, params);
        Size kernelSize = new Size(3, 3);
        Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, kernelSize);
    }
}
