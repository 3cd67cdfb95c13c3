/*
 * Unchecked Tablo error that carries no data; its toString returns the fixed label ConnectionLost.
 */
package com.raltania.tablo.model.exceptions.tablo;

@SuppressWarnings("WeakerAccess")
public final class ConnectionLostException extends TabloException {

    @Override
    public String toString() {
        return "ConnectionLost";
    }
}
