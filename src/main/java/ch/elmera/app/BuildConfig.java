package ch.elmera.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ch.elmera.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "public";
  public static final int VERSION_CODE = 54;
  public static final String VERSION_NAME = "0.9.6";
  public static final String API_BASE = "https://api.app.example";
  public static final String BUILD_DATE = "2026-11-01";
  public static final String EDITION = "karte";
  public static final boolean UPLOAD_AVAILABLE = true;
}
