package com.daltavo.lib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.theguitartunerapptrial";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "trial";
  public static final int VERSION_CODE = 81;
  public static final String VERSION_NAME = "1.51-trial";
}
