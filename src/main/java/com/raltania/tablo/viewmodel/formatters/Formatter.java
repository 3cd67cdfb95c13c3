/*
 * Generic contract that turns one value of type T into display text.
 */
package com.raltania.tablo.viewmodel.formatters;

public interface Formatter<T> {
    String format(T obj);
}
