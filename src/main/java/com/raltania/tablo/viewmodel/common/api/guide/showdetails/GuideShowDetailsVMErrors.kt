/*
 * Turns any throwable raised for show details into a UserException by delegating to
 * UserExceptions.fromException.
 */
package com.raltania.tablo.viewmodel.common.api.guide.showdetails

import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions

/** Errors for the Guide Shows Details VM */
object GuideShowDetailsVMErrors {
    fun fromThrowable(throwable: Throwable): UserException =
        UserExceptions.fromException(throwable)
}
