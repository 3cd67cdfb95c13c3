/*
 * Builds a UserException with fixed network-failure message and resolution resources, keeping any
 * optional cause.
 */
package com.raltania.tablo.viewmodel.common.exceptions

import com.raltania.tablo.viewmodel.R

class NetworkFailureUserException (
  cause: Throwable? = null
): UserException(
  R.string.tablo_network_failure_message,
  R.string.tablo_network_failure_resolution,
  cause
)
