/*
 * UserException whose no-argument constructor fixes the maintenance_in_progress message.
 * UserExceptions creates it directly for UnavailableServerException and reflectively for the
 * UNAVAILABLE server error.
 */
package com.raltania.tablo.viewmodel.common.exceptions;

import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

public final class ServerUnavailableUserError extends UserException {
  private static final int MESSAGE_RESOURCE_ID = R.string.maintenance_in_progress;

  public ServerUnavailableUserError() {
    super(new LocalizedString(MESSAGE_RESOURCE_ID));
  }

  public ServerUnavailableUserError(final LocalizedString cause, final Throwable ex) {
    super(cause, ex);
  }
}
