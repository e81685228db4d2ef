/*
 * Draws a tuner display of eleven semicircular buckets, with red arrows at either edge and an
 * optional cents readout, or instead a large frequency caption. The caller pushes in each bucket's
 * height and opacity. onDraw calls buildShapes and renders the static grid into a cached bitmap
 * only when the view size changes. Every frame then draws that bitmap and paints the changing
 * parts over it with one shared Paint. setBucketValues reads entries 1 to 11, and entry 12 when
 * entry 0 truncates to zero; setButeState reads entries 1 to 11. A touch in frequency mode tells
 * the attached dialog to stop its tone.
 */
package com.daltavo.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class BilleWidget extends View {
    /**
     * drawCent uses one decimal when the middle bucket is exactly full, and whole cents otherwise.
     */
    DecimalFormat mOneDigitFormater = new DecimalFormat("0.0");
    DecimalFormat mNoDigitFormater = new DecimalFormat("0");
    private boolean mShowFrequency = false;
    private boolean mModeFantome = false;
    String mFrequency = "440 Hz";
    int mStartX = 0;
    int mStartY = 0;
    /**
     * -1 means the size is not yet computed; onDraw resets this to -1 on every resize.
     */
    int mFrequencyFontSize = -1;
    /**
     * Computed once, on the first drawCent call; onDraw never resets it.
     */
    int mCentFontSize = -1;
    /**
     * ARGB string that drawGrid parses for the grid's background rectangle.
     */
    String mBackgroundColor="#64FFFFFF";
    int mGridXStart = 4;
    int mGridYStart = 0;
    int mGridXSize = 0;
    int mGridXEnd = 0;
    int mGridYEnd = 0;
    int mGridYSize = 0;
    /**
     * Number of horizontal bands in the grid; drawGrid draws the 14 lines between them.
     */
    int mNumberLine = 15;

    /**
     * Fraction of the height kept above the grid; drawCent places its text in this margin.
     */
    float mTopOffsetRel = .10f;
    float mLineSpacing = 0;
    int mBigLineBorderHeight = 4;
    int mMiddleXStart = 0;
    int mMiddleXEnd = 0;
    int mMiddleXSize = 0;

    /**
     * The middle index is 5; both colour arrays and both value arrays need this many entries.
     */
    int mNumberBucket = 11;
    Paint mPaint = new Paint();
    /**
     * Top and bottom gradient colours for each bucket, mirrored around index 5, so buckets at
     * equal distance on either side get the same colours.
     */
    String [] mColorTop= {"#E61943","#F15A41","#EF7F53","#F8A51A","#FCCC62","#BBD430","#FCCC62","#F8A51A","#EF7F53","#F15A41","#E61943"};
    String [] mColorBottom= {"#BD151B","#C4481A","#D16F1A","#D89115","#F4C309","#26923C","#F4C309","#D89115","#D16F1A","#C4481A","#BD151B"};
    ArrayList<LinearGradient> mGradient = new ArrayList<LinearGradient>(mNumberBucket);
    /**
     * Bucket fill heights, 0 (empty) to 1 (full); exact equality with 1 is tested in drawBille and
     * drawCent.
     */
    float [] mBucketValue = new float[mNumberBucket];
    /**
     * Per-bucket weights from 0 to 1; drawBille uses them as thresholds and scales them to alpha
     * values.
     */
    float [] mButeValue = new float[mNumberBucket];
    int mCanvasWidth = 0;
    int mCanvasHeight = 0;
    int mBucketWidth = 0;
    int mPaddingSide = 5;
    /**
     * Arrow code from -4 to 4: the sign picks the side and the magnitude picks the arrow count and
     * length; 0 draws nothing.
     */
    int mLooseIndicator = 0;
    int mButeHeight = 0;
    int mButeTopY = 0;
    int mMiddleIdx = 0;
    int mMiddleButeWidth = 0;
    int mMiddleButePadding;
    Bitmap mBackground;
    /**
     * The middle bucket is 40% wider than the others, and buckets right of it shift by this
     * fraction of a slot.
     */
    float mMiddleBucketWidthSizeInc = 0.4f;
    boolean mShowCent = false;
    /**
     * Lies outside ±500, so drawCent shows nothing until setEcartCent stores a real value.
     */
    float mEcartCent = 1337.f;
    GuitarTunerDlg mDlg = null;
    int mCentStartX = 0;
    int mCentStartY = 0;

    public BilleWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // In the layout editor, font loading and preference reads are skipped; the cents readout
        // then stays hidden and ghost mode stays off.
        if(!isInEditMode())
        {
            mPaint.setTypeface(FontFactory.getInstance().getFont("RobotoCondensed-Regular.ttf"));
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            mShowCent = prefs.getBoolean("displayCents",false);
            mModeFantome = prefs.getBoolean("modefantome",true);
        }
    }

    /**
     * Appends the unit and switches typeface; it does not reset mFrequencyFontSize, so a size
     * already cached stays in use until the next resize.
     */
    void enableFrequency(String frequency)
    {
        mFrequency = frequency + " Hz";
        mShowFrequency = true;
        mPaint.setTypeface(FontFactory.getInstance().getFont("Roboto-Bold.ttf"));
    }

    void disableFrequency()
    {
        mShowFrequency = false;
        mPaint.setTypeface(FontFactory.getInstance().getFont("RobotoCondensed-Regular.ttf"));
    }

    /**
     * The dialog is only used by onTouchEvent while frequency mode is on.
     */
    void setContextDlg(GuitarTunerDlg dlg){this.mDlg = dlg;}

    /**
     * Drops the references to the dialog and the cached grid bitmap.
     */
    public void onDestroy(){
        mDlg = null;
        mBackground = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Each touch event in frequency mode stops the tone, including moves and releases, and the
        // superclass result is returned unchanged.
        boolean ret = super.onTouchEvent(ev);
        if(this.mShowFrequency && this.mDlg != null)
        {
            this.mDlg.stopToneFromView();
        }
        return ret;
    }

    public boolean isTuned(){
        // Tuned when the middle bucket's value is within .01 of full.
        return 1.f - mBucketValue[(mNumberBucket - 1) / 2] < .01;
    }

    /**
     * Copies entries 1 to 11 and skips entry 0; there is no invalidate here, so the change appears
     * at the next redraw.
     */
    void setButeState(float [] buteValueFull)
    {
        for(int i = 0; i < mNumberBucket; i++)
            mButeValue[i] = buteValueFull[i + 1];
    }

    public void setBucketValues(float [] bucketValueFull)
    {
        for(int i = 0; i  < mNumberBucket; i++)
        {
            mBucketValue[i] = bucketValueFull[i + 1];
        }
        // Entry 0 (left arrows) wins over entry 12 (right arrows), and the cast truncates toward
        // zero: {-2.7, …, 3} gives -2, and {0, …, 3} gives 3.
        if ((int)bucketValueFull[0] != 0)
        {
            mLooseIndicator =  (int)bucketValueFull[0];
        }
        else if ((int)bucketValueFull[mNumberBucket + 1] != 0)
        {
            mLooseIndicator =  (int)bucketValueFull[mNumberBucket + 1];
        }
        else
        {
            mLooseIndicator = 0;
        }
        // Schedules onDraw so the new heights and arrows appear.
        invalidate();
    }

    void setEcartCent(float ecartCent) { this.mEcartCent = ecartCent;}

    /**
     * Derives all layout values from the view size; it reads mCanvasWidth, so onDraw must store
     * the new width before calling it.
     */
    public void buildShapes(Canvas canvas)
    {
        this.mMiddleIdx = (int) Math.floor(this.mNumberBucket / 2.f);
        this.mGridYStart = (int)(this.mTopOffsetRel * getHeight());
        this.mGridXEnd = this.getWidth() - this.mGridXStart;
        this.mGridYEnd = this.getHeight();
        this.mGridXSize = this.mGridXEnd - this.mGridXStart;
        this.mGridYSize = this.mGridYEnd - this.mGridYStart;
        // A 300-pixel-high view gives mGridYStart 30 and spacing (300-30)/15 = 18.
        this.mLineSpacing = (float) (this.mGridYEnd - this.mGridYStart) / this.mNumberLine;
        // The width is divided into 11.4 slots, the middle one counting 1.4, minus padding on both
        // sides: 1000 px gives (int)(87.72-10) = 77.
        this.mBucketWidth = (int)(getWidth() / (this.mNumberBucket + this.mMiddleBucketWidthSizeInc) - this.mPaddingSide * 2);
        this.mMiddleButeWidth = (int)(mBucketWidth * (1.f +this.mMiddleBucketWidthSizeInc));
        this.mButeHeight = (int) (this.mLineSpacing / 2.f);
        // Centres a half-spacing bar on the first grid line: 30 + 18 - 9/2 = 44 with mButeHeight
        // 9.
        this.mButeTopY = (int) (this.mGridYStart + this.mLineSpacing - mButeHeight / 2);
        // The integer halves 77/2 = 38 and 5/2 = 2 give (int)(500-53.2-2)+2 = 446 for width 1000,
        // and mMiddleXEnd gives 555+4 = 559.
        this.mMiddleXStart = (int) ((this.mCanvasWidth / 2) - (this.mBucketWidth / 2)*(1.f + this.mMiddleBucketWidthSizeInc) - this.mPaddingSide / 2)+2;
        this.mMiddleXEnd = (int) ((this.mCanvasWidth / 2) + (this.mBucketWidth / 2) * (1.f + this.mMiddleBucketWidthSizeInc) + this.mPaddingSide / 2)+4;
        this.mMiddleXSize = this.mMiddleXEnd - this.mMiddleXStart;
        // For width 1000 this is (113-107)/2 = 3, which centres the 107-pixel middle arc in its
        // 113-pixel column.
        this.mMiddleButePadding = (this.mMiddleXSize - this.mMiddleButeWidth) / 2;
    }

    /**
     * A negative size draws right-pointing arrows from the left edge and a positive size draws
     * left-pointing arrows from the right; any value outside -4..4 draws nothing.
     */
    public void drawArrowDistance(int indicatorSize,Canvas canvas,float increment)
    {
        final int canvasWidthCorrected = (mGridXSize + 2* mPaddingSide);
        final int arrowRegion = (mGridXSize - this.mMiddleXSize)/2;
        // The integer division happens before the float conversion: (992-113)/2 = 439, and 439/6 =
        // 73, giving arrow lengths 146, 121 and 97 before the -10.
        final float smallestArrow =  arrowRegion/6;
        final int arrow1 =  (int) (smallestArrow) *2;
        final int arrow2 =  (int) (smallestArrow * 1.66);
        final int arrow3 =  (int) (smallestArrow * 1.33);
        switch (indicatorSize)
        {
            case 0 :
                break;
            case -1 :
                this.drawArrow(mPaddingSide, (int)(this.mGridYStart + increment * 8.f),(int)(smallestArrow), this.mPaint, canvas, increment,false);
                break;
            case -2 :
                for(int i = 3; i<6; i++)
                    this.drawArrow(mPaddingSide, (int)(this.mGridYStart + i * increment * 2.f), arrow3 - 10, this.mPaint, canvas, increment,false);
                break;
            case -3 :
                for(int i = 2; i<7; i++)
                    this.drawArrow(mPaddingSide, (int)(this.mGridYStart + i * increment * 2.f), arrow2 - 10, this.mPaint, canvas, increment,false);
                break;
            case -4 :
                for(int i = 1; i<8; i++)
                    this.drawArrow(mPaddingSide, (int)(this.mGridYStart + i * increment * 2.f), arrow1 - 10, this.mPaint, canvas, increment,false);
                break;
            case 1 :
                // Starts at the right edge, and reverse makes the arrow point left.
                this.drawArrow(canvasWidthCorrected - mPaddingSide, (int)(this.mGridYStart + increment * 8.f), (int)(smallestArrow), this.mPaint, canvas, increment,true);
                break;
            case 2 :
                for(int i = 3; i < 6; i++)
                    this.drawArrow(canvasWidthCorrected - mPaddingSide, (int)(this.mGridYStart + i * increment * 2.f), arrow3 - 10, this.mPaint, canvas, increment,true);
                break;
            case 3 :
                for(int i = 2; i<7; i++)
                    this.drawArrow(canvasWidthCorrected - mPaddingSide, (int)(this.mGridYStart + i * increment * 2.f), arrow2 - 10, this.mPaint, canvas, increment,true);
                break;
            case 4 :
                for(int i = 1; i < 8; i++)
                    this.drawArrow(canvasWidthCorrected - mPaddingSide, (int)(this.mGridYStart + i * increment * 2.f), arrow1 - 10, this.mPaint, canvas, increment,true);
                break;
        }
    }

    /**
     * Builds one closed outline: a body 0.66·width long and 0.8·spacing tall, then a head
     * 0.33·width long and 1.8·spacing tall, tipped at body+head from startPosX.
     */
    public void drawArrow(int startPosX,int startPosY,int widthSize,Paint paint,Canvas canvas, float increment,boolean reverse)
    {
    int direction = 1;
    if(reverse)
        direction = -1;
    int arrow_body_w = (int)(0.66*widthSize);
    int arrow_body_h = (int)(0.8*increment);
    int arrow_head_w = (int)(0.33*widthSize);
    int arrow_head_h = (int)(1.8*increment);
    Path arrow = new Path();
    arrow.setFillType(Path.FillType.EVEN_ODD);
    arrow.moveTo(startPosX,startPosY - arrow_body_h / 2);
    arrow.lineTo(startPosX + direction * arrow_body_w,startPosY - arrow_body_h/2);
    arrow.lineTo(startPosX + direction * arrow_body_w,startPosY - arrow_head_h/2);
    arrow.lineTo(startPosX + direction * (arrow_body_w+arrow_head_w),startPosY);
    arrow.lineTo(startPosX + direction * arrow_body_w,startPosY + arrow_head_h/2);
    arrow.lineTo(startPosX + direction * arrow_body_w,startPosY + arrow_body_h/2);
    arrow.lineTo(startPosX,startPosY + arrow_body_h/2);
    arrow.close();
    // Leaves the shared paint red; later drawing code sets its own colour first.
    paint.setColor(Color.RED);
    canvas.drawPath(arrow, paint);
    }

    /**
     * Called only when the size changes, and draws into the cached bitmap rather than the screen.
     */
    public void drawGrid(Canvas canvas)
    {
        mPaint.setColor(Color.parseColor(mBackgroundColor));
        canvas.drawRect(new RectF(mGridXStart,mGridYStart,mGridXEnd,mGridYEnd),mPaint);

        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(1);
        int y;
        for(int i = 1; i < mNumberLine; i++)
        {
            y = (int) (mGridYStart +  mLineSpacing * i);
            canvas.drawLine(0, y, mCanvasWidth, y, mPaint);
        }

        mPaint.setAlpha(255);
        mPaint.setShader(null);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(mBigLineBorderHeight);
        // A stroke is centred on its y, so shifting by half the stroke puts the thick line's top
        // edge at mGridYStart.
        int topBigLineY =  mGridYStart + this.mBigLineBorderHeight/2;
        canvas.drawLine(0,topBigLineY,this.getWidth(),topBigLineY,mPaint);
        // Two pixels is half the 4-pixel stroke, which keeps the bottom line inside the view.
        canvas.drawLine(0,this.getHeight()-2,this.getWidth(),this.getHeight()-2,mPaint);
        int middleButeStart = mMiddleXStart + mMiddleButePadding;
        // The bounds reach twice the grid bottom, so the upper half-ellipse (180° to 360°) spans
        // the full view height behind the middle bucket, using the same x range as its arc.
        RectF r2 = new RectF(middleButeStart,0,mMiddleButeWidth + middleButeStart,mGridYEnd * 2);
        mPaint.setShader(null);
        mPaint.setColor(Color.WHITE);
        canvas.drawArc(r2, 180, 180, true, mPaint);

    }

    public void drawCent(Canvas canvas){
        mPaint.setColor(Color.WHITE);
        // Sizes the font so the widest expected text fits in 40% of the width and 80% of the top
        // margin; the baseline sits at 80% of mGridYStart.
        if(this.mCentFontSize == -1) {
            double w = getWidth();
            double maxWidth = w * .4;
            double maxHeight = this.mGridYStart * .8;
            String biggestText = "-299.9 cents";
            this.mCentFontSize = CanvasHelpers.findPoliceSize(this.mPaint, maxWidth, maxHeight, biggestText);
            mPaint.setTextSize(this.mCentFontSize);
            Rect bounds = new Rect();
            mPaint.getTextBounds(biggestText, 0, biggestText.length(), bounds);
            this.mCentStartX = this.mGridXStart;
            this.mCentStartY = this.mGridYStart - (int)(this.mGridYStart * .2);
        }
        mPaint.setTextSize(this.mCentFontSize);
        // Out-of-range values, including the 1337 default, draw nothing, although the text size is
        // still set.
        if(!(mEcartCent <= 500 && mEcartCent >= -500))
            return;
        String ecart, centWord = "cents", ecartCent = "";
        // The plus sign covers zero and positive values; negative values get their minus sign from
        // the formatter.
        if(this.mEcartCent >= 0) ecartCent = "+";
        // An exactly full middle bucket gives one decimal and the singular form inside ±1.999: 1.5
        // shows "+1.5 cent", while 12.3 with a partial bucket shows "+12 cents".
        if(this.mBucketValue[mMiddleIdx] == 1) {
            ecart = mOneDigitFormater.format(mEcartCent);
            if(this.mEcartCent < 1.999f && this.mEcartCent > -1.999f) centWord = "cent";
            ecartCent += ecart + " " + centWord;
        }
        else
        {
            ecart = mNoDigitFormater.format(mEcartCent);
            ecartCent += ecart + " " + centWord;
        }
        canvas.drawText(ecartCent, this.mCentStartX, this.mCentStartY, mPaint);
    }


    public void drawFrequency(Canvas canvas)
    {
        mPaint.setColor(Color.WHITE);

        // The size and position are computed for the text current at that time; later strings
        // reuse them until a resize.
        if(this.mFrequencyFontSize == -1)
        {
            double w = getWidth();
            double h = getHeight();
            double maxWidth = w * .8;
            double maxHeight = h * .8;
            this.mFrequencyFontSize = CanvasHelpers.findPoliceSize(this.mPaint, maxWidth, maxHeight, this.mFrequency);
            mPaint.setTextSize(this.mFrequencyFontSize);
            Rect bounds = new Rect();
            mPaint.getTextBounds(this.mFrequency, 0, this.mFrequency.length(), bounds);
            // Centres the text inside an 80% box inset by 10%: w=1000 and text width 600 give 100
            // + 100 = 200.
            this.mStartX = (int)(w *.1 + (maxWidth - bounds.width()) / 2.f);
            // The baseline is centred vertically the same way: h=300 and text height 200 give 300
            // - 20 - 30 = 250.
            this.mStartY = (int)(h- ((maxHeight - bounds.height()) / 2.f) - h*.1);
        }
        mPaint.setTextSize(this.mFrequencyFontSize);
        canvas.drawText(this.mFrequency, this.mStartX, this.mStartY, mPaint);
    }


    public void drawBille(Canvas canvas)
    {
        canvas.drawBitmap(mBackground, 0,0,mPaint);
        this.drawArrowDistance(mLooseIndicator, canvas, mLineSpacing);
        mPaint.setShader(null);
        // In ghost mode, every bucket with some height and a weight above .01 is drawn
        // translucent, with alpha equal to weight·255.
        if(this.mModeFantome)
        {
            mPaint.setShader(null);
            for(int i = 0; i < mNumberBucket; i++) {
                if(mBucketValue[i] > 0 && mButeValue[i] > .01) {
                        this.drawArc(canvas, i, mBucketValue[i], (int)(mButeValue[i] * 255.f));
                }
            }
        }
        else
        {
            for(int i = 0; i < mNumberBucket; i++) {
                // In normal mode, an opaque arc is drawn only when the weight is exactly 1, or for
                // the middle bucket when its weight is above .05.
                if((mBucketValue[i] > 0 && mButeValue[i] == 1) || (i == this.mMiddleIdx && mButeValue[i] > .05)) {
                    this.drawArc(canvas, i, mBucketValue[i]
                            , 255);
                }
            }

            mPaint.setShader(null);
            for(int i = 0; i < mNumberBucket; i++)
            {
                // Side buckets that are exactly full and have a weight above .05 get a bar whose
                // alpha follows the weight.
                if(i !=  this.mMiddleIdx && mButeValue[i] > .05 && mBucketValue[i] == 1)
                    this.drawBute(canvas,i,(int)(mButeValue[i] * 255.d));
            }
        }
        // Clearing the shader keeps the gradients from this frame off drawCent's text and off the
        // next frame's arrows.
        mPaint.setColor(Color.BLACK);
        mPaint.setShader(null);
    }

    /**
     * Draws a horizontal bar for bucket i, using the same x placement as drawArc.
     */
    void drawBute(Canvas canvas,int i,int alpha)
    {
        // Moves alpha into the top byte of an ARGB int, where it is added to each parsed colour.
        final int shiftAlpha = alpha << 24;
        double ii = i;
        if(i > mMiddleIdx)
            ii+=mMiddleBucketWidthSizeInc;
        // The slot width is bucketWidth+10: width 1000 puts bucket 4 at 10+87·4 = 358, and bucket
        // 6 (ii 6.4) at 10+87·6.4 = 566, which clears the middle span of 449 to 556.
        int startPos = (int)(this.mPaddingSide * 2 +(this.mBucketWidth + this.mPaddingSide * 2) * ii);
        int curBucketWidth = this.mBucketWidth;
        if(i == this.mMiddleIdx)
        {
            startPos = this.mMiddleXStart + this.mMiddleButePadding;
            curBucketWidth = this.mMiddleButeWidth;
        }
        int []  colorsBute = new int[]{
                Color.parseColor("#999A9A") + shiftAlpha,
                Color.parseColor("#E9E8E7") + shiftAlpha,
                Color.parseColor("#E9E8E7") + shiftAlpha
        };
        float []positions= new float []{0,.6f,1};
        // The bar spans 13% to 17% of the view height.
        RectF r = new RectF(startPos, getHeight() *.13f
                , startPos + curBucketWidth, getHeight() *.17f);
        // The gradient covers half a bucket and is mirrored, so the shading repeats in reverse
        // across the second half.
        mPaint.setShader(new LinearGradient(startPos, 0, mBucketWidth / 2 + startPos, 0,
                colorsBute,positions,
                Shader.TileMode.MIRROR));
        canvas.drawRect(r, mPaint);
    }

     void drawArc(Canvas canvas, int i,double height,int alpha)
    {
        final int shiftAlpha = alpha << 24;
        // Side arcs rise only to the bottom of the bar row; the middle arc, with base 0, can reach
        // the top of the view.
        double actualHeight = mButeTopY+mButeHeight;
        double ii = i;
        if(i > mMiddleIdx)
            ii+=mMiddleBucketWidthSizeInc;
        int startPos = (int)(this.mPaddingSide * 2 +(this.mBucketWidth + this.mPaddingSide * 2) * ii);
        int curBucketWidth = this.mBucketWidth;
        if(i == this.mMiddleIdx)
        {
            actualHeight = 0;
            startPos = this.mMiddleXStart + this.mMiddleButePadding;
            curBucketWidth = this.mMiddleButeWidth;
        }
        // The top edge is (1-h)·(H-base)+base and the bottom is 2H, so only the upper half shows:
        // H=300, base=53 and h=0.5 give top (int)176.5 = 176.
        RectF r = new RectF(startPos, ((int) ((1.0 - height) * (getHeight() - actualHeight) + actualHeight))
                , startPos + curBucketWidth, getHeight() *2 );
        // A vertical gradient from the bucket's top colour to its bottom colour over the arc's
        // possible range, mirrored beyond it.
        mPaint.setShader(new LinearGradient(0, 0, 0, ((int)(getHeight() - actualHeight)),
                Color.parseColor(mColorTop[i]) + shiftAlpha, Color.parseColor(mColorBottom[i]) + shiftAlpha, Shader.TileMode.MIRROR));
        canvas.drawArc(r, 180, 180, true, mPaint);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(getWidth() != mCanvasWidth || getHeight() != mCanvasHeight)//On force une reconstruction
        {
            this.mFrequencyFontSize = -1;
            mCanvasWidth = getWidth();
            mCanvasHeight = getHeight();
            this.buildShapes(canvas);
            Canvas c = new Canvas();
            this.mBackground = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            c.setBitmap(mBackground);
            this.drawGrid(c);
        }
        // Frequency mode replaces the bucket display entirely, while the cents text can be drawn
        // over either mode.
        if(mShowFrequency)
            drawFrequency(canvas);
        else
            drawBille(canvas);
        if(this.mShowCent)
            this.drawCent(canvas);
    }
}
