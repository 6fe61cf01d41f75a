package org.elravia.browser;

public final class BuildConfig {
  public static final String APPLICATION_ID = "org.elravia.browser";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "1.0.23";
  // Server used when no other one is configured.
  public static final String DEFAULT_SERVER = "https://elravia-browser.workers.example";
}
