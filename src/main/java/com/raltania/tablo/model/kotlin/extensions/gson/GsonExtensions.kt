package com.raltania.tablo.model.kotlin.extensions.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.kotlin.extensions.time.secondsToMillis
import io.reactivex.rxjava3.core.Single
import java.net.URI
import java.net.URL

/**
 * Utilities to parse JSON using Kotlin's reified type-parameters which allow the
 * static type to flow through the call.
 */

inline fun <reified T: Any> Single<String>.parseJson(): Single<T> {
    // Parsing runs on the parser scheduler, then results are delivered on the post-parser
    // scheduler.
    return observeOn(APIParser.sParserScheduler)
            .map { APIParser.fromJson(it, T::class.java); }
            .observeOn(APIParser.sPostParserScheduler)
}

/**
 * Same scheduler hand-off as parseJson, but starting from an already parsed JsonElement.
 */
inline fun <reified T: Any> Single<JsonElement>.decodeJson(): Single<T> {
    return observeOn(APIParser.sParserScheduler)
            .map { APIParser.fromJson(it, T::class.java) }
            .observeOn(APIParser.sPostParserScheduler)
}

/**
 * Deserialize the given [JsonElement] to T
 */
inline fun <reified T : Any> JsonDeserializationContext.parse(element: JsonElement): T =
        APIParser.deserializeV1(this, element, T::class.java)

/**
 * Deserialize the given [JsonElement] to T or NULL if the element is null.
 */
inline fun <reified T : Any> JsonDeserializationContext.parseNullable(element: JsonElement?): T? =
        if (element == null || element.isJsonNull) {
            // Both a missing element and an explicit JSON null give null.
            null
        } else {
            APIParser.deserializeV1(this, element, T::class.java)
        }

/**
 * Deserialize the given instance of [JsonArray] into a [List].
 */
inline fun <reified T : Any> JsonDeserializationContext.parseList(element: JsonElement) =
        element.asJsonArray.map { deserialize<T>(it, T::class.java) }

/**
 * Yet another hack method for easily deserializing the an instance of [JsonArray] to [List].
 *
 * *Note:* This should only be used when we do not have a [JsonDeserializationContext] such as when
 *         [TypeAdapter]s are used.
 */
inline fun <reified T : Any> parseList(element: JsonElement) =
        APIParser.createGson().let { gson -> element.asJsonArray.map { gson.fromJson(it, T::class.java) } }

/**
 * Deserialize the given [JsonElement] as a [URI].
 */
fun JsonElement.asURI(): URI = URI.create(asString)

/**
 * Deserialize the given [JsonElement] as a [URL].
 */
fun JsonElement.asURL(): URL = URI.create(asString).toURL()

/**
 * Transform the time in seconds to milliseconds.
 */
fun JsonElement.secondsToMillis(): Long = asLong.secondsToMillis()
