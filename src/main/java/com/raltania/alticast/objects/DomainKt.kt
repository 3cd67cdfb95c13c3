@file:JvmName("DomainKt")

package com.raltania.alticast.objects

/**
 * Plain alias of String, so any string is accepted as a domain ID.
 */
typealias DomainID = String
