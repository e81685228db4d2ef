/*
 * Stand-in: the support-v4 preference fragment is served by no registry. This is the framework
 * android.preference.PreferenceFragment under that name; addPreferencesFromResource and
 * findPreference are the framework's own.
 */
package android.support.v4.preference;

public class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
}
