package br.com.beltebex.digitalksex2023;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.beltebex.digitalksex2023";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "6.12.0";
  public static final String SOCKET_URL = "wss://api-v2.events-app.example/";
  public static final String BASE_URL_V1 = "https://api-v1.events-app.example/";
  public static final String BASE_URL = "https://api-v2.events-app.example/";
  public static final String LOAD_STORYBOOK = "false";
  public static final String NODE_ENV = "production";
  public static final String VERSION = "6.12.3";
  public static final String TERMS_URL = "https://www.app-vendor.example/privacy-and-terms/";
  public static final String TERMS_POLICY = "https://www.app-vendor.example/privacy-and-terms/";
  public static final String APP_NAME = "Acme Dev";
}
