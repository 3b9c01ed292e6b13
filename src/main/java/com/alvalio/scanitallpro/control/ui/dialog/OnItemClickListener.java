package com.alvalio.scanitallpro.control.ui.dialog;

import android.view.View;

/**
 * Callback for a click on a list item, given the clicked view and its position.
 */
public interface OnItemClickListener {
    /**
     * On item clicked at position.
     *
     * @param view     the view
     * @param position the position
     */
    void onItemClick(View view, int position);
}
