/*
 * Exception for the case where no media path exists to watch.
 */
package com.raltania.tablo.viewmodel.common.player

/**
 * Catch blocks for IllegalStateException also catch this error.
 */
class EmptyMediaPathError : IllegalStateException("There is not media path to watch.")
