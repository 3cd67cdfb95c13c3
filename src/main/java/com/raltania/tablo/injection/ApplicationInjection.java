/*
 * Holds one process-wide injection component built from a TabloManager and a
 * TabloManagerViewModel. initialise must run once before any call to get, or get throws
 * IllegalStateException.
 */
package com.raltania.tablo.injection;

import com.raltania.tablo.injection.components.DaggerTabloApplicationComponent;
import com.raltania.tablo.injection.components.TabloApplicationComponent;
import com.raltania.tablo.model.pvr.TabloManager;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

/**
 * Container for the application injection scope
 *
 */
public final class ApplicationInjection {
    private TabloApplicationComponent mComponent;

    /**
     * Initialise the application injection scope
     */
    public static void initialise(TabloManager tabloManager, TabloManagerViewModel tabloManagerViewModel) {
        // A second initialise throws instead of replacing the component, so the first component
        // stays the only one handed out.
        if (INSTANCE != null) {
            throw new IllegalStateException("Already initialised.");
        }
        INSTANCE = new ApplicationInjection(tabloManager, tabloManagerViewModel);
    }

    /**
     * Get inside the application scope
     *
     * @return Inject interface
     */
    public static TabloApplicationComponent get() {
        checkInitialised();
        return INSTANCE.mComponent;
    }

    private ApplicationInjection(TabloManager tabloManager, TabloManagerViewModel tabloManagerViewModel) {
        // Both arguments must be non-null: the builder setters reject null, and build throws if
        // either was never set.
        mComponent = DaggerTabloApplicationComponent.builder()
                .tabloManager(tabloManager)
                .tabloManagerViewModel(tabloManagerViewModel)
                .build();
    }

    private static void checkInitialised() {
        if (INSTANCE == null) {
            throw new IllegalStateException("Not initialised.");
        }
    }

    /**
     * Null until initialise succeeds; both get and initialise test it.
     */
    private static ApplicationInjection INSTANCE;

}
