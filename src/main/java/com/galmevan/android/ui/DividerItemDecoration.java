/*
 * Reads the theme's list-divider drawable once when constructed, then on every draw pass of the
 * RecyclerView paints it as a horizontal strip under each currently attached child. The strip
 * spans the parent's width minus its left and right padding.
 */
package com.galmevan.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Draws the theme's list divider below each child of a RecyclerView. */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};
    private final Drawable mDivider;

    public DividerItemDecoration(final Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        // Index 0 is the only attribute in ATTRS. The drawable is read before recycle(), because
        // the TypedArray must not be used after it is recycled.
        mDivider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    @Override
    public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The strip starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height. For example, a child bottom of 200 with margin 8 and an intrinsic
            // height of 2 gives bounds from 208 to 210.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
