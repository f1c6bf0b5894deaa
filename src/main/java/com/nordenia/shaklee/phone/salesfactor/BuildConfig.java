package com.nordenia.shaklee.phone.salesfactor;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
