package com.raltania.tablo.viewmodel.common.exceptions

import com.raltania.tablo.viewmodel.localization.LocalizedString

/**
 * Each constructor pairs either string resource ids or LocalizedString values, never a mix, and
 * forwards them unchanged to UserException.
 */
class NetworkUserException: UserException {

  constructor (
    message: Int
  ): super(
    message = message
  )

  constructor (
    message: Int,
    cause: Throwable
  ): super(
    message = message,
    cause = cause
  )

  /**
   * The second id is passed as causeOrResolution, so a message plus resolution needs no Throwable.
   */
  constructor (
    message: Int,
    causeOrResolution: Int
  ): super(
    message = message,
    causeOrResolution = causeOrResolution
  )

  constructor (
    message: Int,
    causeOrResolution: Int,
    cause: Throwable
  ): super(
    message = message,
    causeOrResolution = causeOrResolution,
    cause = cause
  )

  constructor (
    message: LocalizedString
  ): super(
    message = message
  )

  constructor (
    message: LocalizedString,
    cause: Throwable
  ): super(
    message = message,
    cause = cause
  )

  constructor (
    message: LocalizedString,
    causeOrResolution: LocalizedString
  ): super(
    message = message,
    causeOrResolution = causeOrResolution
  )

  constructor (
    message: LocalizedString,
    causeOrResolution: LocalizedString,
    cause: Throwable
  ): super(
    message = message,
    causeOrResolution = causeOrResolution,
    cause = cause
  )

}
