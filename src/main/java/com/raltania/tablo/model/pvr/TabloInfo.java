package com.raltania.tablo.model.pvr;

/**
 * Information about a Tablo.
 */
public interface TabloInfo {

    /**
     * Identifies the Tablo; Tablo copies this once at construction and never changes it.
     */
    String getServerID();

    String getName();
}
