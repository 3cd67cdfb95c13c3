package com.raltania.alticast.objects

/**
 A class representing the major and minor channel numbers of a broadcast service.
 */
data class ChannelNumber(val minor: Int, val major: Int)
