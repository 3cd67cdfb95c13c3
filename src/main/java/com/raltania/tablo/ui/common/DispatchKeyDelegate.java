package com.raltania.tablo.ui.common;

import android.view.KeyEvent;

/**
 * A pre-dispatch event handler that allows views to intercept events before the focused view starts handling.
 */
public interface DispatchKeyDelegate {
    /**
     * Pre-dispatches the key event to another view. Return 'true' to indicate that you will take over
     * control. Otherwise 'false' if the current focused view should be given the chance
     * to be dispatched the event.
     *
     * @param event The event that occurred
     * @return {@code true} if the event was taken over, {@code false} otherwise
     */
    boolean dispatchKeyEvent(KeyEvent event);
}
