/*
 * Writes only Timber lines whose tag contains "Alarm" to one file, rotating it into numbered
 * copies near 10 MB. The constructor checks the file and opens an appending writer. log resolves a
 * missing tag, formats the line, then under a lock on Timber.class, shared with FileLogTree and
 * LogcatTree, rotates if needed, writes and flushes.
 */
package com.raltania.common.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import timber.log.Timber;

/** Concrete implementation of writing Timber output with alarm tags to the disk. */
public final class AlarmLogTree extends Timber.Tree {

  // lock on this
  private final Object LOCK = Timber.class;

  private static final long MAX_FILE_SIZE = 10 * 1024 * 1024;

  private static final int MAX_FILE_COUNT = 10;

  private final File mOutputFile;
  private FileWriter mWriter;

  /**
   * An existing file is reused and appended to, so earlier entries survive a new tree; a missing
   * file is created first.
   */
  public AlarmLogTree(final File _outputFile) throws IOException {
    if (!_outputFile.exists() && !_outputFile.createNewFile()) {
      throw new IllegalArgumentException("Log file does not exist and cannot be created: " + _outputFile);

    }

    if (!_outputFile.canWrite()) {
      throw new IllegalArgumentException("Log file cannot be written: " + _outputFile);

    }

    if (!_outputFile.canRead()) {
      throw new IllegalArgumentException("Log file cannot be read: " + _outputFile);

    }

    mOutputFile = _outputFile;
    mWriter = new FileWriter(_outputFile, true);
  }

  @Override
  protected void log(final int priority, final String tag_, final String message, final Throwable t) {
    String tag = tag_;
    if (tag == null) {
      tag = TimberUtil.generateTagForClass();

    }

    // The match is case-sensitive, so "alarmClock" is skipped.
    if (tag != null && tag.contains("Alarm")) {
      final String text = TimberUtil.formatOutput(priority, tag, message, t) + '\n';
      synchronized (LOCK) {
        try {
          // Rotation triggers when this line would pass the limit, e.g. 10,485,700 bytes plus a
          // 100-character line; the new writer opens without append, truncating the file once its
          // contents are copied to ".1".
          if (mOutputFile.length() + text.length() > MAX_FILE_SIZE) {
            mWriter.close();
            rollFiles();
            mWriter = new FileWriter(mOutputFile);

          }
          mWriter.write(text);
          mWriter.flush();

        } catch (final Exception ignored) {
          // ignored
        }
      } // synchronized
    }
  }

  private void rollFiles() {
    // Counting down from 8 moves ".8" to ".9" before ".7" overwrites ".8", leaving backups ".1" to
    // ".9"; a failed copy is skipped and the rest continue.
    for (int i = MAX_FILE_COUNT - 2; i > 0; i--) {
      final File file = new File(mOutputFile.getAbsolutePath() + '.' + i);
      if (file.exists()) {
        final File toFile = new File(mOutputFile.getAbsolutePath() + '.' + (i + 1));

        try {
          com.google.common.io.Files.copy(file, toFile);

        } catch (final IOException ignored) {
          // ignored
        }
      }
    }

    final File toFile = new File(mOutputFile.getAbsolutePath() + ".1");
    try {
      com.google.common.io.Files.copy(mOutputFile, toFile);

    } catch (final IOException ignored) {
      // ignored
    }
  }

}
