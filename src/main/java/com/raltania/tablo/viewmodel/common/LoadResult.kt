/*
 * Models a load as in progress, succeeded with a value, or failed with an error; the factories let
 * callers state T explicitly.
 */
package com.raltania.tablo.viewmodel.common

sealed class LoadResult<T> {

    class Loading<T> : LoadResult<T>()

    data class Success<T>(val result: T) : LoadResult<T>()

    data class Failure<T>(val error: Throwable) : LoadResult<T>()

    companion object {
        fun <T> loading() = LoadResult.Loading<T>()

        fun <T> success(result: T) = LoadResult.Success<T>(result)

        fun <T> failure(error: Throwable) = LoadResult.Failure<T>(error)
    }
}
