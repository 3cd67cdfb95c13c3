/*
 * Caches the outcome of transforming a received request body in the call's Attributes under one
 * key, so a repeated receive can reuse a stored success or rethrow a stored failure. The put
 * helpers overwrite that key, so only the latest result is kept. A single shared Failure instance
 * marks a body that was already consumed, and it is told apart from real failures by identity.
 */
package io.ktor.features

import io.ktor.request.ApplicationReceiveRequest
import io.ktor.request.RequestAlreadyConsumedException
import io.ktor.util.AttributeKey
import io.ktor.util.Attributes

import kotlin.reflect.KType
import kotlin.reflect.jvm.jvmErasure
import kotlin.reflect.typeOf

private val LastReceiveCachedResult = AttributeKey<CachedTransformationResult<*>>("LastReceiveRequest")

@OptIn(ExperimentalStdlibApi::class)
internal val RequestAlreadyConsumedResult = CachedTransformationResult.Failure(
    typeOf<Any>(),
    RequestAlreadyConsumedException()
)

/**
 * Throws if the [CachedTransformationResult] is the already-consumed marker or a failure.
 */
internal fun CachedTransformationResult<*>.checkAlreadyConsumedOrFailure() {
    // Must run before the Failure check. The marker is itself a Failure, so testing the type first
    // would report a consumed body as RequestReceiveAlreadyFailedException.
    if (this === RequestAlreadyConsumedResult) {
        throw RequestAlreadyConsumedException()
    }
    if (this is CachedTransformationResult.Failure) {
        throw RequestReceiveAlreadyFailedException(cause)
    }
}

internal fun CachedTransformationResult<*>.isByteArray(): Boolean {
    return this is CachedTransformationResult.Success<*> && value is ByteArray
}

internal fun ApplicationReceiveRequest.checkAlreadyConsumedOrWrongType(requestType: KType) {
    if (value is CachedTransformationResult.Success<*>) {
        throw RequestAlreadyConsumedException()
    }

    // jvmErasure drops type arguments, so a requestType of List<String> accepts any List value;
    // only the raw class is checked.
    if (!requestType.jvmErasure.isInstance(value)) throw CannotTransformContentToTypeException(requestType)
}

/**
 * Checks if cache holds nothing or a failure result, i.e. no value that can be reused
 */
internal fun CachedTransformationResult<*>?.isNothingOrFailure(): Boolean =
    this == null || this !is CachedTransformationResult.Success<*>

/**
 * Store transformation result.
 */
internal fun <T : Any> Attributes.putSuccessfulCache(type: KType?, value: T) =
    putCache(CachedTransformationResult.Success(type, value))

/**
 * Store transformation result.
 */
internal fun Attributes.putFailureCache(type: KType?, cause: Throwable) =
    putCache(CachedTransformationResult.Failure(type, cause))

/**
 * Store transformation result.
 */
internal fun Attributes.putCache(value: CachedTransformationResult<*>) = put(LastReceiveCachedResult, value)

/**
 * Retrieve transformation result.
 */
internal fun Attributes.getCache() = getOrNull(LastReceiveCachedResult)
