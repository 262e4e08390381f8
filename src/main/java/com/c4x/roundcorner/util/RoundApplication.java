/*
 * Installs the crash handler as soon as the application process starts.
 */
package com.c4x.roundcorner.util;

import android.app.Application;

public class RoundApplication extends Application {

  @Override public void onCreate() {
    super.onCreate();
    CrashHandler crashHandler = CrashHandler.getInstance();
    crashHandler.init(this);
  }
}
