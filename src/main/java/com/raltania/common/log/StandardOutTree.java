/*
 * Prints each formatted Timber line to the console, deriving a tag from the call stack when none
 * is given.
 */
package com.raltania.common.log;

import android.util.Log;

import timber.log.Timber;

/** Simple implementation of writing Timber output to the Standard out. */
public final class StandardOutTree extends Timber.Tree {

  @Override
  protected void log(final int priority, final String tag_, final String message, final Throwable t) {
    String tag = tag_;
    if (tag == null) {
      tag = TimberUtil.generateTagForClass();

    }

    final String output = TimberUtil.formatOutput(priority, tag, message, t);

    // ASSERT, being above ERROR, also goes to System.err; lower levels go to System.out.
    if (priority >= Log.ERROR) {
      System.err.println(output);
    } else {
      System.out.println(output);

    }
  }

}
