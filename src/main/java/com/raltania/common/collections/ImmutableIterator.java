package com.raltania.common.collections;

import java.util.Iterator;

/** Iterator that hands on to another and refuses to remove. */
public final class ImmutableIterator<T> implements Iterator<T> {

  private final Iterator<T> mIterator;

  public ImmutableIterator(final Iterator<T> _iterator) {
    mIterator = _iterator;
  }

  @Override
  public boolean hasNext() {
    return mIterator.hasNext();
  }

  @Override
  public T next() {
    return mIterator.next();
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException("Immutable iterator");
  }
}
