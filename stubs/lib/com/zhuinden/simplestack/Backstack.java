// Replacement of simple-stack 1.x Backstack (not served by any registry): the history of keys and
// the navigation calls the app makes, written from the app's callers. Changes asked for while no
// state changer is set, or while one change is running, wait in a queue.
package com.zhuinden.simplestack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Backstack {
    private History<Object> mHistory;
    private StateChanger mStateChanger;
    private final ArrayDeque<PendingChange> mQueue = new ArrayDeque<>();
    private boolean mChanging;
    private boolean mInitialized;

    public Backstack(List<?> initialKeys) {
        if (initialKeys == null || initialKeys.isEmpty()) {
            throw new IllegalArgumentException("At least one initial key is needed");
        }
        mHistory = History.from(initialKeys);
    }

    @SuppressWarnings("unchecked")
    public <T> History<T> getHistory() {
        if (!mQueue.isEmpty()) {
            return (History<T>) mQueue.peekLast().newHistory;
        }
        return (History<T>) mHistory;
    }

    @SuppressWarnings("unchecked")
    public <T> T top() {
        List<Object> history = getHistory();
        return history.isEmpty() ? null : (T) history.get(history.size() - 1);
    }

    public void setStateChanger(StateChanger stateChanger) {
        mStateChanger = stateChanger;
        if (stateChanger == null) {
            return;
        }
        if (!mInitialized) {
            // The first changer is shown the latest history as new, changes asked for before
            // it included.
            mInitialized = true;
            History<Object> history = getHistory();
            mQueue.clear();
            mHistory = history;
            enqueue(History.of(), history, StateChange.REPLACE);
            return;
        }
        runQueue();
    }

    public void removeStateChanger() {
        mStateChanger = null;
    }

    public boolean hasStateChanger() {
        return mStateChanger != null;
    }

    public void goTo(Object key) {
        List<Object> history = new ArrayList<>(getHistory());
        int index = history.indexOf(key);
        if (index >= 0) {
            // A key already in the history is gone back to.
            setHistory(History.from(history.subList(0, index + 1)), StateChange.BACKWARD);
        } else {
            history.add(key);
            setHistory(History.from(history), StateChange.FORWARD);
        }
    }

    public void replaceTop(Object key, int direction) {
        List<Object> history = new ArrayList<>(getHistory());
        if (!history.isEmpty()) {
            history.remove(history.size() - 1);
        }
        history.add(key);
        setHistory(History.from(history), direction);
    }

    public void goUp(Object key) {
        List<Object> history = getHistory();
        if (history.contains(key)) {
            goTo(key);
        } else {
            replaceTop(key, StateChange.BACKWARD);
        }
    }

    /**
     * Returns false when the history holds one key only, so the caller handles the back press.
     */
    public boolean goBack() {
        List<Object> history = getHistory();
        if (history.size() <= 1) {
            return false;
        }
        setHistory(History.from(history.subList(0, history.size() - 1)), StateChange.BACKWARD);
        return true;
    }

    public void setHistory(List<?> newHistory, int direction) {
        if (newHistory == null || newHistory.isEmpty()) {
            throw new IllegalArgumentException("The new history can't be empty");
        }
        enqueue(getHistory(), History.from(newHistory), direction);
    }

    private void enqueue(History<Object> previous, History<Object> next, int direction) {
        mQueue.add(new PendingChange(previous, next, direction));
        runQueue();
    }

    private void runQueue() {
        if (mChanging || mStateChanger == null || mQueue.isEmpty()) {
            return;
        }
        PendingChange change = mQueue.peekFirst();
        mChanging = true;
        StateChange stateChange = new StateChange(this, change.previousHistory, change.newHistory, change.direction);
        mStateChanger.handleStateChange(stateChange, new StateChanger.Callback() {
            private boolean mCalled;

            @Override
            public void stateChangeComplete() {
                // A second completion call is silently ignored here, unlike simple-stack, which
                // throws IllegalStateException when stateChangeComplete is called more than once
                // for one state change.
                if (mCalled) {
                    return;
                }
                mCalled = true;
                mQueue.pollFirst();
                mHistory = change.newHistory;
                mChanging = false;
                runQueue();
            }
        });
    }

    List<Object> savedHistory() {
        return Collections.unmodifiableList(getHistory());
    }

    private static final class PendingChange {
        final History<Object> previousHistory;
        final History<Object> newHistory;
        final int direction;

        PendingChange(History<Object> previousHistory, History<Object> newHistory, int direction) {
            this.previousHistory = previousHistory;
            this.newHistory = newHistory;
            this.direction = direction;
        }
    }
}
