/*
 * Injectable singleton that carries one shared Backstack reference between the code that sets it
 * and the code that navigates with it; getBackstack returns null until setBackstack is called.
 */
package com.raltania.tablo.leanback.ui.navigation;

import com.zhuinden.simplestack.Backstack;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackstackHolder {
    private Backstack mBackstack;

    @Inject
    public BackstackHolder() {
    }


    public Backstack getBackstack() {
        return mBackstack;
    }

    public void setBackstack(Backstack backstack) {
        mBackstack = backstack;
    }
}
