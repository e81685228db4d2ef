/*
 * Maps the stored "theme" setting to a style and applies it to an activity, resolves theme
 * attributes to drawables, and restarts the tuner and the current screen together when a setting
 * needs a fresh start.
 */
package com.daltavo.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.TypedValue;

/** Applies the theme chosen under the "theme" setting. */
public class ThemeManager {
    /**
     * The stored value is an index into this array: "0" is the dark style, "1" the light one.
     */
    private static final int[] THEMES = { R.style.TunerTheme_Dark, R.style.TunerTheme_Light };

    public static void setTheme(Activity activity) {
        // With nothing stored the default "0" picks the dark style.
        String theme = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("theme", "0");
        activity.setTheme(THEMES[Integer.parseInt(theme)]);
    }

    /** The drawable that the theme gives to attr. */
    public static int getDrawable(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so the result is the final resource id and not another
        // attribute.
        theme.resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    /**
     * Starts the tuner screen afresh (clearing the screens above it) and this screen again on top
     * of it, so both read the settings anew.
     */
    public static void recreate(Activity activity) {
        // CLEAR_TOP removes whatever sits above an existing tuner screen, so the tuner is rebuilt
        // under the new settings.
        Intent tuner = new Intent(activity, GuitarTunerDlg.getCurrentClass())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.finish();
        // startActivities stacks the intents in order: the tuner first, then a new copy of this
        // screen on top of it.
        activity.startActivities(new Intent[] { tuner, new Intent(activity, activity.getClass()) });
    }
}
