/*
 * Unchecked exception whose constructors forward a message, a cause or both to RuntimeException;
 * the no-argument form uses the implicit super().
 */
package com.raltania.tablo.model.api.internal.notifier.exceptions;

public class ReestablishTimedOutException extends RuntimeException {
  public ReestablishTimedOutException() {
  }

  public ReestablishTimedOutException(String message) {
    super(message);
  }

  public ReestablishTimedOutException(String message, Throwable cause) {
    super(message, cause);
  }

  public ReestablishTimedOutException(Throwable cause) {
    super(cause);
  }
}
