/*
 * Converts hours, minutes, seconds and days into milliseconds for Long, Int, Float and Double
 * receivers, and lets Dates be subtracted to a millisecond gap or shifted back.
 */
package com.raltania.tablo.model.kotlin.extensions.time

import java.util.Date
import java.util.concurrent.TimeUnit

fun Long.hoursToMillis() = TimeUnit.HOURS.toMillis(this)
fun Long.minutesToMillis() = TimeUnit.MINUTES.toMillis(this)
fun Long.secondsToMillis() = TimeUnit.SECONDS.toMillis(this)
/**
 * Truncates toward zero: 1999L.millisToSeconds() is 1.
 */
fun Long.millisToSeconds() = TimeUnit.MILLISECONDS.toSeconds(this)

fun Int.hoursToMillis() = TimeUnit.HOURS.toMillis(this.toLong())
fun Int.minutesToMillis() = TimeUnit.MINUTES.toMillis(this.toLong())
fun Int.secondsToMillis() = TimeUnit.SECONDS.toMillis(this.toLong())
fun Int.millisToSeconds() = TimeUnit.MILLISECONDS.toSeconds(this.toLong())

operator fun Date.minus(other: Date): Long = this.time - other.time
operator fun Date.minus(amountMs: Long): Date = Date(this.time - amountMs)

val Int.days: Long get() = this.toLong().days
val Long.days: Long get() = TimeUnit.DAYS.toMillis(this)

val Float.days: Long get() = this.toDouble().days
/**
 * Fractional days become milliseconds, e.g. 0.5.days is 43200000; the cast truncates any
 * remainder.
 */
val Double.days: Long get() = (this * 24 * 60 * 60 * 1000L).toLong()

fun Float.secondsToMillis() = (this * 1000f).toLong()
