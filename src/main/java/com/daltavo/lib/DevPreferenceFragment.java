/*
 * Shows the developer settings from preferencesdev. Clicking resetPref wipes every default shared
 * preference and recreates the activity through ThemeManager, and clicking forceCrash throws to
 * end the app.
 */
package com.daltavo.lib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.preference.PreferenceFragmentCompat;

public class DevPreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferencesdev);
        // The forceCrash and resetPref preferences get this listener here.
        Preference crashPref = findPreference("forceCrash");
        crashPref.setOnPreferenceClickListener(this);
        findPreference("resetPref").setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean retour = false;
        if (preference.getKey().equals("resetPref")){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            // commit writes synchronously, so the cleared values are stored before the activity is
            // recreated.
            editor.clear();
            editor.commit();
            ThemeManager.recreate(getActivity());
        }
        if (preference.getKey().equals("forceCrash")){
            throw new RuntimeException("Crashlytics Test Java Crash");
        }
        // Neither key changes retour, so every click is reported as unhandled.
        return retour;
    }
}
