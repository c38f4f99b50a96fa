package com.britenia.starter;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}
    public static int mmvp_launcher = 0x7f090000;
  }

  public static final class drawable {
    private drawable() {}
    public static int mmvp_launcher_foreground = 0x7f050006;
  }
}
