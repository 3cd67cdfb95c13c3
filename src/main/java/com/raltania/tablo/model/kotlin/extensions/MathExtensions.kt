/*
 * Clamping for four numeric types, plus a modulo whose result takes the divisor's sign.
 */
package com.raltania.tablo.model.kotlin.extensions

/**
 * If min exceeds max, the result is min.
 */
fun Int.clamp(min: Int, max: Int): Int = java.lang.Math.max(min, java.lang.Math.min(this, max))

fun Long.clamp(min: Long, max: Long): Long = java.lang.Math.max(min, java.lang.Math.min(this, max))

fun Float.clamp(min: Float, max: Float): Float = java.lang.Math.max(min, java.lang.Math.min(this, max))

fun Double.clamp(min: Double, max: Double): Double = java.lang.Math.max(min, java.lang.Math.min(this, max))

/**
 * For this = -7 and by = 3: -7 % 3 = -1, -1 + 3 = 2, 2 % 3 = 2; by = 0 throws.
 */
fun Int.fmod(by: Int): Int = (this % by + by) % by
