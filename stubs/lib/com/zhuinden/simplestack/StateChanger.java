// Replacement of simple-stack 1.x StateChanger (not served by any registry), written from the app's callers.
package com.zhuinden.simplestack;

public interface StateChanger {
    interface Callback {
        void stateChangeComplete();
    }

    void handleStateChange(StateChange stateChange, Callback completionCallback);
}
