/*
 * Unchecked Tablo error that keeps a caller-supplied reason in its own field and shows it inside
 * its toString label. The reason is not passed to the superclass, so getMessage has no text.
 */
package com.raltania.tablo.model.exceptions.tablo;

@SuppressWarnings("WeakerAccess")
public final class FailedToConnectException extends TabloException {
    private final String mReason;

    public FailedToConnectException(String reason) {
        mReason = reason;
    }

    public String getReason() {
        return mReason;
    }

    @Override
    public String toString() {
        return "Failed to Connect(" + mReason + ")";
    }
}
