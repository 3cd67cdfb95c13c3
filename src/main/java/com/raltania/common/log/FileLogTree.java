/*
 * Appends every Timber line to one file and rolls it into numbered copies when it would grow past
 * 10 MB. The constructor validates the file and opens it for appending. Each log call formats
 * outside the lock, then, holding Timber.class like the other trees, rotates if needed and writes
 * and flushes. Any write or rotation error drops the line silently.
 */
package com.raltania.common.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import timber.log.Timber;

/** Concrete implementation of writing Timber output to the disk. */
public final class FileLogTree extends Timber.Tree {

  // lock on this
  private final Object LOCK = Timber.class;

  /** 10Mb */
  private static final long MAX_FILE_SIZE = 10 * 1024 * 1024;

  /** Max log file count */
  private static final int MAX_FILE_COUNT = 10;

  private final File mOutputFile;
  private FileWriter mWriter;

  /**
   * Throws IllegalArgumentException when the file can't be created, written or read, so a returned
   * tree always starts with an appending writer.
   */
  public FileLogTree(final File _outputFile) throws IOException {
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
    // Formatting happens before the try block, so an unknown priority throws to the caller instead
    // of being ignored.
    final String text = TimberUtil.formatOutput(priority, tag, message, t) + '\n';
    synchronized (LOCK) {
      try {
        if (mOutputFile.length() + text.length() > MAX_FILE_SIZE) {
          mWriter.close();
          rollFiles();
          // Opening without append empties the file, which is safe only because rollFiles has just
          // copied it to ".1".
          mWriter = new FileWriter(mOutputFile);

        }
        mWriter.write(text);
        mWriter.flush();

      } catch (final Exception ignored) {
        // ignored
      }
    } // synchronized
  }

  private void rollFiles() {
    // Highest index first, so each copy lands before its source is overwritten: ".8" to ".9", down
    // to ".1" to ".2".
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
