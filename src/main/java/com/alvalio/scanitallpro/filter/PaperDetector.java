/*
 * Finds the four corners of a sheet of paper in an image and warps the image to a flat,
 * front-facing view. detectCorners shrinks the image to 600 rows, smooths it, and splits it into
 * hue, lightness, saturation and gray planes. It runs edge and contour detection on each plane to
 * collect four-vertex outlines, then picks the one with the most nearly square angles and the most
 * centred corners. The chosen corners are scaled back to the source size, or a centred default
 * rectangle is returned when no outline passes. correctPerspective turns four such corners into a
 * warped image, and scalePoints rescales points between two image sizes.
 */
package com.alvalio.scanitallpro.filter;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import com.alvalio.scanitallpro.control.logging.DebugLog;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

public class PaperDetector {
    private static Scalar BLUE = new Scalar(0, 0, 255);
    private static Scalar GREEN = new Scalar(0, 255, 0);
    private static Scalar RED = new Scalar(255, 0, 0);
    private static Scalar PINK = new Scalar(255,51,153);
    /**
     * 200 significant digits with half-up rounding, so that BigDecimal.divide can round quotients
     * such as 1/3 instead of throwing for a non-terminating expansion.
     */
    private static MathContext MATH_CONTEXT = new MathContext(200,RoundingMode.HALF_UP);
    /**
     * Row count that resizeKeepRatio scales every input to, whether the input is larger or
     * smaller.
     */
    private static int DEFAULT_HEIGHT = 600;

    /**
     * Plain absolute difference of the two segment angles in degrees. Both angles come from atan2,
     * so each lies between -180 and 180 and the raw difference lies between -360 and 360.
     */
    private static double angleDifference(Segment s1, Segment s2) {
        double del = s1.getAngle() - s2.getAngle();

        if (del > 360) {
            del = del - 360;
        }

        return Math.abs(del);
    }

    /**
     * Simplifies each contour with a tolerance of 2% of its closed perimeter and keeps the index
     * of the largest simplified area among shapes with at least four vertices. Returns -1 for an
     * empty list, or when every shape has fewer than four vertices or zero area, because the area
     * must beat a start value of 0.
     */
    private static int findLargestQuadIndex(List<MatOfPoint> contours) {
        int maxId = -1;
        double maxArea = 0;

        for (int idx = 0; idx < contours.size(); idx++) {
            MatOfPoint temp_contour = contours.get(idx);
            MatOfPoint2f c2f = new MatOfPoint2f(temp_contour.toArray());
            MatOfPoint2f approxCurve = new MatOfPoint2f();
            double peri = Imgproc.arcLength(c2f, true);

            Imgproc.approxPolyDP(c2f, approxCurve, 0.02 * peri, true);

            double area = Math.abs(Imgproc.contourArea(approxCurve));

            if (approxCurve.total() >= 4 && area > maxArea) {
                maxArea = area;
                maxId = idx;
            }
        }

        return maxId;
    }

    /**
     * Multiplies each x by the width ratio and each y by the height ratio. For example, mapping
     * from 600x800 to 1200x1600 turns (10,20) into (20,40). The double-arithmetic branch runs only
     * when the BigDecimal division throws.
     */
    public static ArrayList<Point> scalePoints(ArrayList<Point> src, Size map1size, Size map2size) {
        DebugLog.log("Map src size = " + map1size.width + " , " + map1size.height);
        DebugLog.log("Map des size = " + map2size.width + " , " + map2size.height);

        ArrayList<Point> map2PointList = new ArrayList<>();

        try {
            BigDecimal raito_width = new BigDecimal(map2size.width).divide(new BigDecimal(map1size.width),MATH_CONTEXT);
            BigDecimal raito_height = new BigDecimal(map2size.height).divide(new BigDecimal(map1size.height),MATH_CONTEXT);

            for (Point pt : src) {
                Point mapped = new Point();
                mapped.x = raito_width.multiply(new BigDecimal(pt.x)).doubleValue();
                mapped.y = raito_height.multiply(new BigDecimal(pt.y)).doubleValue();
                map2PointList.add(mapped);
            }
        } catch (ArithmeticException e) {
            e.printStackTrace();
            double raito_width = map2size.width / map1size.width;
            double raito_height = map2size.height / map1size.height;

            for (Point pt : src) {
                Point mapped = new Point();
                mapped.x = pt.x * raito_width;
                mapped.y = pt.y * raito_height;
                map2PointList.add(mapped);
            }
        }

        return map2PointList;
    }

