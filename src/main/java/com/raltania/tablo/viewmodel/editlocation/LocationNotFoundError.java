/*
 * Unchecked error for a postal code or coordinates that resolve to no acceptable address. toString
 * gives only the class name and omits the message.
 */
package com.raltania.tablo.viewmodel.editlocation;

import androidx.annotation.NonNull;

public final class LocationNotFoundError extends RuntimeException {

    public LocationNotFoundError(@NonNull final String message) {
        super(message);
    }

    public LocationNotFoundError() {
        super("");
    }

    @Override
    public String toString() {
        return "LocationNotFoundError";
    }
}
