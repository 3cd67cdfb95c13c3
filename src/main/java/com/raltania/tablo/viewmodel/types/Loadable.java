/*
 * Exposes a value's loading state as a Loaded; Loaded returns itself.
 */
package com.raltania.tablo.viewmodel.types;

public interface Loadable<T> {

    Loaded<T> getLoadedProperty();
}
