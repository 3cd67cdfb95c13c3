// Replacement of simple-stack 1.x BackstackDelegate (not served by any registry): keeps an
// activity's Backstack across configuration changes (retained instance) and process death
// (saved Parcelable keys), and detaches the state changer while the activity is paused.
// Written from the app's callers.
package com.zhuinden.simplestack;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BackstackDelegate {
    private static final String HISTORY_TAG = "com.zhuinden.simplestack.HISTORY";

    private StateChanger mStateChanger;
    private Backstack mBackstack;
    private Activity mActivity;
    private Application.ActivityLifecycleCallbacks mLifecycleCallbacks;

    public BackstackDelegate(StateChanger stateChanger) {
        mStateChanger = stateChanger;
    }

    public void onCreate(Bundle savedInstanceState, Object nonConfigurationInstance, List<?> initialKeys) {
        if (nonConfigurationInstance instanceof Backstack) {
            mBackstack = (Backstack) nonConfigurationInstance;
        } else {
            List<?> keys = initialKeys;
            if (savedInstanceState != null) {
                ArrayList<Parcelable> saved = savedInstanceState.getParcelableArrayList(HISTORY_TAG);
                if (saved != null && !saved.isEmpty()) {
                    keys = saved;
                }
            }
            mBackstack = new Backstack(keys);
        }
        if (mStateChanger != null) {
            mBackstack.setStateChanger(mStateChanger);
        }
    }

    public void setStateChanger(StateChanger stateChanger) {
        mStateChanger = stateChanger;
        getBackstack().setStateChanger(stateChanger);
    }

    public Backstack getBackstack() {
        if (mBackstack == null) {
            throw new IllegalStateException("onCreate() was not called");
        }
        return mBackstack;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return mBackstack;
    }

    /**
     * Only the history keys are saved here, each cast to Parcelable, whereas simple-stack's own
     * delegate also saves each key's persisted view state with them.
     */
    public void onSaveInstanceState(Bundle outState) {
        ArrayList<Parcelable> keys = new ArrayList<>();
        for (Object key : getBackstack().savedHistory()) {
            keys.add((Parcelable) key);
        }
        outState.putParcelableArrayList(HISTORY_TAG, keys);
    }

    public void onPostResume() {
        if (mStateChanger != null && !getBackstack().hasStateChanger()) {
            getBackstack().setStateChanger(mStateChanger);
        }
    }

    public void onPause() {
        getBackstack().removeStateChanger();
    }

    public void onDestroy() {
        getBackstack().removeStateChanger();
        if (mActivity != null && mLifecycleCallbacks != null) {
            mActivity.getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
        }
        mActivity = null;
        mLifecycleCallbacks = null;
    }

    /**
     * Calls onPostResume/onPause/onSaveInstanceState/onDestroy for the given activity by itself.
     */
    public void registerForLifecycleCallbacks(Activity activity) {
        mActivity = activity;
        mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle savedInstanceState) { }

            @Override public void onActivityStarted(Activity a) { }

            @Override public void onActivityResumed(Activity a) {
                if (a == mActivity) {
                    onPostResume();
                }
            }

            @Override public void onActivityPaused(Activity a) {
                if (a == mActivity) {
                    onPause();
                }
            }

            @Override public void onActivityStopped(Activity a) { }

            @Override public void onActivitySaveInstanceState(Activity a, Bundle outState) {
                if (a == mActivity) {
                    onSaveInstanceState(outState);
                }
            }

            @Override public void onActivityDestroyed(Activity a) {
                if (a == mActivity) {
                    onDestroy();
                }
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);
    }
}
