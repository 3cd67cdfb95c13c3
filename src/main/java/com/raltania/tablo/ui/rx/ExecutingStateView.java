/*
 * Lets a view show whether its bound action is currently running.
 */
package com.raltania.tablo.ui.rx;

public interface ExecutingStateView {
    void setIsExecuting(boolean isExecuting);
}
