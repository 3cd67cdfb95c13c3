/*
 * UserException whose no-argument constructor fixes the message to no_tuner_available.
 * UserExceptions builds it reflectively through that constructor for the NO_TUNER_AVAILABLE client
 * error.
 */
package com.raltania.tablo.viewmodel.common.exceptions;

import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

public final class NoTunerAvailableError extends UserException {
  private static final int MESSAGE_RESOURCE_ID = R.string.no_tuner_available;

  public NoTunerAvailableError() {
    super(new LocalizedString(MESSAGE_RESOURCE_ID));
  }

  public NoTunerAvailableError(final LocalizedString cause, final Throwable ex) {
    super(cause, ex);
  }
}
