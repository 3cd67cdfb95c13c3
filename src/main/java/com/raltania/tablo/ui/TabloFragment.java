package com.raltania.tablo.ui;

/**
 * Marker interface for the fragments of the shared UI.
 */
public interface TabloFragment {

}
