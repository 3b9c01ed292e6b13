/*
 * Small view helpers: formatting a millisecond timestamp with a pattern, showing a view's content
 * description in a toast placed just below it, and turning on icons in a support PopupMenu through
 * reflection.
 */
package com.alvalio.scanitallpro.control.logging;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ViewUtils {

    public static String formatDate(long date, String format) {
        Date d = new Date(date);
        // The pattern is applied in the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(d);
    }

    public static void showToastAboveView(Context context, View view) {
        int[] screenPos = new int[2];
        Rect displayFrame = new Rect();
        view.getLocationOnScreen(screenPos);
        view.getWindowVisibleDisplayFrame(displayFrame);

        int width = view.getWidth();
        int height = view.getHeight();

        // offsetX starts at the view's horizontal centre on screen.
        int offsetX = screenPos[0] + width / 2;
        // With END gravity the x offset is measured from the right edge
        // in left-to-right layouts
        if (ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_LTR) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // With a screen 1080 pixels wide and the view centred at 200, the toast is offset 880
            // from the right edge.
            offsetX = metrics.widthPixels - offsetX;
        }
        Toast toast = Toast.makeText(context, view.getContentDescription(), Toast.LENGTH_SHORT);
        // The toast's top edge sits at the view's bottom edge, measured in the visible frame.
        toast.setGravity(Gravity.TOP | Gravity.END, offsetX, screenPos[1] - displayFrame.top + height);
        toast.show();

    }

    public static void forceShowPopupIcons(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                // Finds the declared field named mPopup, reads the helper object it holds and
                // calls its public setForceShowIcon(true); when no field matches nothing happens,
                // and any failure along the way is caught and printed, leaving the menu as it was.
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceShowIcon = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceShowIcon.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
