/*
 * Measures its single child in a square by passing the smaller incoming measure spec as both width
 * and height.
 */
package com.daltavo.lib;

import android.content.Context;
import android.widget.FrameLayout;

/** Holds one child in a square, the smaller of the two sides given to it. */
public class SquareButton extends FrameLayout {
    public SquareButton(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The whole spec of the smaller side is reused, mode included: width AT_MOST 200 and
        // height EXACTLY 100 both become EXACTLY 100.
        int side = MeasureSpec.getSize(widthMeasureSpec) < MeasureSpec.getSize(heightMeasureSpec)
                ? widthMeasureSpec : heightMeasureSpec;
        super.onMeasure(side, side);
    }
}
