/*
 * Adds RxJava operators that map each emitted JSON string or tree to T through AlticastParser; a
 * parse exception thrown inside map ends the stream with an error.
 */
@file:JvmName("AlticastParserKt")

package com.raltania.alticast

import com.google.gson.JsonElement
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * T::class.java drops generic arguments, so List<Service> would decode as a raw list.
 */
inline fun <reified T : Any> Single<String>.deserializeJson(): Single<T> {
    val clazz = T::class.java
    return map { json -> AlticastParser.fromJson(json, clazz) }
}

inline fun <reified T : Any> Single<JsonElement>.decodeJson(): Single<T> {
    val clazz = T::class.java
    return map { json -> AlticastParser.fromJson(json, clazz) }
}

inline fun <reified T : Any> Observable<String>.deserializeJson(): Observable<T> {
    val clazz = T::class.java
    return map { json -> AlticastParser.fromJson(json, clazz) }
}

inline fun <reified T : Any> Observable<JsonElement>.decodeJson(): Observable<T> {
    val clazz = T::class.java
    return map { json -> AlticastParser.fromJson(json, clazz) }
}
