/*
 * Draws the latest signal level as a filled bar, in one fixed colour, growing from the left edge;
 * each new level asks for a redraw.
 */
package com.daltavo.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Shows the signal level (0..1) as a bar from the left edge. */
public class NoiseLevelWidget extends View {
    float mNoiseLevel = 0;
    Paint mPaint = new Paint();

    public NoiseLevelWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.parseColor("#BBD430"));
    }

    public void setNoiseLevel(float noiseLevel) {
        // invalidate schedules onDraw, which reads this value.
        mNoiseLevel = noiseLevel;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Levels above 1 are capped at the full width: on a 400 px view, 0.5 gives a 200 px bar
        // and 1.7 gives 400 px.
        canvas.drawRect(0, 0, Math.min(1.f, mNoiseLevel) * getWidth(), getHeight(), mPaint);
    }
}
