package com.talletia.billing;

public final class R {
  private R() {}
  public static final class drawable { private drawable() {} public static int app_icon = 0x7f040000; }
  public static final class string { private string() {} public static int app_name = 0x7f080001; }
  public static final class xml { private xml() {} public static int document_paths = 0x7f0b0000; }
}
