package net.evdetor.ink;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "net.evdetor.ink";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.0.14";
  public static final int VERSION_CODE = 14;

  // 更新检查基址
  public static final String UPDATE_BASE = "https://updates.example/products/ink";
}
