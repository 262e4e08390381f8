/*
 * Installs a process-wide handler for uncaught exceptions that writes the stack trace to a log
 * file, shows a long toast and then kills the process. RoundApplication calls getInstance().init
 * at start. init keeps the previous default handler, which is used only when handleException
 * returns false, and that happens only for a null throwable.
 */
package com.c4x.roundcorner.util;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
  private static CrashHandler instance = new CrashHandler();
  private Thread.UncaughtExceptionHandler defaultHandler;
  private Context mContext;

  private CrashHandler() {
  }

  public static CrashHandler getInstance() {
    return instance;
  }

  public void init(Context context) {
    mContext = context;
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(this);
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    if (!handleException(ex) && defaultHandler != null) {
      defaultHandler.uncaughtException(thread, ex);
    } else {
      // The 5-second sleep gives the toast thread time to show before the process is killed.
      try {
        Thread.sleep(5000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      Process.killProcess(Process.myPid());
      System.exit(1);
    }
  }

  private boolean handleException(Throwable ex) {
    if (ex == null) return false;
    // The toast runs on a new thread with its own Looper, since Toast needs one; Looper.loop
    // blocks that thread until the process dies.
    new Thread() {
      @Override public void run() {
        StringBuilder builder = new StringBuilder();
        builder.append("小圆角出现异常,即将退出\n").append("请将内部储存根目录下的RoundCorner_Crash.log发送给开发者\n");
        Looper.prepare();
        Toast.makeText(mContext, builder.toString(), Toast.LENGTH_LONG).show();
        Looper.loop();
      }
    }.start();
    saveCrashLog(ex);
    return true;
  }

  private void saveCrashLog(Throwable ex) {
    StringBuffer stringBuffer = new StringBuffer();
    Writer writer = new StringWriter();
    PrintWriter printWriter = new PrintWriter(writer);
    ex.printStackTrace(printWriter);
    // Prints the throwable's trace and then the trace of each cause down the chain into one
    // string.
    Throwable cause = ex.getCause();
    while (cause != null) {
      cause.printStackTrace(printWriter);
      cause = cause.getCause();
    }
    printWriter.close();
    stringBuffer.append(writer.toString());
    try {
      // Writes only when external storage is mounted; the file at the storage root is overwritten
      // on each crash, and a write error is only logged.
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        String path = Environment.getExternalStorageDirectory().getPath();
        FileOutputStream fos = new FileOutputStream(path + "/RoundCorner_Crash.log");
        fos.write(stringBuffer.toString().getBytes());
        fos.close();
      }
    } catch (Exception e) {
      Log.e("Round_Crash", "an error occured while writing file...", e);
    }
  }
}
