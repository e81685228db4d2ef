/*
 * Draws the button's label itself with its own Paint, scaled so the first character fits 47% of
 * the view's width and height and centered in the view. The size and position are computed lazily
 * and cached, and onMeasure keeps the view square. A label ending in # or b is sized with
 * Roboto-Bold but drawn in RobotoMusic.
 */
package com.daltavo.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.widget.Button;

public class ChordButton extends Button {
    int mStartX = 0;
    int mStartY = 0;
    int mStartX2 = 0;
    int mStartY2 = 0;
    int mEndX = 0;
    int mWidth = 0;
    int mHeight = 0;
    int mFontSize = 12;
    int mSecondaryFontSize = 12;
    String mText;
    int mCurrentColor = Color.WHITE;
    boolean mUpper = false;
    Paint mPaint = new Paint();
    Typeface mFont;

    public ChordButton(Context context)
    {
        super(context);
        mPaint.setTypeface(FontFactory.getInstance().getFont("Roboto-Bold.ttf"));
    }

    /**
     * Only mPaint gets this color, and onDraw paints with mPaint, so the inherited Button text
     * color stays unchanged.
     */
    public void setTextColor(int color){
        mCurrentColor = color;
        mPaint.setColor(mCurrentColor);
    }

    public void setShadowLayer (float radius, float dx, float dy, int color){
        mPaint.setShadowLayer(radius,dx,dy,color);
    }


    @Override
    public void onDraw(Canvas canvas)
    {
        // The label and its position are recomputed only when the size differs from the cached
        // one. Both cached sizes start at 0, so the first draw of a laid-out view fills them.
        // super.onDraw is not called, so only mText is painted.
        if (this.getWidth()!=mWidth || this.getHeight()!=mHeight){
            calculateParameters(canvas);
        }

        canvas.drawText(mText, mStartX, mStartY, mPaint);
    }

    void calculateParameters(Canvas canvas){
        // Définit la taille et la position des textes
        mWidth = this.getWidth();
        mHeight = this.getHeight();
        float targetSize = 0.47f;
        double targetWidth = mWidth*targetSize;
        double targetHeight = mHeight*targetSize;

        mText = String.valueOf(this.getText());
        if (mText.endsWith("#") || mText.endsWith("b")){
            mPaint.setTypeface(FontFactory.getInstance().getFont("Roboto-Bold.ttf"));
            mFontSize = CanvasHelpers.findPoliceSize(mPaint,targetWidth,targetHeight,mText.substring(0,1));
            mPaint.setTypeface(FontFactory.getInstance().getFont("RobotoMusic.ttf"));
        }
        else{
            mPaint.setTypeface(FontFactory.getInstance().getFont("Roboto-Bold.ttf"));
            mFontSize = CanvasHelpers.findPoliceSize(mPaint,targetWidth,targetHeight,mText.substring(0,1));
        }

        mPaint.setTextSize(mFontSize);
        Rect bounds = new Rect();
        mPaint.getTextBounds(mText, 0, mText.length(), bounds);

        // The text is centered in the middle 47% of the width. With width 100 and text width 30,
        // (47-30)/2 = 8.5 plus the 26.5 margin gives x = 35.
        mStartX = (int)((targetWidth-bounds.width())/2.0+(1-targetSize)/2.0f*mWidth);
        // This is the baseline y. With height 100 and text height 20, 100 - 13.5 - 26.5 = 60, so
        // the text spans 40 to 60 around the center.
        mStartY = (int)(mHeight-(targetHeight-bounds.height())/2.0-(1-targetSize)/2.0f*mHeight);
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec of the smaller size is passed for both dimensions, so the button comes out
        // square.
        int w = widthMeasureSpec;
        int h = heightMeasureSpec;
        if (MeasureSpec.getSize(w) > MeasureSpec.getSize(h))
            w = h;
        else
            h = w;
        super.onMeasure(w, h);
    }

}