    /**
     * Returns four points in source coordinates, in the vertex order of the selected outline. It
     * returns the default inset rectangle when no candidate survives either size limit.
     */
    public static ArrayList<Point> detectCorners(Mat src) {
        DebugLog.log("Scan paper size = " + src.cols() + " x " + src.rows());

        Mat resized = resizeKeepRatio(src);

        DebugLog.log("Scan paper resize = " + resized.cols() + " x " + resized.rows());

        Mat filtered = new Mat();

        // A 3x3 median blur removes speckle noise, and the 3x3 dilation then widens bright areas
        // so that small dark gaps do not break the paper's edge.
        Imgproc.medianBlur(resized, filtered, 3);

        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3));
        Imgproc.dilate(filtered, filtered, element);

        // Must run before the grayscale conversion below, because that conversion overwrites
        // filtered. A gray source is already the grayscale image.
        List<Mat> channels = splitChannels(filtered);

        if (filtered.channels() > 1) {
            Imgproc.cvtColor(filtered, filtered, Imgproc.COLOR_RGB2GRAY);
        }

        // The list now holds H, L, S and gray at indices 0 to 3, and the loop below relies on that
        // order.
        channels.add(filtered);

        //Collect contours
        ArrayList<MatOfPoint2f> allContours = new ArrayList<>();
        // The saturation plane (index 2) gets lower Canny thresholds, 50/150, than the other
        // planes, 75/200. Only outlines with exactly four vertices are kept, so there are at most
        // four candidates.
        for (int idx = 0; idx < 4; idx++) {
            if (idx == 2) {
                MatOfPoint2f approxCurve = findDocumentQuad(channels.get(idx), 50, 150);

                if (approxCurve != null) {
                    if (approxCurve.total() == 4) {
                        allContours.add(approxCurve);
                    }
                }
            } else {
                MatOfPoint2f approxCurve = findDocumentQuad(channels.get(idx), 75, 200);

                if (approxCurve != null) {
                    if (approxCurve.total() == 4) {
                        allContours.add(approxCurve);
                    }
                }
            }
        }

        // Each plane, including filtered, has already been normalized in place by
        // findDocumentQuad, and the candidates are separate Mats, so all four can be freed here.
        for (int k = 0; k < 4; k++) {
            channels.get(k).release();
        }

        //Scale
        Size scaleSize = resized.size();
        // Top and bottom sides must reach the given fraction of the resized width, and the left
        // and right sides the same fraction of the height. For a 450x600 image this is 150x200 at
        // one third and 112.5x150 at one quarter.
        Size scaleSize2 = new Size(scaleSize.width / 3.0, scaleSize.height / 3.0);
        Size scaleSize3 = new Size(scaleSize.width / 4.0, scaleSize.height / 4.0);

        MatOfPoint2f corners = findBestQuad(allContours, resized.size(), scaleSize2);

        // Nothing passed with the one-third minimum; retry with one quarter.
        if (corners == null) {
            corners = findBestQuad(allContours, resized.size(), scaleSize3);
        }

        // A null result becomes default corners computed directly in source size, so that case
        // needs no scaling.
        ArrayList<Point> srcConners = mapCornersToSize(src.size(), resized.size(), corners);
        resized.release();

        return srcConners;
    }

    /**
     * Reads the first four vertices; callers pass outlines with exactly four. For each image
     * corner it picks the closest vertex, so the result comes out top-left, top-right,
     * bottom-right, bottom-left. One vertex can be picked for two corners. The list ends up with
     * either 0 or 4 entries, so the default is used only for null input.
     */
    private static ArrayList<Point> nearestCornersOrDefault(MatOfPoint2f edged, Size resize) {
        ArrayList<Point> conners = new ArrayList<Point>();

        if (edged != null) {
            //Get points from rectangle
            ArrayList<Point> orgConners = new ArrayList<Point>();
            orgConners.add(new Point(edged.get(0,0)[0], edged.get(0,0)[1]));
            orgConners.add(new Point(edged.get(1, 0)[0], edged.get(1,0)[1]));
            orgConners.add(new Point(edged.get(2,0)[0], edged.get(2,0)[1]));
            orgConners.add(new Point(edged.get(3,0)[0], edged.get(3,0)[1]));

            //Select nearest point for original 4 corners
            conners.add(nearestPoint(orgConners, new Point(0, 0)));
            conners.add(nearestPoint(orgConners, new Point(resize.width, 0)));
            conners.add(nearestPoint(orgConners, new Point(resize.width, resize.height)));
            conners.add(nearestPoint(orgConners, new Point(0, resize.height)));
        }

        if (conners.size() != 4) {
            return defaultCorners(resize);
        } else {
            return conners;
        }
    }

    /**
     * Rectangle inset by a quarter of the size on every side, ordered top-left, top-right,
     * bottom-right, bottom-left. For example, 800x600 gives (200,150), (600,150), (600,450) and
     * (200,450).
     */
    private static ArrayList<Point> defaultCorners(Size size) {
        ArrayList<Point> conners = new ArrayList<Point>();
        conners.add(new Point(size.width / 4.0, size.height / 4.0));
        conners.add(new Point(size.width * 3.0 / 4.0, size.height / 4.0));
        conners.add(new Point(size.width * 3.0 / 4.0, size.height * 3.0 / 4.0));
        conners.add(new Point(size.width / 4.0, size.height * 3.0 / 4.0));

        return conners;
    }

    /**
     * Scales corners found in the resized image back to the source size. For a 3000x4000 source
     * resized to 450x600, both ratios are about 6.667, so (90,120) maps to (600,800).
     */
    private static ArrayList<Point> mapCornersToSize(Size src, Size resize, MatOfPoint2f corners) {
        ArrayList<Point> srcConners;

        if (corners == null) {
            System.out.println("Cannot find square, return default");
            srcConners = defaultCorners(src);
        } else {
            srcConners = new ArrayList<>();
            srcConners.add(new Point(corners.get(0,0)[0], corners.get(0,0)[1]));
            srcConners.add(new Point(corners.get(1,0)[0], corners.get(1,0)[1]));
            srcConners.add(new Point(corners.get(2,0)[0], corners.get(2,0)[1]));
            srcConners.add(new Point(corners.get(3,0)[0], corners.get(3,0)[1]));

            try {
                //Map to original size
                BigDecimal raito_width = new BigDecimal(src.width).divide(new BigDecimal(resize.width),MATH_CONTEXT);
                BigDecimal raito_height = new BigDecimal(src.height).divide(new BigDecimal(resize.height),MATH_CONTEXT);

                for (Point p : srcConners) {
                    p.x = raito_width.multiply(new BigDecimal(p.x)).doubleValue();
                    p.y = raito_height.multiply(new BigDecimal(p.y)).doubleValue();
                }
            } catch (ArithmeticException e) {
                e.printStackTrace();
                double raito_width = src.width / resize.width;
                double raito_height = src.height / resize.height;

                for (Point p : srcConners) {
                    p.x *= raito_width;
                    p.y *= raito_height;
                }
            }
        }

        return srcConners;
    }

    /**
     * Orders the given points by nearness to the corners of desSize, then measures the quad's
     * aspect ratio to set the output size. The longer dimension is taken from desSize and the
     * other is truncated to an int. For example, with sides 500 wide and 400 tall and a desSize
     * width of 1000, the ratio is 1.25 and the output is 1000x800.
     */
    public static Mat correctPerspective(Mat src, ArrayList<Point> srcConners, Size desSize) {
        //Select nearest point for original 4 corners
        ArrayList<Point> corners = new ArrayList<>();
        corners.add(nearestPoint(srcConners, new Point(0, 0)));
        corners.add(nearestPoint(srcConners, new Point(desSize.width, 0)));
        corners.add(nearestPoint(srcConners, new Point(desSize.width, desSize.height)));
        corners.add(nearestPoint(srcConners, new Point(0, desSize.height)));

        double width = desSize.width;
        double height = desSize.height;

        DebugLog.log("Transform to target size: [" + width + ", " + height + "]");

        //Show points
        Point tl = corners.get(0);
        Point tr = corners.get(1);
        Point br = corners.get(2);
        Point bl = corners.get(3);

        DebugLog.log("Top left = [" + tl.x + ", " + tl.y + "]");
        DebugLog.log("Top right = [" + tr.x + ", " + tr.y + "]");
        DebugLog.log("Bot right = [" + br.x + ", " + br.y + "]");
        DebugLog.log("Bot left = [" + bl.x + ", " + bl.y + "]");

        //Find ratio and transform to that size
        double widthTop = distance(tl, tr);
        double widthBottom = distance(bl, br);
        double heightRight = distance(tr, br);
        double heightLeft = distance(tl, bl);
        // Takes the larger of top/right and bottom/left, so the wider-looking pair of sides
        // decides the ratio.
        double raito = Math.max(widthTop / heightRight, widthBottom / heightLeft);

        DebugLog.log("Raito = " + raito);

        if (raito >= 1) {
            width = desSize.width;
            height = (int) (width / raito);
        } else {
            height = desSize.height;
            width = (int) (height * raito);
        }

        //Transform perspective for image
        List<Point> src_pnts = new ArrayList<>();
        src_pnts.add(tl);
        src_pnts.add(tr);
        src_pnts.add(br);
        src_pnts.add(bl);

        // getPerspectiveTransform pairs source and destination points by position, so both lists
        // must keep the same top-left, top-right, bottom-right, bottom-left order.
        Mat src_corner = Converters.vector_Point2f_to_Mat(src_pnts);

        //Destination
        Point a1 = new Point(0, 0);
        Point a2 = new Point(width, 0);
        Point a3 = new Point(width, height);
        Point a4 = new Point(0, height);

        List<Point> des_pnts = new ArrayList<>();
        des_pnts.add(a1);
        des_pnts.add(a2);
        des_pnts.add(a3);
        des_pnts.add(a4);

        Mat des_corner = Converters.vector_Point2f_to_Mat(des_pnts);
        Mat transformation = Imgproc.getPerspectiveTransform(src_corner, des_corner);

        Mat warpMat = new Mat();
        // Returns a new Mat of the computed size. Pixels outside the quad are filled with
        // warpPerspective's default border.
        Imgproc.warpPerspective(src, warpMat, transformation, new Size(width, height));

        DebugLog.log("Transform result: [" + warpMat.cols() + ", " + warpMat.rows() + "]");

        return warpMat;
    }

    /**
     * convexHull with a MatOfInt output yields indices into the contour. The loop copies the
     * indexed points, in hull order, into a new CV_32SC2 Mat.
     */
    private static MatOfPoint convexHullPoints(MatOfPoint contour)  {
        MatOfInt hull = new MatOfInt();
        Imgproc.convexHull(contour, hull,false);

        MatOfPoint hullContour = new MatOfPoint();
        hullContour.create((int)hull.size().height, 1, CvType.CV_32SC2);

        for (int j=0;j < hull.size().height; j++){
            int index = (int)hull.get(j,0)[0];
            double[] point = new double[] {
                    contour.get(index,0)[0], contour.get(index,0)[1]
            };
            hullContour.put(j, 0, point);
        }

        return hullContour;
    }

    /**
     * Normalizes src in place to 0..255, so the caller's plane is changed. It then finds Canny
     * edges with aperture 3 and the L2 gradient, and closes the edges with a 5x5 kernel so that
     * broken borders join. It takes the largest outer contour that simplifies to four or more
     * vertices, makes it convex, and re-simplifies it at 5% of the perimeter. The result can have
     * any vertex count, so the caller checks for four. Returns null when no contour qualifies.
     */
    private static MatOfPoint2f findDocumentQuad(Mat src,
                                                     int thresold, int canny_thresold) {
        //Normalize image in place
        Core.normalize(src, src, 0, 255, Core.NORM_MINMAX);

        //Canny for edges
        Mat edged = new Mat();
        Imgproc.Canny(src, edged, thresold, canny_thresold, 3, true);

        // The anchor is (1,1) rather than the kernel centre.
        Mat element1 = Imgproc.getStructuringElement(Imgproc.MORPH_RECT,
                new Size(5, 5), new Point(1, 1));

        Imgproc.morphologyEx(edged, edged, Imgproc.MORPH_CLOSE, element1);

        //Detect external contours
        List<MatOfPoint> orgContours = new ArrayList<MatOfPoint>();
        Imgproc.findContours(edged, orgContours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        edged.release();

        //Find largest quadrilateral
        int cont_id = findLargestQuadIndex(orgContours);
        if (cont_id >= 0) {
            MatOfPoint quad = orgContours.get(cont_id);
            MatOfPoint approxCurve = convexHullPoints(quad);
            MatOfPoint2f rect_contour = new MatOfPoint2f(approxCurve.toArray());

            double peri = Imgproc.arcLength(rect_contour, true);
            MatOfPoint2f approx = new MatOfPoint2f();

            Imgproc.approxPolyDP(rect_contour, approx, 0.05 * peri, true);
            return approx;
        }

        return null;
    }

    /**
     * Linear scan of all points. On a tie the earliest point wins because the comparison is
     * strict, and an empty list yields null.
     */
    private static Point nearestPoint(ArrayList<Point> edges, Point v) {
        double min_dist = Double.MAX_VALUE;
        Point nearest = null;

        for (Point edged : edges) {
            double dist = distance(edged, v);
            if (min_dist > dist) {
                min_dist = dist;
                nearest = edged;
            }
        }

        return nearest;
    }

    /**
     * Direction from (x1,y1) to (x2,y2) in degrees, between -180 and 180. For example, (0,0) to
     * (0,10) gives 90.
     */
    private static double angleDegrees(double x1, double y1, double x2, double y2) {
        return Math.atan2((y2 - y1), (x2 - x1)) * 180.0 / Math.PI;
    }

    private static double distance(Point p2, Point p1) {
        double dx = (p1.x - p2.x) * (p1.x - p2.x);
        double dy = (p1.y - p2.y) * (p1.y - p2.y);

        return Math.sqrt(dx + dy);
    }

    /**
     * Fixes the height at DEFAULT_HEIGHT and scales the width by cols/rows. For example, 3000x4000
     * becomes 450x600.
     */
    private static Mat resizeKeepRatio(Mat src) {
        Mat resize;

        try {
            BigDecimal raito_width = new BigDecimal(src.cols()).divide(new BigDecimal(src.rows()),MATH_CONTEXT);
            BigDecimal target_height = new BigDecimal(DEFAULT_HEIGHT);
            BigDecimal target_width = raito_width.multiply(target_height);

            resize = new Mat();

            Imgproc.resize(src, resize, new Size(target_width.doubleValue(), target_height.doubleValue()));
        } catch (ArithmeticException e) {
            e.printStackTrace();
            //Convert to small
            double raito = src.cols() / src.rows();

            resize = new Mat();

            Imgproc.resize(src, resize, new Size(DEFAULT_HEIGHT * raito, DEFAULT_HEIGHT));
        }

        return resize;
    }

    /**
     * Orders each candidate's corners and skips any quad whose sides are shorter than min_size. It
     * scores the quad by how far its four angle differences are from 90 and by how unequal its
     * corner distances from the centre are. A candidate replaces the current best only when it
     * lowers both scores at once. The first candidate that passes the size filter is always taken,
     * since both scores start at MAX_VALUE. Returns the candidate's original outline, or null.
     */
    private static MatOfPoint2f findBestQuad(ArrayList<MatOfPoint2f> allContours, Size original, Size min_size) {
        double min_rest = Double.MAX_VALUE;
        double min_len = Double.MAX_VALUE;

        MatOfPoint2f corners = null;

        Point center = new Point(original.width / 2.0, original.height / 2.0);

        for (int j = 0; j < allContours.size(); j++) {
            //Get points from rectangle
            ArrayList<Point> conners = nearestCornersOrDefault(allContours.get(j), original);

            Point tl = conners.get(0);
            Point tr = conners.get(1);
            Point br = conners.get(2);
            Point bl = conners.get(3);

            //Sides
            Segment a = new Segment(tl, tr);
            Segment b = new Segment(tr, br);
            Segment c = new Segment(br, bl);
            Segment d = new Segment(bl, tl);

            // Filter if size is to small
            if (a.getLength() < min_size.width) {
                continue;
            }
            if (c.getLength() < min_size.width) {
                continue;
            }

            if (b.getLength() < min_size.height) {
                continue;
            }
            if (d.getLength() < min_size.height) {
                continue;
            }

            //Angle
            double alpha = angleDifference(a, d);
            double beta = angleDifference(a, b);
            double ceta = angleDifference(b, c);
            double deta = angleDifference(c, d);

            double rest = Math.abs(alpha - 90) + Math.abs(beta - 90) + Math.abs(ceta - 90) + Math.abs(deta - 90);

            //Calculate distance to center
            double tcX = distance(center, tl);
            double trX = distance(center, tr);
            double brX = distance(center, br);
            double blX = distance(center, bl);

            // This is zero when all four corners are the same distance from the centre, as for a
            // rectangle centred in the image.
            double lenRest = Math.abs(tcX - trX) + Math.abs(trX - brX) + Math.abs(brX - blX) + Math.abs(tcX - blX);

            //Prefer the quad closest to right angles and most centered
            if (rest < min_rest && lenRest < min_len) {
                corners = allContours.get(j);
                min_rest = rest;
                min_len = lenRest;
            }
        }

        return corners;
    }

    /**
     * Converts the input to HLS and returns three new single-channel Mats, H, L and S in that
     * order, which the caller must release. Four-channel input loses its alpha first. Gray input
     * is expanded to three channels first, because the HLS conversion needs colour input.
     */
    private static List<Mat> splitChannels(Mat src) {
        Mat hls = new Mat();

        if (src.type() == CvType.CV_8UC4) {
            Mat temp = new Mat();
            Imgproc.cvtColor(src, temp, Imgproc.COLOR_RGBA2RGB);

            Imgproc.cvtColor(temp, hls, Imgproc.COLOR_BGR2HLS);
            temp.release();
        } else if (src.type() == CvType.CV_8UC1) {
            Mat temp = new Mat();
            Imgproc.cvtColor(src, temp, Imgproc.COLOR_GRAY2BGR);

            Imgproc.cvtColor(temp, hls, Imgproc.COLOR_BGR2HLS);
            temp.release();
        } else {
            Imgproc.cvtColor(src, hls, Imgproc.COLOR_BGR2HLS);
        }

        List<Mat> channel = new ArrayList<>();

        Mat h = new Mat();
        Mat l = new Mat();
        Mat s = new Mat();

        Core.extractChannel(hls, h, 0);
        Core.extractChannel(hls, l, 1);
        Core.extractChannel(hls, s, 2);
        hls.release();

        channel.add(h);
        channel.add(l);
        channel.add(s);

        return channel;
    }

    /**
     * A segment contains 2 points, its angle and its length
     *
     */
    private static class Segment {
        /**
         * Endpoints in image coordinates. The angle and length are computed once in the
         * constructor and are not updated if these points change.
         */
        Point start;
        Point end;
        double angle;
        double length;

        Segment(Point start, Point end) {
            this.start = start;
            this.end = end;

            this.angle = angleDegrees(start.x, start.y, end.x, end.y);
            this.length = distance(start, end);
        }

        double getAngle() {
            return angle;
        }

        public double getLength() {
            return length;
        }
    }
}
