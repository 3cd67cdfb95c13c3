package com.raltania.tablo.model.api.data.sectioned;

/**
 * A key that segments API lists into sections.
 */
public interface APISectionKey<T> {

    /**
     * The raw value the key wraps, such as a String, Integer, ObjectPath or Date.
     */
    public T getValue();

    /**
     * Compares the key object.
     */
    public boolean equals(APISectionKey o);
}
