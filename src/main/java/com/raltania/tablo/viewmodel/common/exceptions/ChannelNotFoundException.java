/*
 * Unchecked exception with no state of its own; each constructor forwards its message, its cause
 * or both unchanged to RuntimeException.
 */
package com.raltania.tablo.viewmodel.common.exceptions;

public class ChannelNotFoundException extends RuntimeException {
  public ChannelNotFoundException() {
    super();
  }

  public ChannelNotFoundException(final String s) {
    super(s);
  }

  public ChannelNotFoundException(final String s, final Throwable throwable) {
    super(s, throwable);
  }

  public ChannelNotFoundException(final Throwable throwable) {
    super(throwable);
  }
}
