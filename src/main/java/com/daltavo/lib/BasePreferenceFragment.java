/*
 * Builds the settings screen from a resource and routes its clicks and changes through this one
 * listener object. A theme change and a preference reset both rebuild the activity through the
 * theme manager. Twelve clicks on the cents entry followed by a click on the about entry store a
 * developer-mode flag; above the checked platform level, the developer options button is removed
 * unless that flag is set. The sample-rate list is rebuilt at creation from the rates the device
 * reports as recordable.
 */
package com.daltavo.lib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.preference.PreferenceFragmentCompat;
import android.widget.Toast;

import java.util.Vector;

public class BasePreferenceFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	/**
	 * Counts cents-entry clicks for this fragment instance only; it starts again at zero whenever
	 * the fragment is recreated.
	 */
	private int devModeClicks = 0;
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		//Theme
		final ListPreference themePref = (ListPreference) findPreference("theme");
		themePref.setOnPreferenceChangeListener(this);
		//First developer option (about)
		final Preference aboutPref = findPreference("about");
		aboutPref.setOnPreferenceClickListener(this);
		/* DEV MODE*/
		final Preference centPref = findPreference("displayCents");
		centPref.setOnPreferenceClickListener(this);
		//Developer option if developer mode is enabled
		final Preference devModePref = findPreference("devModeButton");
		// At or below this platform level the button is neither removed nor given a listener.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
					getActivity());
			boolean devMode = prefs.getBoolean("devModeEnabled", false);
			
			if (devMode) {
				devModePref.setOnPreferenceClickListener(this);
			} else {
				//Remove developer option button if developer mode is not enabled
				final PreferenceCategory appOptionCategory = 
						(PreferenceCategory) findPreference("app_option");
				appOptionCategory.removePreference(devModePref);
			}
		}
		//Thank you such as evaluation comment
		final  Preference evalPref = findPreference("evaluation");
		evalPref.setOnPreferenceClickListener(this);
		//Bug tracking
		final Preference bugPref = findPreference("bug");
		bugPref.setOnPreferenceClickListener(this);
		//Reset Pref
		final Preference resetPref = findPreference("resetPref");
		resetPref.setOnPreferenceClickListener(this);

		//Update value of supported rate and rate array
		final Vector<Integer> vSupportedRate = new Vector<Integer>();
		final ListPreference freqEch = 
				(ListPreference) findPreference("freqEch");

		// Each candidate rate is probed, and only those the recorder accepts are offered.
		for (int rate : new int[] {8000, 11025, 16000, 22050, 44100, 48000}) {
			if (AudioHelpers.isSupported(rate)) {
				vSupportedRate.add(rate);
			}
		}
		//Updated freqeuency array

		final CharSequence[] rateValue = new CharSequence[vSupportedRate.size()];
		final CharSequence[] rateString = new CharSequence[vSupportedRate.size()];
		// Values are bare numbers such as "44100" and labels add the unit, "44100Hz"; with no
		// supported rate both arrays are empty.
		for (int i = 0; i < vSupportedRate.size(); i++) {
			final String tmp = String.valueOf(vSupportedRate.get(i));
			rateValue[i] = tmp;
			rateString[i]= tmp+"Hz";
		}
		freqEch.setEntries(rateString);
		freqEch.setEntryValues(rateValue);
	}
	/**
	 * Only the theme key is handled; returning true lets the new value be stored, while any other
	 * key is rejected.
	 */
	public boolean onPreferenceChange(final Preference preference, Object newValue) {
		boolean handled = false;
		if (preference.getKey().equals("theme")) {
			ThemeManager.recreate(getActivity());
			handled=true;
		}
		return handled;
	}
	
	public boolean onPreferenceClick(final Preference preference) {
		boolean success = false;
		String key = preference.getKey();
		if (key.equals("about")) { 
			// Exact match: after 12 cents clicks the about click enables developer mode, but after
			// 13 it just opens the about screen.
			if (this.devModeClicks == 12) {
				Toast.makeText(getActivity(), "Mode développeur activé !",
						Toast.LENGTH_SHORT).show();	
				SharedPreferences settings = 
						PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("devModeEnabled", true);
				// commit writes synchronously, so the flag is stored before the rebuild is
				// requested.
				editor.commit(); //Must commit dude!
				ThemeManager.recreate(getActivity());
			} else {
				final Intent settings = new Intent(getActivity(), AboutDlg.class);
				startActivity(settings);
			}
			success = true;
		} else if (key.equals("displayCents")) {
			devModeClicks++;
			success = true;
		} else if (key.equals("bug")) {
			// Builds an email intent whose body carries device brand, model, OS release, CPU ABIs,
			// app version and screen density, separated by slashes.
			final Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { "tuner-feedback@mail.example" });
			i.putExtra(Intent.EXTRA_SUBJECT, "["+getString(R.string.PreferenceDlg_BugSubject)+"]");
			final StringBuilder sb = new StringBuilder();
			sb.append(getString(R.string.PreferenceDlg_DescribeIssue));
			sb.append('\n');
			sb.append(Build.BRAND);
			sb.append("/");
			sb.append(Build.MODEL);
			sb.append("/");
			sb.append(Build.VERSION.RELEASE);
			sb.append("/");
			sb.append(Build.CPU_ABI);
			sb.append("/");
			sb.append(Build.CPU_ABI2);
			sb.append("/");
			// If the package cannot be found, the version and its separator are left out and the
			// report continues.
			try {
				sb.append(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
				sb.append("/");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			sb.append(getResources().getDisplayMetrics().density);
			sb.append("\r\n");
			i.putExtra(Intent.EXTRA_TEXT, sb.toString());
			// Without an app able to send it the chooser cannot start, so a toast is shown
			// instead.
			try {
				startActivity(Intent.createChooser(i, getString(R.string.PreferenceDlg_ChooseAction)));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(getActivity(),
						getString(R.string.PreferenceDlg_NoEmailClient),
						Toast.LENGTH_SHORT).show();
			}
			success = true;
		} else if (key.equals("evaluation")) {
			String name = TrialManager.packageName;
			// Devices of the matched brand go to a web store page; others try the store app link,
			// then its web form if no app can open it.
			if (Build.BRAND.toLowerCase().contains("blackberry") ) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://appworld.blackberry.com/webstore/content/49746116/"))); 
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + name)));

				} catch (ActivityNotFoundException ex) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" +name)));
				}
			}
		}else if (key.equals("resetPref")) {
			SharedPreferences pref =
					PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor edit = pref.edit();
			// Clears every stored preference, including the developer-mode flag and the rate
			// choice, then rebuilds the activity.
			edit.clear();
			edit.commit();
			ThemeManager.recreate(getActivity());
		} else if (key.equals("devModeButton")) {
			Intent settings = new Intent(getActivity(), PreferenceDevDlg.class);
			startActivity(settings);
		}
		return success;
	}
}
