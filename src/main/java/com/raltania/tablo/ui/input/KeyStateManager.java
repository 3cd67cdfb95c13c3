/*
 * Filters incoming key events before passing them on to callbacks. Each handleKeyEvent call
 * compares the incoming event with the last stored one to tell whether a key is being held, and
 * throttles held repeats. It then lets a registered long-press handler claim the event. Only after
 * that does it store the event and call the down or up callback. The getters read that stored
 * state, so they only reflect events that got past throttling, duplicate filtering and long-press
 * handling.
 */
package com.raltania.tablo.ui.input;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import androidx.arch.core.util.Function;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.NoSuchElementException;

public class KeyStateManager {
    /**
     * Minimum gap, in uptime milliseconds, between forwarded repeats of a held key.
     */
    private long mThrottleMillis;
    private KeyEvent mKeyEvent;
    private KeyEvent mLastKeyEvent;

    private boolean mContinuouslyDown;
    private boolean mWasContinuouslyDown;

    private Function<KeyEvent, Boolean> mOnKeyDown;
    private Function<KeyEvent, Boolean> mOnKeyUp;

    /**
     * Keyed by key code; adding a handler for a code already present replaces the old one.
     */
    private Map<Integer, Function<KeyEvent, Boolean>> mLongPressHandlers;

    private static final long LONG_PRESS_TRIGGER_INTERVAL_MILLIS = ViewConfiguration.getLongPressTimeout();

    public KeyStateManager(long throttleMillis) {
        mThrottleMillis = throttleMillis;
        mLongPressHandlers = Maps.newHashMap();
    }

    public void setOnKeyDown(Function<KeyEvent, Boolean> onKeyDown) {
        mOnKeyDown = onKeyDown;
    }

    public void setOnKeyUp(Function<KeyEvent, Boolean> onKeyUp) {
        mOnKeyUp = onKeyUp;
    }

    public void addLongPressHandler(int keyCode, Function<KeyEvent, Boolean> handler) {
        if (handler == null) {
            throw new IllegalArgumentException("Handler must not be null");
        }

        mLongPressHandlers.put(keyCode, handler);
    }

    public void removeLongPressHandler(int keyCode) {
        if (false == mLongPressHandlers.containsKey(keyCode)) {
            throw new NoSuchElementException("No long press handler registered for keycode: " + keyCode);
        }

        mLongPressHandlers.remove(keyCode);
    }

    public boolean isContinuouslyDown() {
        return mContinuouslyDown;
    }

    public boolean wasContinuouslyDown() {
        return mWasContinuouslyDown;
    }

    /**
     * Measures from the stored event's time to the current uptime clock, not to the time of an
     * incoming event; mKeyEvent starts null, so call this only after an event has been stored.
     */
    public long getTimeSinceLastEvent() {
        return SystemClock.uptimeMillis() - mKeyEvent.getEventTime();
    }

    public KeyEvent getKeyEvent() {
        return mKeyEvent;
    }

    public long getKeyEventTime() {
        return mKeyEvent.getEventTime();
    }

    public KeyEvent getLastKeyEvent() {
        return mLastKeyEvent;
    }

    public boolean handleKeyEvent(KeyEvent keyEvent) {
        boolean isUpEvent = keyEvent.getAction() == KeyEvent.ACTION_UP;

        boolean isSameEvent = mKeyEvent != null && keyEventsMatch(mKeyEvent, keyEvent);

        // Keep the previous held state before recomputing it from the stored event.
        mWasContinuouslyDown = mContinuouslyDown;
        mContinuouslyDown = mKeyEvent != null &&
                isKeyDown(mKeyEvent) &&
                isUpEvent == false &&
                isSameEvent;

        // Example: throttle 100, stored down at uptime 1000, called at 1050 gives 50, which is not
        // enough; at 1100 it is.
        boolean timeSufficientToFire =
                mKeyEvent == null ||
                getTimeSinceLastEvent() >= mThrottleMillis;

        boolean isLongPress = keyEvent.isLongPress();

        // Ignore duplicate keydown events. The user should always release a key in order for another down event to be handled
        if (mKeyEvent != null && mKeyEvent.getKeyCode() == keyEvent.getKeyCode() && mKeyEvent.getAction() == keyEvent.getAction() && allowMultipleDownForKeyCode(keyEvent.getKeyCode()) == false) {
            return true;
        }

        // Check if we should invoke the long-press handler
        if (isUpEvent == false) {
            // A throttled event returns before the stored event is replaced, so the gap keeps
            // counting from the last forwarded event rather than from each repeat.
            if (mContinuouslyDown && isSameEvent && timeSufficientToFire == false && isLongPress == false) {
                // Throttle this event if we're down and the time since we last fired is insufficient
                return false;
            }
            else {
                // Otherwise, check if it's a long-press event and we've got a handler registered
                if (isLongPress && mLongPressHandlers.containsKey(keyEvent.getKeyCode())) {
                    // A handler returning true consumes the event without updating stored state or
                    // calling any callback; false lets it continue as a normal down.
                    if (mLongPressHandlers.get(keyEvent.getKeyCode()).apply(keyEvent)) {
                        return true;
                    }
                }
            }
        }

        // The old current event must become the previous one before the new event overwrites it.
        mLastKeyEvent = mKeyEvent;
        mKeyEvent = keyEvent;

        switch(keyEvent.getAction()) {
            case KeyEvent.ACTION_DOWN:
                if (mOnKeyDown != null) return mOnKeyDown.apply(keyEvent);
                break;

            case KeyEvent.ACTION_UP:
                break;

            default:
                // Other actions are still stored but reach no callback.
                return false;
        }

        if (mOnKeyUp != null) return mOnKeyUp.apply(keyEvent);
        return false;
    }

    private static boolean isKeyDown(KeyEvent keyEvent) {
        return keyEvent.getAction() == KeyEvent.ACTION_DOWN;
    }

    private static boolean keyEventsMatch(KeyEvent first, KeyEvent second) {
        return
                first.getAction() == second.getAction() &&
                first.getKeyCode() == second.getKeyCode();
    }

    /***
     *
     * @param keyCode
     * @return True if this key code is allowed to have multiple down events occur, otherwise false
     */
    protected boolean allowMultipleDownForKeyCode(int keyCode) {
        // With this default the duplicate check above never fires; a subclass returning false
        // makes a repeat of the same action and key code, up or down, return true with no callback
        // and no state change.
        return true;
    }
}
