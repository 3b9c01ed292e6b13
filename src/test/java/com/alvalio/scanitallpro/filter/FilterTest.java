/*
 * Checks OpenCvFilter's modes and BitmapUtils' transforms on small drawn bitmaps, and
 * PaperDetector's corner search on a drawn quadrilateral. Each apply call sets a freshly drawn 80
 * by 60 page as the filter's preview and applies one mode with effect value 90, so no filtered
 * result carries over between calls. Results are judged by pixel counts, channel sums and
 * positions of marked pixels rather than by exact images.
 */
package com.alvalio.scanitallpro.filter;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;

import com.alvalio.scanitallpro.control.ui.main.ScanItAllApplication;
import com.alvalio.scanitallpro.filter.EffectProvider.FilterMode;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own filter.
     */
    private final OpenCvFilter filter = new OpenCvFilter();
    private final Paint paint = new Paint();

    @Before
    public void setUp() {
        // OpenCV's native code must load before any Mat is made, and initDebug reports whether it
        // did.
        assertTrue(OpenCVLoader.initDebug());
        filter.setThreadCount(ScanItAllApplication.getThreadCount());
    }

    /** A white page with a muted blue box and thin black strokes. */
    private Bitmap page() {
        Bitmap page = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        paint.setColor(Color.rgb(100, 120, 160));
        // The box spans x 50 to 70 and y 10 to 50, and the colour test samples its middle at (60,
        // 30).
        canvas.drawRect(50, 10, 70, 50, paint);
        paint.setColor(Color.BLACK);
        // Four black bars, each 35 wide and 2 high, at y 10, 20, 30 and 40, give 4 x 35 x 2 = 280
        // dark pixels before filtering.
        for (int y = 10; y < 50; y += 10) canvas.drawRect(5, y, 40, y + 2, paint);
        return page;
    }

    private int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private int darkPixels(Bitmap bitmap) {
        int count = 0;
        // A pixel counts as dark when its channel sum is under 150. The blue box sums 100 + 120 +
        // 160 = 380, so only the strokes count on the unfiltered page.
        for (int p : pixels(bitmap)) if (Color.red(p) + Color.green(p) + Color.blue(p) < 150) count++;
        return count;
    }

    private Bitmap apply(FilterMode mode) {
        filter.setPreview(page());
        Bundle params = new Bundle();
        params.putInt("ARG_EFFECT_VALUE", 90);
        return filter.applyFilter(mode, params);
    }

    @Test
    public void grayAndBlackWhiteModes() {
        // Gray output must have equal red, green and blue in every pixel.
        for (int p : pixels(apply(FilterMode.GRAY)))
            assertTrue(Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p));
        Bitmap bw = apply(FilterMode.BW);
        for (int p : pixels(bw)) assertTrue(p == Color.BLACK || p == Color.WHITE);
        // At least the 280 stroke pixels stay dark, but fewer than half of the 4800 pixels, so the
        // threshold does not flood the page.
        assertTrue(darkPixels(bw) >= 4 * 35 * 2);
        assertTrue(darkPixels(bw) < 80 * 60 / 2);
    }

    @Test
    public void textModesThickenDarkStrokesStepByStep() {
        // Starts from 280, the unfiltered count. Each mode must beat the previous mode's count,
        // not just the original, so TEXT1 to TEXT4 grow strictly.
        int dark = darkPixels(page());
        for (FilterMode mode : new FilterMode[]{FilterMode.TEXT1, FilterMode.TEXT2, FilterMode.TEXT3, FilterMode.TEXT4}) {
            int thicker = darkPixels(apply(mode));
            assertTrue(mode + ": " + thicker + " > " + dark, thicker > dark);
            dark = thicker;
        }
    }

    @Test
    public void colorModeSaturatesColours() {
        int before = page().getPixel(60, 30);
        int after = apply(FilterMode.COLOR).getPixel(60, 30);
        // Uses the spread between red and blue as a saturation measure: it is 160 - 100 = 60
        // before, and after COLOR it must exceed 80.
        int satBefore = Math.max(Color.red(before), Color.blue(before)) - Math.min(Color.red(before), Color.blue(before));
        int satAfter = Math.max(Color.red(after), Color.blue(after)) - Math.min(Color.red(after), Color.blue(after));
        assertTrue(satBefore + " < " + satAfter, satAfter > satBefore + 20);
    }

    @Test
    public void rotationIsClockwiseAndFlipsMirror() {
        Bitmap marked = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        marked.eraseColor(Color.WHITE);
        marked.setPixel(0, 0, Color.RED);
        // A 90 degree rotation turns the 40 by 20 image into 20 by 40, and clockwise means the
        // top-left pixel lands at the top-right, (19, 0).
        Bitmap rotated = BitmapUtils.rotate(marked, 90);
        assertEquals(Color.RED, rotated.getPixel(19, 0));
        assertEquals(Color.RED, BitmapUtils.flipHorizontal(marked).getPixel(39, 0));
        assertEquals(Color.RED, BitmapUtils.flipVertical(marked).getPixel(0, 19));
        // processImage rotates, then flips horizontally, then vertically
        filter.setPreview(marked);
        // The red pixel moves from (0,0) to (19,0) on rotation, back to (0,0) on the horizontal
        // flip of the 20-wide image, and to (0,39) on the vertical flip.
        Bitmap result = filter.processImage(90, true, true, 50, FilterMode.NONE, null);
        assertEquals(20, result.getWidth());
        assertEquals(Color.RED, result.getPixel(0, 39));
        assertEquals(Color.WHITE, result.getPixel(19, 0));
    }

    @Test
    public void detectsThePaperCorners() {
        // A light quadrilateral on a dark background, with corners listed clockwise from the
        // top-left.
        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(40, 40, 40));
        double[][] drawn = {{60, 50}, {250, 70}, {240, 350}, {50, 330}};
        Path paper = new Path();
        paper.moveTo(60, 50);
        for (int i = 1; i < 4; i++) paper.lineTo((float) drawn[i][0], (float) drawn[i][1]);
        paint.setColor(Color.rgb(230, 230, 220));
        canvas.drawPath(paper, paint);
        Mat color = BitmapUtils.bitmapToMat(photo), gray = new Mat();
        Imgproc.cvtColor(color, gray, Imgproc.COLOR_RGBA2GRAY);
        // Detection must work both on the 4-channel RGBA Mat and on its grayscale conversion.
        for (Mat source : new Mat[]{color, gray}) {
            ArrayList<Point> corners = PaperDetector.detectCorners(source);
            assertEquals(4, corners.size());
            for (double[] corner : drawn) {
                double nearest = Double.MAX_VALUE;
                // Every drawn corner needs some detected corner within 8 pixels. Matching by
                // nearest distance makes the order of the returned corners irrelevant.
                for (Point p : corners) nearest = Math.min(nearest, Math.hypot(p.x - corner[0], p.y - corner[1]));
                assertTrue(source.channels() + " channels: " + nearest + " from " + corner[0] + "," + corner[1], nearest < 8);
            }
        }
    }
}
