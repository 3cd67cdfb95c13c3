@file:JvmName("ServiceKt")

package com.raltania.alticast.objects

/**
 * Plain alias of String, so any string is accepted as a service ID.
 */
typealias ServiceID = String
