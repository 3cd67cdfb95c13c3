/*
 * The three states scanLine passes through while reading one line.
 */
package com.raltania.eventsource.internal;

public enum LineComponents {
    NAME,
    SEPARATOR,
    VALUE,
}
