/*
 * Unchecked Tablo error with an optional reason, kept only in its own field and not in the
 * exception message.
 */
package com.raltania.tablo.model.exceptions.tablo;

@SuppressWarnings("WeakerAccess")
public final class InternalException extends TabloException {
    private final String mReason;

    /**
     * The no-argument form leaves the reason null, so toString prints InternalException(null).
     */
    public InternalException() {
        this(null);
    }

    public InternalException(String reason) {
        mReason = reason;
    }

    public String getReason() {
        return mReason;
    }

    @Override
    public String toString() {
        return "InternalException(" + mReason + ")";
    }
}
