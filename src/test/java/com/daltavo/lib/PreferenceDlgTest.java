/*
 * Runs the settings, developer settings, help and about screens under Robolectric and checks what
 * each preference does: theme changes and resets restart the tuner and the screen, links start the
 * right intents, the tap sequence unlocks the developer screen, and the developer entries hold
 * their defaults. Preferences are driven by calling their listeners directly.
 */
package com.daltavo.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Settings, developer settings, help and about screens. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceDlgTest {

    /**
     * The settings screens put their fragment in android.R.id.content, so it is looked up there.
     */
    static Preference find(Activity screen, String key) {
        return ((PreferenceFragment) screen.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference(key);
    }

    static boolean click(Activity screen, String key) {
        Preference preference = find(screen, key);
        // Calls the listener itself and returns its result; a preference with no listener would
        // throw here.
        return preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Checks that screen restarted the tuner behind it and itself, and starts it again. */
    static <T extends Activity> T restarted(T screen) {
        // The screen finishes itself before the restart.
        assertTrue(screen.isFinishing());
        // Robolectric hands the started intents back last first.
        Intent again = shadowOf(screen).getNextStartedActivity();
        // The screen's own intent comes first, being started last.
        assertEquals(screen.getClass().getName(), again.getComponent().getClassName());
        Intent tuner = shadowOf(screen).getNextStartedActivity();
        assertEquals(GuitarTunerDlg.class.getName(), tuner.getComponent().getClassName());
        assertTrue((tuner.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The new screen is built from the same intent, so it reads the settings afresh.
        return (T) Robolectric.buildActivity(screen.getClass(), again).setup().get();
    }

    @Test
    public void themeChangeRestartsBothScreensInTheNewTheme() {
        PreferenceDlg dlg = Robolectric.buildActivity(PreferenceDlg.class).setup().get();
        // With no stored theme the dark style applies.
        assertEquals(R.style.TunerTheme_Dark, (int) shadowOf(dlg).callGetThemeResId());
        ListPreference theme = (ListPreference) find(dlg, "theme");
        // What the list dialog does with a choice.
        if (theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "1")) {
            theme.setValue("1");
        }
        // Value "1" selects the light style in the restarted screen.
        assertEquals(R.style.TunerTheme_Light, (int) shadowOf(restarted(dlg)).callGetThemeResId());
    }

    /** 48000 Hz and above are not supported. */
    @Implements(AudioRecord.class)
    public static class ShadowLowRatesOnly {
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            // A minimum buffer size of 0 marks a rate as unusable here.
            return rate < 48000 ? 2048 : 0;
        }
    }

    @Test
    @Config(shadows = ShadowLowRatesOnly.class)
    public void onlySupportedRatesAreOffered() {
        PreferenceDlg dlg = Robolectric.buildActivity(PreferenceDlg.class).setup().get();
        ListPreference rates = (ListPreference) find(dlg, "freqEch");
        // Only the rates below 48000 are offered.
        assertEquals(Arrays.asList("8000", "11025", "16000", "22050", "44100"),
                Arrays.asList(rates.getEntryValues()));
        // Labels add "Hz" to the rate.
        assertEquals("44100Hz", rates.getEntries()[4]);
    }

    @Test
    public void aboutOpensTheAboutScreenWithTheVersion() {
        PreferenceDlg dlg = Robolectric.buildActivity(PreferenceDlg.class).setup().get();
        // True means the click was handled.
        assertTrue(click(dlg, "about"));
        Intent about = shadowOf(dlg).getNextStartedActivity();
        assertEquals(AboutDlg.class.getName(), about.getComponent().getClassName());
        AboutDlg aboutDlg = Robolectric.buildActivity(AboutDlg.class, about).setup().get();
        // The about screen's text includes the build's version name.
        assertTrue(((TextView) aboutDlg.findViewById(R.id.aboutText)).getText().toString()
                .contains(BuildConfig.VERSION_NAME));
    }

    @Test
    public void helpScreenShowsTheHelpText() {
        HelpDlg help = Robolectric.buildActivity(HelpDlg.class).setup().get();
        // The help layout's content view is a single TextView.
        assertEquals(help.getString(R.string.HelpDlg_Text),
                ((TextView) shadowOf(help).getContentView()).getText().toString());
    }

    @Test
    public void bugReportOffersAnEmailChooserOrSaysThereIsNoClient() {
        PreferenceDlg dlg = Robolectric.buildActivity(PreferenceDlg.class).setup().get();
        assertTrue(click(dlg, "bug"));
        Intent chooser = shadowOf(dlg).getNextStartedActivity();
        // The mail intent is wrapped in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        // No toast while a client can take the mail.
        assertNull(ShadowToast.getTextOfLatestToast());

        // With activities checked and no mail client, the chooser cannot start, so a toast says so
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(click(dlg, "bug"));
        assertEquals(dlg.getString(R.string.PreferenceDlg_NoEmailClient),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void evaluationOpensTheStorePageOfThisApp() {
        PreferenceDlg dlg = Robolectric.buildActivity(PreferenceDlg.class).setup().get();
        click(dlg, "evaluation");
        Intent store = shadowOf(dlg).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Points at this app's own store page.
        assertEquals("market://details?id=" + dlg.getPackageName(), store.getDataString());
    }

    @Test
    public void resetClearsTheSettings() {
        prefs().edit().putString("theme", "1").putInt("PRECISION", 3).commit();
        PreferenceDlg dlg = Robolectric.buildActivity(PreferenceDlg.class).setup().get();
        click(dlg, "resetPref");
        // The reset removes the stored precision.
        assertFalse(prefs().contains("PRECISION"));
        // The stored light theme is gone as well, so the restarted screen is dark.
        assertEquals(R.style.TunerTheme_Dark, (int) shadowOf(restarted(dlg)).callGetThemeResId());
    }

    @Test
    public void twelveTapsOnCentsThenAboutUnlockTheDeveloperSettings() {
        PreferenceDlg dlg = Robolectric.buildActivity(PreferenceDlg.class).setup().get();
        // The developer button is absent until unlocked.
        assertNull(find(dlg, "devModeButton"));
        for (int i = 0; i < 12; i++) {
            click(dlg, "displayCents");
        }
        // Twelve taps on the cents entry, then about, set devModeEnabled.
        click(dlg, "about");
        assertTrue(prefs().getBoolean("devModeEnabled", false));

        // The restarted screen shows the developer button.
        PreferenceDlg unlocked = restarted(dlg);
        click(unlocked, "devModeButton");
        Intent dev = shadowOf(unlocked).getNextStartedActivity();
        assertEquals(PreferenceDevDlg.class.getName(), dev.getComponent().getClassName());
        PreferenceDevDlg devDlg = Robolectric.buildActivity(PreferenceDevDlg.class, dev).setup().get();
        // The developer screen holds entries the normal one does not.
        assertNotNull(find(devDlg, "forceCrash"));
    }

    @Test
    public void developerSettingsStoreEachAnalyserParameterWithTheAnalysersDefault() {
        PreferenceDevDlg dlg = Robolectric.buildActivity(PreferenceDevDlg.class).setup().get();
        // Key and expected default in pairs.
        String[] keysAndDefaults = { "panier0", "1.5", "panier15", "0.05", "semimanuel", "4",
                "panierMip0", "1.5", "panierMip15", "0.05", "fantome0", "2.5", "fantome15", "2.5",
                "nbBilleMinFleche", "3", "silencemiglap0", "3", "silenceresolp0", "2",
                "silencesimipp0", "1", "silencemiglap15", "3", "silenceresolp15", "2",
                "silencesimipp15", "1", "billesMig", "16", "billesLa", "16", "billesRe", "14",
                "billesSol", "14", "billesSi", "12", "billesMip", "12", "minBilleToActivate", "3",
                "minBilleToDesactivate", "3", "nbMinBillePanier", "2", "nbMinBilleVoyant", "2",
                "clippingLevel", "0.55", "clippingLevelSiMip", "0.55", "limiteCentCustom", "2",
                "lonVecteurFreqCorrige", "6" };
        for (int i = 0; i < keysAndDefaults.length; i += 2) {
            EditTextPreference parameter = (EditTextPreference) find(dlg, keysAndDefaults[i]);
            // The key is the failure message, so a wrong default names its entry.
            assertEquals(keysAndDefaults[i], keysAndDefaults[i + 1], parameter.getText());
        }
        ((EditTextPreference) find(dlg, "billesLa")).setText("8");
        // Setting a text writes it to the default preferences.
        assertEquals("8", prefs().getString("billesLa", null));
    }

    @Test
    public void developerResetClearsTheSettings() {
        prefs().edit().putString("billesLa", "8").commit();
        PreferenceDevDlg dlg = Robolectric.buildActivity(PreferenceDevDlg.class).setup().get();
        click(dlg, "resetPref");
        // The developer reset removes the stored ball count and restarts like the normal one.
        assertFalse(prefs().contains("billesLa"));
        restarted(dlg);
    }

    @Test(expected = RuntimeException.class)
    public void forceCrashThrows() {
        PreferenceDevDlg dlg = Robolectric.buildActivity(PreferenceDevDlg.class).setup().get();
        // The click is expected to throw.
        click(dlg, "forceCrash");
    }
}
