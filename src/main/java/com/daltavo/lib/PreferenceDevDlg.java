/*
 * Reuses the settings screen, swapping in the developer fragment through the newFragment hook.
 */
package com.daltavo.lib;

import android.preference.PreferenceFragment;

/** Developer settings screen. */
public class PreferenceDevDlg extends PreferenceDlg {
    @Override
    PreferenceFragment newFragment() {
        return new DevPreferenceFragment();
    }
}
