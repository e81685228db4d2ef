package com.daltavo.lib;

import android.graphics.Paint;
import android.graphics.Rect;

public class CanvasHelpers {
    /**
     * Starts at 20 and grows while the text fits both limits, then steps back one. Shrinking runs
     * while the text reaches either limit, and stops once both dimensions are under their limits.
     */
    public static int findPoliceSize(Paint paint, double maxWidth, double maxHeight, String biggestText){
        int size = 20;
        paint.setTextSize(size);
        Rect bounds = new Rect();
        paint.getTextBounds(biggestText, 0, biggestText.length(), bounds);

        if(bounds.width() < maxWidth && bounds.height() < maxHeight)
        {
            while (bounds.width() < maxWidth && bounds.height() < maxHeight)
            {
                size++;
                paint.setTextSize(size);
                paint.getTextBounds(biggestText, 0, biggestText.length(), bounds);
            }
            size--;
        }else
        {
            while (bounds.width() >= maxWidth || bounds.height() >= maxHeight)
            {
                size--;
                paint.setTextSize(size);
                paint.getTextBounds(biggestText, 0, biggestText.length(), bounds);
            }
        }
        return size;
    }
}
