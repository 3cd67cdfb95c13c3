/*
 * Abstract unchecked base for the Tablo errors. Its constructors are package-private, so only
 * classes in this package can extend it.
 */
package com.raltania.tablo.model.exceptions.tablo;

public abstract class TabloException extends RuntimeException {

    TabloException() {
        super();
    }

    TabloException(Throwable cause) {
        super(cause);
    }

    TabloException(String message, Throwable cause) {
        super(message, cause);
    }

}
