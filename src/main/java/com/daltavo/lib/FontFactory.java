/*
 * Keeps one shared cache of typefaces loaded from the assets' fonts folder, so each font file is
 * read at most once.
 */
package com.daltavo.lib;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

/** Loads each font of assets/fonts once. setAssets must come before the first getFont. */
public class FontFactory {
    /**
     * The only instance; the assets given to it last are used by every later load.
     */
    private static final FontFactory sInstance = new FontFactory();
    private final HashMap<String, Typeface> mFonts = new HashMap<String, Typeface>();
    private AssetManager mAssets;

    public static FontFactory getInstance() {
        return sInstance;
    }

    public void setAssets(AssetManager assets) {
        mAssets = assets;
    }

    /**
     * Synchronized so two threads asking for a new name cannot both load and store it; name is a
     * file name inside fonts/.
     */
    public synchronized Typeface getFont(String name) {
        Typeface font = mFonts.get(name);
        if (font == null) {
            font = Typeface.createFromAsset(mAssets, "fonts/" + name);
            mFonts.put(name, font);
        }
        return font;
    }
}
