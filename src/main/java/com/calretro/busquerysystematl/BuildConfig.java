package com.calretro.busquerysystematl;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.calretro.busquerysystematl";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.592";
  public static final int VERSION_CODE = 592;
}
