package com.raltania.eventsource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread-safe container for listeners that can be accessed concurrently.
 *
 * @param <Callback> The type of listener contained in the {@link Listeners}.
 *
 */
public final class Listeners<Callback> {
  private final AtomicInteger mNextID;
  /**
   * Keyed by a per-container counter so the same callback can be added twice and removed one entry
   * at a time.
   */
  private final ConcurrentHashMap<Integer, Callback> mUniquedCallbacks;

  public Listeners() {
    mNextID = new AtomicInteger(0);
    mUniquedCallbacks = new ConcurrentHashMap<>();
  }

  /**
   * Add a callback to the Listeners.
   * @param callback The callback to add.
   * @return The subscription which may also be used to unsubscribe the listener.
   */
  public ListenerSubscription addCallback(Callback callback) {
    // Each subscription removes only the entry for its own ID.
    final int finalIdentifier;
    synchronized (mUniquedCallbacks) {
      finalIdentifier = mNextID.getAndIncrement();
      mUniquedCallbacks.put(finalIdentifier, callback);
    }

    return new ListenerSubscription(new ListenerSubscription.Action() {
      @Override
      public void call() {
        synchronized (mUniquedCallbacks) {
          mUniquedCallbacks.remove(finalIdentifier);
        }
      }
    });
  }

  /**
   * Get the current list of callbacks.
   * @return The list.
   */
  public List<Callback> getCallbacks() { return new ArrayList<>(mUniquedCallbacks.values()); }

  /**
   * Remove all callbacks.
   */
  public void clearCallbacks() {
    synchronized (mUniquedCallbacks) {
      mUniquedCallbacks.clear();
    }
  }
}
