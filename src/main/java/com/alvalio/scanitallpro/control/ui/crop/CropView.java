/*
 * Lets the user drag the four corners of a quadrilateral over a bitmap drawn centred in the view,
 * with a circular magnifier that shows the image around the corner being dragged. Corners are held
 * in view coordinates in the order top-left, top-right, bottom-right, bottom-left. setPoints or
 * initDefaultPoints fills them, and setPoints also keeps a copy that resetToOriginal restores.
 * onDraw computes the handle radius that onTouchEvent then uses for hit-testing. onTouchEvent
 * keeps a reference to the grabbed corner, so each move edits the list in place, clamped to the
 * rectangle from setBoundary or to the whole view.
 */
package com.alvalio.scanitallpro.control.ui.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alvalio.scanitallpro.R;

import java.util.ArrayList;

import org.opencv.core.Point;

public class CropView extends View {

    /**
     * Offscreen circle used as the magnifier; it is sized on the first draw and reused every
     * frame.
     */
    Bitmap loupeBitmap;
    Canvas loupeCanvas;
    Paint loupePaint;
    int loupeRadius;

    ArrayList<Point> extraPoints;
    float handleRadius;
    Paint handlePaint;
    Paint fillPaint;
    Paint strokePaint;
    /**
     * Snapshot filled in setPoints with separate Point objects, so dragging the live corners
     * leaves it unchanged.
     */
    ArrayList<Point> originalPoints;
    Bitmap displayBitmap;

    /**
     * Refers to one of the Point objects inside points, not a copy, so writing its x and y moves
     * that corner directly; it is null when nothing is being dragged.
     */
    Point selectedPoint;
    /**
     * Drag limits in view coordinates; null means the full view.
     */
    Boundary boundary;

    /**
     * Live corners in view coordinates, with indices 0 to 3 read by the corner getters; once
     * non-empty it must hold four entries or onDraw throws.
     */
    ArrayList<Point> points;

