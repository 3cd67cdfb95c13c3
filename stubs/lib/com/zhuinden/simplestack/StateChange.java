// Replacement of simple-stack 1.x StateChange (not served by any registry): one move from the
// previous keys to the new keys, written from the app's callers.
package com.zhuinden.simplestack;

import java.util.List;

public final class StateChange {
    public static final int REPLACE = 0;
    public static final int BACKWARD = -1;
    public static final int FORWARD = 1;

    private final Backstack mBackstack;
    private final History<Object> mPreviousKeys;
    private final History<Object> mNewKeys;
    private final int mDirection;

    StateChange(Backstack backstack, History<Object> previousKeys, History<Object> newKeys, int direction) {
        mBackstack = backstack;
        mPreviousKeys = previousKeys;
        mNewKeys = newKeys;
        mDirection = direction;
    }

    public Backstack getBackstack() {
        return mBackstack;
    }

    public List<?> getPreviousKeys() {
        return mPreviousKeys;
    }

    public List<?> getNewKeys() {
        return mNewKeys;
    }

    public int getDirection() {
        return mDirection;
    }
}
