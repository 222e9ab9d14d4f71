package com.ralnotor.troposphere.clinad;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralnotor.troposphere.clinad";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2649;
  public static final String VERSION_NAME = "6.1.0.2649";
}
