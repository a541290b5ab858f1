package com.fentefen.games.puzzles.offline;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fentefen.games.puzzles.offline";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 640007;
  public static final String VERSION_NAME = "1.7.8";
}
