/*
 * Themes itself, then fills its content area with the fragment that newFragment returns;
 * subclasses override only that hook to show other settings.
 */
package com.daltavo.lib;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBarActivity;

/** Settings screen. */
public class PreferenceDlg extends ActionBarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeManager.setTheme(this);
        super.onCreate(savedInstanceState);
        // Replacing android.R.id.content puts the fragment where the layout would go, so no layout
        // file is needed.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, newFragment()).commit();
    }

    /** The settings that this screen shows. */
    PreferenceFragment newFragment() {
        return new BasePreferenceFragment();
    }
}
