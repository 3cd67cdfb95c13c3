package com.raltania.common.collections;

public final class ArrayUtil {

  private ArrayUtil() {
    // no op
  }

  /** Returns true if the given item exists in the given array. */
  public static <T> boolean contains(final T[] _array, final T _item) {
    // A null array throws, and a null element throws NullPointerException before a match is found,
    // since equals is called on the element.
    for (final T element : _array) {
      if (element.equals(_item)) {
        return true;

      }
    }
    return false;
  }
}
