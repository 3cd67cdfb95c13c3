/*
 * Every constructor forwards its arguments unchanged to UserException, so a caller can give the
 * message and an optional second text either as Int values or as LocalizedString values, each with
 * or without a Throwable cause. The class adds no state or behavior of its own, so only its type
 * sets these errors apart from other UserException subclasses.
 */
package com.raltania.tablo.viewmodel.common.exceptions

import com.raltania.tablo.viewmodel.localization.LocalizedString

class NetworkUserException: UserException {

  constructor (
    message: Int
  ): super(
    message
  )

  constructor (
    message: Int,
    cause: Throwable
  ): super(
    message,
    cause
  )

  constructor (
    message: Int,
    causeOrResolution: Int
  ): super(
    message,
    causeOrResolution
  )

  constructor (
    message: Int,
    causeOrResolution: Int,
    cause: Throwable
  ): super(
    message,
    causeOrResolution,
    cause
  )

  constructor (
    message: LocalizedString
  ): super(
    message
  )

  constructor (
    message: LocalizedString,
    cause: Throwable
  ): super(
    message,
    cause
  )

  constructor (
    message: LocalizedString,
    causeOrResolution: LocalizedString
  ): super(
    message,
    causeOrResolution
  )

  constructor (
    message: LocalizedString,
    causeOrResolution: LocalizedString,
    cause: Throwable
  ): super(
    message,
    causeOrResolution,
    cause
  )

}
