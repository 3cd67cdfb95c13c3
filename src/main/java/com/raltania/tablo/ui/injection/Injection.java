package com.raltania.tablo.ui.injection;

import com.raltania.tablo.ui.MainApplication;
import com.raltania.tablo.ui.injection.components.ApplicationComponent;
import com.raltania.tablo.ui.injection.components.DaggerApplicationComponent;

/**
 * Manages Dependency Injection of MainApplication instance.
 */
public final class Injection {

    /**
     * Set once by initialise and never cleared, so a second call fails for as long as the process
     * lives.
     */
    private static Injection INSTANCE;

    /**
     * Set of components to be used within the application.
     */
    private ApplicationComponent mApplicationComponent;

    /**
     * Creates and configures DI for the application; this method should only be called once, as the
     * Injection instance itself is a singleton throughout the application.
     *
     * @param mainApplication {@link MainApplication} to be managed by the component.
     * @throws IllegalStateException if the Injection is already initialised.
     */
    public static void initialise(MainApplication mainApplication) {
        // Guards against building a second component graph, which would create a second set of
        // singletons.
        if (INSTANCE != null) {
            throw new IllegalStateException("Already initialised.");
        }
        INSTANCE = new Injection(mainApplication);
    }

    /**
     * Fetch configured component.
     *
     * @return {@link ApplicationComponent} configured for the application.
     * @throws IllegalStateException if Injection has not been initialised.
     */
    public static ApplicationComponent get() {
        // Throws rather than returning null, so calling this before initialise fails right at the
        // call site.
        checkInitialised();
        return INSTANCE.mApplicationComponent;
    }

    /**
     * Ensure instance has been initialised.
     *
     * @throws IllegalStateException if Injection has not been initialised.
     */
    private static void checkInitialised() {
        if (INSTANCE == null) {
            throw new IllegalStateException("Not initialised.");
        }
    }

    /**
     * Create DI for the application.
     *
     * @param mainApplication {@link MainApplication} to be managed by the component.
     */
    private Injection(MainApplication mainApplication) {
        // The builder rejects a null application, so initialise(null) throws before INSTANCE is
        // assigned.
        mApplicationComponent = DaggerApplicationComponent.builder()
                .mainApplication(mainApplication)
                .build();
    }
}
