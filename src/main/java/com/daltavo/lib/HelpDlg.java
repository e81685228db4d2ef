/*
 * Applies the chosen theme, then shows the help layout.
 */
package com.daltavo.lib;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/** Help screen. */
public class HelpDlg extends ActionBarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate builds the window.
        ThemeManager.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}
