package com.raltania.eventsource;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A subscription to a listener.
 * <p>
 * Calling unsubscribe will remove its internal reference to the listener.
 */
@SuppressWarnings("WeakerAccess")
public class ListenerSubscription {

  public interface Action {
    void call();
  }

  /**
   * Holds null once unsubscribed; the atomic swap makes the action run at most once.
   */
  private final AtomicReference<Action> mAction;

  /**
   * Construct a new instance of {@code ListenerSubscription} and associate an action.
   */
  public ListenerSubscription(Action action) {
    mAction = new AtomicReference<>(action);
  }

  /**
   * @see ListenerSubscription(Action)
   */
  public ListenerSubscription() {
    // Starts out already unsubscribed; unsubscribe() does nothing.
    mAction = new AtomicReference<>(null);
  }

  /**
   * Check whether the listener is unsubscribed.
   * @return - The status.
   */
  public boolean isUnsubscribed() {
    return mAction.get() == null;
  }

  /**
   * Unsubscribe from the listener.
   */
  public void unsubscribe() {
    // Concurrent or repeated calls race on getAndSet, so only one caller gets the action.
    Action action = mAction.getAndSet(null);
    if (action != null) {
      action.call();
    }
  }
}
