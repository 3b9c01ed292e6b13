/*
 * Receives taps on document rows, as view id and row position.
 */
package com.alvalio.scanitallpro.control.ui.copy_move;

public interface CopyMoveListener
{
    void onItemClick(int id, int index);
}
