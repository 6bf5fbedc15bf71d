package com.syvetix.bgdownloader;

public final class R {
  private R() {}

  public static final class xml {
    public static final int log_paths=0x7f130008;

    private xml() {}
  }
}
