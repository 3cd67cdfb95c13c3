package com.raltania.eventsource;

/**
 * Indicates the {@link EventSource} is in an CLOSED state and will not receive anymore events.
 */

@SuppressWarnings("unused")
public class EventSourceClosedException extends RuntimeException {

  /**
   * @see RuntimeException#RuntimeException()
   */
  public EventSourceClosedException() {
  }

  /**
   * @see RuntimeException#RuntimeException(java.lang.String)
   */
  public EventSourceClosedException(String detailMessage) {
    super(detailMessage);
  }

  /**
   * @see RuntimeException#RuntimeException(java.lang.String, java.lang.Throwable)
   */
  public EventSourceClosedException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  /**
   * @see RuntimeException#RuntimeException(java.lang.Throwable)
   */
  public EventSourceClosedException(Throwable throwable) {
    super(throwable);
  }
}
