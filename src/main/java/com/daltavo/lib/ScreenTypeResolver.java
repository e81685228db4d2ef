/*
 * Reports a display as square when its long side is less than 1.2 times its short side, whatever
 * the orientation.
 */
package com.daltavo.lib;

import android.content.Context;
import android.util.DisplayMetrics;

/** Tells a nearly square display from a normal one. */
public class ScreenTypeResolver {
    public enum ScreenType { NORMAL, SQUARE }

    public static ScreenType getScreenType(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Long side over short side, e.g. 1920 by 1080 gives 1.78, so NORMAL; 400 by 400 gives
        // 1.0, so SQUARE.
        float ratio = (float) Math.max(metrics.widthPixels, metrics.heightPixels)
                / Math.min(metrics.widthPixels, metrics.heightPixels);
        return ratio < 1.2f ? ScreenType.SQUARE : ScreenType.NORMAL;
    }
}
