/*
 * Derives the trial flag and the package name from the build's flavour and application id, fixed
 * at class load.
 */
package com.daltavo.lib;

/** What the build flavour decides: a trial or not, and the package the store pages name. */
public class TrialManager {
    public static final boolean isTrial = "trial".equals(BuildConfig.FLAVOR);
    public static final String packageName = BuildConfig.APPLICATION_ID;
}
