/*
 * Holds a list of Service objects as a single value.
 */
package com.raltania.alticast.objects

data class ServiceInfo(val services: List<Service>)
