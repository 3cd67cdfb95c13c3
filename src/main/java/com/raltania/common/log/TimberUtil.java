/*
 * Builds tags and line text for the Timber trees in this package. generateTagForClass takes a
 * frame from a synthetic stack trace and createStackElementTag shortens its class name to a tag.
 * formatOutput prefixes each message with a GMT date and time, process and thread ids and a
 * one-letter priority, drawing SimpleDateFormat objects from two recyclers, since that class is
 * not thread-safe.
 */
package com.raltania.common.log;

import android.os.Process;
import android.util.Log;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.raltania.common.ObjectRecycler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Common Timber tasks. */
public final class TimberUtil {

  private static final int MAX_TAG_LENGTH = 23;
  private static final int CALL_STACK_INDEX = 6;
  /**
   * Matches trailing anonymous-class suffixes, so "com.x.Foo$1$2" yields the tag "Foo".
   */
  private static final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");

  /**
   * Formatters are made on demand and pinned to GMT, so timestamps don't depend on the device
   * zone; nothing is reset when one is returned.
   */
  private static final ObjectRecycler<SimpleDateFormat> sDateFormatters = new ObjectRecycler<SimpleDateFormat>(10) {
    @Override
    protected SimpleDateFormat onCreateObject() {
      final SimpleDateFormat result = new SimpleDateFormat("M-d", Locale.getDefault());
      result.setTimeZone(TimeZone.getTimeZone("GMT"));
      return result;
    }

    @Override
    protected void onRecycleObject(final SimpleDateFormat _element) {

    }
  };

  private static final ObjectRecycler<SimpleDateFormat> sTimeFormatters = new ObjectRecycler<SimpleDateFormat>(10) {
    @Override
    protected SimpleDateFormat onCreateObject() {
      final SimpleDateFormat result = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
      result.setTimeZone(TimeZone.getTimeZone("GMT"));
      return result;
    }

    @Override
    protected void onRecycleObject(final SimpleDateFormat _element) {

    }
  };

  protected static String createStackElementTag(final StackTraceElement _stackElement) {
    String tag = _stackElement.getClassName();
    final Matcher m = ANONYMOUS_CLASS.matcher(tag);
    if (m.find()) {
      tag = m.replaceAll("");

    }

    // A name with no dot is kept whole, since lastIndexOf returns -1.
    tag = tag.substring(tag.lastIndexOf('.') + 1);

    if (tag.length() <= MAX_TAG_LENGTH) {
      return tag;

    }

    // Longer names are cut to their first 23 characters rather than rejected.
    return tag.substring(0, MAX_TAG_LENGTH);
  }

  public static String generateTagForClass() {
    // The frame at CALL_STACK_INDEX sits a fixed depth below this method, so adding or removing a
    // call between the logging site and here changes which class names the tag.
    final StackTraceElement[] stackTrace_ = new Throwable().getStackTrace();
    if (stackTrace_.length <= CALL_STACK_INDEX) {
      throw new IllegalStateException("Synthetic stacktrace didn't have enough elements: are you using proguard?");

    }

    return createStackElementTag(stackTrace_[CALL_STACK_INDEX]);
  }

  /**
   * Only the six android.util.Log levels are named; any other value throws
   * IllegalArgumentException, which also escapes formatPriorityShort and formatOutput.
   */
  public static String formatPriority(final int priority) {
    switch (priority) {
      case Log.ASSERT:
        return "ASSERT";
      case Log.ERROR:
        return "ERROR";
      case Log.WARN:
        return "WARN";
      case Log.INFO:
        return "INFO";
      case Log.DEBUG:
        return "DEBUG";
      case Log.VERBOSE:
        return "VERBOSE";
      default:
        throw new IllegalArgumentException("Unknown Log priority: " + priority);
    }
  }

  /** Returns a formatted output of this logging line. */
  @CheckResult
  public static String formatOutput(
      final int _priority,
      final String _tag,
      final String _message,
      final Throwable _throwable) {

    final Date date = new Date();

    SimpleDateFormat dateFormatter = null;
    SimpleDateFormat timeFormatter = null;
    try {
      dateFormatter = sDateFormatters.request();
      timeFormatter = sTimeFormatters.request();

      // For Log.WARN, tag "Net" and message "up", the line ends "pid-tid W/Net: up" after the
      // month-day and millisecond time.
      return dateFormatter.format(date) + ' ' + timeFormatter.format(date) + ' '
          + Process.myPid() + '-' + Process.myTid() + ' '
          + formatTag(_priority, _tag) + ": " + _message;

    } finally {
      // If the first request throws, the time formatter is still null and is not recycled; only
      // formatters actually taken go back.
      if (dateFormatter != null) {
        sDateFormatters.recycle(dateFormatter);
      }
      if (timeFormatter != null) {
        sTimeFormatters.recycle(timeFormatter);
      }
    }
  }

  @CheckResult
  @NonNull
  private static String formatTag(final int _priority, @NonNull final String _tag) {
    return formatPriorityShort(_priority) + '/' + _tag;
  }

  // for logcat verbose level logs are marked with 'V' but android.util.Log.VERBOSE is only 2.
  @CheckResult
  @NonNull
  private static String formatPriorityShort(final int _priority) {
    // Takes the first letter of the full name, so ERROR gives "E".
    return formatPriority(_priority).substring(0, 1);
  }

}
