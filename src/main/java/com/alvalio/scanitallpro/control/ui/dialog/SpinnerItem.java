package com.alvalio.scanitallpro.control.ui.dialog;

/**
 * One spinner entry; the constructor leaves titleRes at 0, so the title string is what gets shown.
 */
public class SpinnerItem {
    /**
     * The Title res.
     */
    public int titleRes = 0;
    /**
     * The Icon res.
     */
    public int iconRes = 0;
    /**
     * The Title.
     */
    public String title = "";

    /**
     * Instantiates a new Spinner item.
     *
     * @param title   the title
     * @param iconRes the icon res
     */
    public SpinnerItem(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }
}
