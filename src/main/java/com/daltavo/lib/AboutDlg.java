/*
 * Shows the about layout with the build's version name filled into its text, in the user's chosen
 * theme.
 */
package com.daltavo.lib;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

/** About screen, with the version name. */
public class AboutDlg extends ActionBarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate, so the window and inflated views are
        // built with it.
        ThemeManager.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        ((TextView) findViewById(R.id.aboutText))
                .setText(getString(R.string.AboutDlg_Text, BuildConfig.VERSION_NAME));
    }
}
