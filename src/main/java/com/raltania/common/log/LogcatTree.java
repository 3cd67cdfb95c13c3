/*
 * Sends each Timber message to Android Logcat at the matching level, using a stack-derived tag
 * when none is given. Printing holds the Timber.class lock that the file trees also take, so
 * Logcat output and file writes don't interleave.
 */
package com.raltania.common.log;

import android.util.Log;

import timber.log.Timber;

/** Concrete implementation of writing Timber output to the Android Logcat. */
public final class LogcatTree extends Timber.Tree {

  private static final Object TracePrintLock = Timber.class;

  @Override
  protected void log(final int _priority, final String _tag_, final String _message, final Throwable t) {
    String tag = _tag_;
    if (tag == null) {
      tag = TimberUtil.generateTagForClass();

    }
    synchronized (TracePrintLock) {
      dispatchLog(_priority, tag, _message);

    }
  }

  private static void dispatchLog(final int _priority, final String _tag, final String _message) {
    switch (_priority) {
      case Log.ASSERT:
        Log.wtf(_tag, _message);
        break;
      case Log.ERROR:
        Log.e(_tag, _message);
        break;
      case Log.WARN:
        Log.w(_tag, _message);
        break;
      case Log.INFO:
        Log.i(_tag, _message);
        break;
      case Log.DEBUG:
        Log.d(_tag, _message);
        break;
      case Log.VERBOSE:
        Log.v(_tag, _message);
        break;
      // Any priority outside the six Log levels throws IllegalArgumentException out of log to the
      // caller.
      default:
        throw new IllegalArgumentException("Unknown Log priority: " + _priority);
    }
  }

}
