package com.raltania.rx.kotlin.extensions

import kotlin.math.max

/**
 * Timestamps are plain vars with no synchronization; callers use one instance per logged stream.
 */
internal class TimingStats {

  var mostRecentItemEmissionTime = 0L
  var startTime = 0L

  fun markStartTime() {
    startTime = System.currentTimeMillis()
  }

  fun markItemEmitted() {
    mostRecentItemEmissionTime = System.currentTimeMillis()
  }

  fun timeSinceLastItemEmission(): Long {
    // Zero marks "no emission yet", so a recorded time must be positive to count.
    return if (mostRecentItemEmissionTime <= 0L) {
      // If we have not emitted any values we measure since overall subscription
      timeSinceStart()
    } else {
      // Delta since the last emission, clamped so it never goes negative
      max(0L, System.currentTimeMillis() - mostRecentItemEmissionTime)
    }
  }

  /**
   * Before markStartTime this measures from the epoch; no clamping is applied here.
   */
  fun timeSinceStart() = System.currentTimeMillis() - startTime
}
