/*
 * Unchecked exception for BIF parsing, opening and decoding failures, including wrapped IO errors.
 */
package com.raltania.tablo.ui.player.bif;

public class BifParseException extends RuntimeException {
    public BifParseException() { super(); }
    public BifParseException(String message) { super(message); }
    public BifParseException(String message, Throwable cause) { super(message, cause); }
    public BifParseException(Throwable cause) { super(cause); }
}
