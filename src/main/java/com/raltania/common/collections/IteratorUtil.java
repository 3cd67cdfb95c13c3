package com.raltania.common.collections;

import java.util.Iterator;

/** Iterator tools. */
public final class IteratorUtil {

  private IteratorUtil() {
    // no op
  }

  /** Returns the next item of the given iterator, or null when it has none left. */
  public static <T> T nextOrNull(final Iterator<T> _iterator) {
    return _iterator.hasNext() ? _iterator.next() : null;
  }
}
