/*
 * Unchecked exception whose four constructors pass any combination of message and cause straight
 * through to RuntimeException.
 */
package com.raltania.tablo.model.api.internal.notifier.exceptions;

public class MalformedPayloadException extends RuntimeException {
  public MalformedPayloadException() {
    super();
  }

  public MalformedPayloadException(String message) {
    super(message);
  }

  public MalformedPayloadException(String message, Throwable cause) {
    super(message, cause);
  }

  public MalformedPayloadException(Throwable cause) {
    super(cause);
  }
}
