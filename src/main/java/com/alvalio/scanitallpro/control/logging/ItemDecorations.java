/*
 * Three RecyclerView item decorations for list dividers and item spacing. DividerItemDecoration
 * and BottomSpacingDecoration draw the same drawable below each attached child during onDraw.
 * BottomSpacingDecoration and GridSpacingDecoration set each item's offsets in getItemOffsets from
 * a spacing value given to their constructors. Their position, bound and counter fields are only
 * scratch space, overwritten on each call and never read across calls.
 */
package com.alvalio.scanitallpro.control.logging;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alvalio.scanitallpro.R;

public class ItemDecorations {

    /**
     * RecyclerView dividers generator.
     */
    public static class DividerItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * Divider bounds, recomputed for every child on every onDraw call.
         */
        private int left;
        private int right;
        private int top;
        private int bottom;

        /**
         * Loaded once from R.drawable.divider_list; its intrinsic height sets the divider
         * thickness.
         */
        private Drawable divider;

        private int childCount;

        private View child;
        private int childIndex;

        public DividerItemDecoration(Context context) {
            divider = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.divider_list);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

            // The divider spans the parent's width inside its horizontal padding, e.g. width 1080
            // with 16 padding on each side gives 16 to 1064.
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();

            childCount = parent.getChildCount();
            // Only the currently attached children are visited, so dividers are drawn just for the
            // views laid out on screen.
            for (childIndex = 0; childIndex < childCount; childIndex++) {
                child = parent.getChildAt(childIndex);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider starts below the child's bottom margin, so it sits in the gap after
                // the item rather than over it.
                top = child.getBottom() + params.bottomMargin;
                bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * RecyclerView spacing and divider generator.
     */
    public static class BottomSpacingDecoration extends RecyclerView.ItemDecoration {

        private int left;
        private int right;
        private int top;
        private int bottom;

        private Drawable divider;
        private int spacing;

        private int childCount;
        private int childIndex;

        private View child;
        private int position;

        public BottomSpacingDecoration(Context context, int spacing) {
            divider = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.divider_list);
            this.spacing = spacing;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();

            // Draws exactly as DividerItemDecoration does; only the offsets below differ.
            childCount = parent.getChildCount();
            for (childIndex = 0; childIndex < childCount; childIndex++) {
                child = parent.getChildAt(childIndex);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                top = child.getBottom() + params.bottomMargin;
                bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Views with no adapter position, reported as NO_POSITION, keep outRect as it was
            // passed in.
            position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                outRect.top = 0;
                outRect.left = 0;
                outRect.right = 0;

                // Only the item at state.getItemCount() - 1 gets the extra space: 18 * spacing, so a spacing
                // of 4 gives 72.
                if (position == state.getItemCount() - 1) {
                    outRect.bottom = spacing * 18;
                } else {
                    outRect.bottom = 0;
                }
            }
        }
    }

    /**
     * RecyclerView grid spacing generator.
     */
    public static class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;
        private int spanCount;

        private int position;
        private int itemCount;
        private int lastRowStart;

        public GridSpacingDecoration(int spacing, int spanCount) {
            this.spacing = spacing;
            this.spanCount = spanCount;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Items without an adapter position keep outRect as passed in.
            position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                itemCount = state.getItemCount();
                // lastRowStart is the adapter position of the first item in the last row: with 3
                // columns, 7 items give 6 and 6 items give 3.
                if(itemCount % spanCount == 0) {
                    lastRowStart = (itemCount / spanCount - 1) * spanCount;
                } else {
                    lastRowStart = (itemCount / spanCount) * spanCount;
                }

                // The first row gets double top spacing, every other row single.
                if(position < spanCount) {
                    outRect.top = spacing * 2;
                } else {
                    outRect.top = spacing;
                }

                // Every item in the last row gets 18 * spacing below, the others single spacing.
                if(position >= lastRowStart && position < itemCount) {
                    outRect.bottom = spacing * 18;
                } else {
                    outRect.bottom = spacing;
                }

                // The first column gets double left spacing and the last column double right
                // spacing; with 3 columns and spacing 4, position 3 gets left 8 and right 4, and
                // position 4 gets 4 on both sides.
                if(position % spanCount == 0) {
                    outRect.left = spacing * 2;
                } else {
                    outRect.left = spacing;
                }

                if(position % spanCount == spanCount - 1) {
                    outRect.right = spacing * 2;
                } else {
                    outRect.right = spacing;
                }
            }
        }
    }
}
