/*
 * Runs the tuner screen. On creation it applies the theme and picks a layout by screen shape. It
 * then copies the tuning configuration files from assets into private storage, loads them, and
 * passes the first configuration's note frequencies, with the tonality index, to FreqAnalyser.
 * Each resume creates a ToneGenerator and a new thread running the analyser at the preferred
 * sample rate; each pause stops recording and the reference tone. The chord buttons are rebuilt
 * from the current TunerConfiguration whenever the mode changes, and TunerDisplayManager tracks
 * them. The options menu is rebuilt after every selection, and its item ids are used directly as
 * indices into the configuration, precision and tonality lists.
 */
package com.daltavo.lib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

/**
 * The activity is also the click listener for the settings and help buttons and for every chord
 * button. onClick tells them apart by testing the settings and help ids first and treating any
 * other id as a chord button.
 */
public class GuitarTunerDlg extends ActionBarActivity implements
        View.OnClickListener {
    /**
     * Group ids that let onOptionsItemSelected tell the mode, precision and tonality sections
     * apart. Within each group the item id is an index.
     */
    private static int mPrecisionGroupId = 1;
    private static int mConfigurationGroupId = 2;
    private static int mTonalityGroupId = 3;
    TextView mDebug;
    Spinner mDebugSpinner;
    LinearLayout mStringNameLayout;
    ToneGenerator mToneGenerator = null;
    Menu mActionBarMenu = null;
    FreqAnalyser mFrequencyAnalyser = null;
    Thread mCurrentFreqThread = null;
    boolean checked = false;
    ArrayList<TunerConfiguration> mConfigurationList = new ArrayList<TunerConfiguration>(
            16);
    /**
     * Index of the current mode in mConfigurationList. It is also the item id of that mode in the
     * mode submenu, so buildMenu can check it with findItem.
     */
    int mConfigurationIdx = 0;
    /**
     * Tonality index sent to the analyser with the frequencies. Values 0 to 2 have an icon in
     * tonalityIconList; higher values are shown by name in buildMenu.
     */
    int mCurrentToneIdx = 2;
    TunerDisplayManager mDisplayManager = null;
    ToggleButton mDiapasonBtn;
    TunerConfiguration mCurrentTunerConfiguration = null;
    String[] precisionNameList;
    String[] tonalityNameList;
    int[] tonalityIconList;
    SubMenu mTonalityMenu;
    SubMenu mModeMenu;
    /**
     * Configuration names in the same order as mConfigurationList, so mode menu item i selects
     * mConfigurationList entry i.
     */
    String[] mNameList;
    boolean mLogging = false;

    /**
     * Returns GuitarTunerDlg unless TrialManager.isTrial is set, in which case it loads the other
     * activity class by name. If that class cannot be found, currentClass keeps its first value,
     * so the caller still gets GuitarTunerDlg.
     */
    public static Class getCurrentClass() {
        System.out.println("getCurrentClass");
        Class currentClass = GuitarTunerDlg.class;
        if (TrialManager.isTrial) {
            System.out.println("isTrial");
            try {
                currentClass = Class
                        .forName("com.daltavo.trial.GuitarTunerAdDlg");
            } catch (ClassNotFoundException e) {
                System.out.println("WTF BBQ");
            }
        }
        return currentClass;

    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the window and the
        // inflated layout pick it up. The tonality icons below are resolved against this same
        // theme, so they must come after it.
        // Initialize theme manager
        ThemeManager.setTheme(this);

        // Initialize Window.
        super.onCreate(savedInstanceState);

        // The widgets' fonts come from the app's assets.
        FontFactory.getInstance().setAssets(getAssets());

        // Detect screen type
        ScreenTypeResolver.ScreenType screenType = ScreenTypeResolver
                .getScreenType(this.getApplicationContext());

        // Based on screen type i need to call the good layout
        // Load Standard View and set reference in dlg
        if (screenType == ScreenTypeResolver.ScreenType.SQUARE) {
            // Screens the resolver reports as square get their own layout; every other type uses
            // the standard one.
            setContentView(R.layout.main_squareratio);
        } else {
            setContentView(R.layout.main);
        }

        // Load localized string array for menu.
        precisionNameList = getResources().getStringArray(
                R.array.MainDlg_Menu_Precision_Items);
        tonalityNameList = getResources().getStringArray(
                R.array.MainDlg_Menu_Tonality_Items);

        // Prepare Tonality icon list after fetching tonality entries
        Resources.Theme currentTheme = getTheme();
        // Only three icons exist, matching the first three tonality entries that buildMenu
        // decorates with icons.
        tonalityIconList = new int[3];
        tonalityIconList[0] = ThemeManager.getDrawable(currentTheme,
                R.attr.doublebemoleicon);
        // to do check pas problème avec les autres thèmes
        tonalityIconList[1] = ThemeManager.getDrawable(currentTheme,
                R.attr.bemoleicon);
        tonalityIconList[2] = ThemeManager.getDrawable(currentTheme,
                R.attr.becareicon);

        // Load preference manager
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // With readAgain set to false, each XML file's defaults are written only if they have not
        // been applied before, so later user changes are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preferencesdev, false);

        // Find debug text view
        mDebug = (TextView) findViewById(R.id.DebugTxt);

        // setup layout played by each current button
        mStringNameLayout = (LinearLayout) findViewById(R.id.stringNameLayout);

        // Setup graphic component for time and instantaneous frequency
        final BilleWidget billeWidget = (BilleWidget) findViewById(R.id.billeWidget1);

        NoiseLevelWidget noiseLevelWidget = ((NoiseLevelWidget) findViewById(R.id.noiseLevelWidget));

        // The display manager is built before the analyser because the analyser receives it in its
        // constructor.
        mDisplayManager = new TunerDisplayManager(billeWidget,
                noiseLevelWidget, this);

        // Analyser initialization
        mFrequencyAnalyser = new FreqAnalyser(this, mDisplayManager);

        // add data in spinner for debug text
        mDebugSpinner = (Spinner) findViewById(R.id.optionSpinner);
        // The order of these labels must match the position tests in setDebug: position 4 shows
        // kmax, for example.
        String[] array_spinner = new String[5];

        array_spinner[0] = "Freq Pitch Trame";
        array_spinner[1] = "Freq Moy";
        array_spinner[2] = "\u00c9cart Cent";
        array_spinner[3] = "Temps traitement";
        array_spinner[4] = "Signal Corde";
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, array_spinner);
        mDebugSpinner.setAdapter(adapter);

        // The hardware volume keys adjust the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load configuration from XML files located .

        LoadConfigurations();
        // This must follow LoadConfigurations, which sets mCurrentTunerConfiguration. It also
        // needs the analyser created above, or the send is skipped.
        SendConfigurationToNativeCode();

        // Load precision from preferences
        LoadPrecision();
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        Button settingsBtn = (Button) findViewById(R.id.settings_btn);
        settingsBtn.setOnClickListener(this);

        Button helpBtn = (Button) findViewById(R.id.help_btn);
        helpBtn.setOnClickListener(this);

        mDiapasonBtn = (ToggleButton) findViewById(R.id.diapason_btn);

        getSupportActionBar().setTitle("");

        // Setup diapason button
        // While the reference tone plays, every chord button is disabled. Unchecking re-enables
        // them and stops the tone.
        mDiapasonBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mDiapasonBtn.isChecked()) {
                    // mToneGenerator is first assigned in onResume. A click that finds it null
                    // leaves the button checked but plays nothing.
                    if (mToneGenerator != null) {
                        billeWidget.setContextDlg(GuitarTunerDlg.this);
                        SharedPreferences prefs = PreferenceManager
                                .getDefaultSharedPreferences(GuitarTunerDlg.this);

                        // The displayed frequency comes from the same preference used to build the
                        // ToneGenerator, with the same default of 440.
                        mDisplayManager.enableFrequency(prefs.getString(
                                "diapasonFrequency", "440"));
                        mDisplayManager.getButtonStateManager()
                                .disableAllButtons();
                        mToneGenerator.playTone();

                    }
                } else {
                    if (mToneGenerator != null) {
                        mDisplayManager.getButtonStateManager()
                                .enableAllButtons();
                        mToneGenerator.stopTone();
                        mDisplayManager.disableFrequency();
                    }
                }
            }
        });
    }

    /**
     * Posts the toast to the UI thread, so callers on the analyser thread can use it.
     */
    public void showToast(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(GuitarTunerDlg.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows only the one value chosen in the debug spinner; the others are ignored. kmax is the
     * only numeric argument and is converted to text.
     */
    public void setDebug(String freqPitch, String freqMoy, String ecartCent,
            String temps, int kmax) {
        if (mDebugSpinner.getSelectedItemPosition() == 0)
            mDebug.setText(freqPitch);
        else if (mDebugSpinner.getSelectedItemPosition() == 1)
            mDebug.setText(freqMoy);
        else if (mDebugSpinner.getSelectedItemPosition() == 2)
            mDebug.setText(ecartCent);
        else if (mDebugSpinner.getSelectedItemPosition() == 3)
            mDebug.setText(temps);
        else if (mDebugSpinner.getSelectedItemPosition() == 4)
            mDebug.setText(String.valueOf(kmax));
    }

    /**
     * Reads the preferences again on every resume, so changes made in PreferenceDlg take effect
     * when the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        LinearLayout debugLayout = (LinearLayout) findViewById(R.id.debugLayout);

        boolean afficherInfoDebug = prefs.getBoolean("displayDebugInfoMenu",
                false);

        if (afficherInfoDebug)
            debugLayout.setVisibility(LinearLayout.VISIBLE);
        else
            debugLayout.setVisibility(LinearLayout.GONE);

        // Tone generator initialization
        mToneGenerator = new ToneGenerator(Integer.parseInt(prefs.getString(
                "diapasonFrequency", "440")));

        // Tone generator initialization freq Echantillonage
        String freqEchStr = prefs.getString("freqEch", "11025");
        int freqEch = Integer.valueOf(freqEchStr);
        // No tone is playing after a resume, so any frequency still shown is cleared.
        mDisplayManager.disableFrequency();

        // Initialisation of Audio recording
        mCurrentFreqThread = new Thread(mFrequencyAnalyser);
        mFrequencyAnalyser.initRecord(freqEch);
        mFrequencyAnalyser.startRecording();
        mCurrentFreqThread.start();
    }

    /**
     * Stopping recording and the tone here means nothing is captured or played while the activity
     * is hidden. The next onResume starts both again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mFrequencyAnalyser != null) {
            mFrequencyAnalyser.stopRecord();
        }
        stopToneFromView();
        System.out.println("OnPauseEnd");
    }

    /**
     * Reads the same PRECISION key that onOptionsItemSelected writes, defaulting to index 1 when
     * it is unset.
     */
    public void LoadPrecision() {
        // Load value from preference manager
        SharedPreferences prefManager = PreferenceManager
                .getDefaultSharedPreferences(this);
        int precision = prefManager.getInt("PRECISION", 1);

        // Inform frequency analyser about the precision.
        mFrequencyAnalyser.setTunerPrecision(precision);
    }

    /**
     * Unlike the diapason listener, this always unchecks the button and re-enables the chord
     * buttons, even when no ToneGenerator exists yet.
     */
    public void stopToneFromView() {

        // Uncheck button
        mDiapasonBtn.setChecked(false);
        mDisplayManager.getButtonStateManager().enableAllButtons();
        // Stop Tone
        if (mToneGenerator != null) {
            mToneGenerator.stopTone();
            mDisplayManager.disableFrequency();
        }

    }

    /**
     * Only chord buttons reach the else branch.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.settings_btn) {
            Intent settings = new Intent(this, PreferenceDlg.class);
            startActivity(settings);
        } else if (id == R.id.help_btn) {
            Intent help = new Intent(this, HelpDlg.class);
            startActivity(help);
        } else {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            boolean afficherFreqPlay = prefs.getBoolean("displayGoalFreq",
                    false);
            if (afficherFreqPlay) {
                // Chord buttons have ids 0 to n-1. getButtonIdx returns -1 for an id the manager
                // does not know, and in that case no frequency toast is shown.
                int boutonIdx = this.mDisplayManager.mButtonStateMgr
                        .getButtonIdx(id);
                if (boutonIdx != -1) {
                    double freq = this.mFrequencyAnalyser
                            .getGoalFrequency(boutonIdx);
                    // String.valueOf on a double always has a decimal part, so a goal of 110 shows
                    // as "110.0 Hz".
                    String msg = String.valueOf(freq) + " Hz";

                    Toast toast = Toast.makeText(this, msg,
                            Toast.LENGTH_SHORT);
                    toast.show();
                }

            }

            // Propagate selection to display manager
            mDisplayManager.onChordSelection(id);
        }

    }

    /**
     * Assets are copied before the folder is listed, so the bundled files are always present.
     * Configurations are sorted by file name, but the one whose parsed mName is "Standard" is
     * moved to the front.
     */
    public void LoadConfigurations() {
        // Create subfolder if not exists.
        File folder = getDir("Config", Context.MODE_PRIVATE);

        // Check if folder exist. If not, create it.
        if (!folder.exists()) {
            folder.mkdir();
        }

        copyTunerConfigFromAssets();

        // File list in the subfolder.
        String configFolderPath = getDir("Config", Context.MODE_PRIVATE)
                .getAbsolutePath();
        // The same folder object is used for the listing, and the absolute path is used to build
        // each file path.
        String[] ob = folder.list();

        // Create an array list with the different file.
        ArrayList<String> nameList = new ArrayList<String>();

        // Get filename from list
        for (int i = 0; i < ob.length; i++) {
            nameList.add(ob[i]);
        }

        // Sort name list in alphebetical order
        Collections.sort(nameList);

        // Build empty list for name
        // The size is equal to the fileList
        mNameList = new String[ob.length];

        // Build configuration list
        int idx = 1;
        for (int i = 0; i < nameList.size(); i++) {
            TunerConfiguration tc = new TunerConfiguration(configFolderPath
                    + "/" + nameList.get(i));
            // Standard configuration is added as a first config
            if (tc.mName.equals("Standard")) {
                mConfigurationList.add(0, tc);
                idx = 0;
                mNameList[0] = tc.mName;
            } else {
                // Add in the order
                mConfigurationList.add(tc);
                // Names before Standard use offset 1; once Standard is found, the offset drops to
                // 0. For sorted files A, Standard, B: A goes to slot 1, Standard to slot 0, and B
                // to 0+2=2. This matches the list order Standard, A, B.
                mNameList[idx + i] = tc.mName;
            }
        }

        // Entry 0 is Standard when such a configuration exists; otherwise it is the first file by
        // name.
        mCurrentTunerConfiguration = mConfigurationList.get(0);
        setUiConfiguration();
    }

    /**
     * Clears the string row and rebuilds it as a logo, one ChordButton per note in configuration
     * order, then a padlock. It hands the new buttons to the display manager, replacing the ones
     * it held.
     */
    void setUiConfiguration() {
        Vector<Note> noteList = mCurrentTunerConfiguration.mNote;
        mStringNameLayout.removeAllViews();

        // Get screen width
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;

        float ratioMarge = 0.012f;
        // Side margins scale with screen width: on a 1080 px wide screen, 1080 × 0.012 = 12.96,
        // which is truncated to 12 px.
        int margeBoutons = (int) (screenWidth * ratioMarge);
        int higherMarge = 6;
        int lowerMarge = 2;
        // We define a layout parameter for each button.
        LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        layoutParameters.setMargins(margeBoutons, higherMarge, margeBoutons, lowerMarge);
        // The logo, the note buttons and the padlock container all share this weight, so they
        // split the row evenly.
        layoutParameters.weight = 0.101f;

        // Padlock :
        LinearLayout.LayoutParams padlockParameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The padlock sits inside its square container with no side margins, using its own weight.
        padlockParameters.setMargins(0, higherMarge, 0, lowerMarge);
        padlockParameters.weight = 0.125f;

        // LAYOUT LOGO + BUTTON LOGO /!\
        SquareButton logoLayout = new SquareButton(this);
        Button logoButton = new Button(this);
        logoLayout.addView(logoButton);
        logoButton.setBackgroundResource(R.drawable.logo);        
        mStringNameLayout.addView(logoLayout, layoutParameters);
        // --------- END -------------------------------------------------------
        int i = 0;
        ArrayList<ChordButton> buttonList = new ArrayList<ChordButton>(noteList.size());
        // For each note add it in the correct view
            for (Note n : noteList) {
                ChordButton b = new ChordButton(this);                
                b.setText(n.mName);
                b.setBackgroundResource(R.drawable.au);
                b.setTextColor(Color.WHITE);
                b.setGravity(Gravity.CENTER);
                // Ids start at 0 for each rebuild and follow note order.
                // SendConfigurationToNativeCode sends frequencies in the same order.
                b.setId(i++);
                b.setOnClickListener(this);
                buttonList.add(b);
                mStringNameLayout.addView(b, layoutParameters);
            }
        
        SquareButton squarePadlock = new SquareButton(this);
        ToggleButton padlock = new ToggleButton(this);
        padlock.setTextOff("");
        padlock.setTextOn("");
        padlock.setText("");
        padlock.setBackgroundResource(R.drawable.padlock);
        squarePadlock.addView(padlock, padlockParameters);
        padlock.setChecked(false);
        // The padlock starts unchecked and cannot be toggled by the user; it is passed to the
        // display manager with the button list.
        padlock.setEnabled(false);
        mStringNameLayout.addView(squarePadlock, layoutParameters);

        // Inform display manager about new Buttons
        mDisplayManager.setButtonList(buttonList, padlock);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDisplayManager.onDestroy();
    }

    /**
     * Copies the current notes' frequencies, in note order, into a float array and sends it to the
     * analyser with mCurrentToneIdx. It must be called again whenever either of them changes.
     */
    public void SendConfigurationToNativeCode() {
        Vector<Note> noteList = mCurrentTunerConfiguration.mNote;
        int nbFreq = noteList.size();
        float[] configuration = new float[nbFreq];

        // Build floating array
        for (int i = 0; i < nbFreq; i++) {
            configuration[i] = noteList.get(i).mFrequency;

        }

        // Send tonality and configuration to native code
        if (mFrequencyAnalyser != null) {
            mFrequencyAnalyser.setTunerConfiguration(configuration,
                    mCurrentToneIdx);
        }

    }

    /**
     * Forwards the value unchanged to the display manager.
     */
    public void setNoiseLevel(float noiseLevel) {
        mDisplayManager.setNoiseLevel(noiseLevel);
    }

    /**
     * Copies every file under the Config asset folder into the private Config directory.
     * FileOutputStream truncates existing files, so an existing file with the same name is
     * replaced. A failure on one file is logged and the loop continues with the next.
     */
    private void copyTunerConfigFromAssets() {
        AssetManager assetManager = getAssets();
        String[] files = null;
        String configFolderPath = getDir("Config", Context.MODE_PRIVATE)
                .getAbsolutePath();

        try {
            files = assetManager.list("Config");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open("Config/" + filename);
                out = new FileOutputStream(configFolderPath + "/"
                        + filename);

                copyFile(in, out);

                in.close();
                in = null;
                out.flush();
                out.close();
                out = null;
            } catch (IOException e) {
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. It does not close either stream; the
     * caller closes them.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Precision item ids are indices into precisionNameList, so the id is passed on and stored
        // as the precision.
        if (item.getGroupId() == mPrecisionGroupId) {
            // Get item id for
            item.setChecked(true);
            int precisionId = item.getItemId();

            mFrequencyAnalyser.setTunerPrecision(precisionId);
            // Save precision option in preference manager
            SharedPreferences prefManager = PreferenceManager
                    .getDefaultSharedPreferences(this);

            // commit writes the preference synchronously, so LoadPrecision and buildMenu read the
            // new value straight away.
            prefManager.edit().putInt("PRECISION", precisionId).commit();

            // Menu is dynamic, invalidate option menu
            this.supportInvalidateOptionsMenu();
        } else if (item.getGroupId() == mConfigurationGroupId) {
            // Any selected chord button is cleared before the buttons are rebuilt for the new
            // mode.
            mDisplayManager.getButtonStateManager().unselectButtons();
            item.setChecked(true);
            mConfigurationIdx = item.getItemId();

            // Menu is dynamic, invalidate option menu
            this.supportInvalidateOptionsMenu();

            // Fetch configuration from list.
            mCurrentTunerConfiguration = mConfigurationList
                    .get(mConfigurationIdx);

            setUiConfiguration();

            // Set UP tonality
            SendConfigurationToNativeCode();

            // Check is symbol should be dynamically changed according to
            // configuration or not ?
            SharedPreferences prefManager = PreferenceManager
                    .getDefaultSharedPreferences(this);
            boolean realSymbol = prefManager.getBoolean("enableRealSymbolCapo",
                    false);
            // When enabled, the note names are overwritten in the stored TunerConfiguration, so
            // they remain changed if this mode is selected again. The row is rebuilt so the
            // buttons show the new names.
            if (realSymbol) {
                String[] symbolList = mFrequencyAnalyser.getSymbolList();
                // The symbol list needs at least as many entries as the configuration has notes.
                for (int i = 0; i < mCurrentTunerConfiguration.mNote.size(); i++) {
                    mCurrentTunerConfiguration.mNote.get(i).mName = symbolList[i];
                }
                setUiConfiguration();
            }

        } else if (item.getGroupId() == mTonalityGroupId) {
            mDisplayManager.getButtonStateManager().unselectButtons();
            item.setChecked(true);
            // Tonality item ids are 0 to 9, matching tonalityNameList positions and the icon
            // indices 0 to 2.
            mCurrentToneIdx = item.getItemId();
            SendConfigurationToNativeCode();

            // Check is symbol should be dynamically changed according to
            // configuration or not ?
            SharedPreferences prefManager = PreferenceManager
                    .getDefaultSharedPreferences(this);
            boolean realSymbol = prefManager.getBoolean("enableRealSymbolCapo",
                    false);
            if (realSymbol) {
                String[] symbolList = mFrequencyAnalyser.getSymbolList();
                for (int i = 0; i < mCurrentTunerConfiguration.mNote.size(); i++) {
                    mCurrentTunerConfiguration.mNote.get(i).mName = symbolList[i];
                }
                setUiConfiguration();
            }

            // Menu is dynamic, invalidate option menu
            this.supportInvalidateOptionsMenu();
        }
        return true;
    }

    /**
     * Clears the menu and rebuilds it from the current state, so every title and checkmark
     * reflects the latest selection.
     */
    private void buildMenu(Menu menu) {
        menu.clear();

        if (TrialManager.isTrial) {
            // Add buy button
            MenuItem purchaseButton = menu.add(getString(R.string.TrialDlgBuyBtn));
            // Add purchase button as action item
            MenuItemCompat.setShowAsAction(purchaseButton, MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // Add requirement on click
            purchaseButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

                @Override
                public boolean onMenuItemClick(MenuItem item) {                    
                    // The store page is chosen by device brand. If no app handles the market link,
                    // the ActivityNotFoundException fallback opens the same page over HTTP.
                    if(Build.BRAND.toLowerCase().contains("blackberry")){
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://appworld.blackberry.com/webstore/content/49746116/")));
                    }else{
                            // Try Google play
                            try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.theguitartunerapp")));
                            }
                            catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=net.theguitartunerapp")));
                            }
                    }
                    return true;
                }
                
            });
        }
        
        
        // Load value from preference manager
        SharedPreferences prefManager = PreferenceManager
                .getDefaultSharedPreferences(this);

        // Add tuning configuration section. Setup here.
        String modeTitle = getString(R.string.MainDlg_Menu_Mode) + " : "
                + mConfigurationList.get(mConfigurationIdx).mName;

        mModeMenu = menu.addSubMenu(modeTitle);

        // Add mode
        int i = 0;
        for (String s : mNameList) {
            // Item id i is the index into mNameList and mConfigurationList, and
            // onOptionsItemSelected uses it directly.
            mModeMenu.add(mConfigurationGroupId, i, 0, s);
            i++;
        }

        // Exclusive checkable groups show radio-style checks, so only the current item appears
        // checked.
        mModeMenu.setGroupCheckable(mConfigurationGroupId, true, true);
        MenuItem currentItemConfiguration = mModeMenu
                .findItem(mConfigurationIdx);
        currentItemConfiguration.setChecked(true);
        MenuItemCompat.setShowAsAction(mModeMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // Read default precision
        int precisionIdx = prefManager.getInt("PRECISION", 1);
        SubMenu precisionMenu = menu.addSubMenu(
                getString(R.string.MainDlg_Menu_Precision) + " : "
                        + precisionNameList[precisionIdx]);
        // Number of navigation option
        // If developer mode is enable. An additional option is added to manager
        // the guitar string selection
        int nbOptions = 4;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        boolean devMode = prefs.getBoolean("devModeEnabled", false);
        if (devMode) {
            // In developer mode a fifth precision entry is added, so precisionNameList must hold
            // at least five names.
            nbOptions = 5;
        }

        for (int j = 0; j < nbOptions; j++) {
            precisionMenu.add(mPrecisionGroupId, j, 0, precisionNameList[j]);
        }

        // Current precision option
        MenuItem currentItem = precisionMenu.getItem(precisionIdx);
        precisionMenu.setGroupCheckable(mPrecisionGroupId, true, true);
        currentItem.setChecked(true);
        MenuItemCompat.setShowAsAction(precisionMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Add Tonality selection section. Setup here.
        // Items are checkable: Mutually exclusive
        // TODO: Should be cool to make it exclusif or not. No menu section yet
        if (mCurrentToneIdx < 3) {
            mTonalityMenu = menu.addSubMenu(getString(R.string.MainDlg_Menu_Tonality));
            // Without WITH_TEXT, the tonality submenu shows only its icon, set below.
            MenuItemCompat.setShowAsAction(mTonalityMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            mTonalityMenu = menu.addSubMenu(tonalityNameList[mCurrentToneIdx]);
            MenuItemCompat.setShowAsAction(mTonalityMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        for (int j = 0; j < 3; j++) {
            mTonalityMenu.add(mTonalityGroupId, j, 0, tonalityNameList[j])
                    .setIcon(tonalityIconList[j]);
        }

        // Rest of the tonality. Without icon
        for (int j = 3; j < 10; j++) {
            mTonalityMenu.add(mTonalityGroupId, j, 0, tonalityNameList[j]);
        }
        mTonalityMenu.setGroupCheckable(mTonalityGroupId, true, true);

        // Select current tonality
        MenuItem currentTonalityItem = mTonalityMenu
                .findItem(mCurrentToneIdx);
        currentTonalityItem.setChecked(true);

        // If current tonality icon is in the first 3 icon. Icon is displayed on
        // the overflow menu.
        if (mCurrentToneIdx < 3) {
            mTonalityMenu.setIcon(tonalityIconList[mCurrentToneIdx]);
        }
    }

    /**
     * Before Honeycomb the menu is rebuilt every time it is prepared. On later versions it is
     * built in onCreateOptionsMenu, and supportInvalidateOptionsMenu causes that to run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Generate menu dynamically.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            buildMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Default menu that will be modified dynamically via buildMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Generate menu dynamically.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            buildMenu(menu);
        }

        // Parent menu create options menu build thge standard layout.
        return super.onCreateOptionsMenu(menu);
    }
}
