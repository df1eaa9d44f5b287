package com.zallavo.portfolio;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zallavo.portfolio";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String PLAID_CLIENT_ID = "YOUR_PLAID_CLIENT_ID";
  public static final String PLAID_ENV = "sandbox";
  public static final String PLAID_SECRET = "YOUR_PLAID_SECRET";
  // Server addresses, filled by the build from pom.xml's properties (the stubs profile points them at localhost).
  public static final String PLAID_URL = "${plaid.url}";
  public static final String MEMPOOL_URL = "${mempool.url}";
  public static final String COINGECKO_URL = "${coingecko.url}";
  public static final String SUPABASE_URL = "${supabase.url}";
  public static final String SUPABASE_KEY = "${supabase.key}";
}