    public CropView(Context context) {
        super(context);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private double distance(Point p1, Point p2) {
        return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    /**
     * One shared paint whose alpha is overwritten on every call, so each caller must pass the
     * alpha it wants.
     */
    private Paint getHandlePaint(int alpha) {
        if (handlePaint == null) {
            handlePaint = new Paint();
            handlePaint.setColor(ContextCompat.getColor(getContext(), R.color.cropview));
            handlePaint.setStrokeWidth(3);
            handlePaint.setAntiAlias(true);
        }
        handlePaint.setAlpha(alpha);
        return handlePaint;
    }

    private void initLoupe(Canvas c) {
        // Radius is an eighth of the canvas width, e.g. 1080 px wide gives 135 and a 270 x 270
        // loupe bitmap.
        loupeRadius = c.getWidth() / 8;
        loupeBitmap = Bitmap.createBitmap(loupeRadius * 2, loupeRadius * 2, Bitmap.Config.ARGB_8888);
        loupeCanvas = new Canvas(loupeBitmap);
        loupePaint = new Paint();
        loupePaint.setAntiAlias(true);
        // Clear to transparent, then paint an opaque circle that serves as the mask.
        loupeCanvas.drawARGB(0, 0, 0, 0);
        loupePaint.setColor(0xff424242);
        loupeCanvas.drawCircle(loupeRadius, loupeRadius, loupeRadius, loupePaint);
        // Set the Transfer mode to be SRC_IN so the drawn bitmap is only shown where the mask was already drawn
        loupePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }


    /**
     * x and y are the canvas corner the loupe is anchored to, and onDraw passes 0, 0; nothing is
     * drawn unless a corner is being dragged and a bitmap is set.
     */
    private void drawLoupe(Canvas c, float x, float y) {
        if (selectedPoint != null && displayBitmap != null) {

            //Get coordinates
            int widthDiffToCenter = (getWidth() - displayBitmap.getWidth()) / 2;
            // Removing the centring offset maps the corner's view position to a pixel of
            // displayBitmap, assuming the bitmap is shown centred in a view of this size.
            int heightDiffToCenter = (getHeight() - displayBitmap.getHeight()) / 2;
            int pointX = (int) (selectedPoint.x - widthDiffToCenter);
            int pointY = (int) (selectedPoint.y - heightDiffToCenter);
            int startX = pointX - loupeRadius;
            int startY = pointY - loupeRadius;
            int endX = pointX + loupeRadius;
            int endY = pointY + loupeRadius;
            // Source square of side 2r centred on the corner, copied into a destination of the
            // same size, so the loupe shows the image unscaled.
            Rect src = new Rect(startX, startY, endX, endY);
            Rect dst = new Rect(0, 0, loupeRadius * 2, loupeRadius * 2);

            // When the square runs past the image edges, part of the loupe receives no new pixels
            // and would keep the previous frame's image, so it is cleared and the mask redrawn
            // first. The xfermode is dropped while drawing the mask because SRC_IN onto a cleared
            // canvas would draw nothing.
            if (startX < 0 || startY < 0 || endX >= displayBitmap.getWidth() || endY >= displayBitmap.getHeight()) {

                // clear canvas, then draw the circle as the mask before source-in applies again
                loupeCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                loupePaint.setXfermode(null);
                loupeCanvas.drawCircle(loupeRadius, loupeRadius, loupeRadius, loupePaint);
                loupePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            }
            //Draw loupeBitmap
            loupeCanvas.drawBitmap(displayBitmap, src, dst, loupePaint);

            // Loupe centre on screen, inset by a 4 px margin from the anchor.
            Point center = new Point(loupeRadius + x + 4, loupeRadius + y + 4);

            //Is the selected point under the loupe?
            if (isWithin(selectedPoint, center, loupeRadius * 3 / 2))
                // Draw it in the opposite top corner
            {
                // If the dragged corner lies within 1.5 r of the loupe centre, the loupe would
                // hide it, so it moves to the right-hand side. E.g. width 1080, r 135, anchor 0:
                // the bitmap goes at x = 1080 - 270 - 1 - 4 = 805 and the centre at 941.
                c.drawBitmap(loupeBitmap, c.getWidth() - x - loupeRadius * 2 - 1 - 4, y + 4, getFillPaint());
                // Keeps center in step with the moved bitmap so the outline and cross-hair follow
                // it.
                center.x = c.getWidth() - x - loupeRadius - 4;
            } else
                // Draw it in the top corner
            {
                c.drawBitmap(loupeBitmap, x + 4, y + 4, getFillPaint());
            }

            // Draw outline around the loupe
            drawHandle(c, center, loupeRadius, false);

            // Draw cross-hair
            double cs = loupeRadius / 3;
            // Arm length is r/3 with integer division, e.g. r 135 gives 45 px each way.
            c.drawLine((float) center.x, (float) (center.y - cs), (float) center.x, (float) (center.y + cs), getStrokePaint());
            c.drawLine((float) (center.x - cs), (float) center.y, (float) (center.x + cs), (float) center.y, getStrokePaint());
        }
    }

    private void drawHandleWithAlpha(Canvas c, Point p, float radius, int alpha) {
        c.drawCircle((float) p.x, (float) p.y, radius, getHandlePaint(alpha));
    }


    private void drawHandle(Canvas c, Point p, float radius, boolean fill) {
        c.drawCircle((float) p.x, (float) p.y, radius, fill ? getFillPaint() : getStrokePaint());
    }

    private void drawSegment(Canvas c, Point p1, Point p2) {
        c.drawLine((float) p1.x, (float) p1.y, (float) p2.x, (float) p2.y, getStrokePaint());
    }


    /**
     * Inclusive: a distance equal to radius counts as inside.
     */
    private boolean isWithin(Point p1, Point p2, float radius) {
        return distance(p1, p2) <= radius;
    }

    private Point getBotLeft() {
        return points.get(3);
    }

    private Point getBotRight() {
        return points.get(2);
    }

    /**
     * Read on every move; with no setBoundary call, the current view size is the limit.
     * Constructor order is top, bottom, left, right.
     */
    private Boundary getBoundary() {
        return boundary == null
                ? new Boundary(0, getHeight(), 0, getWidth())
                : boundary;
    }

    private Paint getFillPaint() {
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.cropview));
            fillPaint.setAntiAlias(true);
            fillPaint.setStrokeWidth(3);
        }
        return fillPaint;
    }

    private Paint getStrokePaint() {
        if (strokePaint == null) {
            strokePaint = new Paint();
            strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.cropview));
            strokePaint.setStrokeWidth(3);
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
        }
        return strokePaint;
    }

    private Point getTopLeft() {
        return points.get(0);
    }


    private Point getTopRight() {
        return points.get(1);
    }

    /**
     * Places the corners on the edges of displayBitmap, shifted into view coordinates by the same
     * centring offset that drawLoupe removes. The view must be laid out and a bitmap set first.
     * Unlike setPoints it leaves originalPoints alone, so resetToOriginal still returns to the
     * last points that were set.
     */
    public void initDefaultPoints() {
        if (displayBitmap != null) {
            //Get coordinates
            int widthDiffToCenter = (getWidth() - displayBitmap.getWidth()) / 2;
            int heightDiffToCenter = (getHeight() - displayBitmap.getHeight()) / 2;

            points = new ArrayList<>();
            points.add(new Point(0, 0)); //topLeft
            points.add(new Point(displayBitmap.getWidth(), 0)); //topRight
            points.add(new Point(displayBitmap.getWidth(), displayBitmap.getHeight())); //botRight
            points.add(new Point(0, displayBitmap.getHeight())); //botLeft

            for (Point point : points) {
                point.x = point.x + widthDiffToCenter;
                point.y = point.y + heightDiffToCenter;
            }
            invalidate();
        }
    }

    /**
     * Centres a logicalWidth by logicalHeight rectangle in the view and clips it to the view. E.g.
     * view 1080 x 1920 and logical 1000 x 1500 give top 210, bottom 1710, left 40, right 1040; a
     * logical height above the view height yields top 0 and bottom equal to the view height.
     */
    public void setBoundary(int logicalWidth, int logicalHeight) {
        int top, bottom, left, right;
        top = (getHeight() - logicalHeight) / 2;
        if (top < 0)
            top = 0;

        bottom = top + logicalHeight;
        if (bottom > getHeight())
            bottom = getHeight();

        left = (getWidth() - logicalWidth) / 2;
        if (left < 0)
            left = 0;

        right = left + logicalWidth;
        if (right > getWidth())
            right = getWidth();


        boundary = new Boundary(top, bottom, left, right);
    }

    public void updatePoints(ArrayList<Point> projectedPoints) {
        setPoints(projectedPoints);
        invalidate();
    }

    /**
     * Copies each saved point again so later drags do not alter originalPoints; does nothing
     * before setPoints has been called.
     */
    public void resetToOriginal() {
        if (originalPoints != null) {
            points = new ArrayList<>();
            for (Point point : originalPoints) {
                points.add(new Point(point.x, point.y));
            }
            invalidate();
        }
    }

    /**
     * Returns the live list, which later drags keep changing.
     */
    public ArrayList<Point> getPoints() {
        return points;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        // The loupe is sized from the first canvas only; later size changes do not resize it.
        if (loupeBitmap == null) {
            initLoupe(c);
        }

        if (extraPoints == null) {
            extraPoints = new ArrayList<>();
        }

        if (points != null && !points.isEmpty()) {
            // Radius grows with the square root of the canvas area: 1080 x 1920 gives 2073600 /
            // 1400 = 1481 after integer division, then about 38.5. onTouchEvent reuses this value,
            // so hit-testing uses a zero radius until a draw with points has happened.
            handleRadius = c.getWidth() * c.getHeight() / 1400;
            handleRadius = (float) Math.sqrt(handleRadius);

            drawSegment(c, getTopLeft(), getTopRight());
            drawSegment(c, getTopLeft(), getBotLeft());
            drawSegment(c, getTopRight(), getBotRight());
            drawSegment(c, getBotLeft(), getBotRight());

            Point topLeft = getTopLeft();
            Point topRight = getTopRight();
            Point botLeft = getBotLeft();
            Point botRight = getBotRight();

            // Translucent fill at alpha 70 of 255, under the opaque outlines drawn next.
            drawHandleWithAlpha(c, topLeft, handleRadius, 70);
            drawHandleWithAlpha(c, topRight, handleRadius, 70);
            drawHandleWithAlpha(c, botLeft, handleRadius, 70);
            drawHandleWithAlpha(c, botRight, handleRadius, 70);

            drawHandle(c, topLeft, handleRadius, false);
            drawHandle(c, topRight, handleRadius, false);
            drawHandle(c, botLeft, handleRadius, false);
            drawHandle(c, botRight, handleRadius, false);


            // Anchored at the top-left corner; drawLoupe returns at once unless a corner is
            // selected.
            drawLoupe(c, 0, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Touch coordinates are truncated to whole pixels.
        Point touchPoint = new Point((int) event.getX(), (int) event.getY());

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                if (points != null && !points.isEmpty()) {
                    // Corners are tested in a fixed order and the first within five handle radii
                    // is taken, so where corners overlap the earlier one in this order wins; a
                    // touch near none leaves selectedPoint null.
                    if (isWithin(touchPoint, getTopLeft(), handleRadius * 5)) {
                        selectedPoint = getTopLeft();
                    } else if (isWithin(touchPoint, getTopRight(), handleRadius * 5)) {
                        selectedPoint = getTopRight();
                    } else if (isWithin(touchPoint, getBotLeft(), handleRadius * 5)) {
                        selectedPoint = getBotLeft();
                    } else if (isWithin(touchPoint, getBotRight(), handleRadius * 5)) {
                        selectedPoint = getBotRight();
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (selectedPoint != null) {

                    // Inside the boundary the corner follows the finger; past a corner region it
                    // snaps to that boundary corner; past one side only the crossing axis is
                    // clamped. E.g. left 40, top 210, bottom 1710 and a touch at (10, 500) give
                    // (40, 500).
                    Boundary boundary = getBoundary();
                    if (boundary.contains(touchPoint)) {
                        selectedPoint.x = touchPoint.x;
                        selectedPoint.y = touchPoint.y;
                    } else if (touchPoint.x < boundary.left && touchPoint.y < boundary.top) {
                        selectedPoint.x = boundary.left;
                        selectedPoint.y = boundary.top;
                    } else if (touchPoint.x > boundary.right && touchPoint.y < boundary.top) {
                        selectedPoint.x = boundary.right;
                        selectedPoint.y = boundary.top;
                    } else if (touchPoint.x > boundary.right && touchPoint.y > boundary.bottom) {
                        selectedPoint.x = boundary.right;
                        selectedPoint.y = boundary.bottom;
                    } else if (touchPoint.x < boundary.left && touchPoint.y > boundary.bottom) {
                        selectedPoint.x = boundary.left;
                        selectedPoint.y = boundary.bottom;
                    } else if (touchPoint.x < boundary.left) {
                        selectedPoint.x = boundary.left;
                        selectedPoint.y = touchPoint.y;
                    } else if (touchPoint.y < boundary.top) {
                        selectedPoint.x = touchPoint.x;
                        selectedPoint.y = boundary.top;
                    } else if (touchPoint.x > boundary.right) {
                        selectedPoint.x = boundary.right;
                        selectedPoint.y = touchPoint.y;
                    } else if (touchPoint.y > boundary.bottom) {
                        selectedPoint.x = touchPoint.x;
                        selectedPoint.y = boundary.bottom;
                    }
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                // Clearing the selection hides the loupe on the redraw.
                selectedPoint = null;
                invalidate();
                break;
        }

        // Returning true keeps this view receiving the move and up events of the gesture.
        return true;
    }

    public void setDisplayBitmap(Bitmap displayBitmap) {
        this.displayBitmap = displayBitmap;
    }

    /**
     * Keeps the caller's list itself as the live corners, so drags change it, and saves a copy of
     * each point for resetToOriginal.
     */
    public void setPoints(ArrayList<Point> points) {
        this.points = points;
        originalPoints = new ArrayList<>();
        for (Point point : this.points) {
            originalPoints.add(new Point(point.x, point.y));
        }
    }

    // represents a Rect
    private class Boundary {
        public int left;
        public int right;

        public int top;
        public int bottom;

        Boundary(int top, int bottom, int left, int right) {
            this.top = top;
            this.bottom = bottom;
            this.left = left;
            this.right = right;
        }

        /**
         * Edges are inclusive, so a point on the boundary line counts as inside.
         */
        boolean contains(Point p) {
            return (p.y >= top && p.y <= bottom && p.x >= left && p.x <= right);
        }
    }
}
