/*
 * Layout that paints a bitmap centred in itself beneath its children, using the same centring
 * formula CropView uses to map corners onto the image.
 */
package com.alvalio.scanitallpro.control.ui.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DisplayCropView extends LinearLayout {

    private Bitmap background;

    public DisplayCropView(Context context) {
        super(context);
    }

    public DisplayCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisplayCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
    }
    public Bitmap getBackgroundBitmap(){
        return background;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (background != null) {
            // The offset is negative when the bitmap is larger than the view, so the overflow is
            // cut off about evenly on both sides.
            int widthDiffToCenter = (getWidth() - background.getWidth()) / 2;
            int heightDiffToCenter = (getHeight() - background.getHeight()) / 2;
            canvas.drawBitmap(background, widthDiffToCenter, heightDiffToCenter, new Paint());
        }
    }

    /**
     * Takes a Bitmap rather than a Drawable, so no background drawable is set; a null argument is
     * ignored and the previous bitmap stays.
     */
    public void setBackground(Bitmap background) {
        if (background != null) {
            this.background = background;
            // A layout with no background drawable would otherwise skip onDraw.
            setWillNotDraw(false);
            invalidate();
        }
    }
}
