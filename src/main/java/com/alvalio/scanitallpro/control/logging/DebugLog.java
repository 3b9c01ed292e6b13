package com.alvalio.scanitallpro.control.logging;

import android.util.Log;

import java.util.Locale;

public class DebugLog {

  /**
   * Nothing is logged unless this flag is true.
   */
  private static boolean enabled = false;

  /**
   * Logs the message passed in debug mode.
   *
   * @param msg Message to be logged.
   */
  public static void log(String msg) {
    if (enabled) {
      Log.d("ScanItAll", formatMessage(msg));
    }
  }

  private static String formatMessage(String msg) {
    String callerMethod = "<unknown>";

    StackTraceElement[] stackTrace = new Throwable().fillInStackTrace().getStackTrace();

    StackTraceElement caller;
    // Frames 0 and 1 belong to this class, the caller of log() starts at frame 2
    for (int index = 2; index < stackTrace.length; index++) {
      caller = stackTrace[index];
      if (!caller.getClass().equals(DebugLog.class)) {
        String callerClass = caller.getClassName();
        // Removes the package and any outer-class prefix, so "a.b.Outer$Inner" becomes "Inner".
        callerClass = callerClass.substring(callerClass.lastIndexOf('.') + 1);
        callerClass = callerClass.substring(callerClass.lastIndexOf('$') + 1);
        callerMethod = callerClass + "." + caller.getMethodName();
        break;
      }
    }
    // Produces lines like "[12] Inner.run: msg". Locale.US keeps the thread id in ASCII digits.
    return String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(), callerMethod, msg);
  }
}
