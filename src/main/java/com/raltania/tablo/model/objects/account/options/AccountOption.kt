/*
 * Represents an account option through its state, a sealed hierarchy whose Trial case carries a
 * required end date and an optional start.
 */
package com.raltania.tablo.model.objects.account.options

import java.util.Date

abstract class AccountOption {
    abstract val state: State

    sealed class State {
        abstract class Pending : State()

        abstract class Trial(val start: Date?, val end: Date) : State()

        abstract class Subscribed : State()

        abstract class Expired : State()
    }
}
