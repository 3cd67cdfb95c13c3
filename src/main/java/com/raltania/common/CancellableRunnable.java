package com.raltania.common;

/**
 * Runnable that does nothing once cancelled, even if it is still in the handler queue.
 */
public abstract class CancellableRunnable implements Runnable {
    private volatile boolean mCancelled;

    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public void run() {
        if (!mCancelled) {
            onRun();
        }
    }

    protected abstract void onRun();
}
