/*
 * Unchecked Tablo error with no data, labelled NoTabloDiscovered by toString.
 */
package com.raltania.tablo.model.exceptions.tablo;

@SuppressWarnings("WeakerAccess")
public final class NoTabloDiscoveredException extends TabloException {

    @Override
    public String toString() {
        return "NoTabloDiscovered";
    }

}
