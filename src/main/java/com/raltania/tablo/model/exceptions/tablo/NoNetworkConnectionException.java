/*
 * Unchecked Tablo error with no data, labelled NoNetworkConnection by toString.
 */
package com.raltania.tablo.model.exceptions.tablo;

public class NoNetworkConnectionException extends TabloException {

    @Override
    public String toString() {
        return "NoNetworkConnection";
    }

}
